/*
 * Robolectric tests of startup: the application's index-link load and the open event the stub
 * server records, the splash screen's timed hand-off, and the education screen. The splash tests
 * advance the main looper's clock in steps. They show that the next screen opens only three
 * seconds after the splash starts or comes back, that a first launch goes to education and later
 * ones to login, and that leaving with back opens nothing. All tests share the stub server held by
 * ServerCase.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.melnoro.tonghua.activity.EducationActivity;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.SplashActivity;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.DensityUtil;
import com.melnoro.tonghua.util.JSONUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** App start, splash and the education screen. */
public class AppStartTest extends ServerCase {

	@Test
	public void appStartLoadsIndexLinksAndSendsOpenEvent() throws Exception {
		// indexLinks may remain from an earlier test in this JVM: the open event is waited for itself
		waitFor(() -> TApplication.indexLinks != null
				&& server.store.events.stream().anyMatch(e -> "open".equals(e.optString("e"))));
		// The loaded links must include one with rel "version".
		assertNotNull(JSONUtil.getHrefByRel(TApplication.indexLinks, "version"));
	}

	@Test
	public void splashOpensEducationOnFirstLaunchThenLogin() {
		ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
		// Two seconds after start nothing has been launched yet.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(first.get()).getNextStartedActivity());
		// One more second, three in all, brings the education screen on this first launch.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(EducationActivity.class.getName(),
				shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
		first.pause().stop();

		// A second launch in the same app goes straight to login, so the first run's visit to
		// education is remembered.
		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());
	}

	@Test
	public void splashOpensTheNextScreenOnceThreeSecondsAfterItComesBackAndNoneAfterBack() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Leaving and returning at 2 s restarts the wait: after resume, 2 s open nothing and the
		// third opens the screen.
		splash.pause().stop().restart().resume();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
		// Reading the next started activity consumes it; a second null read shows only one screen
		// was started.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back, then destroy: even after the full 3 s no screen is started.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void educationShowsPictureAcrossTheScreenAndItsButtonOpensLogin() {
		EducationActivity activity = Robolectric.buildActivity(EducationActivity.class).setup().get();
		Bitmap pic = BitmapFactory.decodeResource(activity.getResources(), R.drawable.education_pic);
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap();
		// The picture is scaled to the screen width, with its height scaled by the same factor
		// within 1 px. For example, a 600×900 picture on a 720 px screen must show as 720×1080.
		assertEquals(DensityUtil.getScreenWidth(), shown.getWidth());
		assertEquals(pic.getHeight() * shown.getWidth() / (float) pic.getWidth(), shown.getHeight(), 1);
		activity.findViewById(R.id.edua_btn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
