/*
 * Fills the header of a user page from one JSON user record. ajaxData fetches the record through
 * the shared HTTP manager, with this view acting as the callback. A progress dialog opens before
 * the request and is closed on success, on an error, or when no saved copy can stand in. On a
 * network failure a cached answer is rendered the same way as a fresh one. The "all" icon switches
 * between all pictures and the user's own pictures and broadcasts the choice.
 */
package com.melnoro.tonghua.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONObject;

public class UserPageHeadView extends BaseView implements ITHttpConnectionCallback{

	private ImageView userAvatar,mAllImg,vipIcon;
	private TextView userNickName,userAge,picCountText;
	/**
	 * true means "all" is selected. Each click flips it and broadcasts User_PAGE_ALL for all or
	 * User_PAGE_ME for own.
	 */
	private boolean action = true;
	/**
	 * Replaced on every onPreExecute, so only the most recent dialog is tracked and closed.
	 */
	private ProgressDialog dialog;
	/**
	 * Set only once a record has been rendered. Until then getUserId returns null.
	 */
	private String userId;
	
	public UserPageHeadView(Context context) {
		super(context);
		setUpViews();
	}
	
	public UserPageHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	private void setUpViews() {
		setContentView(R.layout.user_page_head_view);
		userAvatar = (ImageView) findViewById(R.id.user_big_avatar);
		userNickName = (TextView) findViewById(R.id.user_nick_name);
		userAge = (TextView) findViewById(R.id.user_age_or_phone);
		picCountText = (TextView) findViewById(R.id.pic_count_text);
		vipIcon = (ImageView) findViewById(R.id.userpage_ic_vip);
		mAllImg = (ImageView) findViewById(R.id.all);
		mAllImg.setOnClickListener(this);
	}
	
	public void ajaxData(String url){
		TApplication.httpManager.getWithCache(url, this);
	}

	@Override
	public void onPreExecute() {
		  // The dialog opens for every request and is closed in onPostExecute, onException, or
		  // when a failed request has no cached answer.
		  dialog = ProgressDialog.show(mContext, "请稍候", "正在加载...");
	}

	@Override
	public void onPostExecute(JSONObject object) {
		
		// user_type 1 is handled as a special account: it shows the VIP icon and the phone number
		// from ext_data in place of the age.
		int userType = JSONUtil.getInt(object, "user_type");
		String nick = JSONUtil.getString(object, "nick");
		userNickName.setText(nick);
		
		vipIcon.setVisibility(JSONUtil.getInt(object, "user_type") == 1 ? View.VISIBLE : View.GONE);
		if(userType == 1){
			JSONObject extDataObj = JSONUtil.getJsonObject(object, "ext_data");
			userAge.setText(JSONUtil.getString(extDataObj, "phone"));
		}else{
			// A normal user sees the age with the "岁" suffix. For example, age 4 shows as "4岁".
			userAge.setText(new StringBuilder().append(JSONUtil.getInt(object, "age")).append("岁"));
		}
		userId = JSONUtil.getString(object, "_id");
		ajaxImage(userAvatar, JSONUtil.getString(object, "portrait"));
		// The picture count is wrapped in fixed text. For example, publish_total 12 shows as
		// "共有12张童画".
		picCountText.setText("共有" + JSONUtil.getInt(object, "publish_total") + "张童画");
		
		closeDialog(dialog);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		    case R.id.all :
		    	// The flag flips before the check, so the first click moves from "all" to "me" and
		    	// broadcasts User_PAGE_ME.
		    	action = !action;
		    	if(action){
		    		mAllImg.setImageResource(R.drawable.action_all);
		    		TApi.getInstance().handleMessage(MsgDef.User_PAGE_ALL, null);
		    	}else{
		    		TApi.getInstance().handleMessage(MsgDef.User_PAGE_ME, null);
		    		mAllImg.setImageResource(R.drawable.action_me);
		    	}
		    	break;
		}
	}

	@Override
	public void onException(Exception e) {
		// An exception only closes the dialog. The header keeps whatever it showed before, and no
		// message is shown.
		closeDialog(dialog);
	}

	@Override
	public void onNetWorkNotConnOrError(String url) {
		  // When the network fails, cached data for the URL is rendered through the same
		  // path as fresh data. Otherwise a toast is shown.
		  JSONObject jsonObj = getDataFromCache(url);
		  if(jsonObj != null){
			  onPostExecute(jsonObj);
		  }else{
			  closeDialog(dialog);
			  UICore.getInstance().showToast(mContext, "你的网络不给力!");
		  }
	}
	
	public ImageView getUserAvatar() {
		return userAvatar;
	}
	
	public TextView getUserName() {
		return userNickName;
	}
	
	public Dialog getDialog() {
		return dialog;
	}
	
	public boolean getAction(){
		return action;
	}
	
	public String getUserId(){
		return userId;
	}
}
