/*
 * Story timeline page: a pull-to-refresh, load-more XListView of story items fetched as JSON
 * pages. Each reply carries an items array and links with first and next hrefs. ajax loads the
 * first page, or a cached copy when off Wi-Fi; ajaxNext appends the page at nextUrl; ajaxPrevious
 * reloads from firstUrl; ajaxData refreshes one opened item. The list callbacks onRefresh and
 * onLoadMore drive these calls, and hasMore decides whether load-more fetches or shows the end
 * footer. Tapping an item opens TimelineDetailItemActivity with that item's JSON and href.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryPageView extends BaseView implements XListView.IXListViewListener,
		XListView.OnXScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "HomePageView";

	private static final String STORY_PAGE_URL = TApplication
			.getIndexUrl() + "/items/story"; 
	private static final String PUBLISH_BOOK_URL = TApplication
			.getIndexUrl() + "/item_book/new";
	private static final String MSG_NUMBER_URL = TApplication
			.getIndexUrl() + "/message/number";
	private FlipperLayout.OnOpenListener mOpenListener;
	private HomePageAdapter homePageAdapter;
	private int msgNumber;
	private XListView timelineList;

	/**
	 * Stays true until a reply has no next link or no items; onRefresh sets it back to true.
	 */
	private boolean hasMore = true;
	/**
	 * When empty, firstUrl and nextUrl fall back to the static TongHuaUtil.storyFirstUrl and
	 * storyNextUrl, which ajax fills on each online first-page load.
	 */
	private String firstUrl;
	private String nextUrl;
	/**
	 * Holds the shown items. Its indexes match getHrefs and are one less than the list positions
	 * passed to onItemClick.
	 */
	private JSONArray jsonArrays;
	private PhotoMenuAdapter photoAdapter;
	/**
	 * Handles no message ids: every message falls to default and gets a null Bundle.
	 */
	private ImMsgDispatch dispatch = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
			return null;
		}
	};
	private ProgressBar homepageLoadBar;
	private List<String> menuItems = new ArrayList<String>();
	private int MAX_SIZE = 600;
	private int picWidth;
	private int picHeight;

	
	public static final int OPEN_CAMERA = 0;
	public static final int PHOTO_PICK = 1;

	public StoryPageView(Context context) {
		super(context);
		setUpViews();
	}

	public StoryPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.home_page_view);
		menuItems.add("拍照");
		menuItems.add("本地相册");

		photoAdapter = new PhotoMenuAdapter(mActivity, menuItems);

		timelineList = (XListView) findViewById(R.id.timeline_list);
		// The list stays hidden behind the progress bar until ajax either shows the cache or gets
		// its first reply.
		timelineList.setVisibility(View.GONE);
		homepageLoadBar = (ProgressBar) findViewById(R.id.homepage_load_progressbar);
		homepageLoadBar.setVisibility(View.VISIBLE);

		timelineList.setPullLoadEnable(true);
		timelineList.setPullRefreshEnable(true);

		timelineList.setXListViewListener(this);
		timelineList.setOnItemClickListener(this);
		timelineList.setOnScrollListener(this);

		homePageAdapter = new HomePageAdapter(mContext);
		timelineList.setAdapter(homePageAdapter);
		// The unread-message count is fetched only for a logged-in user; the story page loads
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

		AjaxCallback<JSONObject> msgTask = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				if (object != null) {
					msgNumber = JSONUtil.getInt(object, "number");
					if (msgNumber != 0) {
						// A nonzero count is forwarded as MSG_NUMBER to TApi.
						TApi.getInstance().handleMessage(MsgDef.MSG_NUMBER,
								null);
					}

				}

			}
		};
		// Every request in this view sends the current UICore token as the token cookie.
		msgTask.cookie("token", UICore.getInstance().getToken());
		mAq.ajax(MSG_NUMBER_URL, JSONObject.class, msgTask);

	}



	public void setOnOpenListener(FlipperLayout.OnOpenListener openListener) {
		this.mOpenListener = openListener;
	}

	/**
	 * Each call builds a new PhotoMenuDialog over the shared photoAdapter with its two menu
	 * entries.
	 */
	public void showPhotoMenu(Activity activity) {
		PhotoMenuDialog dialog = new PhotoMenuDialog(activity,
				R.style.photoDialogTheme, photoAdapter);

		dialog.show();

	}


	private void ajaxPrevious() {

		// An empty firstUrl, for example after a cached start, falls back to the link stored by an
		// earlier online load.
		if (TextUtils.isEmpty(firstUrl)) {
			firstUrl = TongHuaUtil.storyFirstUrl;
		}

		AjaxCallback<JSONObject> task = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				JSONArray links = JSONUtil.getJsonArrays(object, "links");
				firstUrl = JSONUtil.getHrefByRel(links, "first");
				nextUrl = JSONUtil.getHrefByRel(links, "next");

				JSONArray arrays = JSONUtil.getJsonArrays(object, "items");
				if (arrays != null && arrays.length() > 0) {
					// New page first, then the held list: the reverse of ajaxNext. The new array
					// then becomes jsonArrays.
					JSONUtil.append(arrays, jsonArrays);
					homePageAdapter.setData(arrays);
					jsonArrays = arrays;
					// A page without a next link is the last one.
					hasMore = !TextUtils.isEmpty(nextUrl);
					onLoadFinish();
				} else {
					// An empty or failed refresh goes on to onLoadMore. Because onRefresh set
					// hasMore to true, this fetches the next page instead of stopping.
					onLoadMore();
				}
			}
		};
		task.cookie("token", UICore.getInstance().getToken());

		mAq.ajax(firstUrl, JSONObject.class, task);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void ajax() {
		// Off Wi-Fi, stored story items are shown and the method returns without a request.
		// firstUrl and nextUrl keep their old values, so later paging relies on the TongHuaUtil
		// statics.
		if (!UICore.getInstance().isWifiNetwrok(mActivity)) {
			String items = UICore.getInstance().getStoryItems();
			if (items != null) {
				jsonArrays = JSONUtil.createJSONOArray(items);
				homePageAdapter.setData(jsonArrays);
				homepageLoadBar.setVisibility(View.GONE);
				timelineList.setVisibility(View.VISIBLE);
				return;
			}
		}
		AjaxCallback<JSONObject> task = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);
				jsonArrays = JSONUtil.getJsonArray(object, "items");
				JSONArray links = JSONUtil.getJsonArrays(object, "links");
				firstUrl = JSONUtil.getHrefByRel(links, "first");
				// The links are copied into the statics so that a later view instance can page on
				// without a fresh first load.
				TongHuaUtil.storyFirstUrl = firstUrl;
				nextUrl = JSONUtil.getHrefByRel(links, "next");
				TongHuaUtil.storyNextUrl = nextUrl;

				if (jsonArrays != null && jsonArrays.length() > 0) {
					homePageAdapter.setData(jsonArrays);
					String itemArray = jsonArrays.toString();
					// The whole first page is stored in UICore as one JSON string.
					UICore.getInstance().setStoryItemArray(itemArray);
					// A first page without a next link is the last one.
					hasMore = !TextUtils.isEmpty(nextUrl);
					onLoadFinish();
					homepageLoadBar.setVisibility(View.GONE);
					timelineList.setVisibility(View.VISIBLE);
				} else {
					// An empty or failed reply ends paging; onLoadMore then only sets the footer
					// and stops the spinners, and the empty list replaces the progress bar.
					hasMore = false;
					onLoadMore();
					homepageLoadBar.setVisibility(View.GONE);
					timelineList.setVisibility(View.VISIBLE);
				}

			}
		};
		task.cookie("token", UICore.getInstance().getToken());

		mAq.ajax(STORY_PAGE_URL, JSONObject.class, task);
	}

	public void ajaxNext() {
		if (TextUtils.isEmpty(nextUrl)) {
			nextUrl = TongHuaUtil.storyNextUrl;
		}

		AjaxCallback<JSONObject> task = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				super.callback(url, object, status);

				JSONArray links = JSONUtil.getJsonArrays(object, "links");
				// The links are read before the items are checked, so even an empty page
				// overwrites nextUrl and firstUrl.
				nextUrl = JSONUtil.getHrefByRel(links, "next");
				firstUrl = JSONUtil.getHrefByRel(links, "first");
				JSONArray arrays = JSONUtil.getJsonArrays(object, "items");
				if (arrays != null && arrays.length() > 0) {
					// Appends the new page onto the held list and hands the adapter the whole
					// list, not just the new page.
					JSONUtil.append(jsonArrays, arrays);
					homePageAdapter.setData(jsonArrays);
					// A page without a next link is the last one.
					hasMore = !TextUtils.isEmpty(nextUrl);
					onLoadFinish();
				} else {
					hasMore = false;
					onLoadMore();
				}

			}
		};
		task.cookie("token", UICore.getInstance().getToken());
		mAq.ajax(nextUrl, JSONObject.class, task);
	}

	/**
	 * Appends the items at an arbitrary URL without touching firstUrl, nextUrl, or, on success,
	 * hasMore. An empty URL is ignored.
	 */
	public void ajaxByUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			AjaxCallback<JSONObject> task = new AjaxCallback<JSONObject>() {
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
			};
			task.cookie("token", UICore.getInstance().getToken());
			mAq.ajax(url, JSONObject.class, task);
		}

	}

   /**
    * Refreshes the one item the user opened, using the position saved in onItemClick; that
    * position is already zero-based, an index into jsonArrays.
    */
   public void ajaxData() {
	   	ArrayList<String> hrefs = getHrefs(jsonArrays);
		String herf = hrefs.get(TongHuaUtil.position) ;
		Tlog.info(TAG, herf);
		AjaxCallback<JSONObject> task = new AjaxCallback<JSONObject>() {
		  @Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// The reply replaces the item at the saved index; the adapter gets the whole list
				// again.
				jsonArrays = JSONUtil.replaceJSONObject(object, jsonArrays, TongHuaUtil.position);
				homePageAdapter.setData(jsonArrays);
				timelineList.setSelected(true);
				// Converts back to a list position. For example, a tap on list position 3 saved
				// index 2, so this selects position 3 again.
				timelineList.setSelection(TongHuaUtil.position + 1);
			
			}

		};
		task.cookie("token", UICore.getInstance().getToken());
		mAq.ajax(herf, JSONObject.class, task);
	} 
	
	/**
	 * Stops both the header refresh and the footer load-more spinners, then labels the header with
	 * the current time as HH:mm:ss.
	 */
	public void onLoadFinish() {
		timelineList.stopRefresh();
		timelineList.stopLoadMore();
		DateFormat sdf = new SimpleDateFormat("HH:mm:ss"); 
		String time = sdf.format(new Date());
		timelineList.setRefreshTime(time);
	}

	@Override
	public void onRefresh() {
		// Clears the end-of-list footer and re-enables paging before reloading from firstUrl.
		hasMore = true;
		timelineList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
		ajaxPrevious();
	}

	@Override
	public void onLoadMore() {
		// With more pages it fetches nextUrl. Otherwise it only marks the footer as having no more
		// items and stops the spinners; ajax and the reply callbacks call it this way to end a
		// load.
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
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires on every scroll callback, so the adapter treats the list as moving until the
		// scroll state returns to idle.
		homePageAdapter.setScrolling(true);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			homePageAdapter.setScrolling(false);

			int visibleChildCount = view.getChildCount();

			// Load images of visible items that were skipped while scrolling.
			for (int i = 0; i < visibleChildCount; i++) {
				View childView = view.getChildAt(i);
				if (childView instanceof HomePageListItem) {
					HomePageListItem itemView = (HomePageListItem) childView;

					// The "tag" marker means an item's images were already loaded after scrolling,
					// so later idle states skip it.
					if (itemView.getTag() == null) {
						itemView.loadImageWay(MsgDef.UN_SCROLL_LOAD_IMG);
						itemView.setTag("tag");
					}
				}
			}

			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

			break;
		}

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Shows the header in its refreshing state and jumps to the top.
	 */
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
		// Records the detail-open event with both analytics services, then an item-click event
		// with the item's type and id.
		StatService.onEvent(mActivity, "go_detail", "pass",1);
		MobclickAgent.onEvent(mActivity, "go_detail");
		HomePageListItem itemView = (HomePageListItem) view;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", itemView.getType());
		map.put("itemId", itemView.getItemId()+"");
		MobclickAgent.onEvent(mActivity, "itemclick", map);
		// List positions run one ahead of jsonArrays indexes. For example, a tap on position 3
		// opens jsonArrays[2] and hrefs[2], and saves 2 for ajaxData.
		TongHuaUtil.position = position - 1;
		JSONObject item = JSONUtil.getJsonObjByIndex(jsonArrays, position-1);
		String itemStr = item.toString();
		Intent intent = new Intent(mContext, TimelineDetailItemActivity.class);
		ArrayList<String> hrefs = getHrefs(jsonArrays);
		intent.putExtra("item", itemStr);
		intent.putExtra("href", hrefs.get(position-1));
		mActivity.startActivity(intent);
	}

	/**
	 * Builds one entry per item, in the same order, holding the href of the item's "item" link;
	 * the result is index-aligned with jsonArrays.
	 */
	private ArrayList<String> getHrefs(JSONArray jsonArray) {
		ArrayList<String> hrefs = new ArrayList<String>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = JSONUtil.getJsonObjByIndex(jsonArray, i);
			JSONArray linkes = JSONUtil.getJsonArrays(obj, "links");
			String href = JSONUtil.getHrefByRel(linkes, "item");

			hrefs.add(href);
		}
		return hrefs;
	}

	
}
