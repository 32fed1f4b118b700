/*
 * Shows picture-book items from the index service's book endpoint in a pull-to-refresh, paged
 * list, and opens TimelineDetailItemActivity when a row is clicked. ajax() loads the first page.
 * Off Wi-Fi it uses a copy cached in UICore if one exists; otherwise it records the page's first
 * and next links in the fields and in TongHuaUtil and caches the items. Pull-down runs
 * ajaxPrevious, and pull-up runs ajaxNext through onLoadMore. The callbacks share jsonArrays, the
 * items behind the adapter, and hasMore, which decides whether onLoadMore asks for another page or
 * marks the footer as finished. A DELETE_ITEM_SUCCESS UI message reloads the first page.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.adapter.HomePageAdapter;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.Tlog;
import com.melnoro.tonghua.util.TongHuaUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicBookPageView extends BaseView implements XListView.IXListViewListener,
		XListView.OnXScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "PicBookPageView";
	/**
	 * Built once, when the class loads, from the index URL that TApplication gives at that moment;
	 * every network call of ajax() requests this fixed first page.
	 */
	private static final String PIC_BOOK_PAGE_URL = TApplication.getIndexUrl()
			+ "/items/book";
	private HomePageAdapter homePageAdapter;
	private XListView timelineList;
	/**
	 * Links from the latest reply; when one is empty, ajaxPrevious and ajaxNext fall back to the
	 * copies that ajax() stored in TongHuaUtil.
	 */
	private String firstUrl, nextUrl;
	/**
	 * Starts true and is set back to true by onRefresh; onLoadMore reads it to choose between
	 * fetching nextUrl and showing the no-more footer.
	 */
	private boolean hasMore = true;
	/** 加载框 */
	private ProgressBar homepageLoadBar;
	/**
	 * The items behind the adapter, in list order; onItemClick, ajaxData and getHrefs all index
	 * into it, so its order must match the rows.
	 */
	private JSONArray jsonArrays;

	public PicBookPageView(Context context) {
		super(context);
		setUpViews();
	}

	public PicBookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	/**
	 * The list stays hidden behind the progress bar until ajax() shows it, either from the cache
	 * or once the first page has come (empty or failed too).
	 */
	private void setUpViews() {
		setContentView(R.layout.home_page_view);
		timelineList = (XListView) findViewById(R.id.timeline_list);
		// 可视化
		timelineList.setVisibility(View.GONE);
		homepageLoadBar = (ProgressBar) findViewById(R.id.homepage_load_progressbar);
		homepageLoadBar.setVisibility(View.VISIBLE);
		// 开启下拉刷新和加载
		timelineList.setPullLoadEnable(true);
		timelineList.setPullRefreshEnable(true);
		timelineList.setXListViewListener(this);
		timelineList.setOnItemClickListener(this);
		timelineList.setOnScrollListener(this);
		homePageAdapter = new HomePageAdapter(mContext);
		timelineList.setAdapter(homePageAdapter);
		// The first load starts during construction, before the message observer below is
		// registered.
		ajax();
		// Registers for UI messages so that DELETE_ITEM_SUCCESS can reload the first page from outside this
		// view.
		UICore.getInstance().registerObserver(dispatch);
		// The observer lives as long as the activity: another page taking this one's place keeps it.
		unRegisterObserverOnDestroy(dispatch);
	}

	/**
	 * Field initializers run before the constructor body, so this is already set when setUpViews
	 * registers it.
	 */
	private ImMsgDispatch dispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			// 刷新绘本首页
			case MsgDef.DELETE_ITEM_SUCCESS:
				ajax();
				break;
			}
			return null;
		}
	};

	/** 下拉刷新更多 */
	private void ajaxPrevious() {
		// Falls back to the first link recorded by the last ajax() reply, for example after the
		// cache path left firstUrl unset.
		if (TextUtils.isEmpty(firstUrl)) {
			firstUrl = TongHuaUtil.bookFirstUrl;
		}
		mAq.ajax(
				firstUrl,
				JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						super.callback(url, json, status);
						// The links are read before the items are checked, so even an empty reply
						// replaces firstUrl and nextUrl.
						JSONArray links = JSONUtil.getJsonArrays(json, "links");
						firstUrl = JSONUtil.getHrefByRel(links, "first");
						nextUrl = JSONUtil.getHrefByRel(links, "next");
						JSONArray arrays = JSONUtil.getJsonArrays(json, "items");
						if (arrays != null && arrays.length() > 0) {
							// Unlike in ajaxNext, the fresh page is the first argument here, and
							// that page array then becomes both the adapter data and jsonArrays.
							JSONUtil.append(arrays, jsonArrays);
							homePageAdapter.setData(arrays);
							jsonArrays = arrays;
							// A page without a next link is the last one.
							hasMore = !TextUtils.isEmpty(nextUrl);
							onLoadFinish();
						} else {
							// onRefresh has set hasMore to true, so an empty refreshed page goes
							// on to ajaxNext with whatever nextUrl this reply left.
							onLoadMore();
						}
					}
				}.cookie("token", UICore.getInstance().getToken()));
	}

	public void ajax() {
		// 判断非wifi状态使用缓存
		if (!UICore.getInstance().isWifiNetwrok(mActivity)) {
			String picBookPacheStr = UICore.getInstance().getPicBookItems();
			if (picBookPacheStr != null) {
				jsonArrays = JSONUtil.createJSONOArray(picBookPacheStr);
				homePageAdapter.setData(jsonArrays);
				homepageLoadBar.setVisibility(View.GONE);
				timelineList.setVisibility(View.VISIBLE);
				// The cache path leaves firstUrl, nextUrl and hasMore as they were, so later
				// paging relies on the TongHuaUtil fallbacks.
				return;
			}
		}
		mAq.ajax(
				PIC_BOOK_PAGE_URL,
				JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						super.callback(url, json, status);
						jsonArrays = JSONUtil.getJsonArray(json, "items");
						JSONArray links = JSONUtil.getJsonArrays(json, "links");
						firstUrl = JSONUtil.getHrefByRel(links, "first");
						// 记录当前pages的first地址
						TongHuaUtil.bookFirstUrl = firstUrl;
						nextUrl = JSONUtil.getHrefByRel(links, "next");
						// 记录当前pages的next地址
						TongHuaUtil.bookNextUrl = nextUrl;
						if (jsonArrays != null && jsonArrays.length() > 0) {
							// 设置适配器
							homePageAdapter.setData(jsonArrays);
							// 缓存绘本首页相关数据
							String picBookPacheStr = jsonArrays.toString();
							// Stored as a string so that the off-Wi-Fi path can rebuild the list
							// with JSONUtil.createJSONOArray.
							UICore.getInstance()
									.setPicBookItemArray(picBookPacheStr);
							// A reload (DELETE_ITEM_SUCCESS) pages again after an earlier end, as far as
							// the next links go.
							hasMore = !TextUtils.isEmpty(nextUrl);
							// Clears a no-more footer left by an earlier run.
							timelineList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
							onLoadFinish();
							// 设置隐藏进度条
							homepageLoadBar.setVisibility(View.GONE);
							timelineList.setVisibility(View.VISIBLE);
						} else {
							// Setting hasMore to false first makes the following onLoadMore() stop
							// the footer instead of requesting another page. The empty (or failed)
							// list then replaces the progress bar.
							hasMore = false;
							onLoadMore();
							homepageLoadBar.setVisibility(View.GONE);
							timelineList.setVisibility(View.VISIBLE);
						}

					}
				}.cookie("token", UICore.getInstance().getToken()));
	}

	/** 上拉加载 */
	public void ajaxNext() {
		// After a cached start nextUrl is empty, so the next link stored by the last ajax() reply
		// is used.
		if (TextUtils.isEmpty(nextUrl)) {
			nextUrl = TongHuaUtil.bookNextUrl;
		}
		mAq.ajax(
				nextUrl,
				JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						super.callback(url, json, status);
						JSONArray links = JSONUtil.getJsonArrays(json, "links");
						nextUrl = JSONUtil.getHrefByRel(links, "next");
						firstUrl = JSONUtil.getHrefByRel(links, "first");
						JSONArray arrays = JSONUtil.getJsonArrays(json, "items");
						if (arrays != null && arrays.length() > 0) {
							// The new page goes into jsonArrays, which the adapter then receives,
							// so earlier rows keep their indexes.
							JSONUtil.append(jsonArrays, arrays);
							homePageAdapter.setData(jsonArrays);
							// A page without a next link is the last one.
							hasMore = !TextUtils.isEmpty(nextUrl);
							onLoadFinish();
						} else {
							// Without this, onLoadMore would call ajaxNext again after the same
							// empty reply; with it, the footer shows no more and loading stops.
							hasMore = false;
							onLoadMore();
						}
					}
				}.cookie("token", UICore.getInstance().getToken()));
	}

	/**
	 * Appends the items from any given URL; an empty URL does nothing, and a successful load
	 * changes neither the links nor hasMore.
	 */
	public void ajaxByUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			mAq.ajax(
					url,
					JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							super.callback(url, json, status);
							JSONArray arrays = JSONUtil.getJsonArrays(json,
									"items");
							if (arrays != null && arrays.length() > 0) {
								JSONUtil.append(jsonArrays, arrays);
								homePageAdapter.setData(jsonArrays);
								onLoadFinish();
							} else {
								hasMore = false;
								onLoadMore();
							}
						}
					}.cookie("token", UICore.getInstance().getToken()));
		}
	}

	/** 显示单个item的数据具体数据 */
	public void ajaxData() {
		ArrayList<String> hrefs = getHrefs(jsonArrays);
		// TongHuaUtil.position was already lowered by one in onItemClick, so it is the item's index
		// here. For example, a click on list row 3 stores 2, and this then reads href index 2.
		String herf = hrefs.get(TongHuaUtil.position);
		Tlog.info(TAG, herf);
		mAq.ajax(herf, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						// The detail reply replaces the item at the clicked index, so that row
						// shows the refreshed data.
						jsonArrays = JSONUtil.replaceJSONObject(json,
								jsonArrays, TongHuaUtil.position);
						homePageAdapter.setData(jsonArrays);
						timelineList.setSelected(true);
						// 确保执行更新数据 (the list position is one after the index: the header)
						timelineList.setSelection(TongHuaUtil.position + 1);
					}
				}.cookie("token", UICore.getInstance().getToken()));
	}

	/**
	 * Called after each load outcome to stop both the pull-down header and the pull-up footer; the
	 * time is stamped as hours, minutes and seconds, for example 14:05:09.
	 */
	public void onLoadFinish() {
		timelineList.stopRefresh();
		timelineList.stopLoadMore();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		timelineList.setRefreshTime(time);
	}

	@Override
	public void onClick(View v) {

	}

	// 刷新事件
	@Override
	public void onRefresh() {
		// A refresh may follow the end of paging, so hasMore is set back to true and the no-more
		// footer is cleared before the request.
		hasMore = true;
		timelineList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
		ajaxPrevious();
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		// XListView calls this on pull-up; the load callbacks also call it after an empty page,
		// with hasMore already set, to settle the footer.
		if (this.hasMore) {
			ajaxNext();
		} else {
			timelineList.getFooterView().setState(XListViewFooter.STATE_NO_MORE, "");
			onLoadFinish();
		}
	}

	@Override
	public void onXScrolling(View view) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Every scroll callback marks the adapter as scrolling; only the idle state below clears
		// it.
		homePageAdapter.setScrolling(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 滚动停止
			homePageAdapter.setScrolling(false);
			int vCount = view.getChildCount();
			for (int i = 0; i < vCount; i++) {
				View v = view.getChildAt(i);
				// Only visible rows without a tag load their images here; the tag then keeps later
				// idle states from loading them again.
				if (v instanceof HomePageListItem) {
					HomePageListItem item = (HomePageListItem) v;
					if (item.getTag() == null) {
						item.loadImageWay(MsgDef.UN_SCROLL_LOAD_IMG);
						item.setTag("tag");
					}
				}
			}
			break;
		default:
			break;

		}
	}

	/** 滚动到头部刷新 */
	public void scrollToRefresh() {
		if (timelineList != null) {
			timelineList.showHeaderRefreshing();
			timelineList.setSelection(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "onItemClick");
		StatService.onEvent(mActivity, "go_detail", "pass", 1);
		MobclickAgent.onEvent(mActivity, "go_detail");
		// 获取当前选择的item的索引,先取type，进入不同layout的详情页面，再取href做详情数据请求
		HomePageListItem item = (HomePageListItem) view;
		// 友盟自定义事件，参数为map
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", item.getType());
		map.put("itemId", item.getItemId() + "");
		MobclickAgent.onEvent(mActivity, "itemclick", map);

		// XListView counts its header as row 0, so the row number is lowered by one before it
		// indexes jsonArrays and the hrefs.
		position = position - 1;
		// Kept in TongHuaUtil so that ajaxData can later reload this same item and scroll back to
		// it.
		TongHuaUtil.position = position;
		JSONObject jsonObject = JSONUtil.getJsonObjByIndex(jsonArrays, position);
		String jsonStr = jsonObject.toString();
		Intent intent = new Intent(mContext, TimelineDetailItemActivity.class);
		ArrayList<String> hrefs = getHrefs(jsonArrays);
		intent.putExtra("item", jsonStr);
		// The detail screen gets both the item JSON shown now and the href from which to fetch its
		// full data.
		intent.putExtra("href", hrefs.get(position));
		mActivity.startActivity(intent);
	}

	/**
	 * 获取JSONArray中每个JSONObject单独请求的hrefs
	 * 
	 * @param jsonArrays
	 *            JSONArray
	 */
	private ArrayList<String> getHrefs(JSONArray jsonArrays) {
		// One entry per item, in the same order, so index i of the result is the item link of
		// jsonArrays item i.
		ArrayList<String> hrefs = new ArrayList<String>();
		for (int i = 0; i < jsonArrays.length(); i++) {
			JSONObject jsonObject = JSONUtil.getJsonObjByIndex(jsonArrays, i);
			JSONArray links = JSONUtil.getJsonArrays(jsonObject, "links");
			String href = JSONUtil.getHrefByRel(links, "item");
			hrefs.add(href);
		}
		return hrefs;
	}
}
