package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.view.ScorePageItem;

/**
 * Adapter of ScoreActivity's list. The activity hands it no data, so the list has no rows; a row
 * would be a ScorePageItem.
 */
public class ScorePageListAdapter extends BaseAdapter {
	private Context mContext;

	public ScorePageListAdapter(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public int getCount() {
		return 0;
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
		return convertView == null ? new ScorePageItem(mContext) : convertView;
	}
}
