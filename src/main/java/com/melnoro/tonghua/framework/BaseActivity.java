/*
 * Base screen for the app: it replaces the window with a layout holding a title view and a body
 * container, and subclasses put their content into that container. onCreate removes the title bar,
 * sets up the shared tools (AQuery, a Handler that forwards to handleMsg, the preferences file)
 * and the views, then raises the system volume stream to its maximum and builds the photo menu
 * items. The two analytics services follow onResume and onPause. Helpers load images with AQuery,
 * read cached JSON keyed by URL, and open other activities. Every openActivity call also finishes
 * the current one.
 */
package com.melnoro.tonghua.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.baidu.mobstat.StatService;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.adapter.PhotoMenuAdapter;
import com.melnoro.tonghua.ui.BodyContainer;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MD5Util;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.PhotoMenuDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {
	/**
	 * Every subclass shares this preferences file, opened in private mode.
	 */
	private static final String SHARE_PARENCE_NAME = "TongHua";
	protected LayoutInflater mLayoutInflater;
	private BodyContainer mBodyContainer;
	protected ToptitleView mToptitleView;
	/**
	 * Made on the UI thread in setupViews. Every message sent to it is passed to handleMsg.
	 */
	protected Handler hander;

	protected AQuery aq;

	protected SharedPreferences sharePreferences;
	private AudioManager amanager;
	protected int maxVolume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before any content is set, and
		// setupViews calls setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupViews();
		// 获得系统声音服务,设置大小
		amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Sets the system stream to its own maximum each time an activity is created. Flag 0 shows
		// no volume UI.
		maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		amanager.setStreamVolume(AudioManager.STREAM_SYSTEM, maxVolume, 0);

		initPhotoDialog();
	}

	private PhotoMenuAdapter photoAdapter;
	private List<String> menuItems = new ArrayList<String>();

	/**
	 * Item order sets the menu order: camera first, then the local album. The adapter is built
	 * once for each activity instance.
	 */
	private void initPhotoDialog() {
		menuItems.add("拍照");
		menuItems.add("本地相册");
		photoAdapter = new PhotoMenuAdapter(this, menuItems);
	}

	/**
	 * The dialog belongs to the activity passed in, but it reuses the adapter built for this one.
	 */
	protected void showPhotoMenu(final Activity activity) {
		PhotoMenuDialog dialog = new PhotoMenuDialog(activity,
				R.style.photoDialogTheme, photoAdapter);
		dialog.show();
	}

	/**
	 * Each analytics onResume call is paired with the onPause call below so both services can
	 * measure time on screen.
	 */
	protected void onResume() {
		super.onResume();
		// 统计.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		// 统计
		MobclickAgent.onPause(this);
		StatService.onPause(this);// 统计时长
	}

	private void setupViews() {
		Log.d("ACT", getClass().toString());

		aq = new AQuery(this);

		hander = new Handler() {
			public void handleMessage(Message msg) {
				handleMsg(msg);
			};
		};
		sharePreferences = getSharedPreferences(SHARE_PARENCE_NAME,
				MODE_PRIVATE);
		mLayoutInflater = LayoutInflater.from(this);
		// The layout must contain R.id.title and R.id.content, because the casts below expect
		// those two custom views.
		setContentView(R.layout.baseactivity);
		mToptitleView = (ToptitleView) findViewById(R.id.title);
		mBodyContainer = (BodyContainer) findViewById(R.id.content);
	}

	/** 方式一：直接view添加到容器中 */
	public void setBodyContentView(View childView, boolean showTitle) {
		// These methods only hide the title and never show it again. Each call adds one more child
		// to the container, so calling twice stacks two views.
		if (!showTitle)
			mToptitleView.setVisibility(View.GONE);
		mBodyContainer.addView(childView);
	}

	/** 方式二：通过layout的resource id 添加 */
	public void setBodyContentView(int resid, boolean showTitle) {
		if (!showTitle)
			mToptitleView.setVisibility(View.GONE);
		mBodyContainer.addView(convertView(resid));
	}

	private View convertView(int resid) {
		// Inflating with a null parent leaves the root's layout parameters unresolved, so the
		// container applies its own.
		return mLayoutInflater.inflate(resid, null);
	}

	public void setTopTitleImage(int resid) {
		mToptitleView.setTopTilteImage(resid);
	}

	/**
	 * Does nothing by default. Subclasses override it to handle messages sent to hander.
	 */
	public void handleMsg(Message msg) {

	}

	public void ajaxImage(ImageView imageview, String url) {
		// The arguments turn off the memory cache, turn on the file cache, set target width 0 and
		// show default_detail_pic as the fallback.
		aq.id(imageview).image(url, false, true, 0,
				R.drawable.default_detail_pic, new BitmapAjaxCallback() {
					@Override
					protected void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						// The bitmap is set directly, then the superclass runs its usual handling.
						iv.setImageBitmap(bm);
						super.callback(url, iv, bm, status);
					}

				});

	}

	public void setMyTheme() {
		setTheme(R.style.actTranslucent);
	}

	/**
	 * Rounds the corners by px and, like ajaxImage, caches only on disk.
	 */
	public void ajaxCornerImage(ImageView imageview, String url, int px) {
		ImageOptions options = new ImageOptions();
		options.round = px;
		options.memCache = false;
		options.fileCache = true;
		aq.id(imageview).image(url, options);
	}

	protected void goToLoginActivityinVisit() {
		// openActivity also finishes this screen, so the toast is shown from a finishing activity.
		openActivity(LoginActivity.class);
		UICore.getInstance().showToast(this, "请先登录!");
	}

	protected void openActivity(Class<? extends Activity> activityClazz) {
		openActivity(activityClazz, null);
	}

	protected void openActivity(Class<? extends Activity> activityClazz,
			Bundle bundle) {
		Intent intent = new Intent(this, activityClazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
		// After navigating, the current screen is closed, so Back does not return to it.
		finish();
	}

	protected JSONObject getDataFromCache(String url) {
		// The cache key is the MD5 of the URL. The result is null when nothing is cached or the
		// cached text is empty.
		String content = TApplication.diskCacheUtil
				.getContentFromFile(MD5Util.getMD5String(url));
		JSONObject jsonObj = null;
		if (!TextUtils.isEmpty(content)) {
			jsonObj = JSONUtil.createJSONObject(content);
		}
		return jsonObj;
	}

	/**
	 * 如果Dailog不为空并正在显示 则消失
	 * 
	 * @param dialog
	 */
	protected void closeDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
