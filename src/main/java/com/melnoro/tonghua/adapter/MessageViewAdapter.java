/*
 * Binds each row of the message list to its message object, reusing a recycled MessageItemView
 * when the list offers one.
 */
package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.MessageItemView;

/**
 * One MessageItemView per element of the "msgs" array.
 */
public class MessageViewAdapter extends JSONArrayAdapter {

	public MessageViewAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItemView itemView;
		if (convertView == null) {
			itemView = new MessageItemView(mContext);
		} else {
			itemView = (MessageItemView) convertView;
		}
		// The row is filled afresh on every bind, so a recycled view shows only the current
		// message.
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(arrays, position));
		return itemView;
	}
}
