package com.melnoro.tonghua.util;

import android.util.DisplayMetrics;

import com.melnoro.tonghua.framework.TApplication;

/**
 * Sizes from the application context's display metrics, so callers need no Context (field
 * initialisers of activities use it too).
 */
public class DensityUtil {

	private static DisplayMetrics getMetrics() {
		return TApplication.getContext().getResources().getDisplayMetrics();
	}

	public static int dip2px(float dpValue) {
		return (int) (dpValue * getMetrics().density + 0.5f);
	}

	public static int px2dip(int pxValue) {
		return (int) (pxValue / getMetrics().density + 0.5f);
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	/**
	 * Screen height in pixels.
	 */
	public static int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	/**
	 * Screen height in dip.
	 */
	public static int getScreenHeightDip() {
		return px2dip(getMetrics().heightPixels);
	}
}
