/*
 * Hosts the app's main screen: a FlipperLayout holding a side menu (SettingView) and one content
 * page at a time. Pages are switched through the menu's change-view callback, and each page asks
 * to toggle the menu by calling open(). Startup initialises ShareSDK, creates the shared update
 * manager, warns when offline and starts push. Image picks returned here are forwarded to
 * PublishActivity, and a second back press within three seconds exits.
 */
package com.melnoro.tonghua.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.android.pushservice.PushManager;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.AbstractUpdateManager;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.framework.UpdateManagerForDialog;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.util.Config;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.util.Utils;
import com.melnoro.tonghua.view.ActivityView;
import com.melnoro.tonghua.view.HomepageListInVp;
import com.melnoro.tonghua.view.MessageView;
import com.melnoro.tonghua.view.MoreSettingView;
import com.melnoro.tonghua.view.SettingView;
import com.melnoro.tonghua.view.UserView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends WakeUpActivity implements FlipperLayout.OnOpenListener {

	private HomepageListInVp mListInVp;
	private SettingView mSettingView;
	private MessageView mMsgView;
	private ActivityView mActivityView;
	private MoreSettingView mMoreSettingView;
	private UserView mUserPage;
	private FlipperLayout mRoot;
	/**
	 * Set by the first back press and cleared either by a second press or by a timer after three
	 * seconds; only a press while it is set finishes the activity.
	 */
	private boolean isWaittingExit;

	/**
	 * Static, so other classes reach it without a MainActivity reference; each onCreate replaces
	 * it with a new instance.
	 */
	public static AbstractUpdateManager updateManager;
	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);

		// Only the menu and the home list are added here; the other pages are built now but reach
		// mRoot only when the menu selects them in changeView.
		mRoot = new FlipperLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mRoot.setLayoutParams(params);
		mSettingView = new SettingView(this, mRoot);
		mListInVp = new HomepageListInVp(this);
		mMsgView = new MessageView(this);
		mActivityView = new ActivityView(this);
		mMoreSettingView = new MoreSettingView(this);
		mUserPage = new UserView(this);

		mRoot.addView(mSettingView, params);
		mRoot.addView(mListInVp);

		setContentView(mRoot);

		// Must run after the pages are built, since it calls into each of them.
		setListener();
		init();
	}

	private void init() {
		/*
		 * 版本更新逻辑： dialog形式提示用户 是否更新， 用户选择更新后出现进度条，否则不更新
		 */
		Activity parent = this;
		// Walks up to the outermost parent activity, so when this activity is embedded in another
		// the update dialog is built on the top one; when it stands alone, parent stays this.
		while (parent.getParent() != null) {
			parent = parent.getParent();
		}
		updateManager = new UpdateManagerForDialog(parent);

		// The update check is skipped whenever Config.isDebug is set.
		if (!Config.isDebug) {
			updateManager.checkUpdateInfo();
		}
		// 程序初始化时判断网络状态
		if (!UICore.getInstance().isNetworkConnected(this)) {
			UICore.getInstance().showToast(this,
					getString(R.string.toast_no_netowrk_connect));
		}
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(this, "api_key"));
	}

	private void setListener() {
		mListInVp.setOnOpenListener(this);
		mActivityView.setOnOpenListener(this);
		mMoreSettingView.setOnOpenListener(this);
		mMsgView.setOnOpenListener(this);
		mUserPage.setOnOpenListener(this);

		mSettingView.setOnChangeViewListener(new SettingView.OnChangeViewListener() {

			@Override
			public void changeView(int flag) {
				switch (flag) {
				case 0:// 我的页面
					mRoot.close(mUserPage);
					mUserPage.ajaxData();
					break;
				case 2:// 消息页面
					mRoot.close(mMsgView);
					mMsgView.ajaxData();
					break;
				case 3:// 更多设置页面
					mRoot.close(mMoreSettingView);
					mMoreSettingView.setCacheSize();
					break;
				case 4:
					mRoot.close(mListInVp);
					break;
				}
			}
		});
	}

	@Override
	public void open() {
		// Toggles the menu: a screen state of 0 opens it and any other state closes it. Every page
		// registered in setListener calls this.
		if (mRoot.getScreenState() == FlipperLayout.SCREEN_STATE_CLOSE) {
			mRoot.open();
		} else {
			mRoot.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 means the image was written to publish.png under FileUtil.getPublishFile(), so
		// the URI is built from that file; request 1 takes the URI from the returned intent. Both
		// go to PublishActivity, which reads it with getIntent().getData(). Other codes and non-OK
		// results are ignored.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				File file = new File(FileUtil.getPublishFile(),
						"publish.png");
				Uri uri = Uri.fromFile(file);
				goToPublishActivity(uri);
			}
			break;

		case 1:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				goToPublishActivity(uri);
			}
			break;
		}
	}

	private void goToPublishActivity(Uri uri) {
		Intent intent = new Intent(this, PublishActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here; other keys go on to the system. Example: a back
		// press at t=0 sets the flag and shows a toast; a second press at t=2s finishes, while one
		// at t=4s comes after the timer cleared the flag and starts the wait again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isWaittingExit) {
				isWaittingExit = false;
				finish(); // 结束activity
			} else {
				isWaittingExit = true;
				// A new Timer is created for each first press; its task runs on the timer's own
				// thread and only clears the flag.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						isWaittingExit = false;
					}
				}, 3000);
				UICore.getInstance().showToast(this,
						getString(R.string.toast_quit));
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A main screen built again (a turned screen, a new sign-in) makes its own update manager.
		updateManager.unRegisterObserver();
		super.onDestroy();
		ShareSDK.stopSDK(this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// LoginActivity's reset() dropped the pages' observers: a sign-in comes back to a screen
		// built anew for the user.
		if (!TApplication.getInstance().getUIMsgHandler().isRegisterObserver(mListInVp.dispatch)) {
			recreate();
		}
	}

	@Override
	protected void onRestart() {
		// Before the activity comes back, the user page header's dialog is closed; it is cast to
		// ProgressDialog for closeDialog.
		closeDialog((ProgressDialog) mUserPage.getUserPageHeaderView().getDialog());
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public UserView getUserPage() {
		return mUserPage;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// TApi.currPlayItemView is static state shared across screens; stopping it here halts that
		// playback once this activity is no longer visible.
		if(TApi.currPlayItemView != null){
			TApi.currPlayItemView.stop();
		}
	}
}
