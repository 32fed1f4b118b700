package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.TagPageListItem;

import org.json.JSONArray;

/**
 * One TagPageListItem per item of a tag's list (TagPageView inside TagActivity).
 */
public class TagPageAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray arrays;
	private boolean scrolling;

	public TagPageAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setData(JSONArray arrays) {
		this.arrays = arrays;
		notifyDataSetChanged();
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	@Override
	public int getCount() {
		return arrays == null ? 0 : arrays.length();
	}

	@Override
	public Object getItem(int position) {
		return JSONUtil.getJsonObjByIndex(arrays, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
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
