// Stand-in for Baidu Mobile Statistics' StatService (com.baidu.mobstat): logs each call.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	/** Logs a call as "method:arguments". */
	private static void record(String call) {
		Log.i("StatService", call);
	}

	public static void setAppKey(String key) {
	}

	public static void setAppChannel(String channel) {
	}

	public static void onResume(Context context) {
		record("onResume:" + context.getClass().getName());
	}

	public static void onPause(Context context) {
		record("onPause:" + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId, String label, int acc) {
		record("onEvent:" + eventId + ":" + label + ":" + acc);
	}
}
