// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: hands out one stand-in Platform per name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareSDK {
	private static final Map<String, Platform> platforms = new LinkedHashMap<String, Platform>();

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static synchronized Platform getPlatform(Context context, String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform(name);
			platforms.put(name, platform);
		}
		return platform;
	}

	/** The platforms handed out so far: the ones a one-key share offers. */
	public static synchronized Platform[] getPlatformList(Context context) {
		return platforms.values().toArray(new Platform[0]);
	}
}
