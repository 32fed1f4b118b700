/*
 * Header for the own-score page: it inflates its layout and looks up the header picture, and its
 * ajaxData takes no data.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;

public class ScoreSlefHeaderView extends BaseView {

	private FitImageView pic;

	public ScoreSlefHeaderView(Context context) {
		super(context);
		// The layout must be set first, since setupViews looks the picture up in the inflated
		// content.
		setContentView(R.layout.score_self_page_header_view);
		setupViews();
	}

	public ScoreSlefHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setContentView(R.layout.score_self_page_header_view);
		setupViews();
	}

	private void setupViews() {
		pic = (FitImageView) findViewById(R.id.score_self_page_header_pic);
	}

	public void ajaxData() {
	}

}
