package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.callback.BitmapAjaxCallback;
import com.melnoro.tonghua.activity.AuthActivity;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.HomePageListItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
		// nor does AQuery keep the test before's picture requests, whose answers that test's end dropped
		Method clearTasks = BitmapAjaxCallback.class.getDeclaredMethod("clearTasks");
		clearTasks.setAccessible(true);
		clearTasks.invoke(null);
	}

	/** Lets the app's network callbacks reach the main looper until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("condition not reached", condition.call());
	}

	/** The screen's observer of the message bus (its field of that name) is gone once the screen is destroyed. */
	static void leavesTheBus(ActivityController<?> screen, String field) throws Exception {
		Field f = screen.get().getClass().getDeclaredField(field);
		f.setAccessible(true);
		ImMsgDispatch observer = (ImMsgDispatch) f.get(screen.get());
		assertTrue(TApi.getInstance().getUiMsgHandler().isRegisterObserver(observer));
		screen.destroy();
		assertFalse(TApi.getInstance().getUiMsgHandler().isRegisterObserver(observer));
	}

	static AuthActivity auth(LoginActivity login, int button, String type) {
		login.findViewById(button).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(type, intent.getStringExtra("type"));
		return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
	}

	/** Plays the browser: the WebView reaches url. */
	static void browse(AuthActivity auth, String url) {
		WebView web = (WebView) auth.findViewById(R.id.auth_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
	}

	/** A script on the page shows an alert: true when the app answers it, so the script goes on. */
	static boolean alertAnswered(WebView web) {
		boolean[] answered = {false};
		shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "!", new JsResult(result -> answered[0] = true));
		return answered[0];
	}

	static String loaded(AuthActivity auth) {
		return shadowOf((WebView) auth.findViewById(R.id.auth_webview)).getLastLoadedUrl();
	}

	/** Signs in with QQ as the account of that nick: its sign-in page leads to its own URL with the account's code. */
	static AuthActivity signInAs(LoginActivity login, String nick) throws Exception {
		AuthActivity auth = auth(login, R.id.qq_login, "qq");
		String page = new String(new URL(loaded(auth)).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher account = Pattern.compile("href=\"([^\"]+)\">" + nick + "<").matcher(page);
		assertTrue(account.find());
		browse(auth, account.group(1));
		waitFor(auth::isFinishing);
		return auth;
	}
}
