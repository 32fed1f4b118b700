/*
 * Shows the home timeline as a paged, pull-to-refresh list and keeps it in step with publish and
 * delete events. setUpViews asks for the unread message count when a user is logged in and calls
 * ajax for the start page, whose "first" and "next" links seed firstUrl and nextUrl. onRefresh
 * goes through ajaxPrevious to the first link and onLoadMore through ajaxNext to the next link,
 * while hasMore decides whether the footer fetches or shows its end state. The network callbacks
 * end in setData with the fetched or shared jsonArrays and, for paging, onLoadFinish to stop the
 * header and footer. onItemClick records the tapped index in TongHuaUtil.position, which ajaxData
 * later reads to refresh that one item.
 */
package com.melnoro.tonghua.view;

import android.app.Activity;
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
import com.melnoro.tonghua.adapter.PhotoMenuAdapter;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.Tlog;
import com.melnoro.tonghua.util.TongHuaUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePageView extends BaseView implements XListView.IXListViewListener, XListView.OnXScrollListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "HomePageView";
	private static final String START_PAGE_URL = TApplication.getIndexUrl()
			+ "/padpage";
	private static final String TODAY_URL = TApplication.getIndexUrl()
			+ "/topic/today";
	private static final String PUBLISH_BOOK_URL = TApplication.getIndexUrl()
			+ "/item_book/new";
	public static final int OPEN_CAMERA = 0;
	public static final int PHOTO_PICK = 1;

	private XListView timelineList;
	private ProgressBar homepageLoadBar;
	private HomePageAdapter homePageAdapter;
	private PhotoMenuAdapter photoAdapter;
	private FlipperLayout.OnOpenListener mOpenListener;
	private int msgNumber;

	// 当前视图的第一页的url
	private String firstUrl;
	/**
	 * Empty or null means no further page is known; ajaxNext then falls back to
	 * TongHuaUtil.nextUrl, the link saved by the last start-page load.
	 */
	private String nextUrl;
	/**
	 * Starts true so the first pull-up fetches. The latest page's next link decides it, an empty
	 * page forces it false, and onRefresh resets it to true.
	 */
	private boolean hasMore = true;
	/**
	 * The items currently shown, in list order: replaced by the start page, grown by ajaxNext and
	 * ajaxByUrl, prepended to by publish messages, and indexed by onItemClick and ajaxData.
	 */
	private JSONArray jsonArrays;
	private static final String MSG_NUMBER_URL = TApplication.getIndexUrl()
			+ "/message/number";
	private int picWidth;
	private int picHeight;

	public HomePageView(Context context) {
		super(context);
		setUpViews();
	}

	public HomePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	/**
	 * Registered with UICore in setUpViews. Publish messages edit jsonArrays and redraw without a
	 * network call, while a delete triggers a full start-page load.
	 */
	private ImMsgDispatch dispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			// timeline 刷新
			case MsgDef.PUBLISH_SUCCESS:
				JSONObject obj = (JSONObject) msg.obj;
				// The new post is placed at the top of jsonArrays, then the list scrolls up to
				// show it.
				jsonArrays = JSONUtil.appendTop(obj, jsonArrays);
				homePageAdapter.setData(jsonArrays);
				timelineList.setSelection(0);
				break;
			case MsgDef.PUBLISH_BOOK_SUCCESS:
				Log.e(TAG,
						"PUBLISH_BOOK_SUCCESS SUCCESS "
								+ UICore.getInstance().getPublishFlags());
				// The flag is logged before being set, so the log shows its prior value.
				UICore.getInstance().setPublishFlags(true);
				JSONObject object = (JSONObject) msg.obj;
				if (jsonArrays != null) {
					jsonArrays = JSONUtil.appendTop(object, jsonArrays);
				}
				homePageAdapter.setData(jsonArrays);
				timelineList.setSelection(0);
				break;
			// DELETE_ITEM_SUCCESS reloads the start page from scratch.
			case MsgDef.DELETE_ITEM_SUCCESS:
				ajax();
				break;
			}
			return null;
		}
	};
	private List<String> menuItems = new ArrayList<String>();

	private void setUpViews() {
		setContentView(R.layout.home_page_view);
		// Entries are added in the order 拍照 then 本地相册, the same order as the values of OPEN_CAMERA
		// (0) and PHOTO_PICK (1).
		menuItems.add("拍照");
		menuItems.add("本地相册");
		photoAdapter = new PhotoMenuAdapter(mActivity, menuItems);
		timelineList = (XListView) this.findViewById(R.id.timeline_list);
		// The list stays hidden behind the progress bar until the first load has ended.
		timelineList.setVisibility(View.GONE);
		homepageLoadBar = (ProgressBar) this
				.findViewById(R.id.homepage_load_progressbar);
		homepageLoadBar.setVisibility(View.VISIBLE);
		timelineList.setPullLoadEnable(true);
		timelineList.setPullRefreshEnable(true);
		timelineList.setXListViewListener(this);
		timelineList.setOnItemClickListener(this);
		timelineList.setOnScrollListener(this);
		homePageAdapter = new HomePageAdapter(mContext);
		timelineList.setAdapter(homePageAdapter);
		// The unread count is only requested when a user is logged in; the timeline is loaded
		// either way.
		if (!TApi.getInstance().isNotLogin()) {
			ajaxMsg();
		}
		ajax();
		UICore.getInstance().registerObserver(dispatch);
		// The observer lives as long as the activity: another page taking this one's place keeps it.
		unRegisterObserverOnDestroy(dispatch);
	}

	private void ajaxMsg() {
		mAq.ajax(MSG_NUMBER_URL, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				if (object != null) {
					msgNumber = JSONUtil.getInt(object, "number");
					// A nonzero unread count is forwarded as MSG_NUMBER, and a zero count sends
					// nothing.
					if (msgNumber != 0) {
						TApi.getInstance().handleMessage(MsgDef.MSG_NUMBER, null);
					}
				}
			}

		}.cookie("token", UICore.getInstance().getToken()));

	}

	public void setOnOpenListener(FlipperLayout.OnOpenListener openListener) {
		mOpenListener = openListener;
	}

	public void showPhotoMenu(Activity activity) {
		PhotoMenuDialog dialog = new PhotoMenuDialog(activity,
				R.style.photoDialogTheme, photoAdapter);
		dialog.show();
	}

	private void ajaxPrevious() {
		// firstUrl is empty on an instance that has not loaded yet, so the link saved statically
		// by the last ajax() call is used.
		if (TextUtils.isEmpty(firstUrl)) {
			firstUrl = TongHuaUtil.firstUrl;
		}
		mAq.ajax(firstUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				JSONArray links = JSONUtil.getJsonArrays(object, "links");
				firstUrl = JSONUtil.getHrefByRel(links, "first");
				nextUrl = JSONUtil.getHrefByRel(links, "next");

				JSONArray arrays = JSONUtil.getJsonArrays(object, "items");
				if (arrays != null && arrays.length() > 0) {
					// The arguments are in the opposite order to ajaxNext: the freshly fetched
					// page is the array that is kept, shown and stored back into jsonArrays.
					JSONUtil.append(arrays, jsonArrays);
					homePageAdapter.setData(arrays);
					jsonArrays = arrays;
					// A page without a next link is the last one.
					hasMore = !TextUtils.isEmpty(nextUrl);
					onLoadFinish();
				} else {
					// An empty refresh result falls through to onLoadMore; since onRefresh set
					// hasMore true, that fetches the next link rather than ending the footer.
					onLoadMore();
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}

	public void ajax() {
		// Off Wi-Fi, a cached item list from UICore is shown straight away and no request is made;
		// on Wi-Fi, or with no cache, the start page is fetched.
		if (!UICore.getInstance().isWifiNetwrok(mActivity)) {
			String items = UICore.getInstance().getItems();
			if (items != null) {
				jsonArrays = JSONUtil.createJSONOArray(items);
				homePageAdapter.setData(jsonArrays);
				homepageLoadBar.setVisibility(View.GONE);
				timelineList.setVisibility(View.VISIBLE);
				return;
			}
		}
		mAq.ajax(START_PAGE_URL, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						super.callback(url, object, status);
						// The start page replaces jsonArrays outright, and its links are copied
						// into the TongHuaUtil statics so later instances can page on from here.
						jsonArrays = JSONUtil.getJsonArray(object, "items");
						JSONArray links = JSONUtil.getJsonArrays(object,
								"links");
						firstUrl = JSONUtil.getHrefByRel(links, "first");
						TongHuaUtil.firstUrl = firstUrl;

						nextUrl = JSONUtil.getHrefByRel(links, "next");
						TongHuaUtil.nextUrl = nextUrl;
						if (jsonArrays != null && jsonArrays.length() > 0) {
							homePageAdapter.setData(jsonArrays);
							String itemArray = jsonArrays.toString();
							UICore.getInstance().setItemArray(itemArray);
							// A reload (DELETE_ITEM_SUCCESS) pages again after an earlier end, as far as
							// the next links go.
							hasMore = !TextUtils.isEmpty(nextUrl);
							timelineList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
							onLoadFinish();
							homepageLoadBar.setVisibility(View.GONE);
							timelineList.setVisibility(View.VISIBLE);
						} else {
							// An empty or failed first page means there is nothing to page
							// through. onLoadMore then only finishes the footer, and the empty
							// list replaces the progress bar.
							hasMore = false;
							onLoadMore();
							homepageLoadBar.setVisibility(View.GONE);
							timelineList.setVisibility(View.VISIBLE);
						}
					}
				}.cookie("token", UICore.getInstance().getToken()));
	}

	public void ajaxNext() {
		// Same fallback as ajaxPrevious: an instance with no nextUrl of its own continues from the
		// statically saved link.
		if (TextUtils.isEmpty(nextUrl)) {
			nextUrl = TongHuaUtil.nextUrl;
		}
		mAq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				JSONArray links = JSONUtil.getJsonArrays(object, "links");
				nextUrl = JSONUtil.getHrefByRel(links, "next");
				firstUrl = JSONUtil.getHrefByRel(links, "first");

				JSONArray arrays = JSONUtil.getJsonArrays(object, "items");
				if (arrays != null && arrays.length() > 0) {
					// New items go after the existing ones; for example 20 shown items and a page
					// of 10 give 30, and hasMore stays true only if that page also had a next
					// link.
					JSONUtil.append(jsonArrays, arrays);
					homePageAdapter.setData(jsonArrays);
					// A page without a next link is the last one.
					hasMore = !TextUtils.isEmpty(nextUrl);
					onLoadFinish();
				} else {
					// An empty or failed page ends paging: with hasMore false, onLoadMore shows
					// STATE_NO_MORE and stops the footer instead of fetching again.
					hasMore = false;
					onLoadMore();
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));

	}

	/**
	 * Loads any given page and appends its items like ajaxNext, but on success leaves firstUrl,
	 * nextUrl and hasMore as they were; an empty url sends nothing.
	 */
	public void ajaxByUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			mAq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject object,
						AjaxStatus status) {
					super.callback(url, object, status);

					JSONArray arrays = JSONUtil.getJsonArrays(object, "items");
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

	public void ajaxData() {
		// TongHuaUtil.position is the item's index in jsonArrays (onItemClick stores it lowered
		// for the header); its list position is one more.
		ArrayList<String> hrefs = getHrefs(jsonArrays);
		String herf = hrefs.get(TongHuaUtil.position);
		Tlog.info(TAG, herf);
		mAq.ajax(herf, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {

				// The fetched object takes the tapped item's slot in jsonArrays, and the list is
				// scrolled back to it.
				jsonArrays = JSONUtil.replaceJSONObject(object, jsonArrays,
						TongHuaUtil.position);
				homePageAdapter.setData(jsonArrays);
				timelineList.setSelected(true);
				timelineList.setSelection(TongHuaUtil.position + 1);
			}

		}.cookie("token", UICore.getInstance().getToken()));

	}

	// 停止刷新，更新时间
	public void onLoadFinish() {
		timelineList.stopRefresh();
		timelineList.stopLoadMore();
		// Only the time of day is shown as the header's last-refresh time.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		String time = sdf.format(new Date());
		timelineList.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// A refresh re-opens paging that an earlier empty page ended, and clears the footer's
		// no-more state before fetching.
		hasMore = true;
		timelineList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
		ajaxPrevious();
	}

	@Override
	public void onLoadMore() {
		// Called both by the footer pull and by the fetch callbacks after an empty page; ajaxNext
		// sets hasMore false on an empty page, so the following call shows the end state instead
		// of fetching again.
		if (hasMore) {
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
	public void onClick(View v) {

	}

	public void scrollToRefresh() {
		if (timelineList != null) {
			// Puts the header into its refreshing display and moves the list to the top.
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
		// The tapped row is cast to HomePageListItem to read its type and id for the analytics
		// event.
		HomePageListItem itemView = (HomePageListItem) view;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", itemView.getType());
		map.put("itemId",  itemView.getItemId()+"");
		MobclickAgent.onEvent(mActivity, "itemclick", map);
		// List position 0 is the header, so the item index is position - 1; tapping position 3
		// opens jsonArrays item 2, and that index is kept for ajaxData.
		TongHuaUtil.position = position-1;
		JSONObject item = JSONUtil.getJsonObjByIndex(jsonArrays,position - 1);
		String itemStr = item.toString();
		Intent intent = new Intent(mContext, TimelineDetailItemActivity.class);
		ArrayList<String> hrefs = getHrefs(jsonArrays);
		intent.putExtra("item", itemStr);
		// The detail page gets both the item JSON and the item's "item" link.
		intent.putExtra("href", hrefs.get(position-1));
		mActivity.startActivity(intent);
	}

	private int MAX_SIZE = 600;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Every scroll callback marks the adapter as scrolling; only the idle state in
		// onScrollStateChanged clears it.
		homePageAdapter.setScrolling(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			homePageAdapter.setScrolling(false);
			// Only the rows currently on screen are walked; each HomePageListItem with no tag is
			// asked to load images and then tagged, so later idle states skip it.
			int viewCount = view.getChildCount();
			for (int i = 0; i < viewCount; i++) {
				View childView = view.getChildAt(i);
				if(childView instanceof HomePageListItem){
					HomePageListItem itemView = (HomePageListItem)childView;
					if(itemView.getTag()==null){
						itemView.loadImageWay(MsgDef.UN_SCROLL_LOAD_IMG);
						itemView.setTag("tag");
					}
					
				}
			}
		} else {
			return;
		}

	}

	public XListView getXListView() {
		return timelineList;
	}

	private ArrayList<String> getHrefs(JSONArray jsonArray) {
		// Builds one "item" link per element of jsonArray in the same order, so index i of the
		// result matches item i; onItemClick and ajaxData index into it with the item index.
		ArrayList<String> hrefs = new ArrayList<String>();
		for (int i = 0; i < jsonArray.length(); i++) {
			String href = JSONUtil.getHrefByRel(
					JSONUtil.getJsonArrays(JSONUtil.getJsonObjByIndex(
							jsonArray, i), "links"), "item");
			hrefs.add(href);
		}
		return hrefs;
	}

}
