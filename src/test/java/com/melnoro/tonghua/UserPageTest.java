/*
 * Drives the user page screens through Robolectric against ServerCase's stub server: my page
 * inside MainActivity's side menu, and UserActivity opened on a user's URL. Each test signs in
 * with login, which saves a UserInfo built from the server's user record, then uses waitFor until
 * the network answers show in the views. The server and its store live for the whole class, so a
 * test that edits server.store.items or server.store.users undoes that edit before it ends. rows
 * unwraps the list so counts are of work rows, and actions reads the action texts in those rows.
 */
package com.melnoro.tonghua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.melnoro.tonghua.activity.InstitutionsDetailActivity;
import com.melnoro.tonghua.activity.InstitutionsEditActivity;
import com.melnoro.tonghua.activity.MainActivity;
import com.melnoro.tonghua.activity.TimelineDetailItemActivity;
import com.melnoro.tonghua.activity.UserActivity;
import com.melnoro.tonghua.activity.UserEditActivity;
import com.melnoro.tonghua.framework.TApi;
import com.melnoro.tonghua.framework.TApplication;
import com.melnoro.tonghua.model.UserInfo;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.UserPageHeadView;
import com.melnoro.tonghua.view.UserView;
import com.melnoro.tonghua.view.XListView;
import com.melnoro.tonghua.view.XListViewFooter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** My page, other users' pages, deleting my works. */
public class UserPageTest extends ServerCase {

	@Test
	public void myPageShowsHeaderWorksPagesTogglesAndOpensAWork() throws Exception {
		login(1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserView page = openMyPage(main);
		assertEquals("小明", text(page, R.id.user_nick_name));
		assertEquals(TApplication.getIndexUrl() + "/files/avatar1.png", page.getUserPageHeaderView().getUserAvatar().getTag(AQuery.TAG_URL));
		assertEquals("5岁", text(page, R.id.user_age_or_phone));
		assertEquals("共有12张童画", text(page, R.id.pic_count_text));
		XListView list = (XListView) page.findViewById(R.id.user_dynamic_list);
		waitFor(() -> rows(list).getCount() == 5);
		// The all button switches to the works the user published. 12 works at two to a row make 6
		// rows, so the first footer tap adds the sixth row and the second tap finds nothing more,
		// leaving state 3.
		page.getUserPageHeaderView().findViewById(R.id.all).performClick();
		waitFor(() -> rows(list).getCount() == 5 && actions(list).stream().allMatch("发布了童画"::equals));
		list.getFooterView().performClick();
		waitFor(() -> rows(list).getCount() == 6);
		list.getFooterView().performClick();
		waitFor(() -> list.getFooterView().getState() == 3);
		page.getUserPageHeaderView().findViewById(R.id.all).performClick();
		waitFor(() -> rows(list).getCount() == 5);
		// XListView's startLoadMore ignores a footer in state 3, so reaching 10 rows here shows
		// that switching back set the footer to another state.
		list.getFooterView().performClick();
		waitFor(() -> rows(list).getCount() == 10);

		rows(list).getView(0, null, list).findViewById(R.id.user_dynamic_img_left).performClick();
		// The looper is run one second ahead so any delayed work the click posted has run before
		// the started activity is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(TimelineDetailItemActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("href").matches(".*/tonghua/item/\\d+"));
	}

	@Test
	public void longPressOnMyWorkOffersDeleteThatRemovesItEverywhere() throws Exception {
		// A copy of the first stored work with a larger seq and ins_timestamp, so it is the work
		// under row 0's left image on my page and takes the count from 12 to 13.
		JSONObject work = new JSONObject(server.store.items.get(0).toString())
				.put("_id", 100).put("seq", 100000).put("ins_timestamp", 2000000000L);
		server.store.items.add(work);
		login(1);
		DetailTest.onWifi();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the newest works, paged to their end
		XListView newest = (XListView) main.findViewById(R.id.timeline_list);
		waitFor(() -> newest.getAdapter().getCount() > 2);
		// The newest list is paged until its footer shows state 3, so a later reload can be seen
		// as paging starting over.
		while (newest.getFooterView().getState() != 3) {
			newest.getFooterView().performClick();
			waitFor(() -> newest.getFooterView().getState() != 2);
		}
		UserView page = openMyPage(main);
		waitFor(() -> "共有13张童画".equals(text(page, R.id.pic_count_text)));
		XListView list = (XListView) page.findViewById(R.id.user_dynamic_list);
		View bar = page.findViewById(R.id.user_bottom_btn_container);
		rows(list).getView(0, null, list).findViewById(R.id.user_dynamic_img_left).performLongClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Cancel hides the bar and leaves the work on the server.
		page.findViewById(R.id.pic_cancel).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(server.store.items.contains(work));

		// a work the server no longer has is not said to be deleted
		server.store.items.remove(work);
		rows(list).getView(0, null, list).findViewById(R.id.user_dynamic_img_left).performLongClick();
		page.findViewById(R.id.pic_ok).performClick();
		waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, bar.getVisibility());
		// Put back so the next delete has a work to remove.
		server.store.items.add(work);

		rows(list).getView(0, null, list).findViewById(R.id.user_dynamic_img_left).performLongClick();
		page.findViewById(R.id.pic_ok).performClick();
		waitFor(() -> "共有12张童画".equals(text(page, R.id.pic_count_text)));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(!server.store.items.contains(work));
		// the newest works start over and page on again
		waitFor(() -> newest.getAdapter().getCount() == 12);
		// The reload after the delete cleared state 3, so the footer loads a further page again.
		newest.getFooterView().performClick();
		waitFor(() -> newest.getAdapter().getCount() > 12);
	}

	@Test
	public void aDeleteTheServerRefusesIsToldAsFailedAndTheClosedPageLeavesTheBus() throws Exception {
		JSONObject work = new JSONObject(server.store.items.get(0).toString())
				.put("_id", 101).put("seq", 100001).put("ins_timestamp", 2000000001L);
		server.store.items.add(work);
		login(1);
		ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class,
				new Intent().putExtra("userPageUrl", TApplication.getIndexUrl() + "/user/1")).setup();
		XListView list = (XListView) screen.get().findViewById(R.id.user_dynamic_list);
		waitFor(() -> rows(list).getCount() > 0);
		// a next page that fails to load ends the loading
		JSONObject me = server.store.users.remove(0);
		list.getFooterView().performClick();
		waitFor(() -> list.getFooterView().getState() == XListViewFooter.STATE_NORMAL);
		// Put back at index 0, where remove(0) took it from.
		server.store.users.add(0, me);
		rows(list).getView(0, null, list).findViewById(R.id.user_dynamic_img_left).performLongClick();
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.user_bottom_btn_container).getVisibility());
		String token = me.optString("token");
		// A changed token makes the server refuse the delete. The real token goes back right after
		// the answer, and the copied work is removed, because the store outlives this test.
		me.put("token", "revoked");
		// Earlier toasts are cleared so the wait below sees only the delete's answer.
		ShadowToast.reset();
		screen.get().findViewById(R.id.pic_ok).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		me.put("token", token);
		server.store.items.remove(work);
		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		// The screen's dispatcher field must be on the message bus now and must be off it once the
		// screen is destroyed.
		leavesTheBus(screen, "dispatcher");
	}

	@Test
	public void anotherUsersPageShowsHerWorksWithoutDeleteAndBackGoesHome() throws Exception {
		login(1);
		Intent intent = new Intent().putExtra("userPageUrl", TApplication.getIndexUrl() + "/user/2");
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		waitFor(() -> "小红".equals(text(activity, R.id.user_nick_name)));
		assertEquals("6岁", text(activity, R.id.user_age_or_phone));
		assertEquals("共有7张童画", text(activity, R.id.pic_count_text));
		assertEquals(View.GONE, activity.findViewById(R.id.user_top_title).findViewById(R.id.take_photo).getVisibility());
		XListView list = (XListView) activity.findViewById(R.id.user_dynamic_list);
		waitFor(() -> rows(list).getCount() == 5);
		// A long press on a work on a page that is not mine leaves the delete bar hidden.
		rows(list).getView(0, null, list).findViewById(R.id.user_dynamic_img_left).performLongClick();
		assertEquals(View.GONE, activity.findViewById(R.id.user_bottom_btn_container).getVisibility());
		// Her 7 published works fill 4 rows, the last one with an empty right side, so the first
		// footer tap already finds no more and sets state 3.
		activity.findViewById(R.id.all).performClick();
		waitFor(() -> rows(list).getCount() == 4 && actions(list).stream().allMatch("发布了童画"::equals));
		list.getFooterView().performClick();
		waitFor(() -> list.getFooterView().getState() == 3);
		activity.findViewById(R.id.all).performClick();
		waitFor(() -> rows(list).getCount() == 5);
		list.getFooterView().performClick();
		waitFor(() -> rows(list).getCount() == 10);

		// The back button in the title starts MainActivity.
		activity.findViewById(R.id.user_top_title).findViewById(R.id.user_flip).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void titleRightButtonOpensMyEditScreenOrTheInstitutionScreens() throws Exception {
		String rainbow = TApplication.getIndexUrl() + "/user/3";
		login(1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserView page = openMyPage(main);
		page.findViewById(R.id.user_top_title).findViewById(R.id.take_photo).performClick();
		assertStarted(main, UserEditActivity.class, TApplication.getIndexUrl() + "/user/1");

		UserActivity other = Robolectric.buildActivity(UserActivity.class,
				new Intent().putExtra("userPageUrl", rainbow)).setup().get();
		// User 3 shows a phone number in the age field and the vip icon, and on her page the title
		// button opens the institution detail screen with her page URL.
		waitFor(() -> "010-62345678".equals(text(other, R.id.user_age_or_phone)));
		assertEquals(View.VISIBLE, other.findViewById(R.id.userpage_ic_vip).getVisibility());
		other.findViewById(R.id.user_top_title).findViewById(R.id.take_photo).performClick();
		assertStarted(other, InstitutionsDetailActivity.class, rainbow);

		// Signed in as user 3, the same button on my page opens the institution edit screen with
		// that URL instead.
		login(3);
		MainActivity mine = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserView institution = openMyPage(mine);
		institution.findViewById(R.id.user_top_title).findViewById(R.id.take_photo).performClick();
		assertStarted(mine, InstitutionsEditActivity.class, rainbow);
	}

	@Test
	public void aUserPageThatDoesNotLoadSaysTheNetworkIsWeak() throws Exception {
		login(1);
		Intent intent = new Intent().putExtra("userPageUrl", TApplication.getIndexUrl() + "/user/99");
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		// Loading /user/99 fails: the toast shows, no rows appear, and the header's dialog is not
		// left showing.
		waitFor(() -> "你的网络不给力!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows((XListView) activity.findViewById(R.id.user_dynamic_list)).getCount());
		View header = activity.findViewById(R.id.all);
		// The header is found by walking up from its all button to the nearest UserPageHeadView.
		while (!(header instanceof UserPageHeadView)) {
			header = (View) header.getParent();
		}
		assertFalse(((UserPageHeadView) header).getDialog().isShowing());
	}

	private static void assertStarted(Activity from, Class<?> screen, String url) {
		// Reads the next activity started from "from", which is also what the test's later checks
		// on it will see.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(url, next.getStringExtra("url"));
	}

	/** Opens the side menu and taps its first row, "my page"; waits for the header and the first works. */
	private static UserView openMyPage(MainActivity main) throws Exception {
		main.open();
		((ListView) main.findViewById(R.id.channel_list)).performItemClick(null, 0, 0);
		UserView page = main.getUserPage();
		XListView list = (XListView) page.findViewById(R.id.user_dynamic_list);
		// Waits until the count text starts with 共有 and the list has rows, so callers read filled
		// views.
		waitFor(() -> text(page, R.id.pic_count_text).startsWith("共有") && rows(list).getCount() > 0);
		return page;
	}

	private static ListAdapter rows(XListView list) {
		// The wrapped adapter leaves out XListView's header and footer, so counts and positions
		// are work rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The action texts of the list's works, two to a row (an odd last row has an empty right side). */
	private static List<String> actions(XListView list) {
		List<String> actions = new ArrayList<>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Each row is built fresh with getView, so its texts can be read without the list
			// being laid out.
			View row = rows(list).getView(i, null, list);
			actions.add(text(row, R.id.action_left));
			// A row whose right side is empty holds one work, so the list has one entry per work,
			// not two per row.
			if (!text(row, R.id.action_right).isEmpty()) {
				actions.add(text(row, R.id.action_right));
			}
		}
		return actions;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Signs in as the server's user with this id, as AuthActivity saves a sign-in. */
	private static void login(int id) {
		// The UI message handler is reset first. An id that matches no stored user saves nothing
		// and leaves any earlier sign-in in place.
		TApi.getInstance().getUiMsgHandler().reset();
		for (JSONObject user : server.store.users) {
			if (user.optInt("_id") == id) {
				UserInfo info = new UserInfo();
				info.set_id(String.valueOf(id));
				info.setNick(user.optString("nick"));
				info.setToken(user.optString("token"));
				// My page loads this URL; for id 1 it is the index URL plus /user/1, the URL the
				// edit screen is expected to get.
				info.setUser_url(TApplication.getIndexUrl() + "/user/" + id);
				UICore.getInstance().removeUserInfo();
				UICore.getInstance().saveUserInfo(info);
			}
		}
	}
}
