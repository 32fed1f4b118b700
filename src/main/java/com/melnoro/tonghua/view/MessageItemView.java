/*
 * List row for a like or comment notification, filled from a message JSON object by ajaxData.
 * Tapping the picture sends a read request to the message's "read" link, with the token cookie,
 * and opens the item's detail page. readUrl and href are set by ajaxData and read by the click
 * handler, so a tap before ajaxData has run uses null values.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.callback.AjaxCallBackWithToken;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MessageItemView extends BaseView{
	private ImageView msgAvatar; 
	private TextView msgNick;
	private TextView msgType;
	private FitImageView msgPic;
	private TextView msgContent;
	private TextView msgTime;
	private TextView msgSystemContent;
	private ImageView msgVip;
	
	private String readUrl;
	private String href;
	
	
	public MessageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	public MessageItemView(Context context) {
		super(context);
		setupViews();
	}
	
	private void setupViews() {
		setContentView(R.layout.message_item_view);
		
		msgAvatar = (ImageView)findViewById(R.id.msg_user_avator);
		msgNick = (TextView)findViewById(R.id.msg_user_nick);
		msgTime = (TextView)findViewById(R.id.msg_item_time);
		msgPic = (FitImageView)findViewById(R.id.msg_pic);
		msgType = (TextView)findViewById(R.id.msg_type);
		// The read request is sent without waiting, and the detail page opens at once whatever the
		// request returns. The request carries one parameter, "message", with a null value.
		msgPic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatService.onEvent(mActivity, "go_detail", "pass", 1); 
				MobclickAgent.onEvent(mActivity, "go_detail");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("message", null);
				mAq.ajax(readUrl, params, JSONObject.class, new AjaxCallBackWithToken<JSONObject>(){
					@Override
					public void callback(String url, JSONObject object,AjaxStatus status) {
						super.callback(url, object, status);
						if(UICore.getInstance().isTokenState()){
						}
					};
				}.cookie("token", UICore.getInstance().getToken()));
				Intent intent = new Intent(mContext,TimelineDetailItemActivity.class);
				intent.putExtra("href", href);
				mActivity.startActivity(intent);
			}
		});
		
	}
	
	/**
	 * A null object leaves every view unchanged. A "sys" message returns before any field is set,
	 * so readUrl and href keep whatever they held before. Types other than "love" and "comment"
	 * leave the type text unchanged but fill in the rest.
	 */
	public void ajaxData(JSONObject jsonObject){
		if(jsonObject == null ){
			return;
		}
		String type = JSONUtil.getString(jsonObject, "type");
		if(type.equals("sys"))
			return;
		if(type.equals("love")){
			msgType.setText(getResources().getString(R.string.msg_like));
		}
		if(type.equals("comment")){
			msgType.setText(getResources().getString(R.string.msg_comment));
		}
		String date = JSONUtil.getString(jsonObject, "created");
		msgTime.setText(date);
		
		readUrl = JSONUtil.getHrefByRel(JSONUtil.getJsonArray(jsonObject, "links"), "read");
		JSONObject itemObj = JSONUtil.getJsonObject(jsonObject, "item");
		// The item link, the picture source and the sender come from nested objects: "item", then
		// its "links" and "image", and "from_user".
		href = JSONUtil.getHrefByRel(JSONUtil.getJsonArray(itemObj, "links"), "item");
		JSONObject imgObj = JSONUtil.getJsonObject(itemObj, "image");
		String imgUrl = JSONUtil.getString(imgObj, "src");
		ajaxImage(msgPic, imgUrl);
		
		JSONObject userObj = JSONUtil.getJsonObject(jsonObject,"from_user");
		String avatarUrl = JSONUtil.getString(userObj, "portrait");
		ajaxImage(msgAvatar, avatarUrl);
		
		
		String nick = JSONUtil.getString(userObj, "nick");
		// Nicknames of seven or more characters are cut to seven and followed by "...". For
		// example, a nine-character nick shows 7 characters plus "...", and an exactly
		// seven-character nick shows itself plus "...".
		if(nick.length()<7){
			msgNick.setText(nick);
		}else{
			String str = nick.substring(0, 7);
			msgNick.setText(str+"...");
		}
		
	}
}
