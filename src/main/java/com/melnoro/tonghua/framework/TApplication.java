/*
 * Application singleton that builds the app-wide services in onCreate and stores them in static
 * fields, which stay null until it runs. It creates the HTTP manager, disk cache, AQuery and the
 * UIMsgHandler message bus, then sets AQuery's bitmap limits from the device's memory class. It
 * also installs the crash handler and sets up analytics. Debug or release server URLs are chosen
 * from Config, an "open" event is logged, and the link list is fetched in the background into
 * indexLinks.
 */
package com.melnoro.tonghua.framework;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.util.Config;
import com.melnoro.tonghua.util.DiskCacheUtil;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.HttpManager;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.nd.channel.NDChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TApplication extends Application {
	
	/**
	 * Public static services set in onCreate. Code that runs before then sees null.
	 */
	public static HttpManager httpManager;
	private static Context context;
	private static TApplication instance;
	public static DiskCacheUtil diskCacheUtil;
	public static String indexUrl;
	public static String statUrl;
	/**
	 * Stays null until the asynchronous request started in onCreate returns.
	 */
	public static JSONArray indexLinks;
	
	private AQuery aq;
	/**
	 * The message bus that observers such as the update manager register with, through
	 * getUIMsgHandler.
	 */
	private UIMsgHandler handler;
	private String TAG = TApplication.class.getSimpleName();
	private static final String CHANNEL_NAME = "91" ; 
	
	public static ArrayList<String> imgPathList;

	public UIMsgHandler getUIMsgHandler() {
		return handler;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance and this.instance work for the calls that follow in onCreate.
		instance = this;
		context = instance.getApplicationContext();
		httpManager = new HttpManager(context);
		diskCacheUtil = new DiskCacheUtil(context);
		aq = new AQuery(context);
		handler = new UIMsgHandler();
		imgPathList = new ArrayList<String>();
		AQUtility.setCacheDir(FileUtil.getCacheFile());
		/* cache limit without memory manage*/
		BitmapAjaxCallback.setPixelLimit(600 * 600);
		BitmapAjaxCallback.setCacheLimit(500);
		//按照当前设备ram的1/8大小作为 memcache limit
		int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// getMemoryClass is in megabytes. For example, 64 gives 1024 * 1024 * 64 / 8 = 8,388,608,
		// used as the maximum pixel limit.
		int cacheSize = 1024 * 1024 * memClass / 8;
		
		BitmapAjaxCallback.setMaxPixelLimit(cacheSize);
		// Uncaught exceptions on any thread that has no handler of its own go to ExceptionManager.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionManager(instance.getApplicationContext()));
		//统计
		StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
		StatService.setAppChannel("360");
		// Both URLs must be set here, because the stat event and the links request below use them
		// right away.
		if(Config.isDebug){
			indexUrl = "http://api.test.storyapp.example/tonghua";
			statUrl = "http://api.test.storyapp.example/analytics";
		}else{
			indexUrl = "http://api.storyapp.example/tonghua";
			statUrl = "http://api.storyapp.example/analytics";
		}
		//91统计
		if(Config.is91){
			NDChannel.ndUploadChannelId(1096, context, new NDChannel.NdChannelCallbackListener() {
				
				@Override
				public void callback(int respCode) {
				}
			});
		}
		THStatUtil.getInstance(context).onEvent("open",statUrl);
		// Returns at once. indexLinks is filled later by the callback.
		ajaxLinks(indexUrl);
	}
	
	private void ajaxLinks(String url){
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// Runs whatever the request status, and the result overwrites indexLinks.
				indexLinks = JSONUtil.getJsonArray(object, "links");
			}
			
		});
	}

	@Override
	public void onLowMemory() {
		// Frees AQuery's in-memory bitmap cache when the system reports low memory.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	public static TApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public static String getIndexUrl() {
		return indexUrl;
	}

	public AQuery getAQuery() {
		return aq;
	}

}
