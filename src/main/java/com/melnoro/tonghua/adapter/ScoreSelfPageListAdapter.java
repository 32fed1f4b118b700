/*
 * Turns the inherited JSON array into list rows, one record per position: getView builds a row or
 * reuses the recycled one the list passes in, and then fills it with that position's record.
 */
package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.ScoreSelfPageItem;

/**
 * One ScoreSelfPageItem per score record ({action, add_score, ins_timestamp}).
 */
public class ScoreSelfPageListAdapter extends JSONArrayAdapter {

	public ScoreSelfPageListAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScoreSelfPageItem itemView;
		if (convertView == null) {
			itemView = new ScoreSelfPageItem(mContext);
		} else {
			// The cast holds only as long as this adapter is the sole source of the rows the list
			// recycles.
			itemView = (ScoreSelfPageItem) convertView;
		}
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(arrays, position));
		return itemView;
	}
}
