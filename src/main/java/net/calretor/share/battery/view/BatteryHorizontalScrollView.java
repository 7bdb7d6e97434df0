/*
 * A horizontal scroll view that takes over each touch gesture once two or more pointers are down,
 * so child views do not get multi-finger gestures. Single-finger events use the normal scroll
 * interception.
 */
package net.calretor.share.battery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class BatteryHorizontalScrollView extends HorizontalScrollView {



	public BatteryHorizontalScrollView(Context context) {
		super(context);
	}

	public BatteryHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BatteryHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 複数指のタッチは常に横取りする
		if (ev.getPointerCount() > 1) {
			// Returning true sends the rest of the gesture to this view's onTouchEvent, and the
			// child gets a cancel event.
			return true;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	private float lastX;
	private float lastY;
	private float xDistance;
	private float yDistance;
}
