package com.melnoro.tonghua.framework;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The default uncaught-exception handler: writes the crash to a log file in the app's files
 * folder (log/crash_&lt;millis&gt;.log), uploads it through TApi.uploadErrorLog, then hands the
 * crash to the handler that was installed before (which ends the process).
 */
public class ExceptionManager implements Thread.UncaughtExceptionHandler {

	/** Time given to the upload, which runs on AQuery's threads, before the process ends. */
	private static final long UPLOAD_WAIT_MILLIS = 2000;

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public ExceptionManager(Context context) {
		mContext = context;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A new Application in the same process (as under Robolectric) must not chain the logs.
		if (previous instanceof ExceptionManager) {
			previous = ((ExceptionManager) previous).mDefaultHandler;
		}
		mDefaultHandler = previous;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File log = writeLog(thread, ex);
			TApi.getInstance().uploadErrorLog(log);
			Thread.sleep(UPLOAD_WAIT_MILLIS);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private File writeLog(Thread thread, Throwable ex) throws IOException {
		File dir = new File(mContext.getFilesDir(), "log");
		dir.mkdirs();
		File log = new File(dir, "crash_" + System.currentTimeMillis() + ".log");
		PrintWriter writer = new PrintWriter(new FileWriter(log));
		try {
			writer.println("package: " + mContext.getPackageName());
			writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL
					+ ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
		} finally {
			writer.close();
		}
		return log;
	}
}
