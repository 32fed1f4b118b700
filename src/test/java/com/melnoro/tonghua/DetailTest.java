/*
 * Robolectric tests of the item detail screen, its comment list, voice and text comments, likes,
 * sharing and the full-screen picture viewer, all run against the stub server from ServerCase.
 * Static helpers open screens, unwrap the comment adapter, read texts, toasts and started intents,
 * and count rows in server.store so expected numbers follow the server's data rather than fixed
 * values. Each test starts on Wi-Fi with 5 s voices. The logged-in user, TongHuaUtil.position, the
 * latest toast and dialog, and the stub server are shared state the tests set or read.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.ScaleImageViewActivity;
import com.melnoro.tonghua.activity.TagActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.adapter.CommentAdapter;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.util.Contant;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.TongHuaUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.HomePageListItem;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The item detail screen, its comments, like and share, and the picture viewer. */
public class DetailTest extends ServerCase {

	/**
	 * Prefix of every link the tests build or compare; picture() and the viewer helpers assume the
	 * server serves its items and files under it.
	 */
	static final String BASE = "http://api.storyapp.example/tonghua";

	@Before
	public void setUp() {
		// Every test starts connected on Wi-Fi, before any screen is built.
		onWifi();
	}

	/** On Wi-Fi, with voices that play for 5 s. */
	static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) TApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a connected Wi-Fi one; the screen's behaviour off Wi-Fi is tested
		// by replacing it with a mobile one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Every media source reports a 5000 ms length and plays with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
	}

	static void login(String token) {
		// Only the token is set; the tests use different tokens to act as different users.
		UserInfo user = new UserInfo();
		user.setToken(token);
		UICore.getInstance().saveUserInfo(user);
	}

	/** The detail screen as a list row opens it (with the item's link), once its first comment page is shown. */
	static TimelineDetailItemActivity open(int id) throws Exception {
		Intent intent = new Intent(TApplication.getContext(), TimelineDetailItemActivity.class);
		// The detail screen gets only the item link here, so it fetches the item itself.
		intent.putExtra("href", BASE + "/item/" + id);
		TimelineDetailItemActivity a = Robolectric.buildActivity(TimelineDetailItemActivity.class, intent).setup().get();
		// Returns only after the comment list is visible, so callers can read the first page at
		// once.
		waitFor(() -> a.findViewById(R.id.detail_comment_list).getVisibility() == View.VISIBLE);
		return a;
	}

	static CommentAdapter comments(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.detail_comment_list);
		// XListView adds header and footer views, so the list's adapter is a HeaderViewListAdapter
		// wrapping the CommentAdapter.
		return (CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The count row's text. */
	static String countRow(Activity a) {
		// Position 0 of the comment adapter is the count row, built fresh with no view to reuse.
		return text(comments(a).getView(0, null, null), R.id.comment_count_text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent started(Activity a, Class<?> expected) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	static void touch(View v, int action) {
		// A single event at (0, 0) with time 0; the tests use only DOWN and UP.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Real time passes (the recorder counts it) while the main looper runs. */
	static void pass(int ms) throws Exception {
		// Runs ms / 10 rounds of a 10 ms sleep and a main-looper idle: pass(1600) is 160 rounds,
		// pass(25) only 2, and anything under 10 none.
		for (int i = 0; i < ms / 10; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int commentsOf(int item) {
		// Counted from the server's store, so expected counts follow its data; a comment without
		// "item" counts as item 0.
		return (int) server.store.comments.stream().filter(c -> c.optInt("item") == item).count();
	}

	static String picture(int item, int page) {
		for (JSONObject i : server.store.items) {
			if (i.optInt("_id") == item) {
				// For an item found by _id, the URL of its page-th image; an out-of-range page
				// gives an empty name.
				return BASE + "/files/" + i.optJSONArray("images").optString(page);
			}
		}
		// No item with that id gives null.
		return null;
	}

	static int lovesOf(int item) {
		return (int) server.store.loves.stream().filter(l -> l.optInt("item") == item).count();
	}

	static int drawableRes(ImageView v) {
		// The resource id the shown drawable was created from, as Robolectric's shadow records it.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static int backgroundRes(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void openingAnItemShowsHeaderAndPagesCommentsToTheEnd() throws Exception {
		TimelineDetailItemActivity a = open(1);
		// The header fields come from item 1 in the stub store.
		assertEquals("小明", text(a, R.id.detail_page_header_name));
		assertEquals(DateUtil.parseTimeStamp(1717200000L), text(a, R.id.detail_page_header_publish_time));
		assertEquals(String.valueOf(lovesOf(1)), text(a, R.id.detail_page_header_good));
		ViewGroup tags = (ViewGroup) a.findViewById(R.id.detail_page_header_tag_container);
		// Each tag label is the name in # marks with two spaces on each side.
		assertEquals("  #小猫#  ", ((TextView) tags.getChildAt(0)).getText().toString());
		assertEquals("  #春天#  ", ((TextView) tags.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.detail_page_header_audio_btn).getVisibility());
		ImageView pic = (ImageView) a.findViewById(R.id.detail_pic);
		assertEquals(View.VISIBLE, pic.getVisibility());
		// The picture loads asynchronously, so the test waits for a 320 px wide drawable.
		waitFor(() -> pic.getDrawable() != null && pic.getDrawable().getIntrinsicWidth() == 320);

		int n = commentsOf(1);
		assertEquals(n + "条评论", countRow(a));
		// The first page holds the count row plus ten comments.
		assertEquals(11, comments(a).getCount());
		XListView list = (XListView) a.findViewById(R.id.detail_comment_list);
		// the first time the list lays out a text comment's row, its words have a width
		list.setSelection(list.getHeaderViewsCount() + 1);
		shadowOf(Looper.getMainLooper()).idle();
		TextView words = (TextView) list.getChildAt(0).findViewById(R.id.comment_content);
		assertEquals(View.VISIBLE, words.getVisibility());
		assertTrue(words.getWidth() > 0);
		list.getFooterView().performClick();
		// The footer click loads the next page, bringing in the rest: all n comments plus the
		// count row.
		waitFor(() -> comments(a).getCount() == n + 1);
		list.getFooterView().performClick();
		// A click with nothing left sets the footer to state 3 (no more), with the screen's own
		// text rather than the footer's default.
		waitFor(() -> list.getFooterView().getState() == 3);
		assertEquals("没有更多评论数据", text(list.getFooterView(), R.id.xlistview_footer_hint_textview));
		assertEquals(n + 1, comments(a).getCount());

		// a picture book shows its pages in a pager, one dot a page
		TimelineDetailItemActivity book = open(2);
		ViewPager pager = (ViewPager) book.findViewById(R.id.viewPager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Item 2 is a three-page book: three pager pages and one dot per page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) book.findViewById(R.id.detail_page_dots_container)).getChildCount());
		book.onLeftBtnClck();
		assertTrue(book.isFinishing());
	}

	@Test
	public void textCommentIsPostedAndTheCountsReload() throws Exception {
		login("token-xiaohong");
		TimelineDetailItemActivity a = open(1);
		// A home-list row bound at position 0, with TongHuaUtil.position pointing at it, lets the
		// test see the screen update that row after the counts reload.
		HomePageListItem homeRow = new HomePageListItem(a, false);
		homeRow.ajaxData(new JSONArray().put(new JSONObject("{\"type\":\"item\"}")), 0, null);
		TongHuaUtil.position = 0;
		int messages = server.store.messages.size();
		String after = (commentsOf(1) + 1) + "条评论";
		XListView list = (XListView) a.findViewById(R.id.detail_comment_list);
		// a next page that fails to load ends the loading
		JSONObject one = server.store.items.stream().filter(i -> i.optInt("_id") == 1).findFirst().get();
		// The item is taken out and put back at the same index so the store's order is kept for
		// later reads.
		int at = server.store.items.indexOf(one);
		server.store.items.remove(at);
		list.getFooterView().performClick();
		// With the item gone, the next page fails and the footer returns to normal instead of
		// staying in loading.
		waitFor(() -> list.getFooterView().getState() == XListViewFooter.STATE_NORMAL);
		server.store.items.add(at, one);
		list.getFooterView().performClick();
		waitFor(() -> comments(a).getCount() == commentsOf(1) + 1);
		list.getFooterView().performClick();
		waitFor(() -> list.getFooterView().getState() == 3);

		a.findViewById(R.id.voice_left_icon).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_comment_container).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.voice_comment_container).getVisibility());
		TextView edit = (TextView) a.findViewById(R.id.comment_text_edit);
		edit.setText("   ");
		a.findViewById(R.id.send_comment_textview).performClick();
		// Whitespace-only text is rejected before any request, with a toast.
		assertEquals("评论内容不能为空", toast());

		edit.setText("画得真好");
		a.findViewById(R.id.send_comment_textview).performClick();
		waitFor(() -> after.equals(countRow(a)));
		assertEquals("评论成功", toast());
		// The new comment is first, at adapter position 1, and the edit box is cleared.
		assertEquals("画得真好", text(comments(a).getView(1, null, null), R.id.comment_content));
		assertEquals("", edit.getText().toString());
		// the reloaded first page pages on again
		list.getFooterView().performClick();
		waitFor(() -> comments(a).getCount() == commentsOf(1) + 1);
		waitFor(() -> after.equals(text(homeRow, R.id.comment_count)));
		// Posting the comment adds exactly one message on the server.
		assertEquals(messages + 1, server.store.messages.size());
	}

	@Test
	public void heldVoiceIsRecordedUploadedAndPostedAsAComment() throws Exception {
		login("token-xiaohong");
		TimelineDetailItemActivity a = open(1);
		String after = (commentsOf(1) + 1) + "条评论";
		View button = a.findViewById(R.id.detail_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		// Pressing the record button opens the voice dialog.
		Dialog voice = ShadowDialog.getLatestDialog();
		assertTrue(voice.isShowing());
		pass(1600);
		// a silent recording shows the lowest level
		assertEquals(R.drawable.record_animate_01, drawableRes((ImageView) voice.findViewById(R.id.dialog_img)));
		// Written to the recording path before release, so these bytes are what gets uploaded and
		// later served.
		byte[] recording = {'#', '!', 'A', 'M', 'R', '\n', 1, 2};
		Files.write(new File(FileUtil.VOICE_PATH + "voice.amr").toPath(), recording);
		touch(button, MotionEvent.ACTION_UP);
		assertFalse(voice.isShowing());

		waitFor(() -> after.equals(countRow(a)));
		assertEquals("评论成功", toast());
		View newest = comments(a).getView(1, null, null);
		assertEquals(View.VISIBLE, newest.findViewById(R.id.comment_play_container).getVisibility());
		// About 1.6 s of recording is reported as a length of 1 both in the row and in the upload.
		assertEquals("1''", text(newest, R.id.audio_time_length));
		JSONObject upload = server.store.uploads.get(server.store.uploads.size() - 1);
		assertEquals("audio", upload.optString("kind"));
		assertEquals(1, upload.optInt("len"));
		String src = ((JSONObject) comments(a).getItem(1)).optJSONObject("data").optString("src");
		try (java.io.InputStream served = new java.net.URL(src).openStream()) {
			// The comment's voice URL serves back exactly the bytes written.
			assertTrue(java.util.Arrays.equals(recording, served.readAllBytes()));
		}
	}

	@Test
	public void commentRowPlaysItsVoiceStoppingTheHeaderAndOpensTheCommenter() throws Exception {
		TimelineDetailItemActivity a = open(1);
		a.findViewById(R.id.detail_page_header_audio_btn).performClick();
		pass(50);
		// The header's player is kept in TApi's map under the story's voice URL.
		MediaUtil header = TApi.getInstance().getUtilHomePages().get(BASE + "/files/story1.amr");
		assertTrue(header.getMediaPlayState());

		int position = 1;
		// Scans from position 1, past the count row, to the first voice comment.
		while (!"audio".equals(((JSONObject) comments(a).getItem(position)).optString("refer_type"))) {
			position++;
		}
		JSONObject comment = (JSONObject) comments(a).getItem(position);
		View row = comments(a).getView(position, null, null);
		row.findViewById(R.id.commnet_play).performClick();
		pass(50);
		// Playing a comment's voice stops the header's voice.
		assertFalse(header.getMediaPlayState());
		String voice = comment.optJSONObject("data").optString("src");
		assertTrue(TApi.getInstance().getUtilComments().get(voice).getMediaPlayState());
		// the row's window hides: its player is stopped and dropped, and another voice still plays
		row.dispatchWindowVisibilityChanged(View.GONE);
		assertNull(TApi.getInstance().getUtilComments().get(voice));
		int other = position + 1;
		while (!"audio".equals(((JSONObject) comments(a).getItem(other)).optString("refer_type"))) {
			other++;
		}
		// Another voice comment can still play after the hidden row's player was dropped.
		comments(a).getView(other, null, null).findViewById(R.id.commnet_play).performClick();
		pass(50);
		String otherVoice = ((JSONObject) comments(a).getItem(other)).optJSONObject("data").optString("src");
		assertTrue(TApi.getInstance().getUtilComments().get(otherVoice).getMediaPlayState());

		row.findViewById(R.id.comment_user_avatar).performClick();
		// The avatar opens the commenter's page using the comment's "owner" link.
		assertEquals(JSONUtil.getHrefByRel(comment.optJSONArray("links"), "owner"),
				started(a, UserActivity.class).getStringExtra("userPageUrl"));
	}

	@Test
	public void ownCommentIsDeletedFromTheDeleteMenu() throws Exception {
		login("token-xiaohong");
		TimelineDetailItemActivity a = open(1);
		int position = 1;
		// The first comment carrying a "del" link is the one the logged-in user may delete.
		while (JSONUtil.getHrefByRel(((JSONObject) comments(a).getItem(position)).optJSONArray("links"), "del") == null) {
			position++;
		}
		JSONObject comment = (JSONObject) comments(a).getItem(position);
		int id = comment.optInt("_id");
		String after = (commentsOf(1) - 1) + "条评论";
		a.showDelMenu(a, comment);
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) menu.findViewById(R.id.menu_list);
		// Menu entry 0 is the delete action.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		waitFor(() -> after.equals(countRow(a)));
		assertEquals("删除成功", toast());
		assertFalse(menu.isShowing());
		assertTrue(server.store.comments.stream().noneMatch(c -> c.optInt("_id") == id));
		// deleting it again: the server refuses, and the screen says so
		a.showDelMenu(a, comment);
		items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		// The second delete is refused by the server; the screen shows a failure toast.
		waitFor(() -> "删除失败".equals(toast()));
	}

	@Test
	public void likeRaisesTheCountOnceAndDisablesTheButton() throws Exception {
		login("token-lele");
		TimelineDetailItemActivity a = open(3);
		int before = lovesOf(3);
		HomePageListItem homeRow = new HomePageListItem(a, false);
		// The row starts with the item's like count and a comment count of -1, so a changed count
		// text shows the reload reached it.
		homeRow.ajaxData(new JSONArray().put(new JSONObject().put("type", "item").put("love", before).put("comment", -1)), 0, null);
		TongHuaUtil.position = 0;
		TextView rowGood = (TextView) homeRow.findViewById(R.id.good);
		// a reload of the counts leaves the row's like as the item has it (not yet loved)
		a.ajaxDataAfterComment();
		waitFor(() -> (commentsOf(3) + "条评论").equals(text(homeRow, R.id.comment_count)));
		assertTrue(rowGood.isEnabled());

		TextView good = (TextView) a.findViewById(R.id.detail_page_header_good);
		assertEquals(String.valueOf(before), good.getText().toString());
		// a like the server cannot record (the item is gone) changes nothing
		JSONObject item = server.store.items.stream().filter(i -> i.optInt("_id") == 3).findFirst().get();
		int at = server.store.items.indexOf(item);
		server.store.items.remove(at);
		good.performClick();
		// With the item removed the like request fails; after 500 ms both buttons stay enabled and
		// both counts unchanged.
		pass(500);
		server.store.items.add(at, item);
		assertTrue(good.isEnabled() && rowGood.isEnabled());
		assertEquals(String.valueOf(before), good.getText().toString());
		assertEquals(String.valueOf(before), rowGood.getText().toString());

		good.performClick();
		// A successful like disables the button and raises the count by one, on the screen, on the
		// server and in the home row.
		waitFor(() -> !good.isEnabled());
		assertEquals(String.valueOf(before + 1), good.getText().toString());
		assertEquals(before + 1, lovesOf(3));
		waitFor(() -> !rowGood.isEnabled());
		assertEquals(String.valueOf(before + 1), rowGood.getText().toString());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aBookFillsTheScreenHeightInPixels() throws Exception {
		TimelineDetailItemActivity book = open(2);
		assertEquals(book.getResources().getDisplayMetrics().heightPixels,
				book.findViewById(R.id.detail_page_list_item_container).getLayoutParams().height);
	}

	@Test
	public void shareHandsAFilledTextAndTheCachedPictureToTheShareDialog() throws Exception {
		TimelineDetailItemActivity a = open(5);
		String image = picture(5, 0);
		// Sharing uses the cached file, so the test waits until the image is in AQuery's cache.
		waitFor(() -> AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(a), image) != null);
		a.findViewById(R.id.take_photo).performClick();
		Platform sina = ShareSDK.getPlatform(a, "SinaWeibo");
		boolean filled = false;
		for (String template : Contant.shareStrs) {
			// The share text must equal one of the templates filled by convertStringToDeplace with
			// these arguments.
			filled |= sina.text.equals(FileUtil.convertStringToDeplace(template, 5, 5, "分享@童说童画网"));
		}
		assertTrue(sina.text, filled);
		assertEquals(AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(a), image).getAbsolutePath(), sina.imagePath);
		assertEquals(image, sina.imageUrl);
		pass(20);
		// The share completes on the main looper, so a short pass is needed before the success
		// toast appears.
		assertEquals("分享成功", toast());
		// a picture not in the cache is shared by its URL
		AQUtility.getExistedCacheByUrl(AQUtility.getCacheDir(a), image).delete();
		a.findViewById(R.id.take_photo).performClick();
		// With the cached file gone, the image path is null and only the URL is shared.
		assertNull(sina.imagePath);
		assertEquals(image, sina.imageUrl);

		// a book's shown page is shared while an earlier page is not in the cache
		BitmapAjaxCallback.clearCache();
		TimelineDetailItemActivity book = open(2);
		((ViewPager) book.findViewById(R.id.viewPager)).setCurrentItem(2);
		File dir = AQUtility.getCacheDir(book);
		waitFor(() -> AQUtility.getExistedCacheByUrl(dir, picture(2, 0)) != null && AQUtility.getExistedCacheByUrl(dir, picture(2, 2)) != null);
		AQUtility.getExistedCacheByUrl(dir, picture(2, 0)).delete();
		book.findViewById(R.id.take_photo).performClick();
		// With page 0 missing from the cache, the shown page 2 is still shared from its own cached
		// file.
		assertEquals(AQUtility.getExistedCacheByUrl(dir, picture(2, 2)).getPath(), sina.imagePath);
		assertEquals(picture(2, 2), sina.imageUrl);
	}

	@Test
	public void offWifiATextCommentGoesToTheItemsCommentLinkAndTheClosedScreenLeavesTheBus() throws Exception {
		login("token-xiaohong");
		ConnectivityManager cm = (ConnectivityManager) TApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Switches to a mobile connection for this test only; the next test's setUp restores
		// Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The item is fetched directly and handed to the screen as the "item" extra along with its
		// link.
		String item = new String(new URL(BASE + "/item/1").openStream().readAllBytes(), StandardCharsets.UTF_8);
		ActivityController<TimelineDetailItemActivity> screen = Robolectric.buildActivity(TimelineDetailItemActivity.class,
				new Intent(TApplication.getContext(), TimelineDetailItemActivity.class).putExtra("item", item)
						.putExtra("href", BASE + "/item/1")).setup();
		int before = commentsOf(1);
		((TextView) screen.get().findViewById(R.id.comment_text_edit)).setText("路上看的");
		screen.get().findViewById(R.id.send_comment_textview).performClick();
		waitFor(() -> commentsOf(1) == before + 1);
		// The ServerCase helper checks, by the test's name, that the closed screen is no longer on
		// the bus.
		leavesTheBus(screen, "dispatcher");
		// a work opened by its link alone is fetched
		TimelineDetailItemActivity byLink = Robolectric.buildActivity(TimelineDetailItemActivity.class,
				new Intent(TApplication.getContext(), TimelineDetailItemActivity.class).putExtra("href", BASE + "/item/1")).setup().get();
		waitFor(() -> "小明".equals(text(byLink, R.id.detail_page_header_name)));
	}

	@Test
	public void headerOpensTagPageUserPageAndPictureViewer() throws Exception {
		TimelineDetailItemActivity a = open(1);
		((ViewGroup) a.findViewById(R.id.detail_page_header_tag_container)).getChildAt(0).performClick();
		Intent tag = started(a, TagActivity.class);
		// The tag page gets the tag name percent-encoded in its URL and the plain name as a
		// separate extra.
		assertEquals(BASE + "/tag/%E5%B0%8F%E7%8C%AB", tag.getStringExtra("tagUrl"));
		assertEquals("小猫", tag.getStringExtra("tagNameStr"));
		a.findViewById(R.id.detail_page_header_user_avatar).performClick();
		assertEquals(BASE + "/user/1", started(a, UserActivity.class).getStringExtra("userPageUrl"));
		a.findViewById(R.id.detail_pic).performClick();
		// Tapping the picture opens the viewer with the item's link.
		assertEquals(BASE + "/item/1", started(a, ScaleImageViewActivity.class).getStringExtra("href"));
	}

	static ScaleImageViewActivity viewer(int item, int position) {
		Intent intent = new Intent(TApplication.getContext(), ScaleImageViewActivity.class);
		intent.putExtra("href", BASE + "/item/" + item).putExtra("position", position);
		return Robolectric.buildActivity(ScaleImageViewActivity.class, intent).setup().get();
	}

	static File cached(String src) {
		// The file AQuery would use for this URL in the app's cache directory.
		return AQUtility.getCacheFile(FileUtil.getCacheFile(), src);
	}

	@Test
	public void viewerShowsPagesWithDotsSavesTheShownPictureAndCloses() throws Exception {
		ScaleImageViewActivity single = viewer(1, 0);
		ViewPager pager = (ViewPager) single.findViewById(R.id.scale_page_viewPager);
		waitFor(() -> pager.getAdapter().getCount() == 1);
		// A single picture shows no dots.
		assertEquals(View.GONE, single.findViewById(R.id.scale_page__dots_container).getVisibility());

		ScaleImageViewActivity book = viewer(2, 1);
		ViewPager pages = (ViewPager) book.findViewById(R.id.scale_page_viewPager);
		ViewGroup dots = (ViewGroup) book.findViewById(R.id.scale_page__dots_container);
		waitFor(() -> dots.getChildCount() == 3);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());
		// Opened at position 1, so the second dot has the focus drawable and the others the normal
		// one.
		assertEquals(R.drawable.dot_focus, backgroundRes(dots.getChildAt(1)));
		assertEquals(R.drawable.dot_normal, backgroundRes(dots.getChildAt(0)));
		pages.setCurrentItem(2);
		// Changing the page moves the focus dot with it.
		assertEquals(R.drawable.dot_focus, backgroundRes(dots.getChildAt(2)));
		assertEquals(R.drawable.dot_normal, backgroundRes(dots.getChildAt(1)));

		File page = cached(picture(2, 2));
		waitFor(page::exists);
		book.findViewById(R.id.scale_page_save_btn).performClick();
		assertEquals(book.getString(R.string.toast_save_img_success), toast());
		File saved = new File(FileUtil.SAVE_IMG_DIR, page.getName() + ".jpeg");
		// Saving copies the cached file byte for byte into the save directory as its cache name
		// plus ".jpeg".
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(page.toPath()), Files.readAllBytes(saved.toPath())));
		book.findViewById(R.id.scale_page_back_btn).performClick();
		assertTrue(book.isFinishing());
	}

	@Test
	public void visitorsAreSentToLoginToCommentOrLike() throws Exception {
		TimelineDetailItemActivity a = open(1);
		a.findViewById(R.id.voice_left_icon).performClick();
		started(a, LoginActivity.class);
		// A visitor's comment or like goes to login instead of acting; the text button also shows
		// a login toast.
		assertEquals("请先登录!", toast());
		touch(a.findViewById(R.id.detail_btn), MotionEvent.ACTION_DOWN);
		started(a, LoginActivity.class);
		// Holding the record button as a visitor opens no voice dialog.
		assertNull(ShadowDialog.getLatestDialog());
		int loves = lovesOf(1);
		a.findViewById(R.id.detail_page_header_good).performClick();
		started(a, LoginActivity.class);
		pass(50);
		// The visitor's like reaches nothing on the server.
		assertEquals(loves, lovesOf(1));
	}

	@Test
	public void recordingUnderOneSecondIsDropped() throws Exception {
		login("token-xiaohong");
		TimelineDetailItemActivity a = open(1);
		int uploads = server.store.uploads.size();
		touch(a.findViewById(R.id.detail_btn), MotionEvent.ACTION_DOWN);
		pass(300);
		touch(a.findViewById(R.id.detail_btn), MotionEvent.ACTION_UP);
		// Releasing after 300 ms is too short; the screen asks for a new recording.
		assertEquals("录音时间太短,请重录", toast());
		pass(100);
		// A too-short recording is never uploaded.
		assertEquals(uploads, server.store.uploads.size());
	}

	@Test
	public void viewerWithTheServerDownHasNothingToSave() throws Exception {
		server.stop();
		try {
			viewer(1, 0).findViewById(R.id.scale_page_save_btn).performClick();
			// With no server the viewer loads no picture, so saving shows no toast at all.
			assertNull(toast());
		} finally {
			// The server field is shared, so it is restarted on port 80 even if the test fails,
			// for the tests after it.
			server = StubServer.start(80);
		}
	}

	@Test
	public void savingAPictureNotInTheCacheFails() throws Exception {
		ScaleImageViewActivity single = viewer(3, 0);
		waitFor(() -> ((ViewPager) single.findViewById(R.id.scale_page_viewPager)).getAdapter().getCount() == 1);
		File picture = cached(picture(3, 0));
		waitFor(picture::exists);
		File saved = new File(FileUtil.SAVE_IMG_DIR, picture.getName() + ".jpeg");
		// The cached picture and any earlier copy are removed, so the save must fail and leave no
		// file.
		picture.delete();
		saved.delete();
		single.findViewById(R.id.scale_page_save_btn).performClick();
		assertEquals(single.getString(R.string.toast_save_img_fail), toast());
		assertFalse(saved.exists());
	}
}
