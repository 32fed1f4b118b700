/*
 * Runs the score screens against the server and checks what they show. Most tests first save a
 * signed-in user through login. They then build an activity with Robolectric and use waitFor to
 * let network answers reach the views before asserting. ActivityView is read out of MainActivity
 * by reflection. ScoreActivity is checked for level, progress and its two taps.
 * ScoreSelfActivity's record list is paged through its footer, including one page asked for while
 * the server is stopped. One test first likes an item on the detail screen so that the score and
 * the newest record reflect it. The last test covers an empty list and a refused token that sends
 * the main screen to LoginActivity.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.ScoreActivity;
import com.melnoro.tonghua.activity.ScoreSelfActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.util.DateUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.ActivityView;
import com.melnoro.tonghua.view.ScoreSlefHeaderView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** The score pages: ActivityView (built by the main screen), ScoreActivity and ScoreSelfActivity. */
public class ScoreTest extends ServerCase {

	/**
	 * The saved portrait and score URL use BASE. ActivityView expects the avatar under BASE, while
	 * ScoreActivity's avatar and its record link are expected under this other host.
	 */
	private static final String BASE = "http://api.storyapp.example/tonghua";
	private static final String SCORE_HOST = "http://api.test.example/tonghua";

	/** Keeps what the server's sign-in answer gives the app. */
	private static void login(String token, String nick, String portrait) {
		// Replaces any saved user with a new one. The portrait becomes an absolute URL, e.g.
		// "avatar1.png" gives BASE + "/files/avatar1.png", which is the tag the ActivityView test
		// expects. It also sets the score URL the score pages fetch and resets the token state
		// flag to false, as logout does.
		UserInfo user = new UserInfo();
		user.setToken(token);
		user.setNick(nick);
		user.setPortrait(BASE + "/files/" + portrait);
		UICore.getInstance().removeUserInfo();
		UICore.getInstance().saveUserInfo(user);
		UICore.getInstance().setScoreUrl(BASE + "/score");
		UICore.getInstance().setTokenState(false);
	}

	/**
	 * Runs after every test so that a signed-in user never carries over. The last test also calls
	 * it directly so that it starts with no saved user.
	 */
	@After
	public void logout() {
		UICore.getInstance().removeUserInfo();
		UICore.getInstance().setTokenState(false);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
	 * is absent.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static XListView records(ScoreSelfActivity page) throws Exception {
		XListView list = (XListView) page.findViewById(R.id.score_self_page_list);
		// Besides the records, the adapter counts 3 entries (the empty case asserts exactly 3), so
		// a count above 3 means at least one record arrived. STATE_NO_MORE ends the wait for an
		// answer that holds no records.
		waitFor(() -> list.getAdapter().getCount() > 3 || list.getFooterView().getState() == XListViewFooter.STATE_NO_MORE);
		return list;
	}

	@Test
	public void activityViewShowsMyNickAvatarAndScore() throws Exception {
		login("token-xiaoming", "小明", "avatar1.png");
		// MainActivity builds its ActivityView privately, so reflection on mActivityView reaches
		// it without switching tabs.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Field built = MainActivity.class.getDeclaredField("mActivityView");
		built.setAccessible(true);
		ActivityView page = (ActivityView) built.get(main);
		TextView score = (TextView) page.findViewById(R.id.activity_score);
		// The score text stays empty until the network answer is handled.
		waitFor(() -> score.getText().length() > 0);
		assertEquals(main.getString(R.string.text_score, "156"), score.getText().toString());
		assertEquals("小明", ((TextView) page.findViewById(R.id.activity_usernick)).getText().toString());
		// AQuery tags an image view with the URL it requested under Constants.TAG_URL, so this
		// checks which picture was asked for without loading it.
		assertEquals(BASE + "/files/avatar1.png", page.findViewById(R.id.activity_avatar).getTag(Constants.TAG_URL));
	}

	@Test
	public void scoreActivityShowsLevelAndProgressOpensRecordsAndBackGoesToMain() throws Exception {
		login("token-xiaoming", "小明", "avatar1.png");
		ScoreActivity page = Robolectric.buildActivity(ScoreActivity.class).setup().get();
		// The nick is filled from the page's answer, so the rest is checked only once it is there.
		waitFor(() -> text(page, R.id.activity_usernick).length() > 0);
		assertEquals("小明", text(page, R.id.activity_usernick));
		assertEquals("156", text(page, R.id.activity_score));
		assertEquals("童画达人", text(page, R.id.activity_title));
		ProgressBar bar = (ProgressBar) page.findViewById(R.id.activity_level_progress);
		// The bar's maximum is 200 and its progress equals the score of 156.
		assertEquals(200, bar.getMax());
		assertEquals(156, bar.getProgress());
		assertEquals(SCORE_HOST + "/files/avatar1.png", page.findViewById(R.id.activity_avatar).getTag(Constants.TAG_URL));

		// getNextStartedActivity removes the intent it returns, so the later call after the back
		// tap sees only the intent for MainActivity.
		bar.performClick();
		Intent records = shadowOf(page).getNextStartedActivity();
		assertEquals(ScoreSelfActivity.class.getName(), records.getComponent().getClassName());
		assertEquals(SCORE_HOST + "/score/record", records.getStringExtra("record"));

		// user_flip inside the top title bar starts MainActivity and finishes this page.
		page.findViewById(R.id.activity_top_title).findViewById(R.id.user_flip).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void scoreSelfActivityListsMyRecordsUnderItsHeaderPagingOnUntilNoMore() throws Exception {
		login("token-xiaoming", "小明", "avatar1.png");
		// The records URL reaches the page through the "record" extra, as ScoreActivity passes it.
		ScoreSelfActivity page = Robolectric.buildActivity(ScoreSelfActivity.class,
				new Intent().putExtra("record", SCORE_HOST + "/score/record")).setup().get();
		XListView list = records(page);
		// Position 0 is the pull header and position 1 is ScoreSlefHeaderView, so records start at
		// position 2, which is what rowTexts(list, 2) reads.
		assertTrue(list.getAdapter().getView(1, null, list) instanceof ScoreSlefHeaderView);
		// The first page holds 10 records plus the 3 other entries.
		assertEquals(10 + 3, list.getAdapter().getCount());
		TextView[] first = rowTexts(list, 2);
		assertEquals(page.getString(R.string.love_action), first[0].getText().toString());
		assertEquals("+2", first[1].getText().toString());
		// The expected date is computed with the same DateUtil.parseTimeStamp call on the record's
		// epoch seconds.
		assertEquals(DateUtil.parseTimeStamp(1717311300), first[2].getText().toString());

		XListViewFooter footer = list.getFooterView();
		// With the server stopped, the next page request fails. The finally block restarts it on
		// port 80 even if the wait fails, so the rest of the class still has a server.
		server.stop();
		try {
			footer.performClick();
			// The footer leaving STATE_LOADING shows that a failed load ends the loading, and the
			// unchanged count shows nothing was appended.
			waitFor(() -> footer.getState() != XListViewFooter.STATE_LOADING);
		} finally {
			server = StubServer.start(80);
		}
		assertEquals(10 + 3, list.getAdapter().getCount());
		// The limit of 5 clicks keeps the loop finite if the footer never reaches STATE_NO_MORE.
		for (int pages = 0; footer.getState() != XListViewFooter.STATE_NO_MORE && pages < 5; pages++) {
			footer.performClick();
			waitFor(() -> footer.getState() != XListViewFooter.STATE_LOADING);
		}
		// There are 30 records in all, plus the 3 other entries.
		assertEquals(30 + 3, list.getAdapter().getCount());
		assertEquals("没有更多积分数据", ((TextView) footer.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());
		// With records starting at position 2, position 31 holds the 30th and last record, a
		// publish action worth +10.
		TextView[] last = rowTexts(list, 31);
		assertEquals(page.getString(R.string.publish_action), last[0].getText().toString());
		assertEquals("+10", last[1].getText().toString());
	}

	@Test
	public void aLikeIGiveAddsTwoToMyScoreWithARecord() throws Exception {
		login("token-lele", "乐乐", "avatar4.png");
		Context app = RuntimeEnvironment.getApplication();
		// Reports a connected Wi-Fi network through the shadow ConnectivityManager, so the app's
		// connectivity check sees the device as online.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		TimelineDetailItemActivity detail = Robolectric.buildActivity(TimelineDetailItemActivity.class,
				new Intent().putExtra("href", BASE + "/item/2")).setup().get();
		TextView good = (TextView) detail.findViewById(R.id.detail_page_header_good);
		// Waits until the loaded like count of 2 is shown before tapping. The count reaching 3
		// shows that the like was accepted.
		waitFor(() -> "2".equals(good.getText().toString()));
		good.performClick();
		waitFor(() -> "3".equals(good.getText().toString()));

		ScoreActivity page = Robolectric.buildActivity(ScoreActivity.class).setup().get();
		waitFor(() -> text(page, R.id.activity_score).length() > 0);
		// The score page is built after the like, so 58 is the total including it.
		assertEquals("58", text(page, R.id.activity_score));
		XListView list = records(Robolectric.buildActivity(ScoreSelfActivity.class,
				new Intent().putExtra("record", SCORE_HOST + "/score/record")).setup().get());
		TextView[] first = rowTexts(list, 2);
		assertEquals("+2", first[1].getText().toString());
		// The server's last stored like belongs to user 4, the signed-in account. Its
		// ins_timestamp formats to the newest record's date, which ties the record to that like.
		JSONObject like = server.store.loves.get(server.store.loves.size() - 1);
		assertEquals(4, like.getInt("user"));
		assertEquals(DateUtil.parseTimeStamp(like.getLong("ins_timestamp")), first[2].getText().toString());
	}

	@Test
	public void recordsEndAtOnceWhenThereAreNoneAndARefusedTokenLeadsToLogin() throws Exception {
		// With no saved user, the records request yields none. The footer goes straight to
		// STATE_NO_MORE and only the 3 other entries remain.
		logout();
		Intent records = new Intent().putExtra("record", SCORE_HOST + "/score/record");
		XListView none = records(Robolectric.buildActivity(ScoreSelfActivity.class, records).setup().get());
		assertEquals(3, none.getAdapter().getCount());
		assertEquals(XListViewFooter.STATE_NO_MORE, none.getFooterView().getState());

		// MainActivity is built before the refused token is used, so it exists to be finished. The
		// records request with "token-expired" finishes it and starts LoginActivity from it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login("token-expired", "小明", "avatar1.png");
		Robolectric.buildActivity(ScoreSelfActivity.class, records).setup();
		waitFor(() -> main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static TextView[] rowTexts(XListView list, int position) {
		// Builds a new row view for the position and returns its action, amount and date TextViews
		// at indexes 0, 1 and 2.
		View row = list.getAdapter().getView(position, null, list);
		return new TextView[] {(TextView) row.findViewById(R.id.score_action), (TextView) row.findViewById(R.id.score_many),
				(TextView) row.findViewById(R.id.score_date)};
	}
}
