/*
 * Entry screen for signing in. If a stored token exists and UICore.isTokenState() is false, it
 * forwards straight to MainActivity and finishes. Otherwise the three social buttons start
 * AuthActivity with a "type" of sina, qq or qqweibo. The visitor link requests VISIT_INFO_URL
 * instead. That request's callbacks store the returned nick and portrait as VisitorInfo in place
 * of any user info and open MainActivity. A network error falls back to cached data, and every
 * click is reported through THStatUtil.
 */
package com.melnoro.tonghua.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.VisitorInfo;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.THStatUtil;
import com.melnoro.tonghua.util.Tlog;
import com.melnoro.tonghua.util.UICore;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 登录页面，微博授权登录方式
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, ITHttpConnectionCallback, ToptitleView.OnTitleViewClickListenr {
	/**
	 * Built from TApplication.indexUrl when the activity object is created. The visitor request
	 * and its cache entry both use this address.
	 */
	private final String VISIT_INFO_URL = TApplication.indexUrl + "/auth/visit"; // 游客登录URL
	private static final String START_PAGE_URL = TApplication.getIndexUrl() + "/starpage"; // 启动页面URL
	private ToptitleView mToptitleView;
	private ImageView mSinaBtn;  //新浪登录按钮
	private ImageView mQQBtn; //腾讯QQ登录按钮
	private ImageView mQQAccountLogin; //腾讯QQ微博登录按钮
	private TextView visitLogin; // 游客登录按钮
	/**
	 * Static handle to the most recently created instance, assigned at the start of onCreate.
	 */
	public static LoginActivity instance = null; //登录Activity
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Resets the application-wide UI message handler each time the login screen is created,
		// before the token check runs.
		TApplication.getInstance().getUIMsgHandler().reset();
		
		//判断是否已登录; a token the server refused keeps this screen for a new sign-in
		if (!TextUtils.isEmpty(UICore.getInstance().getToken()) && !UICore.getInstance().isTokenState()) {
			Tlog.info("LoginActivity", "onCreat");

			Intent mIntent = new Intent(LoginActivity.this, MainActivity.class);
			// After MainActivity starts, finish() takes the login screen off the back stack, so
			// Back does not return to it.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mIntent);
			finish();
		}
		setUpViews();
	}

	/**
	 * 设置视图
	 */
	private void setUpViews() {
		setContentView(R.layout.login_view);

		mToptitleView = (ToptitleView) findViewById(R.id.login_page_top_title);
		mToptitleView.setOnTitleViewClickListener(this);
		mToptitleView.hideRightMenu();
		mToptitleView.setLeftMenuResource(R.drawable.ic_back_selector);
		mToptitleView.setTopTilteImage(R.drawable.login_title_img);

		mSinaBtn = (ImageView) findViewById(R.id.sina_login);
		mSinaBtn.setOnClickListener(LoginActivity.this);
		mQQBtn = (ImageView) findViewById(R.id.qq_login);
		mQQBtn.setOnClickListener(LoginActivity.this);
		mQQAccountLogin = (ImageView) findViewById(R.id.qqaccount_login);
		mQQAccountLogin.setOnClickListener(LoginActivity.this);
		visitLogin = (TextView) findViewById(R.id.visit_login);
		visitLogin.setOnClickListener(LoginActivity.this);
	}

	/* (non-Javadoc) 
	 * @see android.view.View.OnClickListener#onClick(android.view.View) 
	 */
	@Override
	public void onClick(View v) {
		// The "login" event is logged for every click, including the visitor link, before the view
		// id is matched.
		THStatUtil.getInstance(LoginActivity.this).onEvent("login", TApplication.statUrl);
		switch(v.getId()) {
			case R.id.sina_login:
				goToAuthPage("sina");
				break;

			case R.id.qq_login:
				goToAuthPage("qq");
				break;

			case R.id.qqaccount_login:
				goToAuthPage("qqweibo");
				break;

			case R.id.visit_login:
				//百度统计
				StatService.onEvent(LoginActivity.this, "visitor", "pass", 1);
				//友盟统计
				MobclickAgent.onEvent(LoginActivity.this, "visitor");
				// The visitor link is tinted with tag_name when tapped; onStop sets it back to
				// visit_text_color.
				visitLogin.setTextColor(getResources().getColor(R.color.tag_name));
				TApplication.httpManager.getWithCache(VISIT_INFO_URL, LoginActivity.this);
				break;
		}
	}

	/**
	 * 跳转到相应的授权页面
	 * @param type 授权类型
	 */
	private void goToAuthPage(String type) {
		Intent intent = new Intent(LoginActivity.this, AuthActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onPreExecute() 
	 **/
	@Override
	public void onPreExecute() {
		dialog = ProgressDialog.show(LoginActivity.this, " 请稍后", "正在加载主页信息");
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onPostExecute(org.json.JSONObject) 
	 **/
	@Override
	public void onPostExecute(JSONObject jsonObject) {
		// Reached both with a live answer and, through onNetWorkNotConnOrError, with a cached one.
		String nick = JSONUtil.getString(jsonObject, "nick");
		String portrait = JSONUtil.getString(jsonObject, "portrait");

		VisitorInfo info = new VisitorInfo();
		info.setNick(nick);
		info.setPortrait(portrait);
		// Stored user info is removed before the visitor info is saved, so the app continues as a
		// visitor.
		UICore.getInstance().removeUserInfo();
		UICore.getInstance().saveVisitorInfo(info);

		// MainActivity is opened first and the progress dialog is closed afterwards.
		openActivity(MainActivity.class);
		closeDialog(dialog);
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onException(java.lang.Exception) 
	 **/
	@Override
	public void onException(Exception e) {
		// Unlike a network error, an exception gets no cache fallback: the dialog closes and a
		// toast is shown.
		closeDialog(dialog);
		UICore.getInstance().showToast(LoginActivity.this, "你的网络不给力!");
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onNetWorkNotConnOrError(java.lang.String) 
	 **/
	@Override
	public void onNetWorkNotConnOrError(String url) {
		// The cache is read with the url reported by the network layer; with no cache the dialog is
		// closed and a toast appears.
		JSONObject jsonObj = getDataFromCache(url);
		if (jsonObj != null) {
			onPostExecute(jsonObj);
		} else {
			closeDialog(dialog);
			UICore.getInstance().showToast(LoginActivity.this, "你的网络不给力!");
		}
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.ui.ToptitleView.OnTitleViewClickListenr#onLeftBtnClck()
	 **/
	@Override
	public void onLeftBtnClck() {
		// The title bar's back button opens MainActivity instead of finishing this screen.
		openActivity(MainActivity.class);
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.ui.ToptitleView.OnTitleViewClickListenr#onRightBtnClick() 
	 **/
	@Override
	public void onRightBtnClick() {

	}

	/* (non-Javadoc) 
	 * @see android.app.Activity#onStop() 
	 **/
	@Override
	protected void onStop() {
		super.onStop();
		// Restores the visitor link colour set in onClick whenever the screen stops.
		visitLogin.setTextColor(getResources().getColor(R.color.visit_text_color));
	}
	
}
