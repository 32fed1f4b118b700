/*
 * Shows messages in a list that loads more pages on demand. The one-argument constructor builds
 * the layout, wires the title bar and list, and requests the first page with the token cookie.
 * That page replaces jsonArray, and the response's "next" link is stored. Each pull-up calls
 * onLoadMore, which either fetches that link through ajaxNext or marks the footer as finished. A
 * page fetched by ajaxNext is merged into the same array and handed to the adapter again. A tapped
 * row that is not a system message opens its item in the timeline detail screen.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.adapter.MessageViewAdapter;
import com.melnoro.tonghua.callback.AjaxCallBackWithToken;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *@Description: 消息界面
 */
public class MessageView extends BaseView implements ToptitleView.OnTitleViewClickListenr, XListView.IXListViewListener,AdapterView.OnItemClickListener {

	private static final String TAG = "MessageView" ;
	
	private ToptitleView mTitleView;
	private FlipperLayout.OnOpenListener mOpenListener;
	private MessageViewAdapter msgAdapter;
	private XListView  messageList;
	/**
	 * Address of the first page only; later pages come from the "next" links the server returns.
	 */
	private String msgUrl =  TApplication.getIndexUrl() + "/message/all";
	/**
	 * Every message loaded so far; the adapter and onItemClick both read this one array, which
	 * ajaxNext grows.
	 */
	private JSONArray jsonArray ;
	/**
	 * Cleared when a page comes back empty; onLoadMore then stops requesting.
	 */
	private boolean hasMore = true;
	/**
	 * Href of the latest response's "next" link; empty or null means onLoadMore has nothing to
	 * fetch.
	 */
	private String nextUrl;
	
	public MessageView(Context context) {
		super(context);
		setUpViews();
	}
	
	/**
	 * Only calls the base class; the layout, listeners and first request are set up by the
	 * one-argument constructor.
	 */
	public MessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void setUpViews() {
		setContentView(R.layout.message_view);
		
		mTitleView = (ToptitleView) findViewById(R.id.message_top_title);
		mTitleView.setLeftMenuResource(R.drawable.ic_channel_selector);
		mTitleView.setTopTilteImage(R.drawable.msg_page_top_title_img);
		mTitleView.setOnTitleViewClickListener(this);
	
		messageList = (XListView) findViewById(R.id.message_list);
		messageList.setVisibility(View.VISIBLE);
		
		mTitleView.hideRightMenu();
		mTitleView.setOnTitleViewClickListener(this);
		msgAdapter = new MessageViewAdapter(mContext);
		messageList.setAdapter(msgAdapter);
		messageList.setOnItemClickListener(this);
		// Only loading more by pulling up is enabled, so onRefresh, which has no body, is not how
		// the list reloads.
		messageList.setPullLoadEnable(true);
		messageList.setPullRefreshEnable(false);
		messageList.setXListViewListener(this);
	
		ajaxData();
	}
	
	public void ajaxData(){
		// The array stays the one the list shows until the response replaces it, so a tap on a row
		// while the page reloads still finds its message.
		mAq.ajax(msgUrl, JSONObject.class, new AjaxCallBackWithToken<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
				super.callback(url, jsonObj, status);
				// The response is applied only when UICore does not report the token state after
				// the base callback has run.
				if(!UICore.getInstance().isTokenState()){		
					jsonArray = JSONUtil.getJsonArray(jsonObj, "msgs");
					JSONArray linksArray = JSONUtil.getJsonArrays(jsonObj, "links");
					nextUrl = JSONUtil.getHrefByRel(linksArray, "next");
					// An empty or missing first page turns paging off (until a reload brings
					// messages) and closes any running refresh/load spinner. The adapter still
					// receives the (possibly null) array below.
					if(jsonArray == null || jsonArray.length()<=0){
						hasMore = false;
						onLoadFinish();
					} else {
						// A new first page (the page opened again) pages again after an earlier end.
						hasMore = true;
						messageList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
					}
					msgAdapter.setData(jsonArray);
				}	
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}
	
	public void ajaxNext(){
		// Fetches the stored next link; two calls made before a response arrives would both
		// request the same link.
		mAq.ajax(nextUrl, JSONObject.class, new AjaxCallBackWithToken<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
				super.callback(url, jsonObj, status);
				if(!UICore.getInstance().isTokenState()){	
					if(jsonObj !=null){
						JSONArray nextJsonArray =JSONUtil.getJsonArray(jsonObj, "msgs");					
						JSONArray linksArray = JSONUtil.getJsonArrays(jsonObj, "links");
						nextUrl = JSONUtil.getHrefByRel(linksArray, "next");
						
						if(nextJsonArray !=null && nextJsonArray.length()>0){							
							// The new page is merged into jsonArray with JSONUtil.append, and the
							// same array goes back to the adapter, so earlier rows stay in place.
							JSONUtil.append(jsonArray, nextJsonArray);
							msgAdapter.setData(jsonArray);
							onLoadFinish();
						}else{
							// An empty page ends paging: onLoadMore now takes its else branch and
							// sets the footer to its no-more state.
							hasMore = false;
							onLoadMore();
						}	
					}
				}	
				// A failed request or a refused token also stops the load spinner.
				onLoadFinish();
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}
	
	@Override
	public void onLeftBtnClck() {
		if (mOpenListener != null) {
			mOpenListener.open();
		}
	}
	
	private void onLoadFinish() {
		// Both are stopped because either a refresh or a load-more may be the one still running.
		messageList.stopRefresh();
		messageList.stopLoadMore();
	}
			
	@Override
	public void onRightBtnClick() {
		
	}
	/**
	 * 设置open监听器
	 * @param openListener
	 */
	public void setOnOpenListener(FlipperLayout.OnOpenListener openListener) {
		mOpenListener = openListener;
	}

	@Override
	public void onRefresh() {
		
	}

	/**
	 * 上拉刷新
	 */
	@Override
	public void onLoadMore() {
		// Without a next link the loaded page was the last one.
		if(hasMore && !TextUtils.isEmpty(nextUrl)){
			ajaxNext();		
		}else{
			messageList.getFooterView().setState(XListViewFooter.STATE_NO_MORE, "");
			onLoadFinish();
		}	
	}
	/**
	 * list点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
		// Positions run one ahead of message indexes, so position 3 reads message 2. The check
		// keeps that index below the array's length.
		if(position-1 < jsonArray.length()){
			JSONObject jsonObj =JSONUtil.getJsonObjByIndex(jsonArray, position-1);
			String type = JSONUtil.getString(jsonObj, "type");
			// Rows whose type is "sys" open nothing; every other row opens the href of its item's
			// "item" link.
			if(!type.equals("sys")){
				JSONObject itemObj = JSONUtil.getJsonObject(jsonObj, "item");
				JSONArray linksArray = JSONUtil.getJsonArrays(itemObj, "links");
				String itemHref = JSONUtil.getHrefByRel(linksArray, "item");
				Intent intent =new Intent(mContext,TimelineDetailItemActivity.class);
				intent.putExtra("href", itemHref);
				mActivity.startActivity(intent);
			}
		}
		
	}
}
