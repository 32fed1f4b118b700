package com.melnoro.tonghua;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.HomePageListItem;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Runs a test class against the replacement server on 127.0.0.1:80 (stubs/hosts points the app's hosts there). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start(80);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Each test is a fresh start of the app, as in a new process: its singletons keep nothing from the test before. */
	@Before
	public void freshProcess() throws Exception {
		for (Object[] field : new Object[][] {{UICore.class, "instance"}, {TApi.class, "instance"},
				{HomePageListItem.class, "prevAudioPath"}}) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Lets the app's network callbacks reach the main looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not reached", condition.call());
	}
}
