package com.melnoro.tonghua.bitmapful.util;

import android.os.Build;

public class Utils {

	private Utils() {
	};

	/**
	 * 检查SDK版本是否 >= Froyo SDK
	 * 
	 * @return true if SDK version is greater or equal to Froyo
	 */
	public static boolean hasFroyo() {
		// Can use static final constants like FROYO, declared in later versions
		// of the OS since they are inlined at compile time. This is guaranteed
		// behavior.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

}
