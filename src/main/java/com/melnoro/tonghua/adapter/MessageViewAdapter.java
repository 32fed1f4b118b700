package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.MessageItemView;

import org.json.JSONArray;

/**
 * One MessageItemView per element of the "msgs" array.
 */
public class MessageViewAdapter extends BaseAdapter {
	private Context mContext;
	private JSONArray arrays;

	public MessageViewAdapter(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * The array may be null (no messages); the list then shows no rows.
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
		MessageItemView itemView;
		if (convertView == null) {
			itemView = new MessageItemView(mContext);
		} else {
			itemView = (MessageItemView) convertView;
		}
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(arrays, position));
		return itemView;
	}
}
