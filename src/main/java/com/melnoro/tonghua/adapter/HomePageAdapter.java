package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.view.HomePageListItem;

/**
 * One HomePageListItem per timeline item, for the newest, story and picture-book tabs.
 */
public class HomePageAdapter extends JSONArrayAdapter {
	private boolean scrolling;

	public HomePageAdapter(Context mContext) {
		super(mContext);
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HomePageListItem itemView;
		if (convertView == null) {
			itemView = new HomePageListItem(mContext, false);
		} else {
			itemView = (HomePageListItem) convertView;
		}
		// The row keeps its position for the love/comment count messages of the detail screen.
		itemView.ajaxData(arrays, position, null);
		// A row bound while the list scrolls has no "tag", so the page's idle pass loads its
		// images once more.
		itemView.setTag(scrolling ? null : "tag");
		return itemView;
	}
}
