package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnoro.tonghua.framework.ExceptionManager;
import com.melnoro.tonghua.framework.TApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** A crash anywhere in the app is written to a log file and sent to the server. */
public class CrashLogTest extends ServerCase {

	@Test
	public void uncaughtExceptionIsLoggedAndUploaded() throws Exception {
		// Installed at the app's start. Under Robolectric there was no handler before it, so after the
		// upload it ends nothing (on a device the previous one ends the process).
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionManager);
		Thread painter = new Thread(() -> {
			throw new IllegalStateException("画笔断了");
		}, "painter");
		painter.setDaemon(true);
		painter.start();
		waitFor(() -> !server.store.errlogs.isEmpty());
		JSONObject sent = server.store.errlogs.get(0);
		String log = sent.getString("errlog");
		assertTrue(log.contains("thread: painter") && log.contains("java.lang.IllegalStateException: 画笔断了"));
		File kept = new File(new File(TApplication.getContext().getFilesDir(), "log"), sent.getString("errlog_name"));
		assertEquals(log, new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
	}
}
