// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics): logs each call.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
	private static final Map<String, Map<String, String>> openKVEvents = new HashMap<String, Map<String, String>>();

	/** Logs a call as "method:arguments". */
	private static void record(String call) {
		Log.i("MobclickAgent", call);
	}

	public static void onResume(Context context) {
		record("onResume:" + context.getClass().getName());
	}

	public static void onPause(Context context) {
		record("onPause:" + context.getClass().getName());
	}

	public static void onEvent(Context context, String eventId) {
		record("onEvent:" + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		record("onEvent:" + eventId + ":" + map);
	}

	public static synchronized void onKVEventBegin(Context context, String eventId, Map<String, String> map, String flag) {
		openKVEvents.put(eventId + ":" + flag, map);
		record("onKVEventBegin:" + eventId + ":" + flag + ":" + map);
	}

	/** Ends the event begun with the same id and flag; an end with no begin is recorded with a null map. */
	public static synchronized void onKVEventEnd(Context context, String eventId, String flag) {
		record("onKVEventEnd:" + eventId + ":" + flag + ":" + openKVEvents.remove(eventId + ":" + flag));
	}
}
