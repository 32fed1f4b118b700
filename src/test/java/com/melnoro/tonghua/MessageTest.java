/*
 * Robolectric tests of the messages page on the main screen, run against the server's message
 * store. Each test first saves a signed-in user through UICore. It then builds MainActivity and
 * reads the MessageView that the activity creates during setup. openMessages waits for that first
 * load, taps menu row 2 and waits for the list to reload, so every test starts after a reopen. row
 * and loadAll turn adapter positions into message rows and page the XListView to its end, and
 * logout removes the saved user after each test.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.MessageView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The messages page: row 2 of the main screen's menu. */
public class MessageTest extends ServerCase {

	/**
	 * Set by openMessages; tapMessagesInMenu reassigns root. They are instance fields so that the
	 * lambdas passed to waitFor can read them.
	 */
	private MainActivity main;
	private FlipperLayout root;
	private XListView list;

	/**
	 * Any saved user is removed before the new one is saved, so no earlier test's user stays
	 * signed in. The token state is then set to false.
	 */
	private static void login(String token) {
		UserInfo user = new UserInfo();
		user.setToken(token);
		UICore.getInstance().removeUserInfo();
		UICore.getInstance().saveUserInfo(user);
		UICore.getInstance().setTokenState(false);
	}

	@After
	public void logout() {
		UICore.getInstance().removeUserInfo();
		UICore.getInstance().setTokenState(false);
	}

	/** Opens the main screen's menu with the home title's left button and taps the menu's row 2. */
	private void tapMessagesInMenu() {
		// The content view's first child is the FlipperLayout. Its child 1 is the page on show,
		// and openMessages asserts that this is the messages page after the tap.
		root = (FlipperLayout) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(1).findViewById(R.id.user_flip).performClick();
		// Runs the work posted to the main looper, so the opened menu lays out its rows before
		// getChildAt(2) reads them.
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = (ListView) root.findViewById(R.id.channel_list);
		menu.performItemClick(menu.getChildAt(2), 2, 2);
	}

	/** Starts the main screen, lets the messages page it builds load, then opens it from the menu and lets it reload. */
	private MessageView openMessages() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// mMsgView is private, so reflection reads the page that MainActivity built during
		// setup().
		Field built = MainActivity.class.getDeclaredField("mMsgView");
		built.setAccessible(true);
		MessageView page = (MessageView) built.get(main);
		list = (XListView) page.findViewById(R.id.message_list);
		// The adapter has two positions besides the messages (34 messages count as 34 + 2 below),
		// so 12 means a first page of ten rows.
		waitFor(() -> list.getAdapter().getCount() == 12);
		// The count stays 12 across the reload, so the object at position 1 is kept instead. A
		// different object at that position shows that the page loaded again after the menu tap.
		Object shown = list.getAdapter().getItem(1);
		tapMessagesInMenu();
		assertSame(page, root.getChildAt(1));
		waitFor(() -> list.getAdapter().getItem(1) != shown);
		return page;
	}

	/** Row i of the loaded messages (the list's position 0 is its pull header). */
	private View row(int i) {
		// A null convertView makes the adapter inflate a fresh row for each call.
		return list.getAdapter().getView(i + 1, null, list);
	}

	private void loadAll() throws Exception {
		XListViewFooter footer = list.getFooterView();
		// The cap of 10 clicks ends the loop if the footer never reaches STATE_NO_MORE. The count
		// assertion after it then fails.
		for (int pages = 0; footer.getState() != XListViewFooter.STATE_NO_MORE && pages < 10; pages++) {
			footer.performClick();
			// Waits until the page requested by the click has been answered, before the loop
			// checks the footer state again.
			waitFor(() -> footer.getState() != XListViewFooter.STATE_LOADING);
		}
	}

	private int readMessagesOf(int user) {
		int read = 0;
		for (JSONObject m : server.store.messages) {
			// Counts the messages addressed to this user that the server marks as read. A rise of
			// one shows that a tap marked a message read.
			read += m.optInt("to") == user && m.optBoolean("read") ? 1 : 0;
		}
		return read;
	}

	@Test
	public void messagesShowLikesAndCommentsPageOnUntilNoMoreAndTitleTogglesMenu() throws Exception {
		login("token-xiaoming");
		MessageView page = openMessages();
		// Screen state 0 is the menu closed: the row tap closed the menu it came from.
		assertEquals(0, root.getScreenState());
		View first = row(0);
		assertEquals("小红", ((TextView) first.findViewById(R.id.msg_user_nick)).getText().toString());
		assertEquals(main.getString(R.string.msg_comment), ((TextView) first.findViewById(R.id.msg_type)).getText().toString());
		assertEquals(TApplication.getIndexUrl() + "/files/avatar2.png", first.findViewById(R.id.msg_user_avator).getTag(Constants.TAG_URL));

		// With 34 messages, paging must add rows until the adapter holds all of them plus its two
		// extra positions.
		loadAll();
		assertEquals(34 + 2, list.getAdapter().getCount());
		assertEquals(XListViewFooter.STATE_NO_MORE, list.getFooterView().getState());
		// Row 13 is a like, while row 0 is a comment, so one list mixes both kinds.
		assertEquals(main.getString(R.string.msg_like), ((TextView) row(13).findViewById(R.id.msg_type)).getText().toString());

		// The page's own title button opens the menu (state 1), and a second press closes it
		// again.
		page.findViewById(R.id.user_flip).performClick();
		assertEquals(1, root.getScreenState());
		page.findViewById(R.id.user_flip).performClick();
		assertEquals(0, root.getScreenState());

		// opened again, the page starts over and pages on to the end again
		tapMessagesInMenu();
		// Waiting for 12 again shows that the reopened list dropped the pages it had loaded before
		// and started from the first page.
		waitFor(() -> list.getAdapter().getCount() == 12);
		loadAll();
		assertEquals(34 + 2, list.getAdapter().getCount());
	}

	@Test
	public void rowsCutLongNamesAndTapsOpenTheDetailEvenWhileReloadingMarkingAPictureTapRead() throws Exception {
		// The store lives on the shared server, so the changed nick is put back in the finally
		// block.
		JSONObject xiaohong = server.store.users.get(1);
		xiaohong.put("nick", "小红小红小红小红");
		try {
			login("token-xiaoming");
			openMessages();
			// An eight-character nick shows as its first seven characters followed by "...".
			assertEquals("小红小红小红小...", ((TextView) row(0).findViewById(R.id.msg_user_nick)).getText().toString());
			String item1 = TApplication.getIndexUrl() + "/item/1";

			Object shown = list.getAdapter().getItem(1);
			// Reopening starts a reload, and the row is tapped before that reload finishes.
			// Position 1 is row 0 because of the header.
			tapMessagesInMenu();
			list.performItemClick(row(0), 1, 1);
			Intent detail = shadowOf(main).getNextStartedActivity();
			assertEquals(TimelineDetailItemActivity.class.getName(), detail.getComponent().getClassName());
			assertEquals(item1, detail.getStringExtra("href"));
			waitFor(() -> list.getAdapter().getItem(1) != shown);

			// Counts the read messages of user 1 before the picture tap. The picture tap both
			// opens the item detail and marks the message read on the server.
			int read = readMessagesOf(1);
			row(1).findViewById(R.id.msg_pic).performClick();
			assertEquals(item1, shadowOf(main).getNextStartedActivity().getStringExtra("href"));
			waitFor(() -> readMessagesOf(1) == read + 1);

			loadAll();
			// Position 34 is the last message. Tapping it starts no activity.
			list.performItemClick(row(33), 34, 34);
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			xiaohong.put("nick", "小红");
		}
	}
}
