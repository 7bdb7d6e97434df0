// Stand-in for Android-Bootstrap's BootstrapButton (a styled button library): a plain Button.
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BootstrapButton extends Button {
	public BootstrapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
