// Stand-in for AFreeChart's Layer (charting library not served by any registry): the foreground and background layers of a plot.
package org.afree.ui;

public enum Layer {
	FOREGROUND, BACKGROUND
}
