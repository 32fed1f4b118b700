package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.view.DetailPageViewPaperItemView;

import org.json.JSONObject;

import java.util.List;

/**
 * Pages of a picture book in the detail header: one DetailPageViewPaperItemView per
 * "book_image" entry. Each page knows its position and the item's href, so a tap opens the
 * full-size viewer on the same picture.
 */
public class DetailHeaderViewAdapter extends PagerAdapter {
	private Context mContext;
	private List<JSONObject> listJsonObjects;
	private String href;

	public DetailHeaderViewAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setHref(String href) {
		this.href = href;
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
		DetailPageViewPaperItemView itemView = new DetailPageViewPaperItemView(mContext);
		itemView.ajaxData(listJsonObjects.get(position), position);
		itemView.setHref(href);
		container.addView(itemView);
		return itemView;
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
