/*
 * Logcat wrappers that log only while Config.isDebug is true; otherwise each call does nothing.
 */
package com.melnoro.tonghua.util;

import android.util.Log;

public class Tlog {

	public  static void info(String TAG,String logContent){
		if(Config.isDebug){
			Log.i(TAG, logContent);
		}
		
	}
	
	public  static void error(String TAG,String errorContent){
		if(Config.isDebug){
			Log.e(TAG, errorContent);
		}
	}
	
}
