// Stand-in for Baidu Cloud Push's PushManager (com.baidu.android.pushservice): logs how push was started.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
	public static void startWork(Context context, int type, String key) {
		Log.i("PushManager", "startWork:" + type + ":" + key);
	}
}
