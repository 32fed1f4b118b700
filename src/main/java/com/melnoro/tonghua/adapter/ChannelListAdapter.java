package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.view.ChannelListItemView;

/**
 * The side menu's four fixed rows (my page, home, messages, more settings). Each row is a
 * ChannelListItemView itself, because SettingView casts the list's children to that class.
 */
public class ChannelListAdapter extends BaseAdapter {
	private static final int CHANNEL_COUNT = 4;
	private Context mContext;

	public ChannelListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return CHANNEL_COUNT;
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
		ChannelListItemView itemView;
		if (convertView == null) {
			itemView = new ChannelListItemView(mContext);
		} else {
			itemView = (ChannelListItemView) convertView;
		}
		itemView.setData(position);
		return itemView;
	}
}
