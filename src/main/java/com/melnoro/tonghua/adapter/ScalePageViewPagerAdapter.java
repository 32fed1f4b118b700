package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.view.View;

import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.VPScaleImageView;

import org.json.JSONObject;

/**
 * Full-screen viewer pages: one VPScaleImageView per image object ({src}). The images go
 * through the AQuery file cache, where the viewer's save button finds them.
 */
public class ScalePageViewPagerAdapter extends ListPagerAdapter<JSONObject> {

	public ScalePageViewPagerAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	protected View newPage(JSONObject image, int position) {
		VPScaleImageView pageView = new VPScaleImageView(mContext);
		pageView.ajax(JSONUtil.getString(image, "src"));
		return pageView;
	}
}
