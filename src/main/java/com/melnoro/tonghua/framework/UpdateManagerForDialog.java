/*
 * Supplies the dialog side of the inherited APK download. showProgress builds the dialog and
 * stores it in the inherited downloadDialog field. updateProgress then copies the inherited
 * progress value onto that dialog's bar.
 */
package com.melnoro.tonghua.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.melnoro.tonghua.R;

/**
 * Shows the APK download of AbstractUpdateManager in a dialog with a progress bar; its cancel
 * button stops the download.
 */
public class UpdateManagerForDialog extends AbstractUpdateManager {

	private ProgressBar mProgress;

	public UpdateManagerForDialog(Activity context) {
		super(context);
	}

	@Override
	protected void showProgress() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在下载");
		builder.setView(view);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog only closes here; the inherited download reads interceptFlag to stop.
				interceptFlag = true;
			}
		});
		// Back and outside taps are ignored, so the cancel button is the only way to close the
		// dialog during a download.
		builder.setCancelable(false);
		downloadDialog = builder.create();
		downloadDialog.show();
	}

	@Override
	protected void updateProgress() {
		// showProgress must run first, because mProgress stays null until then.
		mProgress.setProgress(progress);
	}
}
