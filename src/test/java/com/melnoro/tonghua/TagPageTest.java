/*
 * Opens TagActivity with a tag URL and name against the server and checks the list of works it
 * shows. openTag waits for the list to become visible. rows unwraps the list's
 * HeaderViewListAdapter down to TagPageAdapter, so counts and positions cover works only. Tests
 * page through a tag's works, pull to refresh after adding a work to the server's store, open a
 * tag with no works, and use one row's like, play, avatar, item tap and tag chips, where a chip
 * reloads the same page for another tag. tagged counts the store's items carrying a tag, which
 * gives the expected total.
 */
package com.melnoro.tonghua;

import static com.melnoro.tonghua.DetailTest.BASE;
import static com.melnoro.tonghua.DetailTest.login;
import static com.melnoro.tonghua.DetailTest.pass;
import static com.melnoro.tonghua.DetailTest.started;
import static com.melnoro.tonghua.DetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.melnoro.tonghua.activity.LoginActivity;
import com.melnoro.tonghua.activity.TagActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.adapter.TagPageAdapter;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.view.XListView;

import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The tag page (TagActivity) as a tag chip opens it. */
public class TagPageTest extends ServerCase {

	@Before
	public void setUp() {
		// Every test starts from DetailTest's shared network setup.
		DetailTest.onWifi();
	}

	static TagActivity openTag(String name) throws Exception {
		Intent intent = new Intent(TApplication.getContext(), TagActivity.class);
		// The tag name is URL-encoded in UTF-8 for the path, while the raw name goes in
		// "tagNameStr" for the title.
		intent.putExtra("tagUrl", BASE + "/tag/" + java.net.URLEncoder.encode(name, "UTF-8"));
		intent.putExtra("tagNameStr", name);
		TagActivity t = Robolectric.buildActivity(TagActivity.class, intent).setup().get();
		// The list turns visible once the first answer is handled. This holds for a tag with no
		// works too, which the empty-tag test relies on.
		waitFor(() -> list(t).getVisibility() == View.VISIBLE);
		return t;
	}

	static XListView list(TagActivity t) {
		return (XListView) t.findViewById(R.id.tagpage_list);
	}

	static TagPageAdapter rows(TagActivity t) {
		// The wrapped adapter's count leaves out the header and footer.
		return (TagPageAdapter) ((HeaderViewListAdapter) list(t).getAdapter()).getWrappedAdapter();
	}

	static long tagged(String name) {
		// Matching the name with its quotes inside the tags array's JSON text counts only whole
		// tag entries. For example, a tag "小猫咪" does not count for "小猫".
		return server.store.items.stream().filter(i -> i.optJSONArray("tags").toString().contains("\"" + name + "\"")).count();
	}

	@Test
	public void taggedItemsPageOnAndRefreshPutsNewOnesOnTop() throws Exception {
		TagActivity t = openTag("小猫");
		assertEquals("小猫", text(t, R.id.title_text));
		long n = tagged("小猫");
		// The first page holds 10 works.
		assertEquals(10, rows(t).getCount());
		list(t).getFooterView().performClick();
		// One more footer click reaches all n tagged works, so the tag has between 11 and 20 of
		// them here.
		waitFor(() -> rows(t).getCount() == n);
		list(t).getFooterView().performClick();
		waitFor(() -> list(t).getFooterView().getState() == 3);

		// Gives the new work a seq one above every stored seq.
		long seq = server.store.items.stream().mapToLong(i -> i.optLong("seq")).max().getAsLong() + 1;
		JSONObject fresh = new JSONObject().put("_id", 100).put("seq", seq).put("type", "item").put("owner", 2)
				.put("images", new JSONArray().put("pic2.png")).put("audio", "story100.amr").put("note", "")
				.put("tags", new JSONArray().put("小猫").put("春天")).put("ins_timestamp", Instant.now().getEpochSecond());
		// The work is added straight to the server's store after the list has loaded, so only a
		// refresh can bring it in.
		server.store.items.add(fresh);
		// back at the top, a pull down on the list
		list(t).setSelection(0);
		// Lets the main looper run for 50 ms so that setSelection(0) takes effect before the
		// gesture.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		// Each step is an action and a y position: down at 0, moves to 200 and 400, and up at 400.
		// Together they make a 400-pixel downward drag at x 0.
		int[][] pull = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
		for (int[] step : pull) {
			// The arguments are down time 0, event time 0, the action, x 0, the step's y and meta
			// state 0.
			list(t).onTouchEvent(MotionEvent.obtain(0, 0, step[0], 0, step[1], 0));
		}
		waitFor(() -> rows(t).getCount() == n + 1);
		// The refreshed list puts the new work, _id 100, at position 0.
		assertEquals(100, ((JSONObject) rows(t).getItem(0)).optInt("_id"));
	}

	@Test
	public void aTagWithoutWorksShowsItsEmptyListInsteadOfLoading() throws Exception {
		TagActivity t = openTag("冬天");
		assertEquals(0, rows(t).getCount());
		// A tag with no works hides the loading progress bar and leaves zero rows.
		assertEquals(View.GONE, t.findViewById(R.id.tagpage_load_progressbar).getVisibility());
	}

	@Test
	public void rowLikesPlaysOpensUserAndDetailAndAnotherTagRestartsThePage() throws Exception {
		TagActivity t = openTag("小猫");
		View row = rows(t).getView(0, null, list(t));
		JSONObject item = (JSONObject) rows(t).getItem(0);
		TextView good = (TextView) row.findViewById(R.id.tag_page_good);
		// A like while signed out starts LoginActivity instead.
		good.performClick();
		started(t, LoginActivity.class);

		login("token-lele");
		int before = Integer.parseInt(good.getText().toString());
		// a like the server cannot record (the item is gone) changes nothing
		JSONObject stored = server.store.items.stream().filter(i -> i.optInt("_id") == item.optInt("_id")).findFirst().get();
		int at = server.store.items.indexOf(stored);
		server.store.items.remove(at);
		good.performClick();
		pass(500);
		server.store.items.add(at, stored);
		// After the failed like, the button stays enabled and the count is unchanged.
		assertTrue(good.isEnabled());
		assertEquals(String.valueOf(before), good.getText().toString());
		good.performClick();
		// A recorded like disables the button and adds one to the count.
		waitFor(() -> !good.isEnabled());
		assertEquals(String.valueOf(before + 1), good.getText().toString());

		row.findViewById(R.id.tag_page_play_animation).performClick();
		pass(50);
		// The row's player is kept in TApi's getUtilHomePages map under the audio src, and its
		// play state reads true after the tap.
		assertTrue(TApi.getInstance().getUtilHomePages().get(item.optJSONObject("audio").optString("src")).getMediaPlayState());

		row.findViewById(R.id.tag_page_user_avatar).performClick();
		assertEquals(JSONUtil.getHrefByRel(item.optJSONArray("links"), "owner"),
				started(t, UserActivity.class).getStringExtra("userPageUrl"));
		// Position 1 is the first work, because the list's pull header holds position 0.
		list(t).performItemClick(row, 1, 0);
		assertEquals(JSONUtil.getHrefByRel(item.optJSONArray("links"), "item"),
				started(t, TimelineDetailItemActivity.class).getStringExtra("href"));

		ViewGroup chips = (ViewGroup) row.findViewById(R.id.tag_page_tags_name_container);
		View other = null;
		// Keeps the last chip whose text lacks "小猫". For this item that is the "春天" chip, as the
		// next assertions show.
		for (int i = 0; i < chips.getChildCount(); i++) {
			if (!((TextView) chips.getChildAt(i)).getText().toString().contains("小猫")) {
				other = chips.getChildAt(i);
			}
		}
		// The chip reloads the same activity for the new tag: its tag name and title change, and
		// the list fills again once it is visible.
		other.performClick();
		assertEquals("春天", t.getTagNameStr());
		assertEquals("春天", text(t, R.id.title_text));
		waitFor(() -> list(t).getVisibility() == View.VISIBLE);
		for (int i = 0; i < rows(t).getCount(); i++) {
			assertTrue(((JSONObject) rows(t).getItem(i)).optJSONArray("tags").toString().contains("春天"));
		}
	}
}
