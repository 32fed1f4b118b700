package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.VPScaleImageView;

import org.json.JSONObject;

import java.util.List;

/**
 * Full-screen viewer pages: one VPScaleImageView per image object ({src}). The images go
 * through the AQuery file cache, where the viewer's save button finds them.
 */
public class ScalePageViewPagerAdapter extends PagerAdapter {
	private Context mContext;
	private List<JSONObject> listJsonObjects;

	public ScalePageViewPagerAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setData(List<JSONObject> listJsonObjects) {
		this.listJsonObjects = listJsonObjects;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listJsonObjects == null ? 0 : listJsonObjects.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		VPScaleImageView pageView = new VPScaleImageView(mContext);
		pageView.ajax(JSONUtil.getString(listJsonObjects.get(position), "src"));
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
