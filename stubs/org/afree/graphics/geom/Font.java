// Stand-in for AFreeChart's Font (charting library not served by any registry): keeps typeface and style (size unused).
package org.afree.graphics.geom;

import android.graphics.Typeface;

public class Font {
	private final Typeface typeface;
	private final int style;

	public Font(Typeface typeface, int style, int size) {
		this.typeface = typeface;
		this.style = style;
	}

	public Typeface getTypeFace() {
		return typeface;
	}

	public int getStyle() {
		return style;
	}
}
