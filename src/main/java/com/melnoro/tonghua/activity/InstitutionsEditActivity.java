/*
 * Lets the user edit an institution's profile on the detail screen's layout, adding tappable rows
 * and an avatar chooser. Loading works as on the detail screen: ajaxData fetches the "url" extra
 * through getWithCache, onPostExecute fills the views, and error callbacks fall back to the cache.
 * Tapping a field row opens UserIfnoChangeActivity with the url and that field's JSON key. Tapping
 * the avatar shows a chooser whose buttons start the camera (request 0) or the gallery (request
 * 1). A dispatcher registered with the TApi UI handler repaints the avatar or the fields on
 * UPDATE_AVATAR or USER_INFO until onDestroy unregisters it.
 */
package com.melnoro.tonghua.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.callback.ITHttpConnectionCallback;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.Tlog;
import com.melnoro.tonghua.util.UICore;

import java.io.File;

import org.json.JSONObject;

/**
 * 机构编辑主页
 */
public class InstitutionsEditActivity extends UpdateAvatarActivity implements ToptitleView.OnTitleViewClickListenr, View.OnClickListener, ITHttpConnectionCallback {
	private static final String TAG = "InstitutionsEditActivity";
	/**
	 * MIME type paired with the external image store URI, so the pick intent targets images.
	 */
	private static final String IMAGE_TYPE = "image/*";  // 图片类型
	private ToptitleView mTitleView; // 机构标题栏
	private ImageView mInstitutionsAvatar; // 机构头像
	private TextView mInstitutionsName; // 机构昵称
	private TextView mInstitutionsContact; // 机构电话
	private TextView mInstitutionsAddress; // 机构地址
	private TextView mInstitutionsQQ; // 机构QQ
	private TextView mInstitutionsEmail; // 机构邮箱
	private TextView mInstitutionsMore; // 机构更多信息

	/**
	 * Stays hidden until the avatar row is tapped. Every other click handled in onClick hides it
	 * again.
	 */
	private LinearLayout mChangeAvatarLayout; // 选择更改头像方式容器
	private Button mCameraBtn; // 应用内打开相机
	private Button mNativeBtn; // 打开相册
	private Button mCancel; // 取消

	/**
	 * Each container below is a whole tappable row. onClick maps its id to the JSON key that is
	 * passed on to the edit page.
	 */
	private RelativeLayout mAvatarLayout; // 机构头像容器
	private RelativeLayout mNickLayout;  // 机构名称容器
	private RelativeLayout mAddresLayout; // 机构地址容器
	private RelativeLayout mContactLayout; // 机构电话容器
	private RelativeLayout mQQLayout; // 机构QQ容器
	private RelativeLayout mEmailLayout; // 机构邮箱容器
	private RelativeLayout mMoreLayout; // 机构更多信息容器

	private ProgressDialog dialog;

	/**
	 * Assigned in ajaxData. It is read as the cache key in onPostExecute and onException, and
	 * forwarded to every edit page by gotToEditPage.
	 */
	private String url;

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.framework.BaseActivity#onCreate(android.os.Bundle) 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setUpViews();
	}

	/**
	 * 初始化视图
	 */
	private void setUpViews() {
		// Reuses the detail layout, so the chooser, buttons and row containers looked up below
		// must exist in institutions_detail_activity.
		setContentView(R.layout.institutions_detail_activity);

		mTitleView = (ToptitleView) findViewById(R.id.institutions_detail_setting_top_title);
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

		mChangeAvatarLayout = (LinearLayout) findViewById(R.id.institutions_detail_setting_btn_select_container);
		mCameraBtn = (Button) findViewById(R.id.institutions_detail_setting_camera_btn);
		mNativeBtn = (Button) findViewById(R.id.institutions_detail_setting_native_btn);
		mCancel = (Button) findViewById(R.id.institutions_detail_setting_cancel_btn);
		// The chooser buttons and all seven row containers share this activity as listener;
		// onClick tells them apart by view id.
		mCameraBtn.setOnClickListener(this);
		mNativeBtn.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mAvatarLayout = (RelativeLayout) findViewById(R.id.institutions_detail_setting_avatar_container);
		mNickLayout = (RelativeLayout) findViewById(R.id.institutions_detail_setting_nick_container);
		mAddresLayout = (RelativeLayout) findViewById(R.id.institutions_detail_setting_address_container);
		mContactLayout = (RelativeLayout) findViewById(R.id.institutions_detail_setting_contact_container);
		mQQLayout = (RelativeLayout) findViewById(R.id.institutions_detail_setting_qq_container);
		mEmailLayout = (RelativeLayout) findViewById(R.id.institutions_detail_setting_email_container);
		mMoreLayout = (RelativeLayout) findViewById(R.id.institutions_detail_setting_more_container);
		mAvatarLayout.setOnClickListener(this);
		mNickLayout.setOnClickListener(this);
		mAddresLayout.setOnClickListener(this);
		mContactLayout.setOnClickListener(this);
		mQQLayout.setOnClickListener(this);
		mEmailLayout.setOnClickListener(this);
		mMoreLayout.setOnClickListener(this);

		// The observer is registered before loading so UPDATE_AVATAR and USER_INFO reach this screen while
		// it is open; onDestroy unregisters it.
		TApi.getInstance().getUiMsgHandler().registerObserver(dispatcher);

		ajaxData();
	}

	/**
	 * 发送请求
	 */
	private void ajaxData() {
		url = getIntent().getStringExtra("url");
		// 发送Http请求，获取机构详细信息
		TApplication.httpManager.getWithCache(url, InstitutionsEditActivity.this);
	}

	/**
	 * 获取到的数据
	 * @param object
	 */
	private void showInstitution(JSONObject object) {
		// Unlike onPostExecute, this writes nick and intro in full with no 7-character cut and
		// leaves the avatar untouched. A null object leaves every view as it was.
		if(object != null) {
			JSONObject extDataObj = JSONUtil.getJsonObject(object, "ext_data");
			mInstitutionsName.setText(JSONUtil.getString(object, "nick"));
			mInstitutionsContact.setText(JSONUtil.getString(extDataObj, "phone"));
			mInstitutionsAddress.setText(JSONUtil.getString(extDataObj, "address"));
			mInstitutionsQQ.setText(JSONUtil.getString(extDataObj, "qq"));
			mInstitutionsEmail.setText(JSONUtil.getString(extDataObj, "email"));
			mInstitutionsMore.setText(JSONUtil.getString(extDataObj, "intro"));
		}
	}

	/**
	 * 接收消息
	 * switch @what: UPDATE_AVATAR 更新头像，USER_INFO 刷新机构信息
	 */
	private ImMsgDispatch dispatcher = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			// UPDATE_AVATAR shows the bitmap held in photo, inherited from UpdateAvatarActivity;
			// USER_INFO carries the refreshed institution JSONObject in msg.obj. Other codes are
			// ignored, and null is always returned.
			switch(msg.what) {
				case MsgDef.UPDATE_AVATAR:
					mInstitutionsAvatar.setImageBitmap(photo);
					break;

				case MsgDef.USER_INFO:
					showInstitution((JSONObject) msg.obj);
					break;
			}
			return null;
		}
	};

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
		// Kept in a field so that onPostExecute or closeDialog can dismiss it once the request
		// finishes.
		dialog = ProgressDialog.show(InstitutionsEditActivity.this, "正在加载","正在加载机构详情信息，请稍候");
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
			// Contact fields are read from the nested "ext_data" object; portrait and nick come
			// from the top level.
			JSONObject extDataObj = JSONUtil.getJsonObject(dataObj, "ext_data");
			ajaxImage(mInstitutionsAvatar, JSONUtil.getString(dataObj, "portrait"));
			String nick = JSONUtil.getString(dataObj, "nick");
			// A 9-character nick such as "ABCDEFGHI" shows as "ABCDEFG...", while a 6-character
			// one shows unchanged. USER_INFO updates later show the full text through
			// showInstitution.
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
			// The intro is cut at 7 characters in the same way as the nick.
			if(intro.length()<7) {
				mInstitutionsMore.setText(intro);
			} else {
				String subIntro = intro.substring(0, 7);
				mInstitutionsMore.setText(subIntro+"...");
			}
		}
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// Nulling the field after dismissal makes the check above skip a second dismissal of
			// the same dialog.
			dialog = null;
		}
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.callback.ITHttpConnectionCallback#onException(java.lang.Exception) 
	 */
	@Override
	public void onException(Exception e) {
		Tlog.error(TAG, e.getMessage());
		// Errors fall back to cached data; with no cache the progress dialog is closed.
		JSONObject jsonObj = getDataFromCache(url);
		if(jsonObj != null){
			// The cached object is replayed through onPostExecute, so it is shown and the dialog
			// closed exactly as for a live answer.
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
		// The cache key here is the url argument from the network layer, which shadows the field.
		JSONObject jsonObj = getDataFromCache(url);
		if(jsonObj != null){
			onPostExecute(jsonObj);
		}else{
			closeDialog(dialog);
			UICore.getInstance().showToast(InstitutionsEditActivity.this, "你的网络不给力!");
		}		
	}

	/* (non-Javadoc) 
	 * @see android.view.View.OnClickListener#onClick(android.view.View) 
	 */
	@Override
	public void onClick(View v) {
		// Row taps open the edit page and then hide the chooser, so a chooser left open by an
		// avatar tap is closed. The cancel button only hides it.
		switch(v.getId()) {
			case R.id.institutions_detail_setting_avatar_container:
				mChangeAvatarLayout.setVisibility(View.VISIBLE);
				break;

			case R.id.institutions_detail_setting_nick_container:
				gotToEditPage("nick", UserIfnoChangeActivity.class);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_contact_container:
				gotToEditPage("phone", UserIfnoChangeActivity.class);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_address_container:
				gotToEditPage("address", UserIfnoChangeActivity.class);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_qq_container:
				gotToEditPage("qq", UserIfnoChangeActivity.class);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_email_container:
				gotToEditPage("email", UserIfnoChangeActivity.class);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_more_container:
				gotToEditPage("intro", UserIfnoChangeActivity.class);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_camera_btn:
				openCamera();
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_native_btn:
				openPhotosNormal();
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.institutions_detail_setting_cancel_btn:
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * 打开图库
	 */
	private boolean openPhotosNormal() {
		// Starts as failure and turns false only after startActivityForResult returns without
		// throwing. The method therefore returns true when no app handles the pick intent.
		boolean err = true;
		final Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);

		try {
			// 请求码 1：从图库选择
			startActivityForResult(intent, 1);
			err = false;
		} catch(ActivityNotFoundException e) {
		}
		return err;
	}

	/**
	 * 打开应用内相机
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT tells the camera app to write the full picture to publish.png inside
		// FileUtil.getAvatarFile(), rather than return it in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtil.getAvatarFile(), "publish.png")));
		// 请求码 0：拍照
		startActivityForResult(intent, 0);
	}

	/**
	 * 打开相应的编辑页
	 * @param type
	 * @param clazz
	 */
	private void gotToEditPage(String type, Class<? extends Activity> clazz) {
		// The "type" values are the JSON keys shown on this screen (nick, phone, address, qq,
		// email, intro). "url" is the same address this screen loaded.
		Intent intent = new Intent(this, clazz);
		intent.putExtra("url", url);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/* (non-Javadoc) 
	 * @see com.melnoro.tonghua.activity.UpdateAvatarActivity#onDestroy() 
	 */
	@Override
	protected void onDestroy() {
		// Unregistering comes first, so no UPDATE_AVATAR or USER_INFO message reaches the views of
		// a screen being destroyed.
		TApi.getInstance().getUiMsgHandler().unRegisterObserver(dispatcher);
		// photo is inherited from UpdateAvatarActivity. It is recycled only when set and not yet
		// recycled, and this happens before super.onDestroy runs.
		if(photo != null && !photo.isRecycled()) {
			photo.recycle();
			System.gc();
		}
		super.onDestroy();
	}
}
