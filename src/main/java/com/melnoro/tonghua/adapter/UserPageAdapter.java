package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.UserPageItemView;

/**
 * A user's works two to a row: row i shows actions 2i and 2i+1 in a UserPageItemView. With an odd
 * number of actions the last row's right side gets null.
 */
public class UserPageAdapter extends JSONArrayAdapter {

	public UserPageAdapter(Context mContext) {
		super(mContext);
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
		UserPageItemView itemView;
		if (convertView == null) {
			itemView = new UserPageItemView(mContext);
		} else {
			itemView = (UserPageItemView) convertView;
		}
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(arrays, position * 2),
				JSONUtil.getJsonObjByIndex(arrays, position * 2 + 1));
		return itemView;
	}
}
