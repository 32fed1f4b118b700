/*
 * Shows a user page: a title bar, a header view and a paged list of actions loaded as JSON, plus a
 * bottom bar for deleting one action. ajaxData loads the header and one of two first pages.
 * onPostExecute stores the owner flags, adjusts the title menu and fills the adapter, and
 * onLoadMore and ajaxNext then append further pages by following each response's next link. Item
 * views call showBottomButton with a delete link, and the confirm button sends the DELETE and
 * reloads. Messages sent to the registered dispatcher update the avatar or nickname, or reload a
 * list.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.android.common.logging.Log;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.InstitutionsDetailActivity;
import com.melnoro.tonghua.activity.InstitutionsEditActivity;
import com.melnoro.tonghua.activity.UserEditActivity;
import com.melnoro.tonghua.adapter.UserPageAdapter;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人主页
 * 
 */
public class UserView extends BaseView implements XListView.IXListViewListener,View.OnClickListener, ToptitleView.OnTitleViewClickListenr, ITHttpConnectionCallback{
	public static final String TAG = "UserActivity";

	private ToptitleView titleView;
	private UserPageHeadView coverView;
	/**
	 * URL from the latest response's rel "next" link; ajaxNext overwrites it with each page.
	 */
	private String nextUrl;
	private XListView userDynamicList;
	private UserPageAdapter adapter;
	private LinearLayout userBottomContainer;
	private Button picCancel;
	private Button picOk;
	/**
	 * Delete URL of the long-pressed item, stored by showBottomButton and sent by the confirm
	 * button.
	 */
	private String delHref;
	/**
	 * Cleared when a page comes back empty; set to true again by a non-empty first page.
	 */
	private boolean hasMore = true;
	/**
	 * The user_type and edit values from the first page; 1 marks an institution and the user's own
	 * page respectively.
	 */
	private int userType;
	private int edit;
	/**
	 * Holds the loaded actions. onPostExecute replaces it with a first page, and ajaxNext appends
	 * later pages to it.
	 */
	private JSONArray arrays;
	private String userPageUrl;
	private FlipperLayout.OnOpenListener openListener;

	public UserView(Context context) {
		super(context);
		setUpViews();
	}
	public UserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}
	private void setUpViews() {
		setContentView(R.layout.user_page_view);
		
		titleView = (ToptitleView) findViewById(R.id.user_top_title);
		titleView.setRightMenuResource(R.drawable.ic_settings_selector);
		titleView.setTopTilteImage(R.drawable.user_page_title);
		titleView.setOnTitleViewClickListener(this);
		
		coverView = new UserPageHeadView(mContext);
		userDynamicList = (XListView) findViewById(R.id.user_dynamic_list);
		userBottomContainer = (LinearLayout) findViewById(R.id.user_bottom_btn_container);
		picCancel = (Button) findViewById(R.id.pic_cancel);
		picCancel.setOnClickListener(this);
		picOk = (Button) findViewById(R.id.pic_ok);
		picOk.setOnClickListener(this);

		userDynamicList.addHeaderView(coverView);
		adapter = new UserPageAdapter(mContext);
		userDynamicList.setAdapter(adapter);
		// Paging works only through load-more; onRefresh does nothing.
		userDynamicList.setPullRefreshEnable(false);
		userDynamicList.setPullLoadEnable(true);
		userDynamicList.setXListViewListener(this);
		
		// The dispatcher is registered for the life of the activity's window; UPDATE_AVATAR,
		// USER_INFO, User_PAGE_ALL and User_PAGE_ME update the avatar, the nickname or reload the
		// list.
		TApi.getInstance().getUiMsgHandler().registerObserver(dispatcher);
		// The observer lives as long as the activity: another page taking this one's place keeps it.
		unRegisterObserverOnDestroy(dispatcher);
	}
	/**
	 * The header loads from the same user URL, and its action flag then picks the list. True loads
	 * that URL in full; false loads the user's own home list.
	 */
	public void ajaxData() {
		userPageUrl = UICore.getInstance().getUserUrl();
		coverView.ajaxData(userPageUrl);
		if(coverView.getAction()){
			ajaxDataAll();
		}else{
			ajaxDataMe();
		}
	}
	public void ajaxDataAll(){
		userPageUrl = UICore.getInstance().getUserUrl();
		// Responses come back through onPostExecute or, on failure, through
		// onNetWorkNotConnOrError.
		TApplication.httpManager.getWithCache(userPageUrl, this);
	}
	public void ajaxDataMe(){
		String userid = UICore.getInstance().getUserId();
		// For example, user id 42 gives getIndexUrl() + "/user/42/home".
		String urlString = TApplication.getIndexUrl() + "/user/" + userid + "/home";
		TApplication.httpManager.getWithCache(urlString, this);
	}

	private boolean isInstitutions(){
		return userType == 1;
	}
	
	private boolean isSelf(){
		return edit == 1;
	}
	public void ajaxNext() {
		// Each page is appended to arrays from the first load. An empty page sets hasMore to false
		// and calls onLoadMore again, which only sets the footer state and stops loading. A null
		// response (a failed request) only stops loading.
		mAq.ajax(nextUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {
					JSONArray currentArrays = JSONUtil.getJsonArray(object, "actions");
					JSONArray links = JSONUtil.getJsonArrays(object, "links");
					nextUrl = JSONUtil.getHrefByRel(links, "next");
					if (currentArrays != null && currentArrays.length() > 0) {
						JSONUtil.append(arrays, currentArrays);
						adapter.setData(arrays);
						onLoadFinish();
					} else {
						hasMore = false;
						onLoadMore();
					}
				} else {
					onLoadFinish();
				}
			}
		}.cookie("token", UICore.getInstance().getToken()));
	}
	@Override
	public void onRefresh() { }
	@Override
	public void onLoadMore() {
		// Without a next link the loaded page was the last one.
		if (hasMore && !TextUtils.isEmpty(nextUrl)) {
			ajaxNext();
		} else {
			userDynamicList.getFooterView().setState(XListViewFooter.STATE_NO_MORE, "");
			onLoadFinish();
		}
	}
	private void onLoadFinish() {
		userDynamicList.stopRefresh();
		userDynamicList.stopLoadMore();
	}
	public void showBottomButton(String delHref) {
		userBottomContainer.setVisibility(View.VISIBLE);
		this.delHref = delHref;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pic_cancel:
			// Cancel hides the bar but keeps delHref; the next long press overwrites it.
			userBottomContainer.setVisibility(View.GONE);
			break;
		case R.id.pic_ok:
			// The callback runs whether the request succeeded or not; only a 2xx status brings the
			// success toast, the reload and DELETE_ITEM_SUCCESS.
			mAq.delete(delHref, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					userBottomContainer.setVisibility(View.GONE);
					if (status.getCode() >= 200 && status.getCode() < 300) {
						UICore.getInstance().showToast(mContext,"删除成功");
						// Reloads the header and first page, so the deleted item disappears and
						// paging starts again from the first page.
						ajaxData();
						TApi.getInstance().handleMessage(MsgDef.DELETE_ITEM_SUCCESS,null);
					} else {
						UICore.getInstance().showToast(mContext,"删除失败");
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
		if(openListener != null){
			openListener.open();
		}

	}
	@Override
	public void onRightBtnClick() {

		Bundle bundle = new Bundle();
		bundle.putString("url", userPageUrl);
		Log.i(TAG, "userPageUrl === " + userPageUrl);
		// There are three targets. An institution's own page opens its editor, another
		// institution's page opens its detail screen, and any other user type opens the user
		// editor. Every target gets userPageUrl under "url". For a non-institution page that is
		// not the user's own, onPostExecute hides this menu.
		if (isInstitutions()) {
			if (isSelf()) {
				Intent intent = new Intent(mActivity, InstitutionsEditActivity.class);
				intent.putExtra("url", userPageUrl);
				mActivity.startActivity(intent);
			} else {
				Intent intent = new Intent(mActivity, InstitutionsDetailActivity.class);
				intent.putExtra("url", userPageUrl);
				mActivity.startActivity(intent);
			}
		} else {
			Log.i(TAG, "个人设置");
			Intent intent = new Intent(mActivity, UserEditActivity.class);
			intent.putExtra("url", userPageUrl);
			mActivity.startActivity(intent);
		}

	}

	@Override
	public void onPreExecute() { }
	@Override
	public void onPostExecute(JSONObject object) {
		if (object != null) {
			edit = JSONUtil.getInt(object, "edit");
			userType = JSONUtil.getInt(object, "user_type");
			// Institutions get their own menu icon; other users keep the settings icon from
			// setUpViews only on their own page.
			if(isInstitutions()){
				titleView.setRightMenuResource(R.drawable.ic_institutation_selector);
			}else if(!isSelf()){
				titleView.hideRightMenu();
			}
			// Replacing arrays drops pages appended earlier, so ajaxNext's appends start again
			// from this page.
			arrays = JSONUtil.getJsonArray(object, "actions");
			nextUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArrays(object, "links"), "next");
			if (arrays == null || arrays.length() <= 0) {
				hasMore = false;
				onLoadFinish();
			} else {
				// A new first page (a reload or the other list) pages again after an earlier end.
				hasMore = true;
				userDynamicList.getFooterView().setState(XListViewFooter.STATE_RESET, "");
			}
			adapter.setData(arrays);

		}
	}

	@Override
	public void onException(Exception e) { }

	@Override
	public void onNetWorkNotConnOrError(String url) {
		// Falls back to a cached copy of the same URL, fed through the same onPostExecute path;
		// only when there is none does the toast appear.
		JSONObject jsonObj = getDataFromCache(url);
		if (jsonObj != null) {
			onPostExecute(jsonObj);
		} else {
			UICore.getInstance().showToast(mContext, "你的网络不给力!");
		}
	}
	public void setOnOpenListener(FlipperLayout.OnOpenListener openListener){
		this.openListener = openListener;
	}
	
	private void ajaxUserInfo(JSONObject object){
		coverView.getUserName().setText(JSONUtil.getString(object, "nick"));
	}
	
	/**
	 * This field initializer runs before the constructor body, so dispatcher is already set when
	 * setUpViews registers it. Messages are switched on their what code, and null is returned for
	 * every one.
	 */
	private ImMsgDispatch dispatcher = new ImMsgDispatch(){
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			case MsgDef.UPDATE_AVATAR:
				// msg.obj is the new avatar URL; it is stored in UICore and then loaded into the
				// header avatar.
				UICore.getInstance().setPortait((String)msg.obj);
				ajaxImage(coverView.getUserAvatar(), (String)msg.obj);
				coverView.getUserAvatar().postInvalidate();
				break;
			case MsgDef.USER_INFO:
				// msg.obj is a JSONObject whose "nick" becomes the header's user name.
				ajaxUserInfo((JSONObject) msg.obj);
				break;
			case MsgDef.User_PAGE_ALL:
				ajaxDataAll();
				break;
			case MsgDef.User_PAGE_ME:
				ajaxDataMe();
				break;
			default:
				break;
			}
			return null;
		};
	};
	public UserPageHeadView getUserPageHeaderView() {
		return coverView;
	}
	



}
