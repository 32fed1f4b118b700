package com.melnoro.tonghua.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.melnoro.tonghua.view.HomePageView;
import com.melnoro.tonghua.view.PicBookPageView;
import com.melnoro.tonghua.view.StoryPageView;
import com.melnoro.tonghua.view.TopicPageView;

/**
 * The four home tabs in tab order: newest (HomePageView), stories, picture books, topics. A page
 * is built the first time the pager asks for it (each page starts loading its list when built)
 * and is kept, so a page that leaves the pager comes back with its list and scroll position.
 */
public class ListViewPageViewAdapter extends PagerAdapter {
	private static final int PAGE_COUNT = 4;
	private Activity mActivity;
	private View[] pages = new View[PAGE_COUNT];

	public ListViewPageViewAdapter(Activity mActivity) {
		this.mActivity = mActivity;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (pages[position] == null) {
			pages[position] = createPage(position);
		}
		container.addView(pages[position]);
		return pages[position];
	}

	private View createPage(int position) {
		switch (position) {
		case 0:
			return new HomePageView(mActivity);
		case 1:
			return new StoryPageView(mActivity);
		case 2:
			return new PicBookPageView(mActivity);
		default:
			return new TopicPageView(mActivity);
		}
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
