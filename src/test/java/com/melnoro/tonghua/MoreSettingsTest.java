/*
 * Robolectric tests of the more-settings page and the about and feedback screens it opens. Each
 * test goes through openMoreSettings, which saves a user or leaves a visitor and builds
 * MainActivity. It waits for the activity's own update check to be answered, then opens menu row
 * 3. An observer on the application's UI message handler counts answers whose what is 6 in
 * updateAnswers. The update tests use this count to wait for each check in turn. click and press
 * act on views and dialog buttons, then run the main looper so dialogs and toasts appear. Tests
 * that change the server's store put it back in a finally block.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnoro.tonghua.activity.AboutActivity;
import com.melnoro.tonghua.activity.FeedBackActivity;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.UICore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The more-settings page reached from the main screen's menu, and the about and feedback screens it opens. */
public class MoreSettingsTest extends ServerCase {

	/**
	 * Each update check that is answered raises this by one. It is 1 once the start-up check is
	 * answered, and 2 and 3 after the manual checks that follow.
	 */
	private int updateAnswers;
	private MainActivity main;

	/** Each test is a new process for the app: its singletons start again with this test's application. */
	@Before
	public void mountedStorage() throws Exception {
		// Storage starts out mounted, so a download has somewhere to go.
		// downloadWithoutStorageSaysSo removes it only after the page is open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TApplication.getInstance().getUIMsgHandler().registerObserver(msg -> {
			updateAnswers += msg.what == 6 ? 1 : 0;
			return null;
		});
	}

	/** Starts the main screen as the given user (null: a visitor), lets its own update check finish and opens more settings. */
	private View openMoreSettings(String token) throws Exception {
		// Any saved user is removed first, so a null token leaves a visitor with no user at all.
		UICore.getInstance().removeUserInfo();
		if (token != null) {
			UserInfo user = new UserInfo();
			user.set_id("1");
			user.setToken(token);
			user.setNick("小明");
			UICore.getInstance().saveUserInfo(user);
		}
		// MainActivity is built only once the application has loaded its index links.
		waitFor(() -> TApplication.indexLinks != null);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for the start-up answer means any offer dialog is already shown and the count
		// starts from 1 when the test acts. Without it, the start-up answer could arrive during a
		// later check.
		waitFor(() -> updateAnswers == 1);
		main.open();
		AdapterView<?> menu = (AdapterView<?>) main.findViewById(R.id.channel_list);
		// Row 3 of the menu is clicked with no row view.
		menu.performItemClick(null, 3, 3);
		// Returns the window's root, so later findViewById calls search the whole page.
		return main.findViewById(R.id.check_update_container).getRootView();
	}

	private static AlertDialog click(View page, int id) {
		page.findViewById(id).performClick();
		// Idling runs what the click posted, so a dialog it opens is the one getLatestAlertDialog
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() {
		return shadowOf(main).getNextStartedActivity();
	}

	private static String text(AlertDialog dialog) {
		// Joins title and message, so one string compare checks both.
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void updateCheckOffersNewestReleaseDownloadsItAndOpensInstaller() throws Exception {
		View page = openMoreSettings("token-xiaoming");
		AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
		// The start-up check found a newer release and offers it without any tap.
		assertEquals("发现新版本1.1：故事播放更流畅|有最新的软件包哦，亲快下载吧~", text(atStart));
		press(atStart, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(atStart.isShowing());

		click(page, R.id.check_update_container);
		// The manual check answers asynchronously. A dialog other than the start-up one means its
		// offer has arrived.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != atStart);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(offer, AlertDialog.BUTTON_POSITIVE);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		// The installer is started only after the download. By then the progress bar reads 100.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.progress)).getProgress());
		Intent install = started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must match the server's package byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/tonghua-1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void withNothingNewerStartCheckIsSilentAndManualCheckSaysSo() throws Exception {
		// Keeps a copy of the releases and leaves only those with versionCode 1 or lower, so
		// nothing is newer. The finally block restores the copy.
		List<JSONObject> releases = new ArrayList<>(server.store.releases);
		server.store.releases.removeIf(r -> r.optInt("versionCode") > 1);
		try {
			View page = openMoreSettings("token-xiaoming");
			// The start-up check finds nothing newer and shows neither a dialog nor a toast.
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(null, ShadowToast.getTextOfLatestToast());
			click(page, R.id.check_update_container);
			// The manual check is the second answer, and only it shows the up-to-date toast.
			waitFor(() -> updateAnswers == 2);
			assertEquals("已经是最新版本了", ShadowToast.getTextOfLatestToast());
			// no release at all: the server answers 404 and the app takes it as nothing new
			server.store.releases.clear();
			// Resetting the toasts makes sure the next toast comes from the check after the
			// releases were cleared.
			ShadowToast.reset();
			click(page, R.id.check_update_container);
			waitFor(() -> updateAnswers == 3);
			assertEquals("已经是最新版本了", ShadowToast.getTextOfLatestToast());
			assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.store.releases.clear();
			server.store.releases.addAll(releases);
		}
	}

	@Test
	public void downloadWithoutStorageSaysSo() throws Exception {
		// A visitor still gets the start-up offer. Storage is removed only after that check, and
		// then the offer's download button is pressed.
		openMoreSettings(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "无法下载安装文件，请确认SD卡是否安装".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void failedDownloadSaysSoAndClosesItsProgress() throws Exception {
		// Release 1 in the store is the newest one offered. Its file name is changed to a file the
		// server lacks, and the finally block restores it.
		JSONObject newest = server.store.releases.get(1);
		String file = newest.optString("file");
		newest.put("file", "tonghua-gone.apk"); // the server no longer has the release's file
		try {
			openMoreSettings(null);
			press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
			AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
			waitFor(() -> "下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			// On failure the progress dialog is closed, and no installer is started.
			assertFalse(download.isShowing());
			assertEquals(null, shadowOf(main).peekNextStartedActivity());
		} finally {
			newest.put("file", file);
		}
	}

	@Test
	public void clearCacheAsksFirstThenEmptiesTheCache() throws Exception {
		View page = openMoreSettings("token-xiaoming");
		// Two 5000-byte files are put in the app's cache directory.
		File[] cached = {new File(FileUtil.getCacheFile(), "a"), new File(FileUtil.getCacheFile(), "b")};
		for (File f : cached) {
			Files.write(f.toPath(), new byte[5000]);
		}
		AlertDialog confirm = click(page, R.id.clean_cache_container);
		assertEquals("提示|确认清除缓存吗？", text(confirm));
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		// Cancelling the confirm dialog leaves both files in place.
		assertTrue(cached[0].exists() && cached[1].exists());

		press(click(page, R.id.clean_cache_container), AlertDialog.BUTTON_POSITIVE);
		// The toast comes at once, but the files are removed later, so only their removal is
		// waited for.
		assertEquals("缓存已经清除", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !cached[0].exists() && !cached[1].exists());
	}

	@Test
	public void aboutAndFeedbackRowsOpenTheirScreens() throws Exception {
		View page = openMoreSettings("token-xiaoming");
		click(page, R.id.about_container);
		assertEquals(AboutActivity.class.getName(), started().getComponent().getClassName());
		click(page, R.id.feedback_container);
		assertEquals(FeedBackActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionAndOpensSiteAndBackCloses() throws Exception {
		View page = openMoreSettings(null);
		click(page, R.id.about_container);
		// The about screen is built from the intent the row started.
		Activity about = Robolectric.buildActivity(AboutActivity.class, started()).setup().get();
		TextView text = (TextView) about.findViewById(R.id.about_text);
		assertTrue(text.getText().toString().startsWith("软件版本:1.0"));
		// Checks only that the second text is longer than 100 characters.
		assertTrue(((TextView) about.findViewById(R.id.abuout_text_1)).getText().length() > 100);
		text.performClick();
		Intent site = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.picturebook.example", site.getDataString());
		// The title's left button closes the screen.
		about.findViewById(R.id.about_top_title).findViewById(R.id.user_flip).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * Opens the feedback screen from the page, types the text and presses the title's right button
	 * to send. The screen is returned, so the caller can check whether it closed.
	 */
	private Activity feedback(View page, String text) {
		click(page, R.id.feedback_container);
		Activity screen = Robolectric.buildActivity(FeedBackActivity.class, started()).setup().get();
		((EditText) screen.findViewById(R.id.feedback_info)).setText(text);
		screen.findViewById(R.id.feedback_top_title).findViewById(R.id.take_photo).performClick();
		return screen;
	}

	@Test
	public void feedbackIsPostedWithItsSenderThenScreenCloses() throws Exception {
		Activity screen = feedback(openMoreSettings("token-xiaoming"), "故事很好听");
		waitFor(screen::isFinishing);
		assertEquals("提交反馈成功", ShadowToast.getTextOfLatestToast());
		// The newest stored feedback carries the typed text and user 1, the id that
		// openMoreSettings saved.
		JSONObject kept = server.store.feedback.get(server.store.feedback.size() - 1);
		assertEquals("故事很好听", kept.getString("data"));
		assertEquals(1, kept.getInt("user"));
	}

	@Test
	public void emptyFeedbackStaysAndBlankFeedbackIsRefused() throws Exception {
		View page = openMoreSettings(null);
		// The store's size before the sends shows afterwards that nothing was added.
		int kept = server.store.feedback.size();
		Activity empty = feedback(page, "");
		// Empty text is stopped on the screen itself, so the screen stays open.
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		Activity blank = feedback(page, "   ");
		// Blank text passes the screen's own check. The screen then closes with the failure toast,
		// and the store gains nothing.
		waitFor(blank::isFinishing);
		assertEquals("提交反馈失败", ShadowToast.getTextOfLatestToast());
		assertEquals(kept, server.store.feedback.size());
	}

	@Test
	public void quitAfterConfirmRemovesUserAndOpensLogin() throws Exception {
		View page = openMoreSettings("token-xiaoming");
		AlertDialog confirm = click(page, R.id.quit);
		assertEquals("提示|确认退出吗？", text(confirm));
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		// After confirming, no user is signed in. The login screen starts and the main screen
		// finishes.
		assertTrue(TApi.getInstance().isNotLogin());
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void visitorsQuitButtonIsLoginAndOpensLogin() throws Exception {
		View page = openMoreSettings(null);
		TextView quit = (TextView) page.findViewById(R.id.quit);
		// For a visitor the quit button reads as a login button and opens the login screen with a
		// toast.
		assertEquals("登录", quit.getText().toString());
		quit.performClick();
		assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
		assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void partnerLogosAndRatingRowOpenTheirAddresses() throws Exception {
		View page = openMoreSettings(null);
		ViewGroup logos = (ViewGroup) page.findViewById(R.id.moresetting_page_layout);
		List<String> opened = new ArrayList<>();
		// Each child of the logo layout must open its address with ACTION_VIEW. The addresses are
		// collected in layout order.
		for (int i = 0; i < logos.getChildCount(); i++) {
			logos.getChildAt(i).performClick();
			Intent browse = started();
			assertEquals(Intent.ACTION_VIEW, browse.getAction());
			opened.add(browse.getDataString());
		}
		// The rating row is clicked last, so its address ends the list that is compared.
		page.findViewById(R.id.user_moresetting_prise_container).performClick();
		opened.add(started().getDataString());
		assertEquals(Arrays.asList("http://pk.youku.com/webview/channel/Youku_Paike3.3_xunlei_0126_1028.apk",
				"http://yqzq.cn/app/a/10556", "http://static.appshare.cn/ilisten_tstonghua.apk",
				"http://jz.99.com.cn/apps/jz-wangpan.apk", "http://static.appshare.cn/ihome_tstonghua.apk",
				"http://apk.hiapk.com/html/2013/12/2152119.html?module=256&info=5Xr0i%2BV6O3U%3D"), opened);
	}
}
