/*
 * Shows a topic page: a header view loaded from the topic image and page URLs passed in the
 * Intent, above an XListView of items fetched from topicPageUrl and extended page by page through
 * each response's "next" link. The first page arrives through the ITHttpConnectionCallback methods
 * (onPostExecute, or cached data in onNetWorkNotConnOrError), which set arrays and nextUrl. Later
 * pages come from ajaxNext, which appends onto that same arrays, so the first page must have
 * loaded before paging can add rows. The ImageFetcher is borrowed from the adapter, and its task
 * and cache state follow the activity's pause, resume and destroy.
 */
package com.melnoro.tonghua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.TopicPageAdapter;
import com.melnoro.tonghua.bitmapful.util.ImageFetcher;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.TongHuaUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.TopicPageHeadView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicActivity extends BaseActivity implements
		XListView.IXListViewListener, View.OnClickListener, ToptitleView.OnTitleViewClickListenr,ITHttpConnectionCallback{
	private static final String TAG = "TopicActivity";
	private ProgressBar topicpageLoadPb;
	private TopicPageHeadView coverView;
	private ToptitleView titleView;
	private XListView topicDynamicList;
	private TopicPageAdapter adapter;
	/**
	 * Rows shown by the adapter; set from the first page's "items" and grown in place by ajaxNext.
	 */
	private JSONArray arrays;
	
	private ImageFetcher mImageFetcher;
	
	private String topicPageUrl;
	/**
	 * Link to the next page, copied into TongHuaUtil.topicNextUrl each time it is read from a
	 * response.
	 */
	private String nextUrl;
	/**
	 * Cleared once a page returns no items; from then on onLoadMore only closes the footer instead
	 * of fetching.
	 */
	private boolean hasMore = true;
	private String topicImageUrl;
	private String baiduUrlORTongHuaUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUpViews();
	}
	
	private void setUpViews() {
		setContentView(R.layout.topic_page_view);
		
		// Both image caches are cleared before any image for this page is requested.
		AQUtility.cleanCacheAsync(this, 0, 0);
		BitmapAjaxCallback.clearCache();
		
		topicpageLoadPb = (ProgressBar)findViewById(R.id.topicpage_load_progressbar);
		
		titleView = (ToptitleView)findViewById(R.id.topicpage_top_title);
		titleView.hideRightMenu();
		titleView.setLeftMenuResource(R.drawable.ic_back_selector);
		titleView.setTopTilteImage(R.drawable.topic_image);
		
		titleView.setOnTitleViewClickListener(this);
		
		coverView = new TopicPageHeadView(this);
		coverView.setOnClickListener(this);
		
		topicDynamicList = (XListView)findViewById(R.id.topic_page_list);
		topicDynamicList.addHeaderView(coverView);
		adapter = new TopicPageAdapter(this);
		// The fetcher belongs to the adapter; this activity only drives its lifecycle flags.
		mImageFetcher = adapter.getImageFetcher();
		topicDynamicList.setAdapter(adapter);
		topicDynamicList.setPullRefreshEnable(false);
		// Only load-more is enabled, so onRefresh stays empty and paging runs through onLoadMore.
		topicDynamicList.setPullLoadEnable(true);
		
		topicDynamicList.setXListViewListener(this);
		
		topicPageUrl = getIntent().getStringExtra("topicPageUrl");
		topicImageUrl = getIntent().getStringExtra("topicImageUrl");
		// The header loads itself from these two extras; the list loads separately through
		// ajaxData below.
		coverView.ajaxData(topicImageUrl,topicPageUrl);
		
		baiduUrlORTongHuaUrl = getIntent().getStringExtra("baiduUrlORTongHuaUrl");
		ajaxData();
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
		// Undoing the exit flag set in onPause and redrawing the rows lets images skipped while
		// paused be fetched again.
		adapter.notifyDataSetChanged();
	}

	public void ajaxData() {
		// The result comes back to onPostExecute, or to onNetWorkNotConnOrError on failure.
		TApplication.httpManager.getWithCache(topicPageUrl, this);
		
	}
	
	public void ajaxNext(){
		// This page's own nextUrl is requested: TongHuaUtil.topicNextUrl is shared with any other
		// topic page opened since.
		aq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
	         @Override
	         public void callback(String url, JSONObject object, AjaxStatus status) {
	             if(object != null){
	                 JSONArray currentArrays = JSONUtil.getJsonArray(object, "items");
	                 JSONArray links = JSONUtil.getJsonArrays(object, "links");
	                 // The new link is saved before the items are checked, so the following call
	                 // fetches the page after this one.
	                 nextUrl = JSONUtil.getHrefByRel(links, "next");
	                 TongHuaUtil.topicNextUrl = nextUrl;
	                 if(currentArrays != null && currentArrays.length() > 0) {
	                     JSONUtil.append(arrays,currentArrays);
	                     adapter.setData(arrays);
	                     onLoadFinish();
	                 } else {
	                     hasMore = false;
	                     // With hasMore now false, this call takes the else branch: the footer is
	                     // set to state 3 and loading stops, so no further request is made.
	                     onLoadMore();
	                 }
	             } else {
	                 // A failed request ends the loading, so the footer can be pulled again.
	                 onLoadFinish();
	             }
	         }
		}.cookie("token", UICore.getInstance().getToken()));
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// A page without a "next" link is the last one.
		if(hasMore && !TextUtils.isEmpty(nextUrl)) {
            ajaxNext();
        } else {
            topicDynamicList.getFooterView().setState(XListViewFooter.STATE_NO_MORE,"");
                onLoadFinish();
        }
		
	}
	
	private void onLoadFinish() {
        topicDynamicList.stopRefresh();
        topicDynamicList.stopLoadMore();
    }
	
	@Override
	public void onLeftBtnClck() {
		openActivity(MainActivity.class);
	}

	@Override
	public void onRightBtnClick() {
	}

	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onPostExecute(JSONObject object) {
		if(object!= null){
			 // The spinner is hidden only when a response object arrives; a null result leaves it
			 // showing.
			 topicpageLoadPb.setVisibility(View.GONE);
			 arrays = JSONUtil.getJsonArray(object, "items");
	         JSONArray links = JSONUtil.getJsonArrays(object, "links");
	         nextUrl = JSONUtil.getHrefByRel(links, "next");
	         TongHuaUtil.topicNextUrl = nextUrl;
	         if(arrays != null && arrays.length() > 0) {
	             adapter.setData(arrays);
	             onLoadFinish();
	         } else {
	             // Example: a first page whose "items" is empty sets hasMore false, and onLoadMore
	             // then ends loading without calling ajaxNext.
	             hasMore = false;
	             onLoadMore();
	         }
		}
	}

	@Override
	public void onException(Exception e) {
		
	}
	
	@Override
    public void onNetWorkNotConnOrError(String url) {
    	// On network failure the cached response for the same URL is replayed through
    	// onPostExecute, so the list still fills without a connection.
    	JSONObject jsonObj = getDataFromCache(url);
    	//从缓存中取数据
    	if(jsonObj != null) {
    		onPostExecute(jsonObj);
    	} else {
    		UICore.getInstance().showToast(this, "你的网络不给力!");
    	}
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// Only the header registers this listener, so the type check selects it.
		if(v instanceof TopicPageHeadView) {
			Intent intent = new Intent(this, TongHuaWebHomePageActivity.class);
			intent.putExtra("baiduUrlORTongHuaUrl", baiduUrlORTongHuaUrl);
			
			startActivity(intent);
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the fetcher's cache here pairs with the flushCache done in onPause.
        mImageFetcher.closeCache();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        mImageFetcher.setPauseWork(false);
        // While paused, the fetcher ends pending tasks early and writes its cache out; onResume
        // clears the exit flag again.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

	public String getTopicPageUrl() {
		return topicPageUrl;
	}

	public void setTopicPageUrl(String topicPageUrl) {
		this.topicPageUrl = topicPageUrl;
	}
	
}
