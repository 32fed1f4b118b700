package com.melnoro.tonghua.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The body area of baseactivity below the title bar; BaseActivity.setBodyContentView adds the
 * screen's content here.
 */
public class BodyContainer extends FrameLayout {

	public BodyContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
