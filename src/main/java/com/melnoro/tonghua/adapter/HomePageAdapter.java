package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.HomePageListItem;

import org.json.JSONArray;

/**
 * One HomePageListItem per timeline item, for the newest, story and picture-book tabs.
 */
public class HomePageAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray arrays;
	private boolean scrolling;

	public HomePageAdapter(Context mContext) {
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
