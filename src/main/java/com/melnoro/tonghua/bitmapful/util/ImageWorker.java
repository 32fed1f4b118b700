package com.melnoro.tonghua.bitmapful.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The screen-lifecycle flags of an image loader: setPauseWork holds loading back (e.g. while a
 * list flings) and setExitTasksEarly lets pending work end when the screen pauses.
 */
public class ImageWorker {

	/**
	 * Told how an image load goes.
	 */
	public interface LoadImageCallBack {
		void loadImageCompleted(ImageView iv, Bitmap bm);

		void loadImageProgressAble(boolean setProgress);

		void loadingImage(int currentProgress);
	}

	protected boolean mExitTasksEarly = false;
	protected boolean mPauseWork = false;
	protected final Object mPauseWorkLock = new Object();

	/**
	 * Setting it also ends any pause, so that waiting work can finish.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}
}
