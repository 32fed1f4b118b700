/*
 * Shows a user's page: a header view loaded from the "userPageUrl" extra, above an XListView of
 * that user's "actions" that pages through each response's "next" link. Every onResume reloads the
 * first page, using the header's getAction to choose between userPageUrl and a "/user/<id>/home"
 * URL. The response also sets edit and user_type, which decide the title's right button and where
 * it leads. A bottom bar confirms deletion of an item whose link arrives through showBottomButton,
 * and UI messages User_PAGE_ALL and User_PAGE_ME received by the registered dispatcher trigger the two reload paths.
 */
package com.melnoro.tonghua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.android.common.logging.Log;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.adapter.UserPageAdapter;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.UserPageHeadView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener, ToptitleView.OnTitleViewClickListenr,ITHttpConnectionCallback{
	public static final String TAG = "UserActivity";
	private ToptitleView titleView;
	private UserPageHeadView coverView;
	private UserPageAdapter adapter;
	private XListView userDynamicList;
	 
	private String userPageUrl;
	private String nextUrl;
	/**
	 * Rows shown by the adapter; replaced by each first-page load and grown in place by ajaxNext.
	 */
	private JSONArray arrays;
	/**
	 * Read from the response's "edit" field; a value of 1 makes isSelf true.
	 */
	private int edit;
	
	private LinearLayout userBottomContainer;
	private Button picCancel;
	private Button picOk;
	
	private boolean hasMore = true;
	/**
	 * Read from "user_type"; a value of 1 makes isInstitutions true.
	 */
	private int userType;
	
	/**
	 * Delete link saved by showBottomButton and sent when pic_ok is pressed.
	 */
	private String delHref;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.user_page_view);
		
		titleView = (ToptitleView)findViewById(R.id.user_top_title);
		titleView.hideTopTilteImage();
		titleView.setLeftMenuResource(R.drawable.ic_back_selector);
		titleView.setOnTitleViewClickListener(this);
		
		coverView = new UserPageHeadView(this);
		userDynamicList = (XListView)findViewById(R.id.user_dynamic_list);
		userBottomContainer = (LinearLayout) findViewById(R.id.user_bottom_btn_container);
		
		picCancel = (Button) findViewById(R.id.pic_cancel);
		picCancel.setOnClickListener(this);
		
		picOk = (Button) findViewById(R.id.pic_ok);
		picOk.setOnClickListener(this);
		
		userDynamicList.addHeaderView(coverView);
		adapter = new UserPageAdapter(this);
		userDynamicList.setAdapter(adapter);
		userDynamicList.setPullRefreshEnable(false);
		userDynamicList.setPullLoadEnable(true);
		
		userDynamicList.setXListViewListener(this);
		
		userPageUrl = getIntent().getStringExtra("userPageUrl");
		coverView.ajaxData(userPageUrl);
		
		// The dispatcher field is initialized before onCreate runs, so it is non-null when
		// registered here.
		TApi.getInstance().getUiMsgHandler().registerObserver(dispatcher);
	}

	@Override
	protected void onDestroy() {
		TApi.getInstance().getUiMsgHandler().unRegisterObserver(dispatcher);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refreshes the list when the user comes back from another
		// screen.
		ajaxData();
	}
	
	public void ajaxData(){
		if(coverView.getAction()) {
			ajaxDataAll();
		} else {
			ajaxDataMe();
		}
	}
	public void ajaxDataAll(){
	    TApplication.httpManager.getWithCache(userPageUrl, this);
	}
	public void ajaxDataMe(){
		String userid = coverView.getUserId();
		StringBuffer sb = new StringBuffer();
		// Example: with user id 42 the request goes to the index URL followed by /user/42/home.
		sb.append(TApplication.getIndexUrl()).append("/user/")
		.append(userid).append("/home");
        TApplication.httpManager.getWithCache(sb.toString(), this);
	}
	private boolean isInstitutions(){
		return userType == 1;
	}
	
	private boolean isSelf(){
		return edit == 1;
	}
	public void ajaxNext(){
		
		// Appends onto arrays from the first load, so a page must have loaded before paging adds
		// rows.
		aq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
	         @Override
	         public void callback(String url, JSONObject object, AjaxStatus status) {
	             if(object != null){
	                 JSONArray currentArrays = JSONUtil.getJsonArray(object, "actions");
	                 JSONArray links = JSONUtil.getJsonArrays(object, "links");
	                 nextUrl = JSONUtil.getHrefByRel(links, "next");
	                 if(currentArrays != null && currentArrays.length() > 0) {
	                     JSONUtil.append(arrays,currentArrays);
	                     adapter.setData(arrays);
	                     onLoadFinish();
	                 } else {
	                     hasMore = false;
	                     // With hasMore now false, onLoadMore sets footer state 3 and stops
	                     // loading without another request.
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
		if(hasMore && nextUrl != null) {
            ajaxNext();
        } else {
            userDynamicList.getFooterView().setState(XListViewFooter.STATE_NO_MORE,"");
                onLoadFinish();
        }
	}

	private void onLoadFinish() {
        userDynamicList.stopRefresh();
        userDynamicList.stopLoadMore();
    }
	
	public void showBottomButton(String delHref) {
		userBottomContainer.setVisibility(View.VISIBLE);
		// The bar stays visible until cancel is pressed or a delete callback hides it.
		this.delHref = delHref;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pic_cancel:
			userBottomContainer.setVisibility(View.GONE);
			break;
		case R.id.pic_ok:
			aq.delete(delHref, JSONObject.class, new AjaxCallback<JSONObject>(){
		         // The bar is hidden either way; only a 2xx answer shows the success toast, reloads
		         // the first page and posts DELETE_ITEM_SUCCESS through TApi.
		         @Override
		         public void callback(String url, JSONObject object, AjaxStatus status) {
		             // 刷新页面.
		            userBottomContainer.setVisibility(View.GONE);
		            if (status.getCode() >= 200 && status.getCode() < 300) {
		                UICore.getInstance().showToast(UserActivity.this, "删除成功");
		                ajaxData();
		                TApi.getInstance().handleMessage(MsgDef.DELETE_ITEM_SUCCESS, null);
		            } else {
		                UICore.getInstance().showToast(UserActivity.this, "删除失败");
		            }
		         }
			}.cookie("token", UICore.getInstance().getToken()));
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onLeftBtnClck() {
		openActivity(MainActivity.class);
	}

	@Override
	public void onRightBtnClick() {
		// Only institution users get an action: the edit screen opens when edit is 1, otherwise
		// the detail screen, and both receive userPageUrl.
		if(isInstitutions()){
			if(isSelf()){
				Intent intent = new Intent(this, InstitutionsEditActivity.class);
				intent.putExtra("url", userPageUrl);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, InstitutionsDetailActivity.class);
				intent.putExtra("url", userPageUrl);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onPreExecute() {
		
	}

	@Override
	public void onPostExecute(JSONObject object) {
		if(object != null) {
			edit = JSONUtil.getInt(object, "edit");
			userType = JSONUtil.getInt(object, "user_type");
			Log.i(TAG, "userType == " + userType + " edit ==== " + edit);
			// Institution users get the institution icon; other users lose the right button unless
			// edit is 1, in which case it stays as the layout set it.
			if(isInstitutions()) {
				titleView.setRightMenuResource(R.drawable.ic_institutation_selector);
			}  else if(!isSelf()){
				titleView.hideRightMenu();
			}
			arrays = JSONUtil.getJsonArray(object, "actions");
	        JSONArray links = JSONUtil.getJsonArrays(object, "links");
	        nextUrl = JSONUtil.getHrefByRel(links, "next");
	        // Example: an empty "actions" array sets hasMore false and stops the footer; the
	        // adapter is still handed the array below, so the list shows no rows.
	        if(arrays != null && arrays.length() > 0) {
	            // A new first page (a reload or the other list) pages again after an earlier end.
	            hasMore = true;
	            userDynamicList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
	        } else {
	            hasMore = false;
	            onLoadFinish();
	        }
	        adapter.setData(arrays);
			 
		}
	}

	@Override
	public void onException(Exception e) {
		
	}
	
	private ImMsgDispatch dispatcher = new ImMsgDispatch() {

		@Override
		public Bundle handleImMsg(Message msg) {
	
			switch (msg.what) {
			// User_PAGE_ALL reloads from userPageUrl and User_PAGE_ME from the user home URL, whatever the
			// header's getAction returns.
			case MsgDef.User_PAGE_ALL:
				UserActivity.this.ajaxDataAll();
				break;
			case MsgDef.User_PAGE_ME:
				UserActivity.this.ajaxDataMe();
				break;
			default:
				break;
			}
			
			return null;
		}
		
	};
	@Override
	public void onNetWorkNotConnOrError(String url) {
		// On network failure the cached response for the same URL is replayed through
		// onPostExecute; without one, only a toast is shown.
		JSONObject jsonObj = getDataFromCache(url);
   	 //从缓存中取数据
   	 if(jsonObj != null) {
   		onPostExecute(jsonObj);
   	 } else {
   		UICore.getInstance().showToast(this, "你的网络不给力!");
   	 }
	}
}
