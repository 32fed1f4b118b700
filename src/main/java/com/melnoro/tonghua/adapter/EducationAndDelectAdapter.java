package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.view.PublishScaleImageView;

import java.util.ArrayList;

/**
 * Pages of the chosen local pictures before publishing: one PublishScaleImageView per file path.
 */
public class EducationAndDelectAdapter extends PagerAdapter {
	private Context mContext;
	private ArrayList<String> paths;

	public EducationAndDelectAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setData(ArrayList<String> paths) {
		this.paths = paths;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return paths == null ? 0 : paths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PublishScaleImageView pageView = new PublishScaleImageView(mContext);
		pageView.ajax(paths.get(position));
		container.addView(pageView);
		return pageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
