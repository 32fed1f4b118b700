/*
 * Builds a settings page with rows for update checking, cache clearing, feedback, about and an
 * external app page. It also shows a scrolling row of five logos, each opening a download link,
 * and a button that either logs out or leads to login. Row clicks come to onClick, and confirming
 * a dialog runs the matching action. Cache clearing either calls AQuery's cleanCacheAsync or,
 * through clearCacheEach, deletes files on a worker thread and posts CLEAR_CACHE. The dispatch
 * observer handles CLEAR_CACHE by closing the progress dialog and recomputing the cache size. The
 * login state is read once at setup and fixes the quit button's text and action.
 */
package com.melnoro.tonghua.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.melnoro.tonghua.R;
import com.melnoro.tonghua.activity.AboutActivity;
import com.melnoro.tonghua.activity.FeedBackActivity;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.framework.BaseView;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.MsgDef;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.ui.ToptitleView;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.UICore;

import java.io.File;
import java.math.BigDecimal;

public class MoreSettingView extends BaseView implements ToptitleView.OnTitleViewClickListenr,View.OnClickListener{

	private ToptitleView mToptitleView;
	private FlipperLayout.OnOpenListener mOpenListener;
	private RelativeLayout checkUpdateContainer;
	private RelativeLayout cleanCacheContainer;
	private RelativeLayout feedbackContainer;
	private RelativeLayout aboutContainer;
	private RelativeLayout priseContainer;
	/**
	 * Assigned only in setUpViews, so a login made while this view exists does not change the
	 * button.
	 */
	private boolean isNotLogin;
	private RelativeLayout msgSettingContainer;
	private HorizontalScrollView scrollview;
	private LinearLayout logoLayout;
	/**
	 * Each drawable id also becomes the id of its logo view, which is how the logo click switch
	 * tells the images apart.
	 */
	private int[] logoIcons = { R.drawable.youku, R.drawable.zqb_logo, R.drawable.ilisten, R.drawable.jz_wangpan,R.drawable.ihome };
	private int width;
	private int height;
	private ProgressDialog dialog;
	private TextView quit;
	
	/**
	 * CLEAR_CACHE is posted by clearCacheEach once the cache folder has been emptied. Here it closes
	 * the progress dialog, if one is showing, and recomputes the cache size on the handler's
	 * thread.
	 */
	private ImMsgDispatch dispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {
			/**清除缓存完成*/
			case MsgDef.CLEAR_CACHE:
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				setCacheSize();
				break;
			default:
				break;
			}
			return null;
		}
	};
	
	public MoreSettingView(Context context) {
		super(context);
		setUpViews();
	}

	public MoreSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUpViews();
	}

	/**
	 * 设置open监听器
	 * 
	 * @param openListener
	 */
	public void setOnOpenListener(FlipperLayout.OnOpenListener openListener) {
		mOpenListener = openListener;
	}


	private void setUpViews() {
		setContentView(R.layout.more_setting_view);
		// A quarter of the screen width less 10 pixels; a 1080-pixel screen gives 260. The value
		// is used as both sides of each logo.
		width = DensityUtil.getScreenWidth()/4-10;
		height = width;
		isNotLogin = TApi.getInstance().isNotLogin();//先获取登录的状态

		mToptitleView = (ToptitleView) findViewById(R.id.more_top_title);
		mToptitleView.hideRightMenu();
		mToptitleView.setTopTilteImage(R.drawable.more_setting_page);
		mToptitleView.setOnTitleViewClickListener(this);

		checkUpdateContainer = (RelativeLayout) findViewById(R.id.check_update_container);
		checkUpdateContainer.setOnClickListener(this);
		cleanCacheContainer = (RelativeLayout) findViewById(R.id.clean_cache_container);
		cleanCacheContainer.setOnClickListener(this);
		feedbackContainer = (RelativeLayout) findViewById(R.id.feedback_container);
	    feedbackContainer.setOnClickListener(this);
		aboutContainer = (RelativeLayout) findViewById(R.id.about_container);
		priseContainer = (RelativeLayout)findViewById(R.id.user_moresetting_prise_container);
		priseContainer.setOnClickListener(this);
		
		logoLayout = (LinearLayout)findViewById(R.id.moresetting_page_layout);
		scrollview = (HorizontalScrollView)findViewById(R.id.moresetting_page_scrollview);
		aboutContainer.setOnClickListener(this);
		quit  = (TextView) findViewById(R.id.quit);
		// A visitor sees the button labeled for logging in, and onClick sends that click to the
		// login flow instead of the quit dialog.
		if(isNotLogin){
			quit.setText("登录");
		};
		quit.setOnClickListener(this);
		// The observer is registered while the page is shown, so the cache-cleared message (CLEAR_CACHE)
		// reaches this view; a page taken away or never shown keeps no place in the handler.
		registerObserverWhileAttached(dispatch);
		initListener();
	}
	private void initListener() {
		for (int i = 0; i < logoIcons.length; i++) {
			// The logos are created in code, one per entry of logoIcons, and appended to the
			// layout inside the horizontal scroll view.
			ImageView logoImg = new ImageView(mActivity);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
			layoutParams.leftMargin = 8;
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			logoImg.setLayoutParams(layoutParams);
			logoImg.setImageResource(logoIcons[i]);
			// Setting the id here is what lets the shared switch below match the clicked view by
			// its drawable id.
			logoImg.setId(logoIcons[i]);
			logoLayout.addView(logoImg);
			
			logoImg.setOnClickListener(new View.OnClickListener() {

				/**
				 * 处理各个图标的点击响应
				 */
				@Override
				public void onClick(View v) {
					// Each case opens its link with a VIEW intent, which the system hands to any
					// app able to show or download it.
					switch (v.getId()) {
					case R.drawable.youku:
						Intent youkuIntent = new Intent();
						youkuIntent.setAction("android.intent.action.VIEW");
						Uri youkuUrl = Uri.parse("http://pk.youku.com/webview/channel/Youku_Paike3.3_xunlei_0126_1028.apk");
						youkuIntent.setData(youkuUrl);
						mActivity.startActivity(youkuIntent);
						
						break;
					case R.drawable.zqb_logo:
						
						Intent zqbIntent = new Intent();
						zqbIntent.setAction("android.intent.action.VIEW");
						Uri zqbUrl = Uri.parse("http://yqzq.cn/app/a/10556");
						zqbIntent.setData(zqbUrl);
						mActivity.startActivity(zqbIntent);
						
						break;
					case R.drawable.ilisten:
						
						Intent ilistenIntent = new Intent();
						ilistenIntent.setAction("android.intent.action.VIEW");
						Uri ilistenUrl = Uri.parse("http://static.appshare.cn/ilisten_tstonghua.apk");
						ilistenIntent.setData(ilistenUrl);
						mActivity.startActivity(ilistenIntent);
						break;
					case R.drawable.jz_wangpan:
						
						Intent jzpanIntent = new Intent();
						jzpanIntent.setAction("android.intent.action.VIEW");
						Uri jzpanUrl = Uri.parse("http://jz.99.com.cn/apps/jz-wangpan.apk");
						jzpanIntent.setData(jzpanUrl);
						mActivity.startActivity(jzpanIntent);
						break;
					case R.drawable.ihome:
						
						Intent ihomeIntent = new Intent();
						ihomeIntent.setAction("android.intent.action.VIEW");
						Uri ihomeUrl = Uri.parse("http://static.appshare.cn/ihome_tstonghua.apk");
						ihomeIntent.setData(ihomeUrl);
						mActivity.startActivity(ihomeIntent);
						break;
					default:
						break;
					}
				}
			});
		}	
	}
	
	/**
	 * Sums the cache folder's file sizes and formats them in megabytes rounded to two decimals,
	 * falling back to kilobytes when that rounds to zero. For example, 3000 bytes gives 0.0 MB, so
	 * the text becomes "2.9296875K". 2097152 bytes gives "2.0M". The text is kept only in a local
	 * variable.
	 */
	public void setCacheSize() {
		File cache = FileUtil.getCacheFile();
		long value = getFileSize(cache);
		float kb = value / 1024.0f;
		float mb = (float) roundToTwoDecimals(value / 1024.0f / 1024.0f);
		String modulus = mb + "M";
		if (mb == 0) {
			modulus = kb + "K";
		}
		
		
	}
	
	public double roundToTwoDecimals(double pDouble) {
		// new BigDecimal(double) keeps the exact binary value before HALF_UP rounding, so 2.675,
		// stored slightly below that value, rounds to 2.67, while 0.125 rounds to 0.13.
		BigDecimal bd1 = new BigDecimal(pDouble);
		// 将bd1四舍五入并保留2位小数点
		bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bd1.doubleValue();
	}

	// 获取某个目录下所有文件的大小
	private long getFileSize(File f) {
		long size = 0;
		File flist[] = f.listFiles();
		// Subfolders are summed recursively, so the total covers files at every depth.
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	/**
	 * 处理界面的点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		/**
		 * 点击检测新版本按钮
		 */
		case R.id.check_update_container:
			MainActivity.updateManager.maunalCheckUpdateInfo();
			break;

		/**
		 * 点击清除缓存按钮
		 */
		case R.id.clean_cache_container:
			openCleanCacheDalog();
			break;
			// The default label sits among the cases; Java still matches the labels after it by
			// value, so its position changes nothing.
			default:
				break;
		/**
		 * 点击关于按钮
		 */
		case R.id.about_container:
			gotoAboutPage();
			break;
		case R.id.feedback_container:
			gotoFeedbackPage();
			break;
		case R.id.user_moresetting_prise_container:
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri url = Uri.parse("http://apk.hiapk.com/html/2013/12/2152119.html?module=256&info=5Xr0i%2BV6O3U%3D");
			intent.setData(url);
			mActivity.startActivity(intent);
			break;
		/**
		 * 点击退出按钮
		 */
		case R.id.quit:
			// The return ends the click here, so a visitor never sees the quit dialog.
			if (isNotLogin) {
				goToLoginActivityinVisit();
				return;
			}
			openQuitDalog();
			break;
		}
	}

	private void gotoAboutPage() {
		Intent toAboutPage = new Intent(mActivity,AboutActivity.class);
		mActivity.startActivity(toAboutPage);
	}
	private void gotoFeedbackPage() {
		Intent toFeedbackPage = new Intent(mActivity,FeedBackActivity.class);
		mActivity.startActivity(toFeedbackPage);
	}
	private void openQuitDalog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton(R.string.quit_dialog_ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				quit();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.quit_dialog_cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void openCleanCacheDalog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("确认清除缓存吗？");
		builder.setTitle("提示");
		builder.setPositiveButton(R.string.quit_dialog_ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearCache();
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.quit_dialog_cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 退出
	 */
	private void quit() {
		// The user info is removed before the login screen starts, and the current activity is
		// finished so this page is left behind.
		UICore.getInstance().removeUserInfo();
		Intent intent = new Intent(mActivity, LoginActivity.class);
		mActivity.startActivity(intent);
		mActivity.finish();
	}
	/**
	 * 清除缓存
	 */
	private void clearCache() {
		// With both sizes 0, cleanCacheAsync trims AQuery's cache down to nothing in the
		// background.
		AQUtility.cleanCacheAsync(mContext, 0, 0);
		// The toast appears right away, not when the background cleaning ends.
		UICore.getInstance().showToast(mContext,"缓存已经清除");
	}
	
	public void deleteDir(File dir) {
		// Only files are deleted; folders, including nested ones, are left in place but emptied.
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				deleteDir(file);
			} else {
				file.delete();
			}
		}
	}
	
	public void clearCacheEach(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Looper.loop does not return unless the looper is quit, so this worker thread
				// stays alive after posting CLEAR_CACHE.
				Looper.prepare();
				// Deletion finishes before CLEAR_CACHE is posted, so the handler's recomputed size
				// already reflects the emptied folder.
				deleteDir(FileUtil.getCacheFile());
			    TApplication.getInstance().getUIMsgHandler().sendEmptyMessage(MsgDef.CLEAR_CACHE);
				Looper.loop();
			}
		}).start();
	}

	@Override
	public void onLeftBtnClck() {
		// The title bar's left button opens the flipper menu when a listener has been set; without
		// one the click does nothing.
		if (mOpenListener != null) {
			mOpenListener.open();
		}
	}

	@Override
	public void onRightBtnClick() {}

}
