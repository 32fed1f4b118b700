package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;

import com.melnoro.tonghua.view.PublishScaleImageView;

/**
 * Pages of the chosen local pictures before publishing: one PublishScaleImageView per file path.
 */
public class EducationAndDelectAdapter extends ListPagerAdapter<String> {

	public EducationAndDelectAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected View newPage(String path, int position) {
		PublishScaleImageView pageView = new PublishScaleImageView(mContext);
		pageView.ajax(path);
		return pageView;
	}
}
