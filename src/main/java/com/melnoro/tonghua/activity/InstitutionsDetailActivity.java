/*
 * Shows one institution's profile read-only. ajaxData reads the "url" extra into the url field and
 * asks TApplication.httpManager.getWithCache for it, with this activity as the callback.
 * onPreExecute opens a progress dialog. onPostExecute fills the avatar, name, phone, address, QQ,
 * email and intro views from the JSON and then dismisses the dialog. On onException or
 * onNetWorkNotConnOrError, the cached JSON for the address is replayed through onPostExecute, so
 * live and cached data share one display path. The url field must be set before any callback runs,
 * because onPostExecute and onException read it.
 */
package com.melnoro.tonghua.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.BaseActivity;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.Tlog;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONObject;

/**
 * 查看机构详细信息
 */
public class InstitutionsDetailActivity extends BaseActivity implements ToptitleView.OnTitleViewClickListenr, ITHttpConnectionCallback {
	private static final String TAG = "InstitutionsDetailActivity";
	private ToptitleView mTitleView; // 机构标题栏
	private ImageView mInstitutionsAvatar; // 机构头像
	private TextView mInstitutionsName; // 机构昵称
	private TextView mInstitutionsContact; // 机构电话
	private TextView mInstitutionsAddress; // 机构地址
	private TextView mInstitutionsQQ; // 机构QQ
	private TextView mInstitutionsEmail; // 机构邮箱
	private TextView mInstitutionsMore; // 机构更多信息
	private ProgressDialog dialog;
	/**
	 * Assigned by ajaxData from the launching intent's "url" extra. onPostExecute and onException
	 * use it as the cache key, so it has to be set before the request starts.
	 */
	private String url;

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.framework.BaseActivity#onCreate(android.os.Bundle) 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setUpViews binds every view before it starts the request, so no callback can write to a
		// view that has not been looked up yet.
		setUpViews();
	}

	/**
	 * 设置视图
	 */
	private void setUpViews() {
		setContentView(R.layout.institutions_detail_activity);

		mTitleView = (ToptitleView) findViewById(R.id.institutions_detail_setting_top_title);
		// Only the left button stays, drawn as a back arrow. Its click reaches onLeftBtnClck,
		// which finishes the screen.
		mTitleView.hideRightMenu();
		mTitleView.hideTopTilteImage();
		mTitleView.setLeftMenuResource(R.drawable.ic_back_selector);
		mTitleView.setOnTitleViewClickListener(this);

		mInstitutionsAvatar = (ImageView) findViewById(R.id.institutions_setting_avatar);
		mInstitutionsName = (TextView) findViewById(R.id.institutions_detail_setting_nick_edit);
		mInstitutionsContact = (TextView) findViewById(R.id.institutions_detail_setting_contact_edit);
		mInstitutionsAddress = (TextView) findViewById(R.id.institutions_detail_setting_address_edit);
		mInstitutionsQQ = (TextView) findViewById(R.id.institutions_detail_setting_qq_edit);
		mInstitutionsEmail = (TextView) findViewById(R.id.institutions_detail_setting_email_edit);
		mInstitutionsMore = (TextView) findViewById(R.id.institutions_detail_setting_more_edit);
		
		//发送请求
		ajaxData();
	}

	/**
	 * 发送请求
	 */
	private void ajaxData() {
		url = getIntent().getStringExtra("url");
		// 发送Http请求，获取机构详细信息
		TApplication.httpManager.getWithCache(url, InstitutionsDetailActivity.this);
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.ui.ToptitleView.OnTitleViewClickListenr#onLeftBtnClck() 
	 */
	@Override
	public void onLeftBtnClck() {
		finish();
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.ui.ToptitleView.OnTitleViewClickListenr#onRightBtnClick() 
	 */
	@Override
	public void onRightBtnClick() {

	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onPreExecute() 
	 */
	@Override
	public void onPreExecute() {
		// The dialog is kept in a field so that onPostExecute or closeDialog can dismiss it when
		// the request ends.
		dialog = ProgressDialog.show(InstitutionsDetailActivity.this, "正在加载","正在加载机构详情信息，请稍候");
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onPostExecute(org.json.JSONObject) 
	 */
	@Override
	public void onPostExecute(JSONObject object) {
		// The answer passed in is shown; the cached copy for this url only stands in for a missing one.
		JSONObject dataObj = object;
		if(dataObj == null) {
			dataObj = getDataFromCache(url);
		}
		
		if(dataObj != null) {
			// Contact fields come from the nested "ext_data" object, while portrait and nick are
			// read from the top level of the answer.
			JSONObject extDataObj = JSONUtil.getJsonObject(dataObj, "ext_data");
			ajaxImage(mInstitutionsAvatar, JSONUtil.getString(dataObj, "portrait"));
			String nick = JSONUtil.getString(dataObj, "nick");
			// Names of 7 or more characters are cut to their first 7 plus "...". For example,
			// "ABCDEFGHIJ" (10) becomes "ABCDEFG...". A name of exactly 7, "ABCDEFG", also gains
			// "..." because the test is < 7.
			if(nick.length()<7) {
				mInstitutionsName.setText(nick);
			} else {
				String subNick = nick.substring(0, 7);
				mInstitutionsName.setText(subNick+"...");
			}
			mInstitutionsContact.setText(JSONUtil.getString(extDataObj, "phone"));
			mInstitutionsAddress.setText(JSONUtil.getString(extDataObj, "address"));
			mInstitutionsQQ.setText(JSONUtil.getString(extDataObj, "qq"));
			mInstitutionsEmail.setText(JSONUtil.getString(extDataObj, "email"));
			String intro = JSONUtil.getString(extDataObj, "intro");
			// The intro gets the same 7-character cut as the name, so any intro of length 7 or
			// more ends in "...".
			if(intro.length()<7) {
				mInstitutionsMore.setText(intro);
			} else {
				String subIntro = intro.substring(0, 7);
				mInstitutionsMore.setText(subIntro+"...");
			}
		}
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// Clearing the field after dismissing makes the null check above skip any later call,
			// so the same dialog is not dismissed twice.
			dialog = null;
		}
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onException(java.lang.Exception) 
	 */
	@Override
	public void onException(Exception e) {
		Tlog.error(TAG, e.getMessage());
		// On failure the screen falls back to cached data; with no cache the progress dialog is
		// closed.
		JSONObject jsonObj = getDataFromCache(url);
		if(jsonObj != null){
			// Replaying through onPostExecute gives the cached object the same truncation and
			// dialog dismissal as a live answer.
			onPostExecute(jsonObj);
		}else{
			closeDialog(dialog);
		}
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onNetWorkNotConnOrError(java.lang.String) 
	 */
	@Override
	public void onNetWorkNotConnOrError(String url) {
		// The cache is read with the url argument passed in, which shadows the field of the same
		// name.
		JSONObject jsonObj = getDataFromCache(url);
		if(jsonObj != null){
			onPostExecute(jsonObj);
		}else{
			closeDialog(dialog);
			// The toast appears only when no cached copy exists; with a cache the screen fills
			// silently.
			UICore.getInstance().showToast(InstitutionsDetailActivity.this, "你的网络不给力!");
		}
		
	}
}
