package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.TagPageListItem;

/**
 * One TagPageListItem per item of a tag's list (TagPageView inside TagActivity).
 */
public class TagPageAdapter extends JSONArrayAdapter {
	private boolean scrolling;

	public TagPageAdapter(Context mContext) {
		super(mContext);
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TagPageListItem itemView;
		if (convertView == null) {
			itemView = new TagPageListItem(mContext, false);
		} else {
			itemView = (TagPageListItem) convertView;
		}
		// The row reads its own links, so no href is handed in.
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(arrays, position), null);
		// A row bound while the list scrolls has no "tag", so an idle pass may load its images
		// once more.
		itemView.setTag(scrolling ? null : "tag");
		return itemView;
	}
}
