/*
 * Robolectric tests of editing the signed-in user's profile and institution profiles, checked
 * against the server's user records. login saves a UserInfo with the given id and token, and each
 * screen is built from an intent whose "url" is a /user/<id> address. Avatar changes start a
 * camera or album request. writePicture puts the chosen picture on the device, and answerCrop
 * checks the crop request and returns a cropped bitmap. save types into an edit screen and
 * confirms it. The server records found by user(id) are what the screens' text is compared with.
 * Institution screens are also checked against the disk cache, which is keyed by the MD5 of their
 * url.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.melnoro.tonghua.activity.InstitutionsDetailActivity;
import com.melnoro.tonghua.activity.InstitutionsEditActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.UserAgeEditActivity;
import com.melnoro.tonghua.activity.UserEditActivity;
import com.melnoro.tonghua.activity.UserIfnoChangeActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.util.HttpManager;
import com.melnoro.tonghua.util.MD5Util;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.UserView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Editing my profile (avatar, nickname, age) and institution profiles. */
public class ProfileEditTest extends ServerCase {

	@Test
	public void userEditChangesAvatarByCameraAndNicknameAndOpensTheAgeScreen() throws Exception {
		// DeviceMedia is registered under the MediaStore authority. The files it records in
		// pictures are where the camera request asks the shot to be written.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		login(1, "token-xiaoming");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.open();
		((ListView) main.findViewById(R.id.channel_list)).performItemClick(null, 0, 0);
		UserView page = main.getUserPage();
		waitFor(() -> "小明".equals(text(page, R.id.user_nick_name)));
		// The user page title's right button opens the edit screen with the intent it starts.
		page.findViewById(R.id.user_top_title).findViewById(R.id.take_photo).performClick();
		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Age is shown as the number followed by 岁, once the profile has loaded.
		waitFor(() -> "5岁".equals(text(edit, R.id.user_setting_page_age_edit)));
		assertEquals("小明", text(edit, R.id.user_setting_page_nick_edit));
		assertEquals(TApplication.getIndexUrl() + "/files/" + user(1).optString("portrait"),
				edit.findViewById(R.id.user_setting_avatar).getTag(AQuery.TAG_URL));

		edit.findViewById(R.id.user_setting_avatar_container).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.user_setting_btn_select_container).getVisibility());
		edit.findViewById(R.id.user_setting_camera_btn).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's result carries no data. The test writes the picture into the last file
		// recorded for the request, and the crop request must then point at that file.
		File shot = DeviceMedia.pictures.get(DeviceMedia.pictures.size() - 1);
		writePicture(shot);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		Bitmap cropped = answerCrop(edit, Uri.fromFile(shot));
		waitFor(() -> "更新头像成功".equals(ShadowToast.getTextOfLatestToast()));
		// The avatar shows the very bitmap the crop answered with.
		assertSame(cropped, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.user_setting_avatar)).getDrawable()).getBitmap());
		String portrait = TApplication.getIndexUrl() + "/files/" + user(1).optString("portrait");
		// The server's portrait now names an uploaded file.
		assertTrue(portrait.contains("upload"));
		// The user page's header shows the new portrait too.
		waitFor(() -> portrait.equals(page.getUserPageHeaderView().getUserAvatar().getTag(AQuery.TAG_URL)));

		edit.findViewById(R.id.user_setting_nick_container).performClick();
		Intent nickIntent = shadowOf(edit).getNextStartedActivity();
		// The nick row opens the change screen with type "nick".
		assertEquals("nick", nickIntent.getStringExtra("type"));
		UserIfnoChangeActivity nick = Robolectric.buildActivity(UserIfnoChangeActivity.class, nickIntent).setup().get();
		save(nick, "明明");
		waitFor(nick::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// After the change, the edit screen, the user page and the server record all hold the new
		// nick.
		assertEquals("明明", text(edit, R.id.user_setting_page_nick_edit));
		assertEquals("明明", text(page, R.id.user_nick_name));
		assertEquals("明明", user(1).optString("nick"));

		edit.findViewById(R.id.user_setting_age_container).performClick();
		Intent age = shadowOf(edit).getNextStartedActivity();
		assertEquals(UserAgeEditActivity.class.getName(), age.getComponent().getClassName());
		// The age row passes the user's own url to the age screen.
		assertEquals(TApplication.getIndexUrl() + "/user/1", age.getStringExtra("url"));
	}

	@Test
	public void ageEditChecksTheEntryPostsTheNumberAndMyEditScreenShowsIt() throws Exception {
		login(2, "token-xiaohong");
		Intent intent = new Intent().putExtra("url", TApplication.getIndexUrl() + "/user/2");
		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, intent).setup().get();
		waitFor(() -> "6岁".equals(text(edit, R.id.user_setting_page_age_edit)));
		edit.findViewById(R.id.user_setting_age_container).performClick();
		// The age screen is started for a result, which the test delivers later.
		Intent ageIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		UserAgeEditActivity age = Robolectric.buildActivity(UserAgeEditActivity.class, ageIntent).setup().get();

		// A single space counts as empty.
		save(age, " ");
		assertEquals("修改信息不能为空", ShadowToast.getTextOfLatestToast());
		// A non-digit entry is refused with the range toast, and the screen stays open.
		save(age, "七岁");
		assertEquals("宝宝年龄必须为0-9的数字", ShadowToast.getTextOfLatestToast());
		assertFalse(age.isFinishing());
		save(age, "7");
		waitFor(age::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(7, user(2).optInt("age"));
		// The edit screen reloads and shows the new age even though the returned result is
		// RESULT_CANCELED.
		shadowOf(edit).receiveResult(ageIntent, Activity.RESULT_CANCELED, null);
		waitFor(() -> "7岁".equals(text(edit, R.id.user_setting_page_age_edit)));
	}

	@Test
	public void institutionDetailShowsTheProfileCutShortAndOfflineTheCachedOne() throws Exception {
		login(1, "token-xiaoming");
		String url = TApplication.getIndexUrl() + "/user/3";
		InstitutionsDetailActivity detail = Robolectric.buildActivity(InstitutionsDetailActivity.class,
				new Intent().putExtra("url", url)).setup().get();
		waitFor(() -> "彩虹幼儿园".equals(text(detail, R.id.institutions_detail_setting_nick_edit)));
		String intro = user(3).optJSONObject("ext_data").optString("intro");
		// The introduction is cut to its first seven characters plus "...".
		assertInstitution(detail, intro.substring(0, 7) + "...");
		// Waits until the profile is stored in the disk cache under the MD5 of its url.
		waitFor(() -> TApplication.diskCacheUtil.getContentFromFile(MD5Util.getMD5String(url)) != null);

		Context app = RuntimeEnvironment.getApplication();
		// Clears the active network and builds a new HttpManager from the application. The second
		// screen must then show the cached profile.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TApplication.httpManager = new HttpManager(app);
		InstitutionsDetailActivity offline = Robolectric.buildActivity(InstitutionsDetailActivity.class,
				new Intent().putExtra("url", url)).setup().get();
		assertInstitution(offline, intro.substring(0, 7) + "...");
	}

	@Test
	public void institutionEditChangesAvatarFromTheAlbumAndEachFieldThroughItsEditScreen() throws Exception {
		login(3, "token-rainbow");
		String url = TApplication.getIndexUrl() + "/user/3";
		ActivityController<InstitutionsEditActivity> screen = Robolectric.buildActivity(InstitutionsEditActivity.class,
				new Intent().putExtra("url", url)).setup();
		InstitutionsEditActivity edit = screen.get();
		waitFor(() -> "彩虹幼儿园".equals(text(edit, R.id.institutions_detail_setting_nick_edit)));
		// The edit screen shows the same fields and the same cut introduction as the detail
		// screen.
		assertInstitution(edit, user(3).optJSONObject("ext_data").optString("intro").substring(0, 7) + "...");

		edit.findViewById(R.id.institutions_detail_setting_avatar_container).performClick();
		// This button starts an ACTION_PICK request to the album.
		edit.findViewById(R.id.institutions_detail_setting_native_btn).performClick();
		Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, album.getAction());
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/kid.png");
		writePicture(picture);
		// The album result carries the picture's file uri, and the crop request must point at that
		// uri.
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Bitmap cropped = answerCrop(edit, Uri.fromFile(picture));
		waitFor(() -> "更新头像成功".equals(ShadowToast.getTextOfLatestToast()));
		assertSame(cropped, ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.institutions_setting_avatar)).getDrawable()).getBitmap());
		// The server's portrait ends with the chosen file's name.
		assertTrue(user(3).optString("portrait").endsWith("kid.png"));

		// Each row is paired by index with the type extra it must send. Every row must also pass
		// the institution's url.
		int[] rows = {R.id.institutions_detail_setting_nick_container, R.id.institutions_detail_setting_contact_container,
				R.id.institutions_detail_setting_address_container, R.id.institutions_detail_setting_qq_container,
				R.id.institutions_detail_setting_email_container, R.id.institutions_detail_setting_more_container};
		String[] types = {"nick", "phone", "address", "qq", "email", "intro"};
		// After the loop, change holds the last intent, which is the intro row's.
		Intent change = null;
		for (int i = 0; i < rows.length; i++) {
			edit.findViewById(rows[i]).performClick();
			change = shadowOf(edit).getNextStartedActivity();
			assertEquals(UserIfnoChangeActivity.class.getName(), change.getComponent().getClassName());
			assertEquals(types[i], change.getStringExtra("type"));
			assertEquals(url, change.getStringExtra("url"));
		}
		UserIfnoChangeActivity intro = Robolectric.buildActivity(UserIfnoChangeActivity.class, change).setup().get();
		save(intro, "我们每天画一幅画，讲一个故事。");
		waitFor(intro::isFinishing);
		assertEquals("我们每天画一幅画，讲一个故事。", text(edit, R.id.institutions_detail_setting_more_edit));
		assertEquals("我们每天画一幅画，讲一个故事。", user(3).optJSONObject("ext_data").optString("intro"));

		// a closed screen hears no more changes
		screen.destroy();
		// The same intro intent is used again after the edit screen was destroyed. The destroyed
		// screen keeps the earlier text.
		UserIfnoChangeActivity later = Robolectric.buildActivity(UserIfnoChangeActivity.class, change).setup().get();
		save(later, "欢迎小朋友来画画。");
		waitFor(later::isFinishing);
		assertEquals("我们每天画一幅画，讲一个故事。", text(edit, R.id.institutions_detail_setting_more_edit));
	}

	@Test
	public void institutionScreensWithTheServerDownAndNothingCachedCloseTheirDialog() throws Exception {
		login(3, "token-rainbow");
		String url = TApplication.getIndexUrl() + "/user/3";
		Intent intent = new Intent().putExtra("url", url);
		// Clearing the cache and stopping the server leaves these screens nothing to show. The
		// finally block starts a new server and stores it in the shared field.
		TApplication.diskCacheUtil.clear(url);
		server.stop();
		try {
			for (Class<? extends Activity> screen : Arrays.asList(InstitutionsDetailActivity.class, InstitutionsEditActivity.class)) {
				// Reset for each screen, so the wait only sees that screen's toast.
				ShadowToast.reset();
				Robolectric.buildActivity(screen, intent).setup();
				waitFor(() -> "你的网络不给力!".equals(ShadowToast.getTextOfLatestToast()));
				// The loading dialog is closed after the failure.
				assertFalse(ShadowDialog.getLatestDialog().isShowing());
			}
		} finally {
			server = StubServer.start(80);
		}
	}

	@Test
	public void reopenedInstitutionScreensShowTheNewProfileNotTheCachedOne() throws Exception {
		login(3, "token-rainbow");
		Intent intent = new Intent().putExtra("url", TApplication.getIndexUrl() + "/user/3");
		InstitutionsDetailActivity first = Robolectric.buildActivity(InstitutionsDetailActivity.class, intent).setup().get();
		waitFor(() -> "彩虹幼儿园".equals(text(first, R.id.institutions_detail_setting_nick_edit)));
		waitFor(() -> TApplication.diskCacheUtil.getContentFromFile(MD5Util.getMD5String(intent.getStringExtra("url"))) != null);
		// The phone is changed on the server after the first screen cached the profile. Both new
		// screens must show the new number rather than the cached one.
		user(3).optJSONObject("ext_data").put("phone", "010-88886666");

		InstitutionsEditActivity edit = Robolectric.buildActivity(InstitutionsEditActivity.class, intent).setup().get();
		InstitutionsDetailActivity detail = Robolectric.buildActivity(InstitutionsDetailActivity.class, intent).setup().get();
		waitFor(() -> "010-88886666".equals(text(edit, R.id.institutions_detail_setting_contact_edit))
				&& "010-88886666".equals(text(detail, R.id.institutions_detail_setting_contact_edit)));
	}

	@Test
	public void aChangeRefusedOrEmptyKeepsTheEditScreenOpen() throws Exception {
		login(1, "token-xiaoming");
		// User 1 tries to change user 3's phone. The server refuses, and the screen stays open
		// with the failure toast.
		Intent intent = new Intent().putExtra("url", TApplication.getIndexUrl() + "/user/3").putExtra("type", "phone");
		UserIfnoChangeActivity change = Robolectric.buildActivity(UserIfnoChangeActivity.class, intent).setup().get();
		save(change, "");
		assertEquals("修改信息不能为空", ShadowToast.getTextOfLatestToast());
		save(change, "010-12345678");
		waitFor(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(change.isFinishing());
		assertFalse("010-12345678".equals(user(3).optJSONObject("ext_data").optString("phone")));
		// The age screen with the same intent is also refused, and user 3's age stays as it was.
		int age = user(3).optInt("age");
		UserAgeEditActivity ageScreen = Robolectric.buildActivity(UserAgeEditActivity.class, intent).setup().get();
		ShadowToast.reset();
		save(ageScreen, "7");
		waitFor(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ageScreen.isFinishing());
		assertEquals(age, user(3).optInt("age"));
	}

	@Test
	public void aRefusedAvatarUploadSaysSoAndClosesTheScreen() throws Exception {
		// Keeps the portrait, so the test can show that it is unchanged after the refused upload.
		String portrait = user(1).optString("portrait");
		// With this token the upload is refused. The screen closes with the failure toast.
		login(1, "token-expired");
		Intent intent = new Intent().putExtra("url", TApplication.getIndexUrl() + "/user/1");
		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class, intent).setup().get();
		edit.findViewById(R.id.user_setting_avatar_container).performClick();
		edit.findViewById(R.id.user_setting_native_btn).performClick();
		Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/me.png");
		writePicture(picture);
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		answerCrop(edit, Uri.fromFile(picture));
		waitFor(edit::isFinishing);
		assertEquals("更新头像失败", ShadowToast.getTextOfLatestToast());
		assertEquals(portrait, user(1).optString("portrait"));
	}

	@Test
	public void aCropAnsweredAfterTheScreenWasRecreatedIsUploaded() throws Exception {
		login(2, "token-xiaohong");
		ActivityController<UserEditActivity> screen = Robolectric.buildActivity(UserEditActivity.class,
				new Intent().putExtra("url", TApplication.getIndexUrl() + "/user/2")).setup();
		// A picture is picked from the album, and then the screen is recreated while the crop is
		// open.
		screen.get().findViewById(R.id.user_setting_native_btn).performClick();
		Intent album = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/hong.png");
		writePicture(picture);
		shadowOf(screen.get()).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// the device drops the screen while its crop screen is open
		screen.recreate();
		// The crop's answer reaches the recreated instance, which never started the crop itself.
		// The upload still uses the picture chosen before recreation, as the portrait's file name
		// shows.
		shadowOf(screen.get()).callOnActivityResult(3, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
		waitFor(() -> "更新头像成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(user(2).optString("portrait").endsWith("hong.png"));
	}

	/** The device's crop screen: checks the app's request and answers with a cropped picture. */
	private static Bitmap answerCrop(Activity activity, Uri source) {
		// The next request started for a result must be the crop request for the chosen picture.
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(source, crop.getData());
		// The request asks for an output width of 320. The answer is a 320 by 320 bitmap filled
		// with one color.
		assertEquals(320, crop.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		return cropped;
	}

	/** The camera or the album: a picture on the device. */
	private static void writePicture(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A 64 by 48 picture is written as PNG at quality 100. mkdirs first creates folders such
		// as DCIM.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xffcc6633);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Types the value into an edit screen and presses its title's confirm button. */
	private static void save(Activity screen, String value) {
		((EditText) screen.findViewById(R.id.userinfo_edit_info)).setText(value);
		screen.findViewById(R.id.userinfo_edit_top_title).findViewById(R.id.take_photo).performClick();
	}

	/** The screen shows the institution's fields as the server holds them, with this (cut) introduction. */
	private static void assertInstitution(Activity screen, String intro) {
		// Compares each shown field with the server's ext_data. The introduction is compared with
		// the cut text the caller passes.
		JSONObject ext = user(3).optJSONObject("ext_data");
		assertEquals(ext.optString("phone"), text(screen, R.id.institutions_detail_setting_contact_edit));
		assertEquals(ext.optString("address"), text(screen, R.id.institutions_detail_setting_address_edit));
		assertEquals(ext.optString("qq"), text(screen, R.id.institutions_detail_setting_qq_edit));
		assertEquals(ext.optString("email"), text(screen, R.id.institutions_detail_setting_email_edit));
		assertEquals(intro, text(screen, R.id.institutions_detail_setting_more_edit));
	}

	/**
	 * Finds the server record by its _id. A missing id fails the test with an AssertionError.
	 */
	private static JSONObject user(int id) {
		for (JSONObject user : server.store.users) {
			if (user.optInt("_id") == id) {
				return user;
			}
		}
		throw new AssertionError("no user " + id);
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window from the decor view.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Signs in as the server's user with this id and token, as AuthActivity saves a sign-in. */
	private static void login(int id, String token) {
		// Resets the API's UI message handler, then replaces any saved user with this one. The
		// user url is the /user/<id> address that the screens load.
		TApi.getInstance().getUiMsgHandler().reset();
		UserInfo info = new UserInfo();
		info.set_id(String.valueOf(id));
		info.setNick(user(id).optString("nick"));
		info.setToken(token);
		info.setUser_url(TApplication.getIndexUrl() + "/user/" + id);
		UICore.getInstance().removeUserInfo();
		UICore.getInstance().saveUserInfo(info);
	}
}
