// Stand-in for ShareSDK's one-key share dialog cn.sharesdk.onekeyshare.OnekeyShare: shares to every platform the app has got.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
	public String text, imagePath, imageUrl;
	private PlatformActionListener callback;

	public void setNotification(int icon, String title) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setTitle(String title) {
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
	}

	/** Hands the text and image to each platform on the calling thread; each reports to the callback. */
	public void show(Context context) {
		for (Platform platform : ShareSDK.getPlatformList(context)) {
			platform.share(text, imagePath, imageUrl, callback);
		}
	}
}
