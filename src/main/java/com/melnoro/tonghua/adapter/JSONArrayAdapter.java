package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.util.JSONUtil;

import org.json.JSONArray;

/**
 * One row per element of a JSON array; the array may be null (no rows).
 */
public abstract class JSONArrayAdapter extends BaseAdapter {
	protected Context mContext;
	protected JSONArray arrays;

	public JSONArrayAdapter(Context mContext) {
		this.mContext = mContext;
	}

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
}
