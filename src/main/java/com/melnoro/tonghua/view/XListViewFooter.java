/*
 * A load-more footer view that inflates its layout once, then switches its progress bar and hint
 * text by a numeric state and resizes one inner content view. setState records the state and
 * updates the views. setBottomMargin and getBottomMargin move that content view's bottom margin.
 * hide and show collapse it to zero height or restore wrap-content. Every size method edits the
 * same content view's params, cast to LinearLayout.LayoutParams, so they rely on that view sitting
 * in a LinearLayout.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnoro.tonghua.R;

/**
 * XListView's load-more footer. States: 0 normal, 1 ready (release to load), 2 loading,
 * 3 no more data (stays until set otherwise), 4 reset to normal.
 */
public class XListViewFooter extends LinearLayout {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_NO_MORE = 3;
	public static final int STATE_RESET = 4;

	/**
	 * Hint shown for state 3 when the caller passes null or empty text.
	 */
	private static final String NO_MORE_TEXT = "没有更多数据了";

	private View mContentView;
	private ProgressBar mProgressBar;
	private TextView mHintView;
	/**
	 * Holds the last state set. A reset (4) is stored as 0, so getState returns 0 to 3 for the
	 * named states.
	 */
	private int mState = STATE_NORMAL;

	public XListViewFooter(Context context) {
		super(context);
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.xlistview_footer, null);
		addView(moreView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = (ProgressBar) moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void setState(int state) {
		// Passes empty text, so state 3 set through this overload always shows NO_MORE_TEXT.
		setState(state, "");
	}

	/** For state 3 the text is shown, or a default "no more" text when it is empty. */
	public void setState(int state, String text) {
		// Reset is stored and drawn as normal, so getState never reports 4.
		if (state == STATE_RESET) {
			state = STATE_NORMAL;
		}
		mState = state;
		switch (state) {
		case STATE_READY:
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_ready);
			break;
		case STATE_LOADING:
			mHintView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			break;
		case STATE_NO_MORE:
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintView.setVisibility(View.VISIBLE);
			// TextUtils.isEmpty covers null and "", both giving the default text; any other text,
			// even "  ", is shown as given.
			mHintView.setText(TextUtils.isEmpty(text) ? NO_MORE_TEXT : text);
			break;
		// Covers normal, the mapped reset, and any unknown number, all drawn as the normal hint.
		default:
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(R.string.xlistview_footer_hint_normal);
			break;
		}
	}

	public int getState() {
		return mState;
	}

	public void setBottomMargin(int height) {
		// Negative pull distances clamp to 0, e.g. -15 gives a margin of 0, never a negative one.
		if (height < 0) {
			height = 0;
		}
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		return ((LayoutParams) mContentView.getLayoutParams()).bottomMargin;
	}

	/** Folds the footer to no height (pull-up loading off). */
	public void hide() {
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		// Only the content view shrinks; the outer layout wraps its child, so the row folds with
		// it until show() restores wrap-content.
		lp.height = 0;
		mContentView.setLayoutParams(lp);
	}

	public void show() {
		LayoutParams lp = (LayoutParams) mContentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		mContentView.setLayoutParams(lp);
	}
}
