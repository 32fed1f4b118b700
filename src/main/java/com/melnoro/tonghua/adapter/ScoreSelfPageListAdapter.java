package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.ScoreSelfPageItem;

import org.json.JSONArray;

/**
 * One ScoreSelfPageItem per score record ({action, add_score, ins_timestamp}).
 */
public class ScoreSelfPageListAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray arrays;

	public ScoreSelfPageListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Takes the whole array of records loaded so far.
	 */
	public void setData(JSONArray arrays) {
		this.arrays = arrays;
		notifyDataSetChanged();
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
		ScoreSelfPageItem itemView;
		if (convertView == null) {
			itemView = new ScoreSelfPageItem(mContext);
		} else {
			itemView = (ScoreSelfPageItem) convertView;
		}
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(arrays, position));
		return itemView;
	}
}
