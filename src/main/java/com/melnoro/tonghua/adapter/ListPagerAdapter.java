package com.melnoro.tonghua.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One page per element of a list; the list may be null (no pages). Each page is a new view.
 */
public abstract class ListPagerAdapter<T> extends PagerAdapter {
	protected Context mContext;
	private List<T> items;

	public ListPagerAdapter(Context mContext) {
		this.mContext = mContext;
	}

	public void setData(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/** The page showing the item at the position. */
	protected abstract View newPage(T item, int position);

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = newPage(items.get(position), position);
		container.addView(page);
		return page;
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
