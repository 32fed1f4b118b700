// Stand-in for Baidu Cloud Push's PushManager (com.baidu.android.pushservice): keeps how push was started.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	public static boolean started;
	public static int loginType;
	public static String apiKey;

	public static void startWork(Context context, int type, String key) {
		started = true;
		loginType = type;
		apiKey = key;
		Log.i("PushManager", "startWork:" + type + ":" + key);
	}
}
