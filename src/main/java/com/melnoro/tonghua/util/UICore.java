/*
 * Process-wide singleton that keeps user, visitor and app settings in the private "tonghua"
 * SharedPreferences file. Once saved, an in-memory UserInfo or VisitorInfo takes priority over the
 * stored values. It also wraps connectivity checks, toasts, observer registration with TApi's UI
 * message handler, and a recording dialog whose image follows the voice level. Each setter opens a
 * fresh editor and commits; showVoiceDialog must run before setDialogImage because it is the only
 * place dialogImg is assigned.
 */
package com.melnoro.tonghua.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.model.VisitorInfo;

/**
 * 用户操作基本的类
 * 
 */
public class UICore {
	/**
	 * instance, mSp and context are set together on the first getInstance call; context comes from
	 * TApplication.getContext().
	 */
	private static UICore instance;
	private static SharedPreferences mSp;
	private UserInfo userInfo;
	private VisitorInfo visitorInfo;
	/**
	 * Overwritten by every write method, each of which fetches a new editor from mSp.edit() before
	 * use.
	 */
	private SharedPreferences.Editor editor;
	private static final String SP_PUBLISH = "publish";
	private static final String SP_NAME = "tonghua";
	private static Context context;
	/**
	 * Kept only in memory: it starts false on each new instance and is never written to
	 * preferences.
	 */
	private boolean tokenState = false;
	private Dialog dialog;
	private ImageView dialogImg;


	private UICore() {
		
	};

	public static UICore getInstance() {
		if (instance == null){
			instance = new UICore();
			context = TApplication.getContext();
			mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		}
		return instance;
	}
	
	/**
	 * 获取保存的搜索描述词
	 */
	public String getBookDesc(){
		return mSp.getString("bookDesc", "");
	}
	
	/**
	 * 保存搜索描述词
	 */
	public void setBookDesc(String bookDesc){
		editor = mSp.edit();
		editor.putString("bookDesc", bookDesc);
		// commit returns only after the write reaches storage, and every setter in this class
		// follows the same pattern.
		editor.commit();
	}
	
	/**
	 * 获得水平滑动页签ID
	 */
	public String getTopicItems() {
		// Returns null, not an empty string, when nothing has been saved; the other tab-id getters
		// behave the same.
		return mSp.getString("topicitems", null);
	}
	
	/**
	 * 设置水平滑动页签ID
	 * @param itemArray
	 */
	public void setTopicItemArray(String itemArray) {
		editor = mSp.edit();
		editor.putString("topicitems",itemArray);
		editor.commit();
	}
	
	/**
	 * 获得水平滑动页签ID ,故事
	 */
	public String getItems() {
		return mSp.getString("items", null);
	}
	
	/**
	 * 设置水平滑动页签ID，故事
	 * @param items
	 */
	public void setItemArray(String items) {
		editor = mSp.edit();
		editor.putString("items",items);
		editor.commit();
	}
	/**
	 * 获取水平滑动页签ID，故事
	 */
	public String getStoryItems() {
		return mSp.getString("story_items",null);
	}
	/**
	 * 设置水平滑动页签ID，故事
	 * @param item
	 */
	public void setStoryItemArray(String item) {
		editor = mSp.edit();
		editor.putString("story_items", item);
		editor.commit();
	}
	/**
	 * 获取水平滑动页签ID，绘本
	 */
	public String getPicBookItems() {
		return mSp.getString("pic_book_items",null);
	}
	/**
	 * 设置水平滑动页签ID，绘本
	 * @param item
	 */
	public void setPicBookItemArray(String item) {
		editor = mSp.edit();
		editor.putString("pic_book_items", item);
		editor.commit();
	}
	
	public boolean isTokenState() {
		return tokenState;
	}
	
	public void setTokenState(boolean tokenState) {
		this.tokenState = tokenState;
	}

	/**
	 * 弹出消息toast
	 * 
	 * @param context
	 * @param msg
	 */
	public void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 获取指定用户的类型
	 */
	public String getUserType() {
		String userType = null;
		// Uses the in-memory UserInfo once saveUserInfo has set it, otherwise the stored value or
		// an empty string. getUserUrl, getToken, getNickName and getPortrait follow the same
		// order.
		if (userInfo != null)
			userType = userInfo.getUserType();
		else
			userType = mSp.getString("user_type", "");
		return userType;
	}

	/**
	 * 获取该用户的URL
	 */
	public String getUserUrl() {
		String url = null;
		if (userInfo != null)
			url = userInfo.getUser_url();
		else
			url = mSp.getString("user_url", "");
		return url;
	}

	/**
	 * 获取用户TOKEN
	 */
	public String getToken() {
		String token = null;
		if (userInfo != null) {
			token = userInfo.getToken();
		} else {
			token = mSp.getString("token", "");
		}
		return token;
	}
	
	/**
	 * 设置积分现金提现url
	 */
	public void setScoreUrl(String url) {
		editor = mSp.edit();
		editor.putString("scoreUrl", url);
		editor.commit();
	}
	
	/**
	 * 获取积分现金提现url
	 */
	public String getScoreUrl() {
		return mSp.getString("scoreUrl", "");
	}

	/**
	 * 设置是否去广告页面标识
	 */
	public void setFirstFlag() {
		// Always stores false, and getFirstFlag returns true until then, so the flag records
		// whether this method has ever run.
		editor = mSp.edit();
		editor.putBoolean("firstflag", false);
		editor.commit();
	}

	/**
	 * 获取是否去广告页面标识
	 */
	public boolean getFirstFlag() {
		return mSp.getBoolean("firstflag", true);
	}



	/**
	 * 设置用户清除缓存时间标识
	 * 
	 * @param time
	 */
	public void setClrCacheTime(long time) {
		editor = mSp.edit();
		editor.putLong("clrCacheTime", time);
		editor.commit();
	}

	/**
	 * 获取缓存时间标识
	 */
	public long getClrCacheTime() {
		// Returns 0 when no time has been stored.
		return mSp.getLong("clrCacheTime", 0);
	}

	public String getNickName() {
		String nick = null;
		if (userInfo != null) {
			nick = userInfo.getNick();
		} else {
			nick = mSp.getString("nick", "");
		}
		return nick;
	}

	public void setNick(String nick) {
		editor = mSp.edit();
		editor.putString("nick", nick);
		editor.commit();
	}

	public String getVisitorNickName() {
		String nick = null;
		// Same fallback order as the user getters, using visitorInfo and the visitor_ keys.
		if (visitorInfo != null) {
			nick = visitorInfo.getNick();
		} else {
			nick = mSp.getString("visitor_nick", "");
		}
		return nick;
	}

	/**
	 * 获取头像
	 */
	public String getPortrait() {
		String portrait = null;
		if (userInfo != null) {
			portrait = userInfo.getPortrait();
		} else {
			portrait = mSp.getString("portrait", "");
		}
		return portrait;
	}

	public void setPortait(String portrait) {
		editor = mSp.edit();
		editor.putString("portrait", portrait);
		editor.commit();
	}

	/**
	 * 设置第二次进入标识
	 */
	public void setSecondFlag(boolean secondflag) {
		editor = mSp.edit();
		editor.putBoolean("secondflag", secondflag);
		editor.commit();
	}

	/**
	 * 获取第二次进入标识
	 */
	public boolean getSecondFlag() {
		return mSp.getBoolean("secondflag", true);
	}

	public String getVisitorPortrait() {
		String portrait = null;
		if (visitorInfo != null) {
			portrait = visitorInfo.getPortrait();
		} else {
			portrait = mSp.getString("visitor_portrait", "");
		}
		return portrait;
	}

	public boolean isWifiNetwrok(Activity activity) {
		boolean isWifi = false;
		NetworkInfo info = getNetworkInfo(activity);
		// isNetworkConnected checks for null, so getType is reached only with a non-null,
		// connected NetworkInfo.
		if (isNetworkConnected(info)) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				isWifi = true;
			}
		}
		return isWifi;
	}

	public void removeVisitorInfo() {
		editor = mSp.edit();
		if (editor != null) {
			editor.remove("visitor_nick");
			editor.remove("visitor_portrait");
			editor.commit();
			editor = null;
			// With visitorInfo cleared, the visitor getters read preferences again, where these
			// keys are gone, so they return empty strings.
			visitorInfo = null;
		}
	}

	/**
	 * 清除用户信息
	 */
	public void removeUserInfo() {
		editor = mSp.edit();
		if (editor != null) {
			editor.remove("account");
			editor.remove("nick");
			editor.remove("portrait");
			editor.remove("token");
			editor.remove("user_no");
			editor.remove("user_url");
			editor.remove("_id");
			editor.remove("user_type");
			editor.commit();
			editor = null;
			// With the cached UserInfo dropped, getters fall back to preferences, which now give
			// empty strings for these keys, and getUserId gives null.
			userInfo = null;
		}
	}

	/**
	 * 判断网络是否可用.
	 * 
	 * @param context
	 */
	public boolean isNetworkConnected(Context context) {
		NetworkInfo ni = getNetworkInfo(context);
		// getActiveNetworkInfo returns null when no network is active, which is reported here as
		// not connected.
		return ni != null && ni.isConnected();
	}

	/**
	 * 判断网络是否可用.
	 * 
	 * @param ni
	 */
	public boolean isNetworkConnected(NetworkInfo ni) {
		return ni != null && ni.isConnected();
	}

	/**
	 * 获得网络状况.
	 * 
	 * @param context
	 */
	public NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 保存用户信息
	 * 
	 * @param userinfo
	 */
	public void saveUserInfo(UserInfo userinfo) {
		editor = mSp.edit();
		// Empty fields are skipped, so an older stored value for that key stays in preferences.
		// The in-memory userInfo, however, is replaced whole, so getters return the new object's
		// values, empty ones included.
		if (StringUtil.isNotEmpty(userinfo.get_id())) {
			editor.putString("_id", userinfo.get_id());
		}

		if (StringUtil.isNotEmpty(userinfo.getAccount())) {
			editor.putString("account", userinfo.getAccount());
		}

		if (StringUtil.isNotEmpty(userinfo.getNick())) {
			editor.putString("nick", userinfo.getNick());
		}

		if (StringUtil.isNotEmpty(userinfo.getPortrait())) {
			editor.putString("portrait", userinfo.getPortrait());
		}

		if (StringUtil.isNotEmpty(userinfo.getToken())) {
			editor.putString("token", userinfo.getToken());
		}

		if (StringUtil.isNotEmpty(userinfo.getUser_no())) {
			editor.putString("user_no", userinfo.getUser_no());
		}

		if (StringUtil.isNotEmpty(userinfo.getUser_url())) {
			editor.putString("user_url", userinfo.getUser_url());
		}

		if (StringUtil.isNotEmpty(userinfo.getUserType())) {
			editor.putString("user_type", userinfo.getUserType());
		}
		userInfo = userinfo;
		editor.commit();
	}

	public void saveVisitorInfo(VisitorInfo visitor) {
		editor = mSp.edit();
		// Same rule as saveUserInfo: empty fields leave stored values untouched.
		if (StringUtil.isNotEmpty(visitor.getNick())) {
			editor.putString("visitor_nick", visitor.getNick());
		}

		if (StringUtil.isNotEmpty(visitor.getPortrait())) {
			editor.putString("visitor_portrait", visitor.getPortrait());
		}
		visitorInfo = visitor;
		editor.commit();
	}

	/**
	 * 注册消息回调
	 * 
	 * @param imMsgDispatch
	 */
	public void registerObserver(ImMsgDispatch imMsgDispatch) {
		TApi.getInstance().getUiMsgHandler().registerObserver(imMsgDispatch);
	}

	/**
	 * 注销回调事件
	 * 
	 * @param imMsgDispatch
	 */
	public void unRegisterObserver(ImMsgDispatch imMsgDispatch) {
		TApi.getInstance().getUiMsgHandler().unRegisterObserver(imMsgDispatch);
	}
	
	public void showWarnDialogWhenRecordVoice(){
		// Uses the context stored by getInstance rather than an activity.
		UICore.getInstance().showToast(context, "录音时间太短,请重录");
	}
	
	public void showVoiceDialog(Activity activity){
		// Builds a full-screen, untitled dialog from voice_dialog and keeps the dialog and its
		// image view for closeDialog and setDialogImage.
		dialog = new Dialog(activity,R.style.DialogStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.voice_dialog);
		dialogImg = (ImageView) dialog.findViewById(R.id.dialog_img);
		dialog.show();
	}
	
	public void closeDialog(){
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	public void setDialogImage(double voiceValue){
		// Picks one of ten frames by volume band: 150 picks frame 01, 300 picks 02 and 4500 picks
		// 06. Comparisons are strict, so a value exactly on a bound such as 200.0 or 5000, or any
		// value of 17000 and above, matches no branch and leaves the current image in place.
		if(voiceValue < 200.0){
			dialogImg.setImageResource(R.drawable.record_animate_01);
		}else if(voiceValue > 200.0 && voiceValue < 400){
			dialogImg.setImageResource(R.drawable.record_animate_02);
		}else if(voiceValue > 400.0 && voiceValue < 800){
			dialogImg.setImageResource(R.drawable.record_animate_03);
		}else if(voiceValue > 800.0 && voiceValue < 1600){
			dialogImg.setImageResource(R.drawable.record_animate_04);
		}else if(voiceValue > 1600.0 && voiceValue < 3200){
			dialogImg.setImageResource(R.drawable.record_animate_05);
		}else if(voiceValue > 3200.0 && voiceValue < 5000){
			dialogImg.setImageResource(R.drawable.record_animate_06);
		}else if(voiceValue > 5000.0 && voiceValue < 7000){
			dialogImg.setImageResource(R.drawable.record_animate_07);
		}else if(voiceValue > 7000.0 && voiceValue < 10000){
			dialogImg.setImageResource(R.drawable.record_animate_08);
		}else if(voiceValue > 10000.0 && voiceValue < 14000){
			dialogImg.setImageResource(R.drawable.record_animate_09);
		}else if(voiceValue > 14000.0 && voiceValue < 17000){
			dialogImg.setImageResource(R.drawable.record_animate_10);
		}
	}
	
	public void setPublishFlags(boolean b){
		editor = mSp.edit();
		editor.putBoolean("publishFlags",b);
		editor.commit();
	}
	
	public boolean getPublishFlags(){
		// Returns true until setPublishFlags stores a value.
		return mSp.getBoolean("publishFlags", true);
	}
	
	/**
	 * 设置文件缓存路径
	 * @param filePaths
	 */
	public void setFilePaths(String filePaths){
		editor = mSp.edit();
		editor.putString("filePaths",filePaths);
		editor.commit();
	}
	
	/**
	 * 获取文件缓存路径
	 */
	public String getFilePaths(){
		return mSp.getString("filePaths", null);
	}
	
	/**
	 * 获取用户id
	 */
	public String getUserId(){
		// Reads preferences only and ignores the in-memory userInfo, so it returns null when
		// saveUserInfo skipped an empty id.
		return mSp.getString("_id", null);
	}
	
	public void clearmSp(){
		// Removes every key in the "tonghua" file, but userInfo and visitorInfo stay in memory, so
		// getters that check them first still return the old values.
		editor = mSp.edit();
		editor.clear();
		editor.commit();
	}
}
