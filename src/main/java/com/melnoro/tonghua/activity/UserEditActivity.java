/*
 * Loads the user page once on create and fills the avatar, nickname and age from it, showing a
 * progress dialog while the request runs and falling back to the cached copy when the request
 * fails. Taps on the rows either open an edit screen or reveal the avatar chooser, whose camera
 * and gallery buttons start requests 0 and 1 that UpdateAvatarActivity answers. The message
 * observer is registered in setUpViews and removed in onDestroy, so the new avatar and nickname
 * from other screens reach this one only while it exists.
 */
package com.melnoro.tonghua.activity;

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
 * 个人设置: the avatar (camera or gallery, then the crop and upload of UpdateAvatarActivity), the
 * nickname (UserIfnoChangeActivity) and the age (UserAgeEditActivity) of the user page given by the
 * "url" extra.
 */
public class UserEditActivity extends UpdateAvatarActivity implements ToptitleView.OnTitleViewClickListenr, View.OnClickListener, ITHttpConnectionCallback {
	private static final String TAG = "UserEditActivity";
	private static final String IMAGE_TYPE = "image/*";  // 图片类型
	/**
	 * Must differ from 0 and 1, the camera and gallery codes that onActivityResult passes on to
	 * UpdateAvatarActivity.
	 */
	private static final int EDIT_AGE = 4; // 请求码 4：修改年龄
	private ToptitleView mTitleView; // 标题栏
	private ImageView mUserAvatar; // 头像
	private TextView mUserNick; // 昵称
	private TextView mUserAge; // 年龄

	private LinearLayout mChangeAvatarLayout; // 选择更改头像方式容器
	private Button mCameraBtn; // 应用内打开相机
	private Button mNativeBtn; // 打开相册
	private Button mCancel; // 取消

	private RelativeLayout mAvatarLayout; // 头像容器
	private RelativeLayout mNickLayout; // 昵称容器
	private RelativeLayout mAgeLayout; // 年龄容器

	/**
	 * Shown by onPreExecute for each load and closed by onPostExecute or, when no cached page
	 * exists, by onNetWorkNotConnOrError.
	 */
	private ProgressDialog dialog;

	/**
	 * Set by ajaxData and reused as the cache key and as the "url" extra of both edit screens.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setUpViews();
	}

	/**
	 * 初始化视图
	 */
	private void setUpViews() {
		setContentView(R.layout.new_user_edit_activity);

		mTitleView = (ToptitleView) findViewById(R.id.user_setting_top_title);
		mTitleView.hideRightMenu();
		mTitleView.hideCentMenu();
		mTitleView.setTopTitle("个人设置");
		mTitleView.setLeftMenuResource(R.drawable.ic_back_selector);
		mTitleView.setOnTitleViewClickListener(this);

		mUserAvatar = (ImageView) findViewById(R.id.user_setting_avatar);
		mUserNick = (TextView) findViewById(R.id.user_setting_page_nick_edit);
		mUserAge = (TextView) findViewById(R.id.user_setting_page_age_edit);

		mChangeAvatarLayout = (LinearLayout) findViewById(R.id.user_setting_btn_select_container);
		mCameraBtn = (Button) findViewById(R.id.user_setting_camera_btn);
		mNativeBtn = (Button) findViewById(R.id.user_setting_native_btn);
		mCancel = (Button) findViewById(R.id.user_setting_cancel_btn);
		mCameraBtn.setOnClickListener(this);
		mNativeBtn.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mAvatarLayout = (RelativeLayout) findViewById(R.id.user_setting_avatar_container);
		mNickLayout = (RelativeLayout) findViewById(R.id.user_setting_nick_container);
		mAgeLayout = (RelativeLayout) findViewById(R.id.user_setting_age_container);
		mAvatarLayout.setOnClickListener(this);
		mNickLayout.setOnClickListener(this);
		mAgeLayout.setOnClickListener(this);

		// UPDATE_AVATAR (new avatar) and USER_INFO (new nickname) reach this screen until it is destroyed.
		TApi.getInstance().getUiMsgHandler().registerObserver(dispatcher);

		ajaxData();
	}

	/**
	 * 发送请求，获取个人信息
	 */
	private void ajaxData() {
		// Read again on each call, so the reload after an age edit asks for the same page.
		url = getIntent().getStringExtra("url");
		// The answer comes back through this class's own callbacks: onPreExecute first, then
		// onPostExecute, onException or onNetWorkNotConnOrError.
		TApplication.httpManager.getWithCache(url, UserEditActivity.this);
	}

	/**
	 * 接收消息
	 * switch @what: UPDATE_AVATAR 更新头像，USER_INFO 刷新昵称
	 */
	private ImMsgDispatch dispatcher = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch(msg.what) {
				case MsgDef.UPDATE_AVATAR:
					// photo is inherited from UpdateAvatarActivity; this screen only shows the
					// bitmap, it never builds one.
					mUserAvatar.setImageBitmap(photo);
					break;

				case MsgDef.USER_INFO:
					// msg.obj is the server's JSON answer that UserIfnoChangeActivity sends after
					// a successful change.
					mUserNick.setText(JSONUtil.getString((JSONObject) msg.obj, "nick"));
					break;
			}
			return null;
		}
	};

	@Override
	public void onLeftBtnClck() {
		finish();
	}

	@Override
	public void onRightBtnClick() {

	}

	@Override
	public void onPreExecute() {
		dialog = ProgressDialog.show(UserEditActivity.this, "正在加载", "正在加载个人信息，请稍候");
	}

	@Override
	public void onPostExecute(JSONObject object) {
		// A null object, such as a cache miss passed on by onException, leaves the views as they
		// were but still closes the dialog.
		if(object != null) {
			ajaxImage(mUserAvatar, JSONUtil.getString(object, "portrait"));
			mUserNick.setText(JSONUtil.getString(object, "nick"));
			// An age of 5 shows as "5岁".
			mUserAge.setText(JSONUtil.getInt(object, "age") + "岁");
		}
		closeDialog(dialog);
	}

	@Override
	public void onException(Exception e) {
		Tlog.error(TAG, e.toString());
		// Falls back to the cached page; if there is none, onPostExecute gets null and only closes
		// the dialog, with no toast.
		onPostExecute(getDataFromCache(url));
	}

	@Override
	public void onNetWorkNotConnOrError(String url) {
		// Unlike onException, a cache miss here also tells the user the network failed.
		JSONObject jsonObj = getDataFromCache(url);
		if(jsonObj != null){
			onPostExecute(jsonObj);
		}else{
			closeDialog(dialog);
			UICore.getInstance().showToast(UserEditActivity.this, "你的网络不给力!");
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// Tapping the avatar row only reveals the chooser; every other choice hides it again.
			case R.id.user_setting_avatar_container:
				mChangeAvatarLayout.setVisibility(View.VISIBLE);
				break;

			case R.id.user_setting_nick_container:
				Intent nickIntent = new Intent(this, UserIfnoChangeActivity.class);
				nickIntent.putExtra("url", url);
				nickIntent.putExtra("type", "nick");
				startActivity(nickIntent);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.user_setting_age_container:
				// The age screen sends no message, so its return (request EDIT_AGE) reloads the page.
				Intent ageIntent = new Intent(this, UserAgeEditActivity.class);
				ageIntent.putExtra("url", url);
				startActivityForResult(ageIntent, EDIT_AGE);
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.user_setting_camera_btn:
				openCamera();
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.user_setting_native_btn:
				openPhotosNormal();
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;

			case R.id.user_setting_cancel_btn:
				mChangeAvatarLayout.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the result code, so cancelling the age screen still refetches the page
		// and shows the dialog again.
		if(requestCode == EDIT_AGE) {
			ajaxData();
		} else {
			// Camera (0) and gallery (1) results go to UpdateAvatarActivity, which crops and
			// uploads the picture.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 打开图库
	 */
	private void openPhotosNormal() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);

		// When no app answers ACTION_PICK, nothing opens and onClick still hides the chooser.
		try {
			// 请求码 1：从图库选择
			startActivityForResult(intent, 1);
		} catch(ActivityNotFoundException e) {
		}
	}

	/**
	 * 打开应用内相机
	 */
	private void openCamera() {
		// The photo comes back under request 0, which onActivityResult passes to the superclass.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// UpdateAvatarActivity reads the photo back from publish.png in the avatar folder.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtil.getAvatarFile(), "publish.png")));
		// 请求码 0：拍照
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so no later UPDATE_AVATAR or USER_INFO message touches
		// this screen's views.
		TApi.getInstance().getUiMsgHandler().unRegisterObserver(dispatcher);
		super.onDestroy();
	}
}
