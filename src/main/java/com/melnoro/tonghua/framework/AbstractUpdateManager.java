/*
 * Checks for a newer app version, asks the user whether to download it, saves the APK to external
 * storage on a worker thread and opens it with the package installer. A check starts in
 * checkUpdateInfo or maunalCheckUpdateInfo through TApi, and the answer comes back as
 * OBTAIN_UPDATE_SUCCESS to mDispatch, which the constructor registers with the application's
 * UIMsgHandler. If the server's versionCode is higher, the notice dialog's download button calls
 * the subclass's showProgress and then starts the download thread. That thread writes the shared
 * progress field and reports through mHandler, which calls updateProgress, installApk or the
 * failure toast. Subclasses supply both progress methods, can set interceptFlag to cancel, and
 * should call unRegisterObserver when done.
 */
package com.melnoro.tonghua.framework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.UICore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public abstract class AbstractUpdateManager {

	protected Context mContext;
	/* 下载包安装路径 */
	private static final String savePath = Environment
			.getExternalStorageDirectory().toString() + "/";
	/**
	 * Every download overwrites this one fixed file, and installApk opens the same path.
	 */
	private static final String saveFileName = savePath + "TongHuaRelease.apk";
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;

	/**
	 * Unlike the other three codes, this one goes out through TApi.handleMessage and is handled in
	 * mDispatch, not in mHandler.
	 */
	private static final int SDCARD_NOT_NOUNTED = 3;
	/* 下载失败 */
	private static final int DOWN_FAIL = 4;

	private Dialog noticeDialog;

	protected Dialog downloadDialog;

	/**
	 * Percent complete from 0 to 100. The download thread writes it just before each DOWN_UPDATE,
	 * and updateProgress reads it on the handler's thread.
	 */
	protected int progress;

	private Thread downLoadThread;

	/**
	 * Checked after each 1024-byte chunk is written. Setting it to true ends the loop and closes
	 * both streams, and no DOWN_OVER is sent, so nothing is installed.
	 */
	protected boolean interceptFlag = false;

	private int mCurrentVersionConde;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so a
	 * manager must be created on the UI thread for these cases to touch dialogs.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				updateProgress();
				break;
			case DOWN_OVER:
				installApk();
				break;
			case DOWN_FAIL:
				// Called with no null check, so the subclass must have assigned downloadDialog
				// before a download can fail.
				downloadDialog.dismiss();
				UICore.getInstance().showToast(mContext, "下载失败，请稍后再试");
				break;
			default:
				break;
			}
		};
	};

	// 更新的包地址
	private String apkUrl;
	// 更新信息
	protected String upMsg;
	// 提示更新的信息
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";

	/**
	 * Listens on the app-wide message bus. It acts only on the update result and the no-storage
	 * code, and returns null for every message.
	 */
	private ImMsgDispatch mDispatch = new ImMsgDispatch() {
		@Override
		public Bundle handleImMsg(Message msg) {
			switch (msg.what) {

			case MsgDef.OBTAIN_UPDATE_SUCCESS: {
				JSONObject jsonObj = (JSONObject) msg.obj;
				// A null result means the server has nothing newer. The toast appears only for a
				// check the user asked for.
				if (jsonObj == null) {
					cloesNoticeDialog();
					if(isManual){
						UICore.getInstance().showToast(mContext,mContext.getString(R.string.toast_no_need_update));
					}
					break;
				}
				try {
					mCurrentVersionConde = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0).versionCode;
					int version_code = JSONUtil.getInt(jsonObj, "versionCode");
					upMsg = JSONUtil.getString(jsonObj, "prompt");
					apkUrl = JSONUtil.getString(jsonObj, "uri");

					// For example, if the installed versionCode is 12 and the server sends 13, the
					// notice dialog opens. If the server sends 12, nothing opens, and a manual
					// check shows the no-update toast.
					if (mCurrentVersionConde < version_code) {
						showNoticeDialog();
					} else {
						if(isManual){
							UICore.getInstance().showToast(mContext,mContext.getString(R.string.toast_no_need_update));
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					// This lookup is for the app's own package. If it throws, the exception is
					// printed and no dialog or toast is shown.
					e.printStackTrace();
				}
				break;
			}

			case SDCARD_NOT_NOUNTED:
				cloesNoticeDialog();
				UICore.getInstance().showToast(mContext,
						"无法下载安装文件，请确认SD卡是否安装");
				break;
			default:
				break;
			}
			return null;
		}
	};

	protected abstract void showProgress();

	protected abstract void updateProgress();

	private void cloesNoticeDialog() {
		if (noticeDialog != null && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}
	}

	/**
	 * Decides whether the no-update outcomes show a toast. Only maunalCheckUpdateInfo sets it.
	 */
	private boolean isManual;

	/**
	 * 自动检查版本信息
	 */
	public void checkUpdateInfo() {
		// Returns at once. The result arrives later in mDispatch as OBTAIN_UPDATE_SUCCESS.
		TApi.getInstance().checkUpdate();
	}

	/**
	 * 手动检查版本更新接口
	 */
	public void maunalCheckUpdateInfo() {
		isManual = true;
		TApi.getInstance().checkUpdate();
	}

	/**
	 * 弹出更新消息提示框
	 */
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(upMsg);
		builder.setMessage(updateMsg);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 弹出下载进度框
	 */
	private void showDownloadDialog() {
		// The progress UI is shown before the thread starts, so it exists when the first
		// DOWN_UPDATE arrives.
		showProgress();
		downloadApk();
	}

	private Runnable mdownApkRunnable = new Runnable() {

		@Override
		public void run() {
			if(!UICore.getInstance().isNetworkConnected(mContext)){
				// A worker thread cannot show a toast itself, so the toast is posted to mHandler's
				// thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						UICore.getInstance().showToast(mContext, "你的网络不给力，请稍后再试");
					}
				});
			}

			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// The body length is the divisor for the percentage below, and HttpURLConnection
				// reports -1 when the server gives no length.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				String state = android.os.Environment.getExternalStorageState();
				String apkFile = "";
				// A target path is chosen only when external storage is mounted. Otherwise apkFile
				// stays unset, and the check below reports the missing SD card and stops.
				if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
					File file = new File(savePath);
					if (!file.exists())
						file.mkdir();
					apkFile = saveFileName;
				}
				if (TextUtils.isEmpty(apkFile)) {
					TApi.getInstance().handleMessage(SDCARD_NOT_NOUNTED, null);
					is.close();
					return;
				}
				FileOutputStream fos = new FileOutputStream(new File(apkFile));
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					// read returns -1 at end of stream, and Math.max keeps that from lowering the
					// running total.
					count += Math.max(numread, 0);
					// 计算进度条位置
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// At end of stream the final DOWN_UPDATE has already been sent, then DOWN_OVER
					// makes the handler call installApk before the loop exits.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAIL);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_FAIL);
			}

		}
	};

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		// Each call starts a new thread running the same shared Runnable.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装apk
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (apkfile.exists()) {
			// An ACTION_VIEW intent with a file URI and the package-archive MIME type hands the
			// saved APK to the system installer.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(
					Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}

	public AbstractUpdateManager(Context context) {
		mContext = context;
		// The isRegisterObserver check stops the same observer from being added twice.
		if (!TApplication.getInstance().getUIMsgHandler()
				.isRegisterObserver(mDispatch)) {
			TApplication.getInstance().getUIMsgHandler()
					.registerObserver(mDispatch);
		}

	}

	/** Leaves the message bus, once the activity that shows this manager's dialogs is destroyed. */
	public void unRegisterObserver() {
		TApplication.getInstance().getUIMsgHandler().unRegisterObserver(mDispatch);
	}

}
