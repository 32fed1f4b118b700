/*
 * A pull-to-refresh header whose inflated container starts 0 px high; the list drives it by
 * setting its visible height and its state. setState swaps the arrow, spinner and hint text,
 * turning the arrow to 180 degrees for ready and back to 0 for normal. setVisibleHeight and
 * getVisibleHeight write and read that container's layout height.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnoro.tonghua.R;

/**
 * XListView's pull-to-refresh header (list position 0). Its visible height grows as the list is
 * pulled down; the hint tells whether releasing will refresh.
 */
public class XListViewHeader extends LinearLayout {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private int mState = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		// Starts hidden: the row is 0 px high until pulled.
		addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Looked up on this view after addView, so the search reaches into the inflated container.
		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
	}

	public void setState(int state) {
		// A repeated state returns early, so the views and the arrow's animation are left as they
		// are.
		if (state == mState) {
			return;
		}
		// A value matching no case changes no view but is still stored below.
		switch (state) {
		case STATE_NORMAL:
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			// animate() turns the arrow to an absolute angle, so repeated normal calls always end
			// at 0 however far it had turned.
			mArrowImageView.animate().rotation(0);
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mArrowImageView.animate().rotation(180);
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
		// Stored after the views change, so the early-return check compares against the last
		// requested state.
		mState = state;
	}

	public void setVisibleHeight(int height) {
		// Clamps negatives, so a drag past the top, e.g. -40, leaves a 0 px row.
		if (height < 0) {
			height = 0;
		}
		LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// The raw layout height: 0 until first set, afterwards never negative.
		return mContainer.getLayoutParams().height;
	}
}
