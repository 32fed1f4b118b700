/*
 * Feeds a JSON array into a list, one TodayImgListItem row per element. setData swaps the backing
 * array, and getView binds the element at each position.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicImgListAdapter extends BaseAdapter {
	private JSONArray arrays;
	private Context mContext;

	public TopicImgListAdapter(Context mContext) {
		this.mContext = mContext;
	}
	public void setData(JSONArray arrays){
		this.arrays = arrays;
	}
	@Override
	public int getCount() {
		// There are zero rows until setData is given a non-null array.
		return arrays == null? 0 : arrays.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TodayImgListItem itemView;
		// Any non-null convertView is cast to TodayImgListItem, so every row this list recycles
		// must have been made here.
		if (convertView == null) {
			itemView = new TodayImgListItem(mContext);
		} else {
			itemView = (TodayImgListItem) convertView;
		}
		JSONObject obj = JSONUtil.getJsonObjByIndex(arrays, position);
		itemView.ajaxData(obj);
		return itemView;
	}
}
