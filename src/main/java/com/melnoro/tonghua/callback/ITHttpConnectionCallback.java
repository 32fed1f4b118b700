/*
 * Callback contract for an HTTP request: called before it starts, with the parsed JSON result,
 * when the network is down or fails for a URL, and on an exception.
 */
package com.melnoro.tonghua.callback;

import org.json.JSONObject;

/**
 * http连接回调接口
 *
 */
public interface ITHttpConnectionCallback {

	public void onPreExecute();

	public void onPostExecute(JSONObject jsonObject);

	public void onNetWorkNotConnOrError(String url);

	public void onException(Exception e);
}
