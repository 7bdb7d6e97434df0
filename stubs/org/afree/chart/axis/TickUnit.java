// Stand-in for AFreeChart's TickUnit (charting library not served by any registry): ticks are not drawn.
package org.afree.chart.axis;

public abstract class TickUnit {
}
