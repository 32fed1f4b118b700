package com.melnoro.tonghua.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Shows a server ins_timestamp, which is in Unix seconds (as THStatUtil sends them), as local
	 * "yyyy-MM-dd HH:mm".
	 */
	public static String parseTimeStamp(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		return format.format(new Date(timestamp * 1000L));
	}

	/**
	 * The current time in milliseconds.
	 */
	public static long getCurTime() {
		return System.currentTimeMillis();
	}
}
