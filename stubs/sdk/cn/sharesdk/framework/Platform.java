// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: a named platform that keeps what is shared to it.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_SHARE = 9;
	public final String name;
	/** What the last share handed to this platform. */
	public String text, imagePath, imageUrl;

	Platform(String name) {
		this.name = name;
	}

	public void SSOSetting(boolean disable) {
	}

	/** Takes the text and image and reports the share as complete. */
	public void share(String text, String imagePath, String imageUrl, PlatformActionListener listener) {
		this.text = text;
		this.imagePath = imagePath;
		this.imageUrl = imageUrl;
		if (listener != null) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("text", text);
			listener.onComplete(this, ACTION_SHARE, res);
		}
	}
}
