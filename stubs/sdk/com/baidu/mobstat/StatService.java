// Stand-in for Baidu Mobile Statistics' StatService (com.baidu.mobstat): keeps its settings and each call in `calls`.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StatService {
	/** Every call, in order, as "method:arguments". */
	public static final List<String> calls = new ArrayList<String>();
	public static String appKey;
	public static String appChannel;

	private static synchronized void record(String call) {
		calls.add(call);
		Log.i("StatService", call);
	}

	public static void setAppKey(String key) {
		appKey = key;
	}

	public static void setAppChannel(String channel) {
		appChannel = channel;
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
