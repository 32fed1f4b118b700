package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.bitmapful.util.ImageFetcher;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.TopicPageListItem;

/**
 * A topic's works two to a row: row i shows items 2i and 2i+1 in a TopicPageListItem. With an odd
 * number of items the last row's right side gets null and is hidden. The adapter owns the image
 * fetcher that TopicActivity drives through its lifecycle.
 */
public class TopicPageAdapter extends JSONArrayAdapter {
	/** Rows load their pictures at 200x200. */
	private static final int IMAGE_SIZE = 200;
	private ImageFetcher mImageFetcher;

	public TopicPageAdapter(Context mContext) {
		super(mContext);
		mImageFetcher = new ImageFetcher(mContext, IMAGE_SIZE);
	}

	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	@Override
	public int getCount() {
		return arrays == null ? 0 : (arrays.length() + 1) / 2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicPageListItem itemView;
		if (convertView == null) {
			itemView = new TopicPageListItem(mContext, mImageFetcher);
		} else {
			itemView = (TopicPageListItem) convertView;
		}
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(arrays, position * 2),
				JSONUtil.getJsonObjByIndex(arrays, position * 2 + 1));
		return itemView;
	}
}
