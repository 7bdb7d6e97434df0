// Stand-in for AFreeChart's ChartRenderingInfo (charting library not served by any registry): only named as a type.
package org.afree.chart;

public class ChartRenderingInfo {
}
