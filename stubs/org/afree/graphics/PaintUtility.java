// Stand-in for AFreeChart's PaintUtility (charting library not served by any registry): makes an android Paint from a PaintType.
package org.afree.graphics;

import android.graphics.Paint;

public class PaintUtility {
	public static Paint createPaint(PaintType type) {
		Paint paint = new Paint();
		paint.setColor(((SolidColor) type).color);
		return paint;
	}
}
