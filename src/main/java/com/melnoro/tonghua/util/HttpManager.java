/*
 * Sends GET requests through AQuery that expect a JSON reply, and reports each outcome to an
 * ITHttpConnectionCallback. On success it also saves a non-null body to the disk cache, on a pool
 * thread, keyed by the MD5 of the URL. Network availability is sampled once in the constructor, so
 * a long-lived instance keeps that first answer.
 */
package com.melnoro.tonghua.util;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.TApplication;

import org.json.JSONObject;

public class HttpManager {

	private boolean isNetWorkConnect ;
	private AQuery aq; // androidquery 的入口
	
	public HttpManager(Context context){
		aq=new AQuery(context);
		isNetWorkConnect=UICore.getInstance().isNetworkConnected(context);
	}
	
	/**
	 * 带缓存的，且能判断网络的Get请求
	 * @param url  请求url
	 * @param callback 接口
	 */
	public void getWithCache(final String url,final ITHttpConnectionCallback callback) {

		// A null callback makes the call a no-op and no request is sent.
		if (callback != null) {
			if (!isNetWorkConnect) {
				callback.onNetWorkNotConnOrError(url);
			}
			else {
				asyncGetToServer(url,callback);
			} 
		}
	}
	
	/**
	 * 从服务器获取数据，并且存入缓存
	 * @param url
	 * @param callback
	 */
	private void asyncGetToServer(final String url,final ITHttpConnectionCallback callback) {
		callback.onPreExecute();
		aq.ajax(url,JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(final String url, final JSONObject object, AjaxStatus status) {
				int code = status.getCode();
				// Only 2xx codes count as success; an exception thrown by onPostExecute goes to
				// onException, and the cache write still follows.
				if(code >= 200 && code < 300) {
					try {
						callback.onPostExecute(object);
					} catch (Exception e) {
						callback.onException(e);
					}
					if (object != null) {
						ThreadPoolUtil.execute(new Runnable() {			
							@Override
							public void run() {
								TApplication.diskCacheUtil.writeString2File(object.toString(),
										MD5Util.getMD5String(url));
							}
						});
					}
				} else {
					callback.onNetWorkNotConnOrError(url);
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}
}
