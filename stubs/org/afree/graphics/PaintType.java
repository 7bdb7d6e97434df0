// Stand-in for AFreeChart's PaintType (charting library not served by any registry): what a Paint is made from.
package org.afree.graphics;

public abstract class PaintType {
}
