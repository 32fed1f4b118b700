/*
 * Tests TopicActivity, built from the extras topicIntent supplies, and the topic web page against
 * the server. open builds the activity and waits until its list holds the given number of rows
 * plus 3 other entries. It stores the activity and list in fields that row and later assertions
 * read, and each call replaces them. Tests follow the main screen's topic tab into a topic and
 * page its works, including a page that fails while the topic is taken out of the server's store.
 * Others play and stop a work's voice, show, hide and open earlier topics, and show a cached
 * answer offline. The last checks the web page's progress bar, alert handling and back button.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.activity.TongHuaWebHomePageActivity;
import com.melnoro.tonghua.activity.TopicActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.HttpManager;
import com.melnoro.tonghua.util.MD5Util;
import com.melnoro.tonghua.view.TopicPageView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A topic's page (TopicActivity), opened from the main screen's topic tab, and the topic web page. */
public class TopicTest extends ServerCase {

	private static final String BASE = "http://api.storyapp.example/tonghua";

	private TopicActivity topic;
	private XListView list;

	private static Intent topicIntent(int id, String cover) {
		// For example, id 11 and "cover2.png" give BASE/topic/11, BASE/files/cover2.png and
		// BASE/topic/11/intro. The same intent serves as the expectation that opens compares
		// against.
		return new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
				.putExtra("topicPageUrl", BASE + "/topic/" + id)
				.putExtra("topicImageUrl", BASE + "/files/" + cover)
				.putExtra("baiduUrlORTongHuaUrl", BASE + "/topic/" + id + "/intro");
	}

	/** Starts TopicActivity and waits until its first page of works is in the list (pull header, cover, rows, footer). */
	private void open(Intent intent, int rows) throws Exception {
		topic = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
		list = (XListView) topic.findViewById(R.id.topic_page_list);
		// For example, 5 rows means waiting for a count of 8.
		waitFor(() -> list.getAdapter().getCount() == rows + 3);
	}

	private static Intent opens(Intent expected, Intent opened) {
		// Only the expected intent's extras are compared, so extra keys present only in the opened
		// intent go unchecked.
		assertEquals(TopicActivity.class.getName(), opened.getComponent().getClassName());
		for (String extra : expected.getExtras().keySet()) {
			assertEquals(expected.getStringExtra(extra), opened.getStringExtra(extra));
		}
		return opened;
	}

	private View row(int i) {
		// Adds 2 to skip the pull header and the cover entry. Each call builds a new view for the
		// position.
		return list.getAdapter().getView(i + 2, null, list);
	}

	@Test
	public void topicTabOpensATopicWithCoverAndWorksTwoToARowPagingOnAndBackGoesToMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.homepage_viewpager);
		TopicPageView tab = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Keeps the last TopicPageView among the pager's children.
			tab = pager.getChildAt(i) instanceof TopicPageView ? (TopicPageView) pager.getChildAt(i) : tab;
		}
		XListView topics = (XListView) tab.findViewById(R.id.topic_list);
		waitFor(() -> topics.getAdapter().getCount() > 3);
		// The entry at position 2 opens topic 11 with cover2.png, as the next line checks.
		topics.performItemClick(topics.getAdapter().getView(2, null, topics), 2, 2);
		Intent opened = opens(topicIntent(11, "cover2.png"), shadowOf(main).getNextStartedActivity());

		open(opened, 5);
		// The cover's AQuery URL tag shows which image was requested.
		assertEquals(BASE + "/files/cover2.png", topic.findViewById(R.id.topic_image).getTag(Constants.TAG_URL));
		// The first row shows a second work in its right container.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.right_container).getVisibility());
		// another topic opened meanwhile leaves this one its own pages
		XListView other = (XListView) Robolectric.buildActivity(TopicActivity.class, topicIntent(10, "cover1.png")).setup().get()
				.findViewById(R.id.topic_page_list);
		// Topic 10 loads 2 rows in the other activity. The paging that follows on this list still
		// ends at its own 7 rows.
		waitFor(() -> other.getAdapter().getCount() == 2 + 3);
		XListViewFooter footer = list.getFooterView();
		// a next page that fails to load ends the loading, and the footer can be pulled again
		JSONObject eleven = server.store.topics.stream().filter(t -> t.optInt("_id") == 11).findFirst().get();
		int at = server.store.topics.indexOf(eleven);
		// With topic 11 gone from the store, the next page request fails. The footer returning to
		// STATE_NORMAL shows it can be clicked again, and the topic is put back at its old index.
		server.store.topics.remove(at);
		footer.performClick();
		waitFor(() -> footer.getState() == XListViewFooter.STATE_NORMAL);
		server.store.topics.add(at, eleven);
		footer.performClick();
		// The second page brings the list to 7 rows. A further click finds no more rows and leaves
		// the count unchanged.
		waitFor(() -> list.getAdapter().getCount() == 7 + 3);
		footer.performClick();
		waitFor(() -> footer.getState() == XListViewFooter.STATE_NO_MORE);
		assertEquals(7 + 3, list.getAdapter().getCount());

		// Row 6 is the last row, and its left work is item 13.
		row(6).findViewById(R.id.left_container).performClick();
		Intent detail = shadowOf(topic).getNextStartedActivity();
		assertEquals(TimelineDetailItemActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(BASE + "/item/13", detail.getStringExtra("href"));

		// Position 1 is the cover. Tapping it opens the web page with the topic's intro URL.
		list.getAdapter().getView(1, null, list).performClick();
		Intent web = shadowOf(topic).getNextStartedActivity();
		assertEquals(TongHuaWebHomePageActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(BASE + "/topic/11/intro", web.getStringExtra("baiduUrlORTongHuaUrl"));

		// The back button starts MainActivity and finishes the topic page.
		topic.findViewById(R.id.user_flip).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(topic).getNextStartedActivity().getComponent().getClassName());
		assertTrue(topic.isFinishing());
	}

	@Test
	public void aWorksVoicePlaysAndASecondTapStopsIt() throws Exception {
		open(topicIntent(11, "cover2.png"), 5);
		// Registers the clip with ShadowMediaPlayer, here 60000 ms long, so that Robolectric's
		// player accepts this data source and can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/files/story1.amr"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		View row = row(0);
		ImageView play = (ImageView) row.findViewById(R.id.play_animation_left);
		View loading = row.findViewById(R.id.audio_load_progressbar_left);
		play.performClick();
		// The spinner shows from the tap until the looper runs the player's preparation. After
		// that it hides and the play animation is running.
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, loading.getVisibility());
		assertTrue(((AnimationDrawable) play.getDrawable()).isRunning());

		play.performClick();
		// The second tap stops playback and replaces the animation drawable.
		assertFalse(play.getDrawable() instanceof AnimationDrawable);
		// the window hides: the clip's player leaves the shared map
		row.dispatchWindowVisibilityChanged(View.GONE);
		// Once the row's window is hidden, TApi's getUtilTopics map is empty.
		assertTrue(TApi.getInstance().getUtilTopics().isEmpty());
	}

	@Test
	public void earlierTopicsShowHideAndOpenWithOddWorksAndMissingOnesDisabled() throws Exception {
		open(topicIntent(11, "cover2.png"), 5);
		TextView toggle = (TextView) topic.findViewById(R.id.period_topic);
		View earlier = topic.findViewById(R.id.periodtopic_list);
		TextView first = (TextView) topic.findViewById(R.id.period_topic_text0);
		// The earlier-topic labels are filled from the network, and the first names topic 10.
		waitFor(() -> first.getText().length() > 0);
		assertEquals("第10期 我的家人", first.getText().toString());
		// Each tap toggles the earlier list between VISIBLE and GONE and swaps the label between
		// period_topic_p and period_topic_n.
		toggle.performClick();
		assertEquals(View.VISIBLE, earlier.getVisibility());
		assertEquals(topic.getString(R.string.period_topic_p), toggle.getText().toString());
		toggle.performClick();
		assertEquals(View.GONE, earlier.getVisibility());
		assertEquals(topic.getString(R.string.period_topic_n), toggle.getText().toString());

		first.performClick();
		Intent opened = opens(topicIntent(10, "cover1.png"), shadowOf(topic).getNextStartedActivity());
		open(opened, 2);
		// Topic 10 has 2 rows, and the second one hides its right container.
		assertEquals(View.GONE, row(1).findViewById(R.id.right_container).getVisibility());

		open(topicIntent(1, "cover1.png"), 1);
		View none = topic.findViewById(R.id.period_topic_text0);
		// For topic 1, the label slots text0 and text3 end up disabled.
		waitFor(() -> !none.isEnabled());
		assertFalse(topic.findViewById(R.id.period_topic_text3).isEnabled());
	}

	@Test
	public void offlineTheCachedAnswerIsShownElseAToast() throws Exception {
		open(topicIntent(8, "cover2.png"), 3);
		String cached = BASE + "/topic/8";
		// The first online visit writes topic 8's answer to the disk cache under the MD5 of its
		// URL. The wait ends when that file is non-empty.
		waitFor(() -> !TApplication.diskCacheUtil.getContentFromFile(MD5Util.getMD5String(cached)).isEmpty());

		Context app = RuntimeEnvironment.getApplication();
		// Null network info means there is no active network. TApplication.httpManager is then
		// replaced by a new HttpManager.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TApplication.httpManager = new HttpManager(app);
		open(topicIntent(8, "cover2.png"), 3);
		// Offline, topic 8 still reaches 3 rows from the cache, and its progress bar ends hidden.
		assertEquals(View.GONE, topic.findViewById(R.id.topicpage_load_progressbar).getVisibility());

		// Topic 5 was never loaded, so there is no cached answer and the page shows the network
		// toast instead.
		Robolectric.buildActivity(TopicActivity.class, topicIntent(5, "cover2.png")).setup();
		assertEquals("你的网络不给力!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webPageGetsItsUrlWithJavaScriptHidesProgressAtFullAndBackCloses() {
		String url = BASE + "/topic/11/intro";
		TongHuaWebHomePageActivity page = Robolectric.buildActivity(TongHuaWebHomePageActivity.class,
				new Intent().putExtra("baiduUrlORTongHuaUrl", url)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.tonghua_web_homepage_webview);
		// The page loads the URL from its extra with JavaScript enabled.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		View progress = page.findViewById(R.id.tonghua_web_homepage_progress);
		// The progress bar stays visible at 60 and hides at 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
		assertEquals(View.VISIBLE, progress.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, progress.getVisibility());
		// The app confirms a page's alert, so the script can go on.
		assertTrue(alertAnswered(web));
		page.findViewById(R.id.web_top_title).findViewById(R.id.user_flip).performClick();
		assertTrue(page.isFinishing());
	}
}
