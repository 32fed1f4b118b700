package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.CommentItemView;
import com.melnoro.tonghua.view.FirstItemView;
import com.melnoro.tonghua.view.TimelineDetailHeaderView;

import org.json.JSONArray;

/**
 * Comment list of the detail screen: row 0 is the comment count (FirstItemView), then one
 * CommentItemView per comment. The rows get the detail header so playing a comment stops the
 * header's voice.
 */
public class CommentAdapter extends BaseAdapter {
	private static final int TYPE_COUNT = 0;
	private static final int TYPE_COMMENT = 1;
	private Context mContext;
	private TimelineDetailHeaderView headerView;
	/**
	 * Null until the first page arrives; the count row shows only from then on.
	 */
	private JSONArray comments;
	private int commentCount;

	public CommentAdapter(Context mContext, TimelineDetailHeaderView headerView) {
		this.mContext = mContext;
		this.headerView = headerView;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	/**
	 * A null array (a page without "comments") counts as no comments.
	 */
	public void setData(JSONArray comments) {
		this.comments = comments == null ? new JSONArray() : comments;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.length() + 1;
	}

	/**
	 * The comment object of a comment row, null for the count row.
	 */
	@Override
	public Object getItem(int position) {
		return position == 0 ? null : JSONUtil.getJsonObjByIndex(comments, position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? TYPE_COUNT : TYPE_COMMENT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			FirstItemView countView = convertView == null ? new FirstItemView(mContext) : (FirstItemView) convertView;
			countView.setCommentCount(commentCount);
			return countView;
		}
		CommentItemView itemView;
		if (convertView == null) {
			itemView = new CommentItemView(mContext, headerView);
		} else {
			itemView = (CommentItemView) convertView;
		}
		itemView.ajaxData(JSONUtil.getJsonObjByIndex(comments, position - 1));
		return itemView;
	}
}
