/*
 * Shows a paged list of topics that loads as soon as the view is built. The first page comes from
 * a fixed topic URL, or from the locally saved topic array when the device is not on Wi-Fi and a
 * saved copy exists. Each response replaces firstUrl and nextUrl from its "links" array, and
 * pull-to-load follows nextUrl until a page is empty or no next link is left. Tapping a topic
 * records analytics events and opens either the native topic screen or a web page, depending on
 * the topic's type.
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
import com.melnoro.tonghua.activity.TongHuaWebHomePageActivity;
import com.melnoro.tonghua.activity.TopicActivity;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicPageView extends BaseView implements XListView.IXListViewListener,XListView.OnXScrollListener
		,View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ProgressBar mLoadBar;
	/**
	 * Built once, when the class is loaded, from TApplication.getIndexUrl(). A later change to
	 * that index URL does not reach this field.
	 */
	private static String TOPIC_LIST_URL = TApplication.getIndexUrl() + "/topic/all/";
	
	private static String TAG = "TopicPageView";
	/**
	 * Set to false after any empty page. Once it is false, onLoadMore stops paging for the life of
	 * this view, even if nextUrl is still set.
	 */
	private boolean hasMore = true;
	private XListView mTopicList;
	/**
	 * Both are filled only from a server response's "links". When the list is shown from the saved
	 * copy they stay null, so paging is off.
	 */
	private String firstUrl,nextUrl;
	/**
	 * Holds every topic loaded so far. The adapter is always given this whole array, not just the
	 * newest page.
	 */
	private JSONArray jsonArrays;
	private TopicImgListAdapter adapter;
	
	public TopicPageView(Context context) {
		super(context);
		setUpViews();
	}

	public TopicPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	@SuppressWarnings("deprecation")
	private void setUpViews() {
		setContentView(R.layout.topicpage_view);
	    adapter = new TopicImgListAdapter(mActivity);
		mTopicList = (XListView) findViewById(R.id.topic_list);
		mTopicList.setVisibility(VISIBLE);
		mTopicList.setAdapter(adapter);
		mTopicList.setOnItemClickListener(this);
		mTopicList.setPullLoadEnable(true);
		mTopicList.setPullRefreshEnable(false);
		mTopicList.setXListViewListener(this);
		mLoadBar = (ProgressBar) findViewById(R.id.topic_load_progressbar);
		mLoadBar.setVisibility(View.GONE);
		// The first load starts inside the constructor, so findViewById and the adapter must
		// already be set up at this point.
		ajax();
		UICore.getInstance().registerObserver(dispatch);
		// The observer lives as long as the activity: another page taking this one's place keeps it.
		unRegisterObserverOnDestroy(dispatch);
	}

	private void ajaxPrevious() {
		if(!TextUtils.isEmpty(firstUrl))
         mAq.ajax(firstUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
        	@Override
        	public void callback(String url, JSONObject object, AjaxStatus status) {
        		super.callback(url, object, status);
        		if(object != null){
        			JSONArray links = JSONUtil.getJsonArrays(object, "links");
        		    firstUrl = JSONUtil.getHrefByRel(links, "first");
				    nextUrl = JSONUtil.getHrefByRel(links, "next");
				    
				    JSONArray arrays = JSONUtil.getJsonArrays(object, "topics");
				    if(arrays != null && arrays.length() > 0){
				    	JSONUtil.append(arrays, jsonArrays);
				    	adapter.setData(arrays);
				    	jsonArrays = arrays;
				    	onLoadFinish();
				    }else{
				    	onLoadMore();
				    }
        		}
        	}
         }.cookie("token", UICore.getInstance().getToken()));
	}
	
	public void ajax() {
        // Only on a non-Wi-Fi connection is the saved copy preferred. On Wi-Fi the list is always
        // fetched again.
        if(!UICore.getInstance().isWifiNetwrok(mActivity)){
        	String topicItems = UICore.getInstance().getTopicItems();
        	if(topicItems != null){
        		// Showing the saved copy returns without a request, so no links are read and
        		// onLoadMore will show "no more" at once.
        		jsonArrays = JSONUtil.createJSONOArray(topicItems);
        		adapter.setData(jsonArrays);
        		return;
        	}
        }
		mAq.ajax(TOPIC_LIST_URL, JSONObject.class, new AjaxCallback<JSONObject>(){
        	@Override
        	public void callback(String url, JSONObject object, AjaxStatus status) {
        		super.callback(url, object, status);
        		if(object != null){
				    // This replaces any earlier list, so calling ajax() again restarts from the
				    // first page.
				    jsonArrays = JSONUtil.getJsonArray(object, "topics");
				    JSONArray links = JSONUtil.getJsonArrays(object, "links");
				    firstUrl = JSONUtil.getHrefByRel(links, "first");
				    nextUrl = JSONUtil.getHrefByRel(links, "next");
				    Log.i(TAG, "nextUrl == " + nextUrl);
				    if(jsonArrays != null && jsonArrays.length() > 0){
				    	adapter.setData(jsonArrays);
						String topicItemArray = jsonArrays.toString();
						// Only a non-empty first page is saved. This is the copy that the
						// non-Wi-Fi path at the top of ajax() reads on a later load.
						UICore.getInstance().setTopicItemArray(topicItemArray);
						onLoadFinish();
				    }else{
				    	// An empty first page turns paging off. The onLoadMore call then only puts
				    	// the footer into its no-more state.
				    	hasMore = false;
				    	onLoadMore();
				    }
				}
        	}
         }.cookie("token", UICore.getInstance().getToken()));
	}
	
	/**
	 * A request is sent only when a next link is known (onLoadMore ends paging without one). A
	 * failed request only stops the load-more spinner.
	 */
	public void ajaxNext(){
		if(!TextUtils.isEmpty(nextUrl))
		mAq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
        	@Override
        	public void callback(String url, JSONObject object, AjaxStatus status) {
        		super.callback(url, object, status);
        		if(object != null){
        			JSONArray links = JSONUtil.getJsonArrays(object, "links");
        			// Both links are replaced by the response. When the server omits "next", the
        			// next onLoadMore sees an empty or null URL and ends paging.
        			nextUrl = JSONUtil.getHrefByRel(links, "next");
        			firstUrl = JSONUtil.getHrefByRel(links, "first");
				    JSONArray arrays = JSONUtil.getJsonArrays(object, "topics");
				    if(arrays != null && arrays.length() > 0){
				    	// The new page is merged into the running array, and the full array is
				    	// handed back to the adapter, so earlier rows stay in place.
				    	JSONUtil.append(jsonArrays, arrays);
				    	adapter.setData(jsonArrays);
				    	onLoadFinish();
				    }else{
				    	hasMore = false;
				    	onLoadMore();
				    }
        		}else{
        			onLoadFinish();
        		}
        	}
         }.cookie("token", UICore.getInstance().getToken()));
	}

	@Override
	public void onRefresh() {
		
	}
	
	/**
	 * Both indicators are stopped, although pull-to-refresh is turned off in setUpViews.
	 */
	public void onLoadFinish(){
		mTopicList.stopLoadMore();
		mTopicList.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// This is called by the list's pull-to-load, and also directly after an empty page so the
		// footer state is updated. Without a next link (the last page, or topics shown from the
		// cache) there is nothing more to load either.
		if(hasMore && !TextUtils.isEmpty(nextUrl)){
		  ajaxNext();
		}else{
		 // With STATE_NO_MORE set, the footer shows that nothing more is available. The empty
		 // string is passed as its text.
		 mTopicList.getFooterView().setState(XListViewFooter.STATE_NO_MORE,"");
		 onLoadFinish();
		}
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // The cast assumes every row the adapter produces is a TodayImgListItem.
		    TodayImgListItem itemView = (TodayImgListItem) view;
		    String topicType = itemView.getTopicType();
            // The click is counted by three analytics services before the screen decides whether
            // it can open the topic.
            StatService.onEvent(mActivity, "topic", "pass", 1);
    		MobclickAgent.onEvent(mActivity,"topic");	
    		THStatUtil.getInstance(mContext).onEvent("topic",TApplication.statUrl);
		    
		    // A topic opens only when all three URLs are present. Otherwise the tap is counted but
		    // does nothing else.
		    if(itemView.getTopicPageUrl() != null && itemView.getTopicImageUrl() != null && itemView.getBaiduUrlORTongHuaUrl() != null){
			  // A "tonghua" topic opens the native topic screen with all three URLs. Any other
			  // type opens only the web URL in the web page activity.
			  if(topicType.equals("tonghua")){
				Intent intent = new Intent(mContext,TopicActivity.class);
				intent.putExtra("topicPageUrl", itemView.getTopicPageUrl());
				intent.putExtra("topicImageUrl", itemView.getTopicImageUrl());
				intent.putExtra("baiduUrlORTongHuaUrl", itemView.getBaiduUrlORTongHuaUrl());
			    mActivity.startActivity(intent);
			  }else{
				Intent intent = new Intent(mContext,TongHuaWebHomePageActivity.class);
				intent.putExtra("baiduUrlORTongHuaUrl", itemView.getBaiduUrlORTongHuaUrl());
			    mActivity.startActivity(intent);
			  }
		    }
	}
	
	/**
	 * Returns null for every message. It is registered with UICore in setUpViews and removed
	 * through unRegisterObserverOnDestroy.
	 */
	private ImMsgDispatch dispatch = new ImMsgDispatch(){

		@Override
		public Bundle handleImMsg(Message msg) {
			return null;
		}};

	@Override
	public void onXScrolling(View arg0) {
		
	}
}
