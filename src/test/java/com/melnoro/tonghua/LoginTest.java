/*
 * Tests visitor login, third-party login through AuthActivity, and the login screen's direct
 * routes to MainActivity. Each test builds activities through Robolectric, clicks a login control,
 * and checks the activity started next, the toasts, and the user data held by UICore and TApi. The
 * inherited server field is a StubServer whose store lets tests check the server side, such as the
 * first stored user. Tests that stop the server restart it in a finally block and reassign the
 * field, so later code still has a running server.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.melnoro.tonghua.activity.AuthActivity;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.PublishSelectActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.util.MD5Util;
import com.melnoro.tonghua.util.UICore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Visitor and third-party login, and the login screen's shortcuts to the main screen. */
public class LoginTest extends ServerCase {

	/**
	 * setup runs create, start and resume, so anything the screen does in those steps, such as
	 * leaving at once for a stored token, has already happened when it returns.
	 */
	private static LoginActivity login() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so a second call answers
	 * the next started activity, or null when none is left.
	 */
	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void visitorLoginDropsStoredUserAndOpensMainScreen() throws Exception {
		// A stored user with a nickname exists first, so the empty nickname afterwards shows that
		// visitor login dropped it.
		UserInfo old = new UserInfo();
		old.setNick("旧用户");
		UICore.getInstance().saveUserInfo(old);
		LoginActivity login = login();
		login.findViewById(R.id.visit_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), started(login));
		assertEquals("游客", UICore.getInstance().getVisitorNickName());
		assertTrue(UICore.getInstance().getVisitorPortrait().endsWith("/files/avatar_visitor.png"));
		assertEquals("", UICore.getInstance().getNickName());
		assertTrue(TApi.getInstance().isNotLogin());
	}

	@Test
	public void visitorLoginWithServerDownUsesCachedAnswerElseWarns() throws Exception {
		String visitUrl = TApplication.indexUrl + "/auth/visit";
		// The cache is cleared first so the first offline attempt has no earlier answer to fall
		// back on and must show the warning.
		TApplication.diskCacheUtil.clear(visitUrl);
		server.stop();
		try {
			LoginActivity first = login();
			first.findViewById(R.id.visit_login).performClick();
			waitFor(() -> "你的网络不给力!".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(first.isFinishing());
			assertNull(started(first));
		} finally {
			// The restart is in finally so a failed assertion still leaves a running server for
			// the rest of the run.
			server = StubServer.start(80);
		}
		LoginActivity online = login();
		online.findViewById(R.id.visit_login).performClick();
		waitFor(online::isFinishing);
		// The disk cache stores each answer in a file named by the MD5 of the URL; the wait lasts
		// until the online visitor answer has been written there.
		waitFor(() -> TApplication.diskCacheUtil.getContentFromFile(
				MD5Util.getMD5String(visitUrl)).contains("游客"));
		// Dropping the saved visitor means the next offline login can only succeed from the cached
		// server answer.
		UICore.getInstance().removeVisitorInfo();
		server.stop();
		try {
			LoginActivity offline = login();
			offline.findViewById(R.id.visit_login).performClick();
			waitFor(offline::isFinishing);
			assertEquals(MainActivity.class.getName(), started(offline));
			assertEquals("游客", UICore.getInstance().getVisitorNickName());
		} finally {
			server = StubServer.start(80);
		}
	}

	@Test
	public void thirdPartyLoginSavesUserAndOpensMainScreen() throws Exception {
		LoginActivity login = login();
		// The returned AuthActivity is the screen that completed the sign-in, so the next activity
		// it started is read from it.
		AuthActivity auth = signInAs(login, "小明");
		assertEquals(TApplication.indexUrl + "/auth/qq", loaded(auth));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("token-xiaoming", UICore.getInstance().getToken());
		assertEquals(TApplication.indexUrl + "/user/1", UICore.getInstance().getUserUrl());
		assertEquals(TApplication.indexUrl + "/score", UICore.getInstance().getScoreUrl());
		assertEquals("小明", UICore.getInstance().getNickName());
		assertEquals(MainActivity.class.getName(), started(auth));
		assertTrue(login.isFinishing());
		JSONObject xiaoming = server.store.users.get(0);
		// The stored user's flag is set by a later server call, so it is awaited instead of
		// asserted at once.
		waitFor(() -> xiaoming.optInt("popularized") == 1);
	}

	@Test
	public void authPagesPerProviderAndARefusedCodeFails() throws Exception {
		LoginActivity login = login();
		// Each provider button opens its own page: the sina button loads /auth/sina and the
		// qqaccount button loads /auth/tqq.
		assertEquals(TApplication.indexUrl + "/auth/sina", loaded(auth(login, R.id.sina_login, "sina")));
		AuthActivity auth = auth(login, R.id.qqaccount_login, "qqweibo");
		assertEquals(TApplication.indexUrl + "/auth/tqq", loaded(auth));
		// the provider's own pages (no code yet) are left to the WebView
		browse(auth, loaded(auth));
		assertTrue(alertAnswered((WebView) auth.findViewById(R.id.auth_webview)));
		// A code on another host's page produces no toast, since exactly one toast is counted
		// below; a code the server refuses on the app's own page gives the failure toast and keeps
		// the user signed out.
		browse(auth, "http://www.provider.example/authorize?code=xiaoming");
		browse(auth, loaded(auth) + "?code=nobody");
		waitFor(() -> "授权失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(auth.isFinishing());
		assertTrue(TApi.getInstance().isNotLogin());
	}

	@Test
	public void storedTokenAndBackButtonGoToMainScreen() {
		LoginActivity fresh = login();
		// The menu button on the login screen goes to the main screen without signing in.
		fresh.findViewById(R.id.user_flip).performClick();
		assertEquals(MainActivity.class.getName(), started(fresh));
		assertTrue(fresh.isFinishing());

		UserInfo user = new UserInfo();
		user.setToken("token-xiaohong");
		UICore.getInstance().saveUserInfo(user);
		// With a saved token, building the login screen is enough for it to start the main screen
		// and finish.
		LoginActivity stored = login();
		assertEquals(MainActivity.class.getName(), started(stored));
		assertTrue(stored.isFinishing());
	}

	@Test
	public void aRefusedTokenKeepsTheLoginScreenUntilANewSignIn() throws Exception {
		UserInfo user = new UserInfo();
		user.setToken("token-expired");
		UICore.getInstance().saveUserInfo(user);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The main screen checks the saved token against the server in the background; the wait
		// lasts until UICore reports the token state.
		waitFor(() -> UICore.getInstance().isTokenState());
		main.get().findViewById(R.id.take_photo).performClick();
		Intent toLogin = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Built from the main screen's intent, the login screen stays open and starts nothing,
		// although a token is still saved, unlike the plain start in the test above.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		assertFalse(login.isFinishing());
		assertNull(started(login));

		// The intent the sign-in started is handed to the existing main screen as a new intent,
		// and idling the looper lets it handle that before the token and camera are checked.
		main.newIntent(shadowOf(signInAs(login, "小明")).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("token-xiaoming", UICore.getInstance().getToken());
		main.get().findViewById(R.id.take_photo).performClick();
		assertEquals(PublishSelectActivity.class.getName(), started(main.get()));
	}
}
