/*
 * Robolectric UI tests for the art circle management screen and the screens reached from it: trend
 * lists, follow and fan tabs, trend details with comments, the forward overlay, publishing with
 * photos, and unread notices. Each test opens the screen through the More menu, acts on real
 * views, and uses waitFor to poll until the asynchronous result shows. It then checks both the UI
 * and the JSON store behind the local test server. The tests read and edit that store only while
 * holding its monitor. Some tests edit the store before opening the screen, so the first load sees
 * the change. Others edit it mid-test, to make the server refuse a request the UI still offers.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import cn.lanvevia.android.comm.art.AdvertPlayFragment;
import cn.lanvevia.android.comm.art.ArtCircleFowardFragment;
import cn.lanvevia.android.comm.art.ArtManagementFragment;
import cn.lanvevia.android.comm.art.ArtTrendsDetailFragment;
import cn.lanvevia.android.comm.art.ArtUnreadMessageFragment;
import cn.lanvevia.android.comm.art.ArtUserHomeFragment;
import cn.lanvevia.android.comm.art.GalleryPreviewFragment;
import cn.lanvevia.android.comm.art.ReleaseTrendsFragment;
import cn.lanvevia.android.comm.refreash.PullToRefreshListView;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.standin.Store;

/**
 * Issue 11: the art circle management (More → 艺术圈管理) of the comm module, as the institution
 * 1002 (own trends 1 text+picture, 5 forward of 3003's video trend 4, 6 text; follows 3002 mutual
 * and 3003; fans 3002 and 3001; three unread notices from 3001).
 */
public class ArtManagementTest extends AppTestBase {

	@Test
	public void managementShowsCountsTrendsAndTheFollowAndFansLists() {
		// openManagement returns only once the management fragment is on top, but its lists still
		// load asynchronously, so every first check below waits.
		ArtManagementFragment m = openManagement();
		// All three counters are polled together, because each one's label is only right once the
		// header load has finished.
		waitFor("counts", () -> "动态 3".equals(text(m.getView(), R.id.tv_dev_number))
				&& "关注 2".equals(text(m.getView(), R.id.tv_follow_number)) && "粉丝 2".equals(text(m.getView(), R.id.tv_fans_number)));
		rowWithText(trendsList(m), "周末公开课：少儿国画体验");

		// Tapping the follow count switches the content area to the follow tab; its list is the
		// child at index 1 of fl_content.
		m.getView().findViewById(R.id.tv_follow_number).performClick();
		ListView follows = tabList(m, 1);
		View qinghe = rowWithText(follows, "青禾画室");
		// The mutual marker must be visible only for a two-way follow; the one-way follow row
		// checked next must hide it.
		assertEquals(View.VISIBLE, rowWithText(follows, "王老师").findViewById(R.id.iv_follow_mutual).getVisibility());
		assertEquals(View.GONE, qinghe.findViewById(R.id.iv_follow_mutual).getVisibility());
		assertEquals("距离3.5km", text(qinghe, R.id.tv_distance));
		// The unfollow result is checked three ways: the toast, the row removed locally (2 rows to
		// 1), and the header count.
		qinghe.findViewById(R.id.tv_unFollow).performClick();
		waitFor("unfollowed", () -> "取消关注成功".equals(lastToast()) && follows.getAdapter().getCount() == 1);
		assertEquals("关注 1", text(m.getView(), R.id.tv_follow_number));
		// follows(uid, byUid) tests the store, so this shows the unfollow reached the server and
		// did not only change the list.
		assertFalse(follows("1002", "3003"));

		m.getView().findViewById(R.id.tv_fans_number).performClick();
		ListView fans = tabList(m, 2);
		// A fan the viewer already follows back has no follow button at all (GONE), unlike a fan
		// the viewer does not follow.
		assertEquals(View.GONE, rowWithText(fans, "王老师").findViewById(R.id.iv_follow).getVisibility());
		View lin = rowWithText(fans, "小林同学");
		lin.findViewById(R.id.iv_follow).performClick();
		// After a follow-back the button becomes INVISIBLE rather than GONE, so the row keeps its
		// layout; the wait needs both the toast and that state.
		waitFor("followed back", () -> "关注成功".equals(lastToast()) && lin.findViewById(R.id.iv_follow).getVisibility() == View.INVISIBLE);
		assertTrue(follows("1002", "3001"));

		// The fan row's avatar opens that user's home page, which loads its header and trends on
		// its own.
		lin.findViewById(R.id.iv_head).performClick();
		ArtUserHomeFragment home = waitForTop(ArtUserHomeFragment.class);
		waitFor("user home", () -> "小林同学".equals(text(home.getView(), R.id.tv_art_user_home_info_line1)));
		assertEquals("粉丝 2", text(home.getView(), R.id.tv_art_user_home_info_line3));
		rowWithText((ListView) home.getView().findViewById(R.id.listview), "第一次练习素描，请老师们指点～");
	}

	/** Issue 19: a fan without a head picture is listed; a user's page shows and toggles the viewer's own like. */
	@Test
	public void fanWithoutHeadPictureAndTheViewersLikeOnAUsersPage() {
		// The fan record is put in the store before the screen opens, so the first fans load
		// already includes it.
		synchronized (server.store()) {
			JsonObject f = new JsonObject();
			f.addProperty("uid", "3004");
			f.addProperty("byUid", "1002");
			f.addProperty("ctime", "2016-06-27 08:00:00");
			server.store().list("art_follows").add(f);
		}
		ArtManagementFragment m = openManagement();
		m.getView().findViewById(R.id.tv_fans_number).performClick();
		ListView fans = tabList(m, 2);
		rowWithText(fans, "阿杰");
		rowWithText(fans, "王老师").findViewById(R.id.iv_head).performClick();
		ArtUserHomeFragment home = waitForTop(ArtUserHomeFragment.class);
		// The viewer has already liked this trend on the user's page, so one tap must remove the
		// like.
		TextView favour = (TextView) rowWithText((ListView) home.getView().findViewById(R.id.listview), "今天带学生写生").findViewById(R.id.tv_favour);
		favour.performClick();
		waitFor("unliked", () -> "赞".equals(favour.getText().toString()));
		// The like is gone from the store as well as from the label.
		assertNull(zan("2", "1002"));
	}

	@Test
	public void ownTrendsPageOnPullUpAndBackToPageOneOnPullDown() {
		// Adds nine more own trends (ids 101 to 109, days 11 to 19), giving 12 in all, so the list
		// needs two pages.
		synchronized (server.store()) {
			for (int i = 1; i <= 9; i++) {
				JsonObject t = new JsonObject();
				t.addProperty("id", String.valueOf(100 + i));
				t.addProperty("uid", "1002");
				t.addProperty("ctime", "2016-06-1" + i + " 08:00:00");
				t.addProperty("trends", "旧动态" + i);
				server.store().list("art_trends").add(t);
			}
		}
		ArtManagementFragment m = openManagement();
		PullToRefreshListView ptr = (PullToRefreshListView) m.getView().findViewById(R.id.content_list);
		ListView list = ptr.getRefreshableView();
		// Page one holds 10 of the 12 trends; "旧动态3" is on it, while "旧动态1" only arrives with page
		// two.
		waitFor("page 1", () -> "动态 12".equals(text(m.getView(), R.id.tv_dev_number)) && itemCount(list) == 10);
		rowWithText(list, "旧动态3");
		// The pull-up gesture only counts once the last row is on screen, so the list is scrolled
		// there first and the test waits for the layout.
		list.setSelection(list.getCount() - 1);
		waitFor("at the end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		// A drag from y 300 up to y 20 is a pull-up, which appends the next page: 10 + 2 = 12
		// rows.
		drag(ptr, 300, 20);
		waitFor("page 2 appended", () -> itemCount(list) == 12);
		rowWithText(list, "旧动态1");
		list.setSelection(0);
		waitFor("at the top", () -> list.getFirstVisiblePosition() == 0);
		// A drag down from the top is a pull-down refresh, which reloads page one and replaces the
		// list, so the count drops back from 12 to 10.
		drag(ptr, 20, 300);
		waitFor("page 1 again", () -> itemCount(list) == 10);
	}

	@Test
	public void trendRowsLikePlayForwardAndDelete() throws Exception {
		ArtManagementFragment m = openManagement();
		ListView list = trendsList(m);
		// The like label shows the like count when there is at least one like, and "赞" when there
		// are none; the two taps check both directions.
		TextView favour = (TextView) rowWithText(list, "周末公开课：少儿国画体验").findViewById(R.id.tv_favour);
		favour.performClick();
		waitFor("liked", () -> "1".equals(favour.getText().toString()));
		assertNotNull(zan("6", "1002"));
		favour.performClick();
		waitFor("unliked", () -> "赞".equals(favour.getText().toString()));
		assertNull(zan("6", "1002"));

		// The forwarded video trend's play button opens the advert player with the video's address
		// in its arguments.
		rowWithText(list, "@青禾画室 : 画室新作品展").findViewById(R.id.playBtn).performClick();
		AdvertPlayFragment player = waitForTop(AdvertPlayFragment.class);
		assertTrue(player.getView().findViewById(R.id.play).isEnabled());
		// Opening the stream proves the video_source URL in the arguments can be fetched and is
		// not empty.
		try (InputStream in = new URL(player.getArguments().getString("video_source")).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		player.getView().findViewById(R.id.back).performClick();
		waitForTop(ArtManagementFragment.class);

		// The forward count starts at zero on this row; after one forward it must read 1.
		TextView transmit = (TextView) rowWithText(list, "|欢迎来到").findViewById(R.id.tv_transmit);
		transmit.performClick();
		waitForTop(ArtCircleFowardFragment.class);
		type(R.id.et_input, "值得一看");
		click(R.id.btn_commit);
		// When the wait succeeds, the overlay has already closed and the management screen is back
		// on top.
		waitFor("forwarded", () -> "1".equals(transmit.getText().toString()));
		assertTrue(top() instanceof ArtManagementFragment);
		synchronized (server.store()) {
			// The new trend points back at trend 1 through backId and carries the typed comment as
			// assignInfo.
			assertEquals("1002", Store.str(server.store().find("art_trends", "backId", "1"), "uid"));
			assertEquals("值得一看", Store.str(server.store().find("art_trends", "backId", "1"), "assignInfo"));
		}

		rowWithText(list, "周末公开课：少儿国画体验").findViewById(R.id.iv_trends_delete).performClick();
		// The delete icon asks for confirmation in an AlertDialog, so the test presses its
		// positive button.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// removed at once (2 rows), then page 1 again with the forward (3 rows)
		waitFor("deleted and reloaded", () -> itemCount(list) == 3 && !shows(list, "周末公开课"));
		// The forward from above shows on page one, with the source's author prefixed and the
		// typed comment in its row.
		assertTrue(allTexts(rowWithText(list, "@星光艺术培训中心 : 欢迎来到")).contains("值得一看"));
		// The count stays at 3: it was 3, the forward added one (4), and the delete removed one
		// (3).
		assertEquals("动态 3", text(m.getView(), R.id.tv_dev_number));
		synchronized (server.store()) {
			// Deleting marks the trend with a "deleted" property; the record stays in the store.
			assertTrue(server.store().find("art_trends", "id", "6").has("deleted"));
		}
	}

	@Test
	public void detailCommentsAreSentAndOwnOnesDeleted() {
		ArtManagementFragment m = openManagement();
		rowWithText(trendsList(m), "|欢迎来到").performClick();
		ArtTrendsDetailFragment detail = waitForTop(ArtTrendsDetailFragment.class);
		// In the comment list, only the viewer's own comment offers a delete icon; other users'
		// comments hide it.
		ListView comments = comments(detail);
		View own = rowWithText(comments, "有的，欢迎咨询。");
		assertEquals(View.VISIBLE, own.findViewById(R.id.iv_trends_delete).getVisibility());
		assertEquals(View.GONE, rowWithText(comments, "请问有油画班吗？").findViewById(R.id.iv_trends_delete).getVisibility());

		// Sending with an empty comment field is refused with a toast, and no request is made.
		click(R.id.tv_send_comment);
		waitFor("empty refused", () -> "您还没有填写任何评论内容".equals(lastToast()));
		// The padding spaces are stripped: both the row and the stored info must hold the trimmed
		// text.
		type(R.id.et_comment, " 周六上午有油画班 ");
		click(R.id.tv_send_comment);
		// The comment list is looked up again on every poll, and the list is returned once it
		// holds three rows: the two seeded comments plus the new one with id 3.
		ListView reloaded = waitFor(() -> comments(detail), l -> l.getAdapter().getCount() == 3);
		rowWithText(reloaded, "周六上午有油画班");
		assertEquals("3", text(detail.getView(), R.id.tv_comment));
		// After a successful send, the comment field is cleared and the comment count reads 3.
		assertEquals("", text(detail.getView(), R.id.et_comment));
		synchronized (server.store()) {
			assertEquals("周六上午有油画班", Store.str(server.store().find("art_comments", "id", "3"), "info"));
		}

		rowWithText(reloaded, "有的，欢迎咨询。").findViewById(R.id.iv_trends_delete).performClick();
		// Deleting the own comment (id 2) removes its row and its store record.
		waitFor("comment deleted", () -> "删除成功".equals(lastToast()) && reloaded.getAdapter().getCount() == 2);
		synchronized (server.store()) {
			assertNull(server.store().find("art_comments", "id", "2"));
		}

		// The back stack is popped directly to leave the detail without going through its own back
		// control.
		activity.getSupportFragmentManager().popBackStack();
		waitForTop(ArtManagementFragment.class);
		assertEquals("3", text(rowWithText(trendsList(m), "|欢迎来到"), R.id.tv_comment));
	}

	/** Issue 40: a comment delete that the server refuses shows its message and keeps the comment. */
	@Test
	public void refusedCommentDeleteKeepsTheComment() {
		ArtManagementFragment m = openManagement();
		rowWithText(trendsList(m), "|欢迎来到").performClick();
		// The detail and its adapter appear asynchronously, so the poll asks for the top detail
		// fragment again each time.
		ListView comments = waitFor(() -> comments(waitForTop(ArtTrendsDetailFragment.class)), l -> l.getAdapter() != null && l.getAdapter().getCount() == 2);
		// deleted meanwhile (e.g. on another device)
		synchronized (server.store()) {
			// The comment is removed from the store behind the UI's back, so the delete request
			// that follows hits a missing record.
			server.store().list("art_comments").remove(server.store().find("art_comments", "id", "2"));
		}
		rowWithText(comments, "有的，欢迎咨询。").findViewById(R.id.iv_trends_delete).performClick();
		waitFor("refused", () -> "评论不存在".equals(lastToast()));
		// The refused delete keeps the row: the list still has 2 comments.
		assertEquals(2, comments.getAdapter().getCount());
	}

	/** Issue 30: after a delete a comment's avatar opens the user its row shows; a detail left before its reply is no crash. */
	@Test
	public void commentAvatarAfterADeleteAndADetailLeftBeforeItsReply() {
		// A third comment by another user is added, so that deleting comment 2 shifts that
		// comment's row to a new position.
		synchronized (server.store()) {
			JsonObject c = new JsonObject();
			c.addProperty("id", "3");
			c.addProperty("trendsId", "1");
			c.addProperty("uid", "3002");
			c.addProperty("ctime", "2016-06-20 13:00:00");
			c.addProperty("info", "周末还有名额吗？");
			server.store().list("art_comments").add(c);
		}
		ArtManagementFragment m = openManagement();
		rowWithText(trendsList(m), "|欢迎来到").performClick();
		ListView comments = waitFor(() -> comments(waitForTop(ArtTrendsDetailFragment.class)), l -> l.getAdapter() != null && l.getAdapter().getCount() == 3);
		rowWithText(comments, "有的，欢迎咨询。").findViewById(R.id.iv_trends_delete).performClick();
		waitFor("comment deleted", () -> comments.getAdapter().getCount() == 2);
		// The avatar tapped is on the shifted row, so its home page must belong to that row's
		// author and not to the author of the row that used to be there.
		rowWithText(comments, "周末还有名额吗？").findViewById(R.id.cir_img_head_commoner).performClick();
		ArtUserHomeFragment home = waitForTop(ArtUserHomeFragment.class);
		waitFor("王老师's page", () -> "王老师".equals(text(home.getView(), R.id.tv_art_user_home_info_line1)));

		rowWithText((ListView) home.getView().findViewById(R.id.listview), "今天带学生写生").performClick();
		waitForTop(ArtTrendsDetailFragment.class);
		// The detail is popped at once, before its load reply comes back.
		activity.getSupportFragmentManager().popBackStackImmediate();
		// The loading dialog closes once the reply has been handled, and by then the user home
		// must still be on top with no crash.
		waitFor("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(top() instanceof ArtUserHomeFragment);
	}

	/** Issue 30: the forward overlay and a photo's preview survive the activity's recreation (e.g. a rotation). */
	@Test
	public void forwardOverlayAndPhotoPreviewSurviveARecreation() throws Exception {
		ArtManagementFragment m = openManagement();
		rowWithText(trendsList(m), "|欢迎来到").findViewById(R.id.tv_transmit).performClick();
		waitForTop(ArtCircleFowardFragment.class);
		// recreate swaps in a new activity instance, so the forward overlay is only found here if
		// it was restored.
		recreate();
		waitForTop(ArtCircleFowardFragment.class);
		click(R.id.iv_close);
		waitForTop(ArtManagementFragment.class).getView().findViewById(R.id.action_next).performClick();
		ReleaseTrendsFragment release = waitForTop(ReleaseTrendsFragment.class);
		// The picture picker reads from this directory, so seed pictures are copied into it before
		// the picker is answered.
		File picker = activity.getExternalFilesDir("picker");
		picker.mkdirs();
		copySeedPicture("art_t1.png", new File(picker, "a.png"));
		GridView grid = (GridView) release.getView().findViewById(R.id.scrollgridview);
		// With no photos, the grid holds only its add cell; tapping position 0 with id -1 opens
		// the picker.
		waitFor("add cell", () -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, -1);
		answerPicker();
		waitFor("one photo", () -> grid.getChildCount() == 2);
		// Position 1 is the first photo (id 0); tapping it opens the gallery preview, which must
		// also be restored after the second recreate.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		waitForTop(GalleryPreviewFragment.class);
		recreate();
		waitForTop(GalleryPreviewFragment.class).getView().findViewById(R.id.action_back).performClick();
		waitForTop(ReleaseTrendsFragment.class);
	}

	/** Issue 30: with no location fix yet, the own trends load once one comes. */
	@Test
	public void ownTrendsLoadOnceTheFirstLocationFixComes() throws Exception {
		openMore(0);
		// The private cached fix in the Location singleton is cleared by reflection, so the screen
		// opens with no location fix at all.
		java.lang.reflect.Field fix = Location.class.getDeclaredField("mBDLocation");
		fix.setAccessible(true);
		fix.set(Location.getInstance(), null);
		Location.getInstance().init(activity);
		Location.getInstance().stop();
		click(R.id.vg_more_menu_item_yishuquan);
		ArtManagementFragment m = waitForTop(ArtManagementFragment.class);
		// The trends must still appear once a fix comes in, rather than the load being dropped.
		rowWithText(trendsList(m), "周末公开课：少儿国画体验");
	}

	@Test
	public void publishTextWithPhotosPickedPreviewedAndOneDeleted() throws Exception {
		ArtManagementFragment m = openManagement();
		waitFor("counts", () -> "动态 3".equals(text(m.getView(), R.id.tv_dev_number)));
		m.getView().findViewById(R.id.action_next).performClick();
		ReleaseTrendsFragment release = waitForTop(ReleaseTrendsFragment.class);
		// Publishing with no text and no photo is refused with a toast.
		click(R.id.tv_release_trends);
		waitFor("empty refused", () -> "您还没有添加任何动态".equals(lastToast()));

		type(R.id.et_trends, "暑假素描班作品");
		// The remainder counts down from a limit of 100: the text typed has 7 characters, and 100
		// - 7 = 93.
		assertEquals("还可以输入93字", text(release.getView(), R.id.tv_remainder));
		File picker = activity.getExternalFilesDir("picker");
		picker.mkdirs();
		copySeedPicture("art_t1.png", new File(picker, "a.png"));
		copySeedPicture("art_t2a.png", new File(picker, "b.png"));
		GridView grid = (GridView) release.getView().findViewById(R.id.scrollgridview);
		waitFor("add cell", () -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, -1);
		answerPicker();
		// Two picked photos plus the add cell make 3 grid children.
		waitFor("two photos", () -> grid.getChildCount() == 3);

		grid.performItemClick(grid.getChildAt(1), 1, 0);
		GalleryPreviewFragment preview = waitForTop(GalleryPreviewFragment.class);
		// In the preview, action_next deletes the shown photo, leaving one; the title then reads 1
		// of 1.
		preview.getView().findViewById(R.id.action_next).performClick();
		assertEquals("图片 (1/1)", text(preview.getView(), R.id.action_title));
		preview.getView().findViewById(R.id.action_back).performClick();
		waitForTop(ReleaseTrendsFragment.class);
		// Back on the form, the grid has one photo and the add cell.
		waitFor("one photo", () -> grid.getChildCount() == 2);

		click(R.id.tv_release_trends);
		waitFor("published", () -> "发布成功".equals(lastToast()));
		String img;
		synchronized (server.store()) {
			// The published trend is the one stored with id 8; it must hold the text and exactly
			// one image.
			JsonObject t = server.store().find("art_trends", "id", "8");
			assertEquals("暑假素描班作品", Store.str(t, "trends"));
			assertEquals(1, t.getAsJsonArray("imgs").size());
			img = t.getAsJsonArray("imgs").get(0).getAsString();
		}
		// The remaining image is b.png, which shows the preview deleted a.png, the photo it was
		// opened on.
		assertTrue(img.endsWith("b.png"));
		// server.url turns the stored image path into an address; fetching it proves the upload
		// was stored and can be served.
		try (InputStream in = new URL(server.url(img)).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		waitForTop(ArtManagementFragment.class);
		// The own trend count rises from 3 to 4, and the new trend is listed after returning.
		waitFor("new trend listed", () -> "动态 4".equals(text(m.getView(), R.id.tv_dev_number)) && shows(trendsList(m), "暑假素描班作品"));
	}

	/** Issue 40: 删除 tapped twice on the last photo deletes it once and closes the preview. */
	@Test
	public void deleteTappedTwiceOnTheLastPhoto() throws Exception {
		openManagement().getView().findViewById(R.id.action_next).performClick();
		ReleaseTrendsFragment release = waitForTop(ReleaseTrendsFragment.class);
		putPictureInPicker("a.png");
		GridView grid = (GridView) release.getView().findViewById(R.id.scrollgridview);
		waitFor("add cell", () -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, -1);
		answerPicker();
		waitFor("one photo", () -> grid.getChildCount() == 2);
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		View delete = waitForTop(GalleryPreviewFragment.class).getView().findViewById(R.id.action_next);
		// The second tap comes after the preview's only photo is already gone; it must not delete
		// a second photo, and the preview must close back to the form.
		delete.performClick();
		delete.performClick();
		waitForTop(ReleaseTrendsFragment.class);
		// One child means only the add cell is left.
		waitFor("no photo", () -> grid.getChildCount() == 1);
	}

	@Test
	public void unreadNoticesOpenAUserWhoseTrendIsFollowedFromItsDetail() {
		ArtManagementFragment m = openManagement();
		TextView badge = (TextView) m.getView().findViewById(R.id.tv_notify_number);
		// The badge shows the three seeded unread notices and is made visible.
		waitFor("badge", () -> "3条新消息".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
		badge.performClick();
		ArtUnreadMessageFragment unread = waitForTop(ArtUnreadMessageFragment.class);
		ListView notices = (ListView) unread.getView().findViewById(R.id.listView);
		rowWithText(notices, "评论了你的动态：请问有油画班吗？");
		rowWithText(notices, "赞了你的动态");
		View followed = rowWithText(notices, "关注了你");
		synchronized (server.store()) {
			// Opening the notice list marks every notice addressed to the viewer as read on the
			// server.
			for (JsonObject n : server.store().findAll("art_notices", "toUid", "1002")) {
				assertTrue(n.get("read").getAsBoolean());
			}
		}

		// The avatar on the follow notice opens the follower's home page.
		followed.findViewById(R.id.iv_head).performClick();
		ArtUserHomeFragment home = waitForTop(ArtUserHomeFragment.class);
		waitFor("header", () -> "小林同学".equals(text(home.getView(), R.id.tv_art_user_home_info_line1)));
		assertEquals("动态 1", text(home.getView(), R.id.tv_art_user_home_artends_number));
		assertEquals("关注 1", text(home.getView(), R.id.tv_art_user_home_info_line2));
		rowWithText((ListView) home.getView().findViewById(R.id.listview), "第一次练习素描").performClick();
		ArtTrendsDetailFragment detail = waitForTop(ArtTrendsDetailFragment.class);
		View follow = detail.getView().findViewById(R.id.iv_follow);
		// The follow button is shown because the viewer does not follow this author yet; the test
		// waits for it to become visible.
		waitFor("detail", () -> "小林同学".equals(text(detail.getView(), R.id.tv_name)) && follow.getVisibility() == View.VISIBLE);
		follow.performClick();
		waitFor("followed", () -> "关注成功".equals(lastToast()));
		assertTrue(follows("1002", "3001"));
		synchronized (server.store()) {
			// Following stores a notice for the followed user whose type is "3".
			assertEquals("3", Store.str(server.store().find("art_notices", "toUid", "3001"), "type"));
		}
	}

	@Test
	public void serverRefusalsShowTheirMessage() {
		ArtManagementFragment m = openManagement();
		ListView list = trendsList(m);
		View row = rowWithText(list, "周末公开课：少儿国画体验");
		// deleted meanwhile (e.g. on another device)
		synchronized (server.store()) {
			// The trend is marked deleted in the store after its row is on screen, so the like and
			// detail requests are refused.
			server.store().find("art_trends", "id", "6").addProperty("deleted", true);
		}
		row.findViewById(R.id.tv_favour).performClick();
		waitFor("like refused", () -> "动态不存在".equals(lastToast()));
		// The refused like leaves the label unchanged.
		assertEquals("赞", text(row, R.id.tv_favour));
		row.performClick();
		waitForTop(ArtTrendsDetailFragment.class);
		// The detail screen still opens, but its load fails and shows a toast.
		waitFor("detail refused", () -> "动态详情加载失败,请稍后再试".equals(lastToast()));
	}

	private void recreate() {
		// The controller replaces the activity, so the field must be reassigned; otherwise later
		// helpers would act on the destroyed instance.
		controller.recreate();
		activity = controller.get();
	}

	private ArtManagementFragment openManagement() {
		openMore(R.id.vg_more_menu_item_yishuquan);
		return waitForTop(ArtManagementFragment.class);
	}

	private static ListView trendsList(ArtManagementFragment m) {
		// The pull-to-refresh widget wraps the real ListView, and the rows are read from that
		// inner ListView.
		return ((PullToRefreshListView) m.getView().findViewById(R.id.content_list)).getRefreshableView();
	}

	/** The follow (1) or fans (2) list: the children of fl_content in the order they were added. */
	private static ListView tabList(ArtManagementFragment m, int index) {
		// getChildAt returns null when the tab's view has not been added yet, so a call made too
		// early fails here with a NullPointerException.
		return (ListView) ((ViewGroup) m.getView().findViewById(R.id.fl_content)).getChildAt(index).findViewById(R.id.listView);
	}

	private static ListView comments(ArtTrendsDetailFragment detail) {
		// The view is looked up again on each call, so polling callers always see the current
		// list.
		return (ListView) detail.getView().findViewById(R.id.lv_commons);
	}

	private <T> T waitFor(java.util.function.Supplier<T> what, java.util.function.Predicate<T> until) {
		// The supplier is called once more after the wait, so the returned value reflects the
		// state that satisfied the predicate.
		waitFor("list", () -> until.test(what.get()));
		return what.get();
	}

	private static boolean shows(ListView list, String text) {
		// Only the attached child views are searched, that is the rows now laid out, not every
		// item in the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (allTexts(list.getChildAt(i)).contains(text)) return true;
		}
		return false;
	}

	private static boolean follows(String uid, String byUid) {
		synchronized (server.store()) {
			// A follow record's uid is the follower and its byUid the user followed, as the fan
			// record added in the second test shows.
			for (JsonObject f : server.store().findAll("art_follows", "uid", uid)) {
				if (byUid.equals(Store.str(f, "byUid"))) return true;
			}
			return false;
		}
	}

	private static JsonObject zan(String trendsId, String uid) {
		synchronized (server.store()) {
			// Returns the first like record for the given trend and user, or null if there is
			// none.
			for (JsonObject z : server.store().findAll("art_zans", "trendsId", trendsId)) {
				if (uid.equals(Store.str(z, "uid"))) return z;
			}
			return null;
		}
	}

	private static void copySeedPicture(String name, File to) throws Exception {
		// getResourceAsStream returns null for a missing resource, which makes readAllBytes throw;
		// Files.write replaces any existing file at the target.
		try (InputStream in = ArtManagementTest.class.getResourceAsStream("/standin/files/pics/" + name)) {
			Files.write(to.toPath(), in.readAllBytes());
		}
	}
}
