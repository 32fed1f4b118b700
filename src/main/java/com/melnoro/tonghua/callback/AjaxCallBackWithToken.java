package com.melnoro.tonghua.callback;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.util.UICore;

import java.net.HttpURLConnection;

/**
 * An AjaxCallback for requests sent with the token cookie. When the server refuses the token
 * (HTTP 401) it sets UICore's token state, which the subclasses read after super.callback().
 */
public class AjaxCallBackWithToken<T> extends AjaxCallback<T> {

	@Override
	public void callback(String url, T object, AjaxStatus status) {
		super.callback(url, object, status);
		if (status.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			UICore.getInstance().setTokenState(true);
		}
	}
}
