/*
 * Tests MainActivity on a 1200dp-high screen, so list rows and menu entries reached by child index
 * exist as views. Helpers walk the view tree by class and read list rows as JSONObjects through
 * the adapter, skipping header views. They also check the intent an activity started and drive
 * clicks, list paging and pull-to-refresh while idling the main looper. The inherited server's
 * store (items, topics, loves, users) is read to compute expected totals and sometimes changed for
 * a test; such changes are undone in finally blocks or by restoring the old value. Sign-in is
 * simulated by saving a UserInfo that holds only a token.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.PublishSelectActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.activity.TongHuaWebHomePageActivity;
import com.melnoro.tonghua.activity.TopicActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.framework.AbstractUpdateManager;
import com.melnoro.tonghua.framework.ImMsgDispatch;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.ui.FlipperLayout;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.HomePageListItem;
import com.melnoro.tonghua.view.HomePageView;
import com.melnoro.tonghua.view.HomepageListInVp;
import com.melnoro.tonghua.view.MessageView;
import com.melnoro.tonghua.view.MoreSettingView;
import com.melnoro.tonghua.view.PicBookPageView;
import com.melnoro.tonghua.view.SettingView;
import com.melnoro.tonghua.view.StoryPageView;
import com.melnoro.tonghua.view.TodayImgListItem;
import com.melnoro.tonghua.view.TopicPageView;
import com.melnoro.tonghua.view.UserView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The main screen: side menu, the four home tabs and their lists, a home row, camera and topics. */
@Config(qualifiers = "h1200dp")
public class MainScreenTest extends ServerCase {

	/**
	 * Only the token is set; the main screen treats a saved token as a signed-in user.
	 */
	private static void signIn(String token) {
		UserInfo user = new UserInfo();
		user.setToken(token);
		UICore.getInstance().saveUserInfo(user);
	}

	/** Connects to a network of the type, or disconnects for -1. */
	private static void network(int type) {
		// type takes ConnectivityManager constants such as TYPE_WIFI; a negative type sets no
		// active network at all, which reads as offline.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The main screen once its newest list shows. */
	private static MainActivity main() throws Exception {
		// Waiting for the newest list's first rows means each test starts after the first load has
		// finished.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView newest = list(home(main), HomePageView.class);
		waitFor(() -> rows(newest) > 0);
		return main;
	}

	private static View home(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Returns the first match in depth-first order, the root first; it throws
	 * IndexOutOfBoundsException when nothing matches.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		return findAll(root, type).get(0);
	}

	/**
	 * Pre-order: the root, then each child's subtree in child order, so list rows come back in
	 * screen order.
	 */
	private static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	private static XListView list(View home, Class<? extends View> page) {
		// Finds the page view of the given class, then the first XListView inside it.
		return find(find(home, page), XListView.class);
	}

	private static int rows(ListView list) {
		// Counts data rows only: an adapter count of 12 with one header and one footer gives 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static JSONObject row(ListView list, int index) {
		// index counts data rows, so with one header index 0 reads adapter position 1.
		return (JSONObject) list.getAdapter().getItem(index + list.getHeaderViewsCount());
	}

	/** The intent of the screen the activity started last; it must be of the expected class. */
	private static Intent opened(Activity activity, Class<? extends Activity> expected) {
		// The intent is taken off the shadow's queue; if nothing was started, reading its
		// component throws NullPointerException.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static int resourceOf(Drawable drawable) {
		// Robolectric records the resource id a drawable was loaded from, so it can be compared
		// with R.drawable constants.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static void click(View view) {
		view.performClick();
		// Idling the main looper runs whatever the click posted before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tapRow(ListView list, View row) {
		// Passing the row's real position lets the list's item listener see the same position a
		// tap would report.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private static MediaUtil player(HomePageListItem row) {
		// Each row's player is kept in TApi under the row's audio path.
		return TApi.getInstance().getUtilHomePages().get(row.getAudioPath());
	}

	private static void playable(HomePageListItem row) {
		// Registers the row's audio source with a 60000 ms duration and no preparation delay, so
		// ShadowMediaPlayer can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row.getAudioPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Pulls up (taps the footer) until the footer says there is no more; answers the rows shown. */
	private static int pageToEnd(XListView list) throws Exception {
		XListViewFooter footer = list.getFooterView();
		// Each footer tap waits until more rows arrive or the footer reaches its no-more state, so
		// one page is loaded per pass.
		while (footer.getState() != XListViewFooter.STATE_NO_MORE) {
			int before = rows(list);
			click(footer);
			waitFor(() -> rows(list) > before || footer.getState() == XListViewFooter.STATE_NO_MORE);
		}
		assertEquals("没有更多数据了",
				((TextView) footer.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());
		return rows(list);
	}

	/** Drags the list down from its top with a finger and lets go. */
	private static void pullDown(XListView list) {
		// Touches down at y=10, moves from y=60 to y=560 in 50-pixel steps (eleven moves), then
		// lifts at 560, a 550-pixel drag down; event times are offsets from one start time.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 560; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 560, 0));
	}

	@Test
	public void sideMenuTogglesSwitchesPagesAndMarksUnreadMessages() throws Exception {
		signIn("token-xiaoming");
		MainActivity main = main();
		FlipperLayout root = find(home(main), FlipperLayout.class);
		// The menu button is looked up in the flipper's second child, the page currently shown.
		View menuButton = root.getChildAt(1).findViewById(R.id.user_flip);
		click(menuButton);
		assertEquals(FlipperLayout.SCREEN_STATE_OPEN, root.getScreenState());
		click(menuButton);
		assertEquals(FlipperLayout.SCREEN_STATE_CLOSE, root.getScreenState());

		ListView menu = (ListView) main.findViewById(R.id.channel_list);
		// The third menu row carries the messages icon; its drawable switches to the unread mark
		// once the message check has answered.
		ImageView messageIcon = (ImageView) menu.getChildAt(2).findViewById(R.id.channle_icon);
		waitFor(() -> resourceOf(messageIcon.getDrawable()) == R.drawable.ic_message_read);

		// Pairs menu rows with the page each one shows: row 0 the user page, 2 messages, 3 more
		// settings and 1 the home lists, which comes last so the screen ends on the home page.
		int[] menuRows = {0, 2, 3, 1};
		Class<?>[] pages = {UserView.class, MessageView.class, MoreSettingView.class, HomepageListInVp.class};
		for (int i = 0; i < menuRows.length; i++) {
			// The menu is opened before each click, and the assertion below shows that choosing a
			// row closes it again.
			main.open();
			menu.performItemClick(menu.getChildAt(menuRows[i]), menuRows[i], menuRows[i]);
			assertEquals(FlipperLayout.SCREEN_STATE_CLOSE, root.getScreenState());
			assertTrue(pages[i].isInstance(root.getChildAt(1)));
		}
		// Opening the messages page cleared the unread mark.
		assertEquals(R.drawable.ic_message, resourceOf(messageIcon.getDrawable()));
		// None of these menu rows starts an activity for a signed-in user.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aMenuNotLaidOutTakesTheUnreadMarkAndAClosedMainScreenLeavesNoObservers() throws Exception {
		signIn("token-xiaoming");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		XListView newest = list(home(main), HomePageView.class);
		waitFor(() -> rows(newest) > 0);
		// A second SettingView is made for the same flipper but never laid out, and the message
		// that follows is handled with it present.
		new SettingView(main, find(home(main), FlipperLayout.class));
		TApi.getInstance().handleMessage(32, null);
		shadowOf(Looper.getMainLooper()).idle();

		// The more-settings view is a private field of MainActivity, so it is read by reflection.
		Field more = MainActivity.class.getDeclaredField("mMoreSettingView");
		more.setAccessible(true);
		// Each pair names an object and its private dispatcher field; after the screen is
		// destroyed, none of these dispatchers may still be registered with the UI message
		// handler.
		Object[][] observers = {{find(home(main), SettingView.class), "dispatcher"},
				{find(newest, HomePageListItem.class), "dispatcher"}, {more.get(main), "dispatch"}};
		screen.pause().stop().destroy();
		for (Object[] observer : observers) {
			Field f = observer[0].getClass().getDeclaredField((String) observer[1]);
			f.setAccessible(true);
			assertFalse(TApi.getInstance().getUiMsgHandler().isRegisterObserver((ImMsgDispatch) f.get(observer[0])));
		}
	}

	@Test
	public void offlineWarningBackTwiceClosesAndOneMainScreen() throws Exception {
		// Going offline before the build makes the screen show its no-network toast while
		// starting.
		network(-1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(main.getString(R.string.toast_no_netowrk_connect), ShadowToast.getTextOfLatestToast());

		// volume keys are left to the system
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows the quit toast.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.toast_quit), ShadowToast.getTextOfLatestToast());
		// The 3.2-second real sleep puts the next press outside the double-press window, so it
		// does not close the screen; the third press falls inside the new window and finishes it.
		Thread.sleep(3200);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());

		// screens that go "home" with openActivity(MainActivity) come back to this one
		ActivityInfo info = main.getPackageManager().getActivityInfo(new ComponentName(main, MainActivity.class), 0);
		// singleTask means a later start of MainActivity is delivered to this instance instead of
		// creating another.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
	}

	@Test
	public void tabsSwitchByTapAndSwipeMarkTheTabAndStopThePlayingRow() throws Exception {
		MainActivity main = main();
		ViewPager pager = (ViewPager) main.findViewById(R.id.homepage_viewpager);
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.indicator);
		HomePageListItem row = find(home(main), HomePageListItem.class);
		// The audio source is registered before the tap so the row's player can start.
		playable(row);
		click(row.findViewById(R.id.play_animation));
		assertTrue(player(row).getMediaPlayState());

		// Visits tabs 2, 3 and 0; the tab shown before each tap is read first so its indicator can
		// be checked for the normal background after the switch. Leaving the first tab stops the
		// playing row and clears the current play view.
		for (int tab : new int[] {2, 3, 0}) {
			int old = pager.getCurrentItem();
			click(tabs.getChildAt(tab));
			assertEquals(tab, pager.getCurrentItem());
			assertEquals(R.drawable.indicator_press, resourceOf(tabs.getChildAt(tab).getBackground()));
			assertEquals(R.drawable.indicator_normal, resourceOf(tabs.getChildAt(old).getBackground()));
		}
		assertFalse(player(row).getMediaPlayState());
		assertNull(TApi.currPlayItemView);

		pager.beginFakeDrag();
		// Dragging left by 70% of the pager's width from tab 0 settles on tab 1 and moves the
		// pressed indicator with it.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.indicator_press, resourceOf(tabs.getChildAt(1).getBackground()));
		assertEquals(R.drawable.indicator_normal, resourceOf(tabs.getChildAt(0).getBackground()));
	}

	@Test
	public void everyListLoadsPagesOnRefreshesAndOpensDetail() throws Exception {
		MainActivity main = main();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.indicator);
		XListView newest = list(home(main), HomePageView.class);
		XListView stories = list(home(main), StoryPageView.class);
		// The book and topic pages are looked up after moving to tab 3, so the pager has built
		// them by then.
		click(tabs.getChildAt(3));
		XListView books = list(home(main), PicBookPageView.class);
		XListView[] lists = {newest, stories, books, list(home(main), TopicPageView.class)};
		List<JSONObject> items = server.store.items;
		// Items of type "item" make up the story list and all other items the book list, while the
		// newest list holds every item; totals follows the order of lists.
		int pictures = (int) items.stream().filter(i -> i.optString("type").equals("item")).count();
		int[] totals = {items.size(), pictures, items.size() - pictures, server.store.topics.size()};
		for (int i = 0; i < lists.length; i++) {
			XListView list = lists[i];
			// The first page holds at most 10 rows: 23 items would show 10 and 4 topics would show
			// 4.
			int firstPage = Math.min(10, totals[i]);
			waitFor(() -> rows(list) == firstPage);
		}
		for (int i = 0; i < lists.length; i++) {
			assertEquals(totals[i], pageToEnd(lists[i]));
		}
		// The story list is ordered by love count, highest first.
		for (int i = 1; i < rows(stories); i++) {
			assertTrue(row(stories, i - 1).optInt("love") >= row(stories, i).optInt("love"));
		}

		// a book published since: a refresh puts it on top of the newest and book lists only
		JSONObject book = new JSONObject(items.get(1).toString()).put("_id", 99).put("type", "book")
				.put("seq", 100000).put("ins_timestamp", System.currentTimeMillis() / 1000);
		items.add(book);
		try {
			for (XListView list : new XListView[] {newest, stories, books}) {
				int before = rows(list);
				pullDown(list);
				// A refresh either adds rows or leaves the footer in its no-more state, so either
				// condition ends the wait.
				waitFor(() -> list.getFooterView().getState() == XListViewFooter.STATE_NO_MORE || rows(list) > before);
			}
		} finally {
			items.remove(book);
		}
		assertEquals(99, row(newest, 0).optInt("_id"));
		assertEquals(totals[0] + 1, rows(newest));
		assertEquals(99, row(books, 0).optInt("_id"));
		// The story list keeps its old total because the new entry is not of type "item".
		assertEquals(totals[1], rows(stories));

		Class<?>[] pages = {HomePageView.class, StoryPageView.class, PicBookPageView.class};
		for (int tab = 0; tab < 3; tab++) {
			click(tabs.getChildAt(tab));
			// Child 0 is the header, so child 2 is the second data row; that is also why one is
			// subtracted from its position below.
			HomePageListItem second = (HomePageListItem) lists[tab].getChildAt(2);
			tapRow(lists[tab], second);
			Intent detail = opened(main, TimelineDetailItemActivity.class);
			assertEquals(TApplication.indexUrl + "/item/" + second.getItemId(), detail.getStringExtra("href"));
			assertEquals(second.getItemId(), new JSONObject(detail.getStringExtra("item")).optInt("_id"));

			// the opened item, changed meanwhile, is fetched again into its own row
			JSONObject item = items.stream().filter(i -> i.optInt("_id") == second.getItemId()).findFirst().get();
			String note = item.optString("note");
			item.put("note", "改过了");
			XListView list = lists[tab];
			int index = list.getPositionForView(second) - 1;
			View page = find(home(main), pages[tab].asSubclass(View.class));
			// ajaxData is called by reflection on the page view to reload its data, after which
			// the row at the same index must show the changed note; the old note is put back
			// afterwards.
			page.getClass().getMethod("ajaxData").invoke(page);
			waitFor(() -> "改过了".equals(row(list, index).optString("note")));
			item.put("note", note);
		}
	}

	@Test
	public void listsOfAServerWithoutWorksShowEmptyInsteadOfLoading() throws Exception {
		// The works are copied before clearing and added back in finally, so later tests see the
		// full store.
		List<JSONObject> works = new ArrayList<JSONObject>(server.store.items);
		server.store.items.clear();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Tab 2 is selected so the book page exists to be looked up.
			click(((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(2));
			for (Class<? extends View> type : new Class[] {HomePageView.class, StoryPageView.class, PicBookPageView.class}) {
				View page = find(home(main), type);
				XListView list = find(page, XListView.class);
				// With no works, each list ends in the no-more state with the list visible and its
				// progress bar gone.
				waitFor(() -> list.getFooterView().getState() == XListViewFooter.STATE_NO_MORE);
				assertEquals(View.VISIBLE, list.getVisibility());
				assertEquals(View.GONE, page.findViewById(R.id.homepage_load_progressbar).getVisibility());
			}
		} finally {
			server.store.items.addAll(works);
		}
	}

	@Test
	public void cachedTopicsOffWifiHaveNoMoreToLoad() throws Exception {
		// The first run loads topics and saves them; the second run shows the saved topics, and
		// with no wifi set by this test one footer tap already reports that nothing more can load.
		for (int run = 0; run < 2; run++) {
			MainActivity main = main();
			click(((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3));
			XListView topics = list(home(main), TopicPageView.class);
			waitFor(() -> rows(topics) > 0);
			// the second start shows the topics the first one saved
			if (run == 1) {
				click(topics.getFooterView());
				assertEquals(XListViewFooter.STATE_NO_MORE, topics.getFooterView().getState());
			}
		}
	}

	@Test
	public void theHomePageListensToTheBusUntilItsScreenIsDestroyed() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		HomepageListInVp home = find(home(main), HomepageListInVp.class);
		ListView menu = (ListView) main.findViewById(R.id.channel_list);
		// Menu row 3 leaves the home page, yet the home lists stay registered on the message bus
		// until the activity is destroyed.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		assertTrue(TApi.getInstance().getUiMsgHandler().isRegisterObserver(home.dispatch));
		Field f = AbstractUpdateManager.class.getDeclaredField("mDispatch");
		f.setAccessible(true);
		// The update manager is a static field of MainActivity, and its dispatcher is a private
		// field of AbstractUpdateManager.
		ImMsgDispatch update = (ImMsgDispatch) f.get(MainActivity.updateManager);
		controller.pause().stop().destroy();
		assertFalse(TApi.getInstance().getUiMsgHandler().isRegisterObserver(home.dispatch));
		assertFalse(TApi.getInstance().getUiMsgHandler().isRegisterObserver(update));
	}

	@Test
	public void homeRowPlaysLikesOnceAndOpensOwnerAndDetail() throws Exception {
		signIn("token-lele");
		MainActivity main = main();
		// Rows come back in list order, so the first two home rows are the two newest items.
		List<HomePageListItem> rows = findAll(list(home(main), HomePageView.class), HomePageListItem.class);
		HomePageListItem first = rows.get(0);
		HomePageListItem second = rows.get(1);
		playable(first);
		playable(second);
		ImageView firstPlay = (ImageView) first.findViewById(R.id.play_animation);
		click(firstPlay);
		assertTrue(((AnimationDrawable) firstPlay.getDrawable()).isRunning());
		assertTrue(player(first).getMediaPlayState());
		// Starting the second row stops the first and puts its icon back to the ic_play3 frame.
		click(second.findViewById(R.id.play_animation));
		assertFalse(player(first).getMediaPlayState());
		assertEquals(R.drawable.ic_play3, resourceOf(firstPlay.getDrawable()));
		assertTrue(player(second).getMediaPlayState());

		JSONObject item = server.store.items.stream().filter(i -> i.optInt("_id") == first.getItemId()).findFirst().get();
		// The love count and the item's shares are read before the tap. A like adds one love,
		// disables the button, shows the item's love count and a toast, and the server raises
		// shares later, which is why that is awaited.
		int loves = server.store.loves.size();
		int shares = item.optInt("shares");
		TextView good = (TextView) first.findViewById(R.id.good);
		click(good);
		waitFor(() -> !good.isEnabled());
		assertEquals(loves + 1, server.store.loves.size());
		assertEquals(String.valueOf(server.store.loves.stream().filter(l -> l.optInt("item") == first.getItemId()).count()),
				good.getText().toString());
		assertEquals(main.getString(R.string.toast_text_up), ShadowToast.getTextOfLatestToast());
		waitFor(() -> item.optInt("shares") == shares + 1);

		// Tapping the avatar opens the owner's user page.
		click(first.findViewById(R.id.user_avatar));
		assertEquals(TApplication.indexUrl + "/user/" + item.optInt("owner"),
				opened(main, UserActivity.class).getStringExtra("userPageUrl"));

		// the comment count opens the detail only on wifi
		click(first.findViewById(R.id.comment_count));
		assertNull(shadowOf(main).getNextStartedActivity());
		network(ConnectivityManager.TYPE_WIFI);
		click(first.findViewById(R.id.comment_count));
		assertEquals(TApplication.indexUrl + "/item/" + first.getItemId(),
				opened(main, TimelineDetailItemActivity.class).getStringExtra("href"));
	}

	@Test
	public void cameraButtonOpensPublishingForUsers() throws Exception {
		signIn("token-xiaohong");
		MainActivity main = main();
		click(main.findViewById(R.id.take_photo));
		opened(main, PublishSelectActivity.class);
	}

	@Test
	public void visitorsAreSentToLoginFromMenuLikeAndCamera() throws Exception {
		MainActivity main = main();
		ListView menu = (ListView) main.findViewById(R.id.channel_list);
		FlipperLayout root = find(home(main), FlipperLayout.class);
		View[] buttons = {menu.getChildAt(0), menu.getChildAt(2),
				find(home(main), HomePageListItem.class).findViewById(R.id.good), main.findViewById(R.id.take_photo)};
		for (int i = 0; i < buttons.length; i++) {
			if (i < 2) {
				root.open();
				// For the menu rows, i*2 gives positions 0 and 2, matching the buttons chosen
				// above; the menu is opened first.
				menu.performItemClick(buttons[i], i * 2, i * 2);
			} else {
				click(buttons[i]);
			}
			opened(main, LoginActivity.class);
			assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());
		}
		// A visitor stays on the home lists, since neither menu row switched the page.
		assertTrue(root.getChildAt(1) instanceof HomepageListInVp);
	}

	@Test
	public void aVisitorWhoSignsInComesBackToAMainScreenBuiltForTheUser() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		click(controller.get().findViewById(R.id.take_photo));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				opened(controller.get(), LoginActivity.class)).setup().get();
		// The main-screen intent from the sign-in is delivered to the same controller, and idling
		// lets the screen rebuild for the new user before the checks.
		controller.newIntent(opened(signInAs(login, "小明"), MainActivity.class));
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity main = controller.get();
		ListView menu = (ListView) main.findViewById(R.id.channel_list);
		ImageView messageIcon = (ImageView) menu.getChildAt(2).findViewById(R.id.channle_icon);
		// The unread mark appears only after the signed-in main screen has checked for messages.
		waitFor(() -> resourceOf(messageIcon.getDrawable()) == R.drawable.ic_message_read);
		main.open();
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		// Once signed in, the more-settings page offers the quit-login button.
		assertEquals(main.getString(R.string.quit_login_btn_text),
				((TextView) main.findViewById(R.id.quit)).getText().toString());
	}

	@Test
	public void topicTabOpensInAppTopicsAndWebTopics() throws Exception {
		MainActivity main = main();
		click(((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3));
		XListView topics = list(home(main), TopicPageView.class);
		waitFor(() -> findAll(topics, TodayImgListItem.class).size() > 1);
		List<TodayImgListItem> rows = findAll(topics, TodayImgListItem.class);
		// newest first: topic 12 is a web page, topic 11 a topic of the app
		assertEquals("web", rows.get(0).getTopicType());
		tapRow(topics, rows.get(0));
		// The newest topic is the one at index 11 in the server store, and its link is passed to
		// the web page screen.
		assertEquals(server.store.topics.get(11).optString("link"),
				opened(main, TongHuaWebHomePageActivity.class).getStringExtra("baiduUrlORTongHuaUrl"));
		assertEquals("tonghua", rows.get(1).getTopicType());
		tapRow(topics, rows.get(1));
		Intent topic = opened(main, TopicActivity.class);
		// An app topic opens TopicActivity with both its page URL and its intro URL.
		assertEquals(TApplication.indexUrl + "/topic/11", topic.getStringExtra("topicPageUrl"));
		assertEquals(TApplication.indexUrl + "/topic/11/intro", topic.getStringExtra("baiduUrlORTongHuaUrl"));
	}
}
