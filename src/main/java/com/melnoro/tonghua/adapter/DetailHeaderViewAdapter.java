package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;

import com.melnoro.tonghua.view.DetailPageViewPaperItemView;

import org.json.JSONObject;

/**
 * Pages of a picture book in the detail header: one DetailPageViewPaperItemView per
 * "book_image" entry. Each page knows its position and the item's href, so a tap opens the
 * full-size viewer on the same picture.
 */
public class DetailHeaderViewAdapter extends ListPagerAdapter<JSONObject> {
	private String href;

	public DetailHeaderViewAdapter(Context mContext) {
		super(mContext);
	}

	public void setHref(String href) {
		this.href = href;
	}

	@Override
	protected View newPage(JSONObject image, int position) {
		DetailPageViewPaperItemView itemView = new DetailPageViewPaperItemView(mContext);
		itemView.ajaxData(image, position);
		itemView.setHref(href);
		return itemView;
	}
}
