package com.melnoro.tonghua.bitmapful.util;

import android.content.Context;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

/**
 * The image loader of the topic list, over AQuery's caches: flushCache trims the file cache to
 * its limits, closeCache drops the bitmaps held in memory.
 */
public class ImageFetcher extends ImageWorker {

	private final Context mContext;

	/**
	 * imageSize is the side of the rows' pictures; the rows load them themselves (with Picasso),
	 * so it is not kept.
	 */
	public ImageFetcher(Context context, int imageSize) {
		mContext = context.getApplicationContext();
	}

	public void flushCache() {
		AQUtility.cleanCacheAsync(mContext);
	}

	public void closeCache() {
		BitmapAjaxCallback.clearCache();
	}
}
