/*
 * Robolectric tests that drive the app's publishing screens end to end against a local server,
 * playing the camera, gallery, media store and microphone from the test side. Each test starts
 * from a signed-in MainActivity kept in main, and from an empty DeviceMedia.pictures list, so list
 * indexes follow the order in which picture(name) created files. Helpers such as camera, gallery
 * and next consume the activities an activity started, in the order they were started, so each
 * must be called after the click that starts the matching screen. Uploads and creations are
 * checked on the server's store, and a publish is counted as done only once the success dialog
 * shows too.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.melnoro.tonghua.activity.AlbumActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.PublishActivity;
import com.melnoro.tonghua.activity.PublishMulPicActivity;
import com.melnoro.tonghua.activity.PublishPicBrowerActivity;
import com.melnoro.tonghua.activity.PublishPlayActivity;
import com.melnoro.tonghua.activity.PublishSelectActivity;
import com.melnoro.tonghua.activity.SelectedPicBrowerActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.HomePageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Publishing from the home screen: one picture or several with a voice, the album, recording, uploads and the
 * retry banner. The camera, the gallery, the media store and the microphone are the device's part: the test
 * plays them (a picture file, a content Uri, the recording written where AudioRecorder was told to).
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PublishTest extends ServerCase {

	/**
	 * The home screen every test starts from; dialogs, banners and detail intents from background
	 * publishes are looked up on it.
	 */
	private MainActivity main;

	/** A fresh start of the app, signed in as 小明 (id 1). */
	@Before
	public void start() throws Exception {
		// Runs the @After cleanup first as well, so a test starts with a valid token and no kept
		// audio path even if the previous run stopped early.
		reset();
		// Emptied so that pictures.get(0) is always the first picture the current test created.
		DeviceMedia.pictures.clear();
		// Registers the fake media store under the real authority, so the app's queries and the
		// content Uris from picture(name) resolve against it.
		Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
		UserInfo user = new UserInfo();
		user.set_id("1");
		user.setToken("token-xiaoming");
		UICore.getInstance().saveUserInfo(user);
		// Built only after the user is saved, so the activity starts already signed in.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** 小明's token is valid again and no recording is kept. */
	@After
	public void reset() throws Exception {
		// Tests that refuse requests by swapping the token rely on this to leave the first user
		// usable for the next test.
		server.store.users.get(0).put("token", "token-xiaoming");
		// A static field that would otherwise carry a recording from one test into the next.
		SelectedPicBrowerActivity.audioPath = null;
	}

	/** A JPEG of 800x600 whose EXIF says it was taken turned by 90 degrees. */
	private static void picture(OutputStream out) throws Exception {
		// ImageIO encodes a plain black frame; the EXIF segment is then spliced in by hand.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] data = jpeg.toByteArray();
		// The first two bytes are the JPEG start marker, which must stay first; the extra segment
		// goes right after it and before the rest of the encoder output.
		out.write(data, 0, 2);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 });
		out.write(data, 2, data.length - 2);
		// Closes the stream it was given, so callers hand over a freshly opened stream and must
		// not use it afterwards.
		out.close();
	}

	/** A picture on the device, in its media store. */
	private static Uri picture(String name) throws Exception {
		// Written to the public pictures directory, so the same name in two calls overwrites one
		// file at one path.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
		file.getParentFile().mkdirs();
		picture(new FileOutputStream(file));
		// The returned content Uri is what a gallery pick hands back; the file is also appended to
		// DeviceMedia.pictures.
		return DeviceMedia.add(file);
	}

	/** The device's screen that the app started for a result (the started activities are one list for all). */
	private static ShadowActivity.IntentForResult forResult(Activity activity) {
		// Discards the plain entry first; without this a later getNextStartedActivity would return
		// the camera or gallery intent instead of the screen the app opens after the answer.
		shadowOf(activity).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The camera: takes a picture into the intent's EXTRA_OUTPUT and answers the app's request. */
	private static void camera(Activity activity, int request) throws Exception {
		ShadowActivity.IntentForResult started = forResult(activity);
		Intent camera = started.intent;
		// The request code tells which caller asked, for example 0 from the publish selector's
		// single picture and 3 from its several-pictures path.
		assertEquals(request, started.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes through the app's own output Uri, as a real camera would, before the result
		// arrives, so the app finds a full picture when it handles RESULT_OK.
		picture(activity.getContentResolver().openOutputStream(output));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** The gallery: answers the app's pick with the picture's content Uri. */
	private static void gallery(Activity activity, Uri picture) {
		ShadowActivity.IntentForResult started = forResult(activity);
		// Every gallery pick checked here uses request code 1.
		assertEquals(1, started.requestCode);
		Intent pick = started.intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** Starts the activity the given one started last, as the system would. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails fast if the app opened a different screen than the test expects, before building
		// anything.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Passing the recorded intent keeps the extras and data the app put in it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void click(View view) {
		view.performClick();
		// Click handlers may post work; idling the main looper runs it before the test checks the
		// result.
		ShadowLooper.idleMainLooper();
	}

	private static void title(Activity activity, int titleId, boolean right) {
		// Title bars share one layout, where take_photo is the right-hand action and user_flip the
		// left-hand back button.
		click(activity.findViewById(titleId).findViewById(right ? R.id.take_photo : R.id.user_flip));
	}

	private static void tap(AdapterView<?> grid, int position) {
		// The view argument is null, so item click listeners under test must not rely on the
		// clicked view.
		grid.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static File voice() {
		// The fixed name under FileUtil.VOICE_PATH that the recording helpers and book() write to
		// and check.
		return new File(FileUtil.VOICE_PATH + "voice.amr");
	}

	/** Holds the record button while the microphone writes the recording, for the given time. */
	private static void record(View button, long millis) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Coordinates 1,1 land inside the button; down and up share the same down time so they
		// form one gesture.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		// Written only after the press has been handled, standing in for what the microphone would
		// produce while held.
		writeVoice();
		// Lets real time pass rather than only the looper clock, idling every 20 ms so work posted
		// during the hold keeps running; a 1500 ms hold is about 75 rounds.
		for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end;) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The recording dialog must be up during the hold and gone after release; both checks fail
		// the test otherwise.
		assertTrue(dialog.isShowing());
		// The up event is stamped millis after the down, so a 300 ms hold and a 1500 ms hold fall
		// on either side of the one-second limit tested below.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	/** A recording in the place AudioRecorder writes to, which the device's player can play for 2 s. */
	private static void writeVoice() throws Exception {
		Files.createDirectories(voice().toPath().getParent());
		Files.write(voice().toPath(), "#!AMR\nvoice".getBytes());
		// Gives the shadow player a 2000 ms duration and no preparation delay, so playback ends
		// after two seconds of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice().getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	private static int drawableRes(ImageView image) {
		// Compares by the resource the drawable came from, which is how the play icon's state is
		// checked.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// Depth-first in child order, root first; returns the first match, or null when nothing in
		// the tree is of that type.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The work the server keeps after the given number, once the app has been told it is published. */
	private static JSONObject published(int before) throws Exception {
		// The success dialog is required as well as the new item, so the app has handled the
		// answer before the item is returned.
		waitFor(() -> server.store.items.size() > before && successDialog() != null);
		// Index before is the first item added after the count was taken, for example 7 when the
		// store held items 0 to 6.
		return server.store.items.get(before);
	}

	/** The success dialog's "view it" opens the work's detail. */
	private void opensDetail(JSONObject item) {
		click(successDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(TimelineDetailItemActivity.class.getName(), detail.getComponent().getClassName());
		// The detail href must end with the new item's server id.
		assertTrue(detail.getStringExtra("href").endsWith("/item/" + item.optInt("_id")));
	}

	private static AlertDialog successDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Matched by its message among every shown dialog, so an older success dialog from an
			// earlier publish in the same test would be found first.
			if (dialog instanceof AlertDialog && "发布成功,是否查看".equals(shadowOf((AlertDialog) dialog).getMessage())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static List<Object> items(AdapterView<?> grid) {
		List<Object> items = new ArrayList<>();
		// Includes any tile rows such as the "camera_default" add tile, so assertions see exactly
		// what the grid shows.
		for (int i = 0; i < grid.getCount(); i++) {
			items.add(grid.getItemAtPosition(i));
		}
		return items;
	}

	/** A file the server serves, as the app's home list would load it. */
	private static byte[] served(String name) throws Exception {
		try (InputStream in = new URL("http://api.storyapp.example/tonghua/files/" + name).openStream()) {
			// Comparing these bytes with the device file shows the upload reached the server byte
			// for byte.
			return in.readAllBytes();
		}
	}

	/** The book screen with two pictures of the device and a recorded voice, as SelectedPicBrowerActivity opens it. */
	private PublishMulPicActivity book(String description) throws Exception {
		ArrayList<String> pictures = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Creates f0.jpg and f1.jpg, which are indexes 0 and 1 of DeviceMedia.pictures when
			// book() is the first to add pictures in a test.
			picture("f" + i + ".jpg");
			pictures.add(DeviceMedia.pictures.get(i).getPath());
		}
		// The voice file must exist before the activity starts, since its path is passed in as
		// audioPath.
		writeVoice();
		PublishMulPicActivity book = Robolectric.buildActivity(PublishMulPicActivity.class, new Intent(main, PublishMulPicActivity.class)
				.putExtra("dataList", pictures).putExtra("audioPath", voice().getPath())).setup().get();
		EditText text = book.findViewById(R.id.edit_book_desc);
		text.setText(description);
		return book;
	}

	private PublishSelectActivity publishSelect() {
		title(main, R.id.homepage_top_title, true);
		return next(main, PublishSelectActivity.class);
	}

	@Test
	public void publishSelectLeadsFromEachSourceToItsScreen() throws Exception {
		// Each source is tried in turn; a choice hides the source buttons again, and cancel hides
		// them without starting anything.
		PublishSelectActivity select = publishSelect();
		View buttons = select.findViewById(R.id.btn_select_container);
		click(select.findViewById(R.id.single_pic));
		assertEquals(View.VISIBLE, buttons.getVisibility());
		click(select.findViewById(R.id.cancel_btn));
		assertEquals(View.GONE, buttons.getVisibility());

		click(select.findViewById(R.id.single_pic));
		click(select.findViewById(R.id.camera_btn));
		assertEquals(View.GONE, buttons.getVisibility());
		// Request code 0 is the single-picture camera; the screen opened next gets the publish.png
		// file the camera wrote into.
		camera(select, 0);
		assertEquals(Uri.fromFile(new File(FileUtil.getPublishFile(), "publish.png")),
				shadowOf(select).getNextStartedActivity().getData());

		Uri gallery = picture("a.jpg");
		click(select.findViewById(R.id.single_pic));
		click(select.findViewById(R.id.pic_btn));
		gallery(select, gallery);
		assertEquals(gallery, next(select, PublishActivity.class).getIntent().getData());

		click(select.findViewById(R.id.multi_pic));
		click(select.findViewById(R.id.camera_btn));
		// Request code 3 is the several-pictures camera, which leads to the picture browser
		// holding one non-empty file.
		camera(select, 3);
		Intent several = shadowOf(select).getNextStartedActivity();
		assertEquals(SelectedPicBrowerActivity.class.getName(), several.getComponent().getClassName());
		ArrayList<String> taken = several.getStringArrayListExtra("dataList");
		assertEquals(1, taken.size());
		assertTrue(new File(taken.get(0)).length() > 0);

		click(select.findViewById(R.id.multi_pic));
		click(select.findViewById(R.id.pic_btn));
		// The album receives the list taken so far, so earlier pictures stay chosen.
		assertEquals(taken, next(select, AlbumActivity.class).getIntent().getStringArrayListExtra("dataList"));

		title(select, R.id.publish_pic_select_top_title, false);
		assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void onePicturePublishesWithItsVoice() throws Exception {
		PublishSelectActivity select = publishSelect();
		click(select.findViewById(R.id.single_pic));
		click(select.findViewById(R.id.pic_btn));
		gallery(select, picture("b.jpg"));
		PublishActivity publish = next(select, PublishActivity.class);
		ImageView pic = publish.findViewById(R.id.record_pic);
		// The 800 by 600 landscape file is expected as a 300 by 400 portrait drawable.
		assertEquals(300, pic.getDrawable().getIntrinsicWidth());
		assertEquals(400, pic.getDrawable().getIntrinsicHeight());

		title(publish, R.id.record_top_title, true);
		// Publishing before any recording is refused with a toast and nothing is sent.
		assertEquals("请先录音", toast());
		record(publish.findViewById(R.id.publish_record_btn), 1500);
		ImageView play = publish.findViewById(R.id.publish_play_animation);
		assertEquals(View.VISIBLE, publish.findViewById(R.id.publish_play_container).getVisibility());
		click(play);
		assertEquals(R.drawable.play_animation, drawableRes(play));
		// Two seconds matches the duration given to the voice in writeVoice, so playback ends and
		// the icon returns to the play image.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(R.drawable.ic_play3, drawableRes(play));

		int items = server.store.items.size();
		title(publish, R.id.record_top_title, true);
		assertEquals("正在后台发布", toast());
		assertEquals(MainActivity.class.getName(), shadowOf(publish).getNextStartedActivity().getComponent().getClassName());
		JSONObject item = published(items);
		assertEquals(1, item.optInt("owner"));
		assertEquals("item", item.optString("type"));
		// The served image is the device file unchanged, bytes included.
		assertArrayEquals(Files.readAllBytes(DeviceMedia.pictures.get(0).toPath()), served(item.optJSONArray("images").optString(0)));
		opensDetail(item);
	}

	@Test
	public void publishPlayShowsPlaysAndPublishesThePictureWithTheVoice() throws Exception {
		writeVoice();
		Intent intent = new Intent(main, PublishPlayActivity.class).setData(picture("c.jpg")).putExtra("audioPath", voice().getPath());
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the app creates, so the test can check the one the play
		// button used.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		PublishPlayActivity play = Robolectric.buildActivity(PublishPlayActivity.class, intent).setup().get();
		assertEquals(400, ((ImageView) play.findViewById(R.id.publish_single_pic)).getDrawable().getIntrinsicHeight());
		click(play.findViewById(R.id.publish_single_play_btn));
		assertEquals(DataSource.toDataSource(voice().getPath()), shadowOf(players.get(0)).getDataSource());
		assertTrue(players.get(0).isPlaying());

		int items = server.store.items.size();
		title(play, R.id.publish_single_top_title, true);
		published(items);
	}

	@Test
	public void publishScreensLeaveTheMessageBusWhenClosed() throws Exception {
		// Both single-picture screens are checked the same way, with the "dispatch" argument
		// passed to the shared helper.
		leavesTheBus(Robolectric.buildActivity(PublishActivity.class,
				new Intent(main, PublishActivity.class).setData(picture("j.jpg"))).setup(), "dispatch");
		leavesTheBus(Robolectric.buildActivity(PublishPlayActivity.class,
				new Intent(main, PublishPlayActivity.class).setData(picture("k.jpg"))).setup(), "dispatch");
	}

	@Test
	public void severalPicturesTakeCameraAndAlbumThenNeedAVoice() throws Exception {
		picture("d0.jpg");
		picture("d1.jpg");
		String first = DeviceMedia.pictures.get(0).getPath();
		SelectedPicBrowerActivity pictures = Robolectric.buildActivity(SelectedPicBrowerActivity.class,
				new Intent(main, SelectedPicBrowerActivity.class).putExtra("dataList", new ArrayList<>(Arrays.asList(first))))
				.setup().get();
		AdapterView<?> grid = pictures.findViewById(R.id.select_pic_grid);
		View buttons = pictures.findViewById(R.id.up_btn_select_container);
		// The grid shows the passed pictures followed by the "camera_default" add tile.
		assertEquals(Arrays.asList(first, "camera_default"), items(grid));
		tap(grid, 0);
		// Tapping a picture leaves the source buttons hidden; only the add tile shows them.
		assertEquals(View.GONE, buttons.getVisibility());
		tap(grid, 1);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		click(pictures.findViewById(R.id.up_camera_btn));
		// Request code 1 is this screen's camera; the taken file is inserted before the add tile.
		camera(pictures, 1);
		String taken = (String) grid.getItemAtPosition(1);
		assertEquals(Arrays.asList(first, taken, "camera_default"), items(grid));

		tap(grid, 2);
		click(pictures.findViewById(R.id.up_pic_btn));
		ShadowActivity.IntentForResult request = forResult(pictures);
		// The album is opened for result with request code 8 and is built from that very intent,
		// so it sees the current list.
		assertEquals(8, request.requestCode);
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, request.intent).setup().get();
		tap(album.findViewById(R.id.myGrid), 1);
		click(album.findViewById(R.id.ok_button));
		// Hands the album's own result back to the browser, as the system would when it finishes.
		shadowOf(pictures).receiveResult(request.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		assertEquals(Arrays.asList(first, taken, DeviceMedia.pictures.get(1).getPath(), "camera_default"), items(grid));

		title(pictures, R.id.up_multi_pic_top_title, true);
		// A recording is required before going on, so the first attempt only toasts.
		assertEquals("请先录音", toast());
		record(pictures.findViewById(R.id.up_page_record_btn), 1500);
		title(pictures, R.id.up_multi_pic_top_title, true);
		Intent publish = shadowOf(pictures).getNextStartedActivity();
		assertEquals(PublishMulPicActivity.class.getName(), publish.getComponent().getClassName());
		// The list passed on leaves out the add tile and keeps the order shown in the grid.
		assertEquals(Arrays.asList(first, taken, DeviceMedia.pictures.get(1).getPath()), publish.getStringArrayListExtra("dataList"));
		assertEquals(voice().getPath(), publish.getStringExtra("audioPath"));
	}

	@Test
	public void severalPicturesKeepTheAddTileAfterGoingOnOrIntoTheAlbumAndBack() throws Exception {
		picture("g0.jpg");
		picture("g1.jpg");
		PublishSelectActivity select = publishSelect();
		click(select.findViewById(R.id.multi_pic));
		click(select.findViewById(R.id.pic_btn));
		AlbumActivity album = next(select, AlbumActivity.class);
		tap(album.findViewById(R.id.myGrid), 0);
		tap(album.findViewById(R.id.myGrid), 1);
		click(album.findViewById(R.id.ok_button));
		SelectedPicBrowerActivity pictures = next(album, SelectedPicBrowerActivity.class);
		AdapterView<?> grid = pictures.findViewById(R.id.select_pic_grid);
		record(pictures.findViewById(R.id.up_page_record_btn), 1500);
		title(pictures, R.id.up_multi_pic_top_title, true);
		// Two album picks plus a recording lead to the book screen with exactly those two
		// pictures.
		assertEquals(2, next(pictures, PublishMulPicActivity.class).getIntent().getStringArrayListExtra("dataList").size());
		// back from the book, then into the album by the title and back out of it without a choice
		title(pictures, R.id.up_multi_pic_top_title, false);
		// The album is opened for result with the two chosen pictures.
		ShadowActivity.IntentForResult request = forResult(pictures);
		assertEquals(2, request.intent.getStringArrayListExtra("dataList").size());
		// A cancelled album must leave the list and its add tile as they were.
		shadowOf(pictures).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		tap(grid, 2);
		assertEquals(View.VISIBLE, pictures.findViewById(R.id.up_btn_select_container).getVisibility());
		click(pictures.findViewById(R.id.up_camera_btn));
		// Request code 2 here; afterwards the grid holds three pictures and the add tile is still
		// last at position 3.
		camera(pictures, 2);
		assertEquals(4, grid.getCount());
		assertEquals("camera_default", grid.getItemAtPosition(3));
	}

	@Test
	public void albumTicksUpToFivePicturesAndHandsThemOn() throws Exception {
		for (int i = 0; i < 6; i++) {
			picture("e" + i + ".jpg");
		}
		PublishSelectActivity select = publishSelect();
		click(select.findViewById(R.id.multi_pic));
		click(select.findViewById(R.id.pic_btn));
		AlbumActivity album = next(select, AlbumActivity.class);
		AdapterView<?> grid = album.findViewById(R.id.myGrid);
		// The album lists the newest picture first, so position 0 is index 5, the last one
		// created.
		assertEquals(DeviceMedia.pictures.get(5).getPath(), grid.getItemAtPosition(0));
		for (int i = 0; i < 6; i++) {
			// Taps positions 0 to 5: the first five tick indexes 5 down to 1, the sixth is refused
			// with the toast.
			tap(grid, i);
		}
		assertEquals("最多只能选择5张图片", toast());
		// Unticking position 0 frees a place, which position 5, the oldest picture at index 0,
		// then takes.
		tap(grid, 0);
		tap(grid, 5);
		click(album.findViewById(R.id.ok_button));
		// Confirming closes the album and opens the browser in its place.
		assertTrue(album.isFinishing());
		SelectedPicBrowerActivity pictures = next(album, SelectedPicBrowerActivity.class);
		List<String> chosen = new ArrayList<>();
		for (int i = 4; i >= 0; i--) {
			chosen.add(DeviceMedia.pictures.get(i).getPath());
		}
		// The five follow album order, indexes 4, 3, 2, 1, 0, and no add tile is shown with five
		// pictures.
		assertEquals(chosen, items(pictures.findViewById(R.id.select_pic_grid)));
	}

	@Test
	public void bookPublishesEveryPictureWithTheVoiceAndTheDescription() throws Exception {
		HomePageView home = find(main.getWindow().getDecorView(), HomePageView.class);
		ListView timeline = home.findViewById(R.id.timeline_list);
		// The timeline must have loaded before the publish, so the new work's appearance at its
		// top can be checked.
		waitFor(() -> timeline.getVisibility() == View.VISIBLE);
		PublishMulPicActivity book = book("我的绘本");
		AdapterView<?> grid = book.findViewById(R.id.select_pic_grid);
		assertEquals(2, grid.getCount());
		((EditText) book.findViewById(R.id.edit_book_desc)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Tapping a picture opens the page browser.
		tap(grid, 1);
		PublishPicBrowerActivity browser = next(book, PublishPicBrowerActivity.class);
		ViewPager pager = browser.findViewById(R.id.publish_mul_page_viewpager);
		ViewGroup dots = browser.findViewById(R.id.publish_mul_page_dots_container);
		assertEquals(2, pager.getAdapter().getCount());
		// The dots follow the pager: page 1 shows the second dot focused and the first normal.
		pager.setCurrentItem(1);
		assertEquals(R.drawable.dot_normal, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.dot_focus, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		title(browser, R.id.mul_pic_brower_top_title, false);
		assertTrue(browser.isFinishing());

		click(book.findViewById(R.id.publish_mul_play_btn));
		Dialog playing = ShadowDialog.getLatestDialog();
		assertTrue(playing.isShowing());
		// Three seconds covers the voice's two, after which the playing dialog closes.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(playing.isShowing());

		int items = server.store.items.size(), uploads = server.store.uploads.size();
		title(book, R.id.publish_multi_pic_top_title, true);
		// Pressed twice; the upload count checked below is still only three more, the two pictures
		// and the voice.
		title(book, R.id.publish_multi_pic_top_title, true);
		assertEquals("正在后台发布", toast());
		assertEquals(MainActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		JSONObject created = published(items);
		assertEquals(uploads + 3, server.store.uploads.size());
		assertEquals("book", created.optString("type"));
		assertEquals("我的绘本", created.optString("note"));
		assertArrayEquals(Files.readAllBytes(DeviceMedia.pictures.get(1).toPath()), served(created.optJSONArray("images").optString(1)));
		// The first image keeps the device file's name.
		assertTrue(created.optJSONArray("images").optString(0).endsWith("f0.jpg"));
		// The new work appears first on the home timeline, right after its header rows.
		assertEquals(created.optInt("_id"), ((JSONObject) timeline.getItemAtPosition(timeline.getHeaderViewsCount())).optInt("_id"));
		opensDetail(created);
	}

	@Test
	public void failedBookPublishShowsTheRetryBannerWhoseReloadPublishesTheKeptFiles() throws Exception {
		publishSelect(); // a new publish from the home screen: its failure is told
		PublishMulPicActivity book = book("重试的绘本");
		JSONObject user = server.store.users.get(0);
		int items = server.store.items.size(), uploads = server.store.uploads.size();
		// Clicked without idling the looper, so the upload runs in the background while the test
		// waits below.
		book.findViewById(R.id.publish_multi_pic_top_title).findViewById(R.id.take_photo).performClick();
		// the uploads are taken; the creation, sent when the app hears of them, is refused
		for (int i = 0; i < 300 && server.store.uploads.size() < uploads + 3; i++) {
			Thread.sleep(10);
		}
		// Revoking the token now lets the uploads through but refuses the creation that follows
		// them.
		user.put("token", "revoked");
		waitFor(() -> main.findViewById(R.id.homepage_publish_barner).getVisibility() == View.VISIBLE);
		assertEquals("发布失败0", toast());
		assertEquals(items, server.store.items.size());
		// The banner shows the first picture of the failed work.
		assertNotNull(((ImageView) main.findViewById(R.id.publish_first_img)).getDrawable());
		user.put("token", "token-xiaoming");

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A new main screen shows the same banner, so the failed publish is kept beyond one
		// activity.
		assertEquals(View.VISIBLE, again.findViewById(R.id.homepage_publish_barner).getVisibility());
		click(again.findViewById(R.id.up_flags));
		// Dismissing it with up_flags hides it, and a later main screen no longer shows it.
		assertEquals(View.GONE, again.findViewById(R.id.homepage_publish_barner).getVisibility());
		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, later.findViewById(R.id.homepage_publish_barner).getVisibility());

		// Reload on the first main screen still publishes, from the files kept when the publish
		// failed.
		click(main.findViewById(R.id.up_reload));
		assertEquals(View.GONE, main.findViewById(R.id.homepage_publish_barner).getVisibility());
		JSONObject created = published(items);
		assertEquals("重试的绘本", created.optString("note"));
		assertArrayEquals(Files.readAllBytes(DeviceMedia.pictures.get(0).toPath()), served(created.optJSONArray("images").optString(0)));
		// The voice, too, is served as the very file recorded.
		assertArrayEquals(Files.readAllBytes(voice().toPath()), served(created.optString("audio")));
	}

	@Test
	public void slowAnswerToTheCreationStillPublishes() throws Exception {
		PublishMulPicActivity book = book("慢的绘本");
		int items = server.store.items.size(), uploads = server.store.uploads.size();
		book.findViewById(R.id.publish_multi_pic_top_title).findViewById(R.id.take_photo).performClick();
		// Set after the click, while the uploads are already running.
		AjaxCallback.setReuseHttpClient(true); // AQuery's shared client is made anew, as in a process where TApi came first
		for (int i = 0; i < 300 && server.store.uploads.size() < uploads + 3; i++) {
			Thread.sleep(10);
		}
		// Holding the store's monitor keeps the server from answering, while the looper is idled
		// so the app's main thread goes on working.
		synchronized (server.store) { // the server takes 1.5 s to answer the creation
			for (int i = 0; i < 150; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
		}
		// The creation still completes once the server answers.
		assertEquals("慢的绘本", published(items).optString("note"));
	}

	@Test
	public void bookWhosePictureOrVoiceCannotBeCopiedFailsThePublish() throws Exception {
		// Round 0 deletes the first picture, round 1 the voice; book() rewrites f0.jpg at the same
		// path, so only the voice is missing in round 1.
		for (int gone = 0; gone < 2; gone++) {
			publishSelect(); // a new publish from the home screen: its failure is told
			PublishMulPicActivity book = book("");
			Files.delete((gone == 0 ? DeviceMedia.pictures.get(0) : voice()).toPath());
			// Cleared so a toast left from before cannot satisfy the wait.
			ShadowToast.reset();
			book.findViewById(R.id.publish_multi_pic_top_title).findViewById(R.id.take_photo).performClick();
			waitFor(() -> "发布失败1".equals(toast()));
		}
	}

	@Test
	public void photoMenuLeadsThroughTheMainScreenToPublish() throws Exception {
		HomePageView home = find(main.getWindow().getDecorView(), HomePageView.class);
		home.showPhotoMenu(main);
		ShadowLooper.idleMainLooper();
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		// Menu item 0 is the camera and item 1 the local album; each leads to the publish screen
		// with its picture.
		assertEquals("拍照", menu.getItemAtPosition(0));
		tap(menu, 0);
		camera(main, 0);
		assertEquals(Uri.fromFile(new File(FileUtil.getPublishFile(), "publish.png")), next(main, PublishActivity.class).getIntent().getData());

		home.showPhotoMenu(main);
		ShadowLooper.idleMainLooper();
		menu = ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		assertEquals("本地相册", menu.getItemAtPosition(1));
		tap(menu, 1);
		Uri picture = picture("g.jpg");
		gallery(main, picture);
		assertEquals(picture, next(main, PublishActivity.class).getIntent().getData());
	}

	@Test
	public void recordingShorterThanASecondIsRefused() throws Exception {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
				new Intent(main, PublishActivity.class).setData(picture("h.jpg"))).setup().get();
		// A 300 ms hold is below the one-second minimum, so no voice is kept and the play controls
		// stay hidden.
		record(publish.findViewById(R.id.publish_record_btn_container), 300);
		assertEquals("录音时间太短,请重录", toast());
		assertFalse(publish.findViewById(R.id.publish_play_container).isShown());
		title(publish, R.id.record_top_title, true);
		assertEquals("请先录音", toast());

		SelectedPicBrowerActivity pictures = Robolectric.buildActivity(SelectedPicBrowerActivity.class,
				new Intent(main, SelectedPicBrowerActivity.class).putExtra("dataList", new ArrayList<String>())).setup().get();
		// With no pictures chosen, a valid recording still cannot be published and no screen is
		// started.
		record(pictures.findViewById(R.id.record_btn_container), 1500);
		title(pictures, R.id.up_multi_pic_top_title, true);
		assertEquals("请先选择图片", toast());
		assertNull(shadowOf(pictures).getNextStartedActivity());
	}

	/** A microphone that another app holds: the recorder cannot start. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// Makes the recorder fail at start, as when the microphone is taken.
			throw new IllegalStateException("start failed");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void recordingWithABusyMicrophoneKeepsNoVoice() throws Exception {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
				new Intent(main, PublishActivity.class).setData(picture("j.jpg"))).setup().get();
		View button = publish.findViewById(R.id.publish_record_btn);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		// With the start failing, no recording dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Held 1.2 s, longer than the one-second minimum, so only the failed start explains why no
		// voice is kept.
		Thread.sleep(1200);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertFalse(publish.findViewById(R.id.publish_play_container).isShown());
	}

	@Test
	public void refusedUploadsFailThePublishWithOneFailureMessage() throws Exception {
		int items = server.store.items.size();
		// Revoked before anything is sent, so the uploads themselves are refused.
		server.store.users.get(0).put("token", "revoked");
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
				new Intent(main, PublishActivity.class).setData(picture("i.jpg"))).setup().get();
		record(publish.findViewById(R.id.publish_record_btn), 1500);
		title(publish, R.id.record_top_title, true);
		// The single-picture failure toast has no suffix, unlike the book's.
		waitFor(() -> "发布失败".equals(toast()));

		publishSelect(); // a new publish from the home screen: its first failure is told
		PublishMulPicActivity book = book("");
		book.findViewById(R.id.publish_multi_pic_top_title).findViewById(R.id.take_photo).performClick();
		// Reset after the click, so only toasts from this publish are counted.
		ShadowToast.reset();
		waitFor(() -> main.findViewById(R.id.homepage_publish_barner).getVisibility() == View.VISIBLE);
		// Extra time and a final idle give any duplicate failure message the chance to appear
		// before the count is checked.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("发布失败1", toast());
		// No work was created by either failed publish.
		assertEquals(items, server.store.items.size());
	}
}
