/*
 * Drives the art circle home of the comm module inside ArtCircleExample.Host as the seeded
 * institution: its nearby and friends pages, search, messages, and text and video publishing. It
 * overrides top, find and screenText, so the base class's waitForTop, click, type and waitFor act
 * on the host rather than StartActivity. Each test opens the host through open, and close destroys
 * it after the test. Trends added to the store are written under the store's lock, as the server's
 * threads read them.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cn.lanvevia.android.comm.art.ArtCircleFragment;
import cn.lanvevia.android.comm.art.ArtSearchFragment;
import cn.lanvevia.android.comm.art.ArtUnreadMessageFragment;
import cn.lanvevia.android.comm.art.FriendDynamicFragment;
import cn.lanvevia.android.comm.art.NeighborhoodDynamicFragment;
import cn.lanvevia.android.comm.art.ReleaseTrendsFragment;
import cn.lanvevia.android.comm.refreash.PullToRefreshListView;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.video.ReleaseTrendVideoFragment;
import cn.lanvevia.android.comm.video.VideoNewActivity;
import cn.lanvevia.standin.Reply;
import cn.lanvevia.standin.Store;

/**
 * Issue 12: the comm module's art circle home (ArtCircleFragment) in its example activity
 * ({@link ArtCircleExample.Host}), as the institution 1002 (follows 3002 and 3003; three unread
 * notices; seven trends in all, 3004's 练琴打卡 the newest).
 */
public class ArtCircleTest extends AppTestBase {

	/**
	 * Set by open and null when no host is open, which close checks.
	 */
	private ActivityController<ArtCircleExample.Host> hostController;
	private ArtCircleExample.Host host;

	/**
	 * Five added trends plus the seven seeded make 12, so page one holds ten and a pull up appends
	 * two; a pull down then reloads to ten.
	 */
	@Test
	public void homeShowsBadgeNearbyAndFriendsPagesAndMessages() {
		addTrends(5);
		ArtCircleFragment home = open();
		waitFor("unread badge", () -> find(R.id.iv_unread_msg).getVisibility() == View.VISIBLE);
		PullToRefreshListView nearby = tab(home, 0);
		ListView list = nearby.getRefreshableView();
		waitFor("page 1", () -> itemCount(list) == 10);
		rowWithText(list, "练琴打卡第30天");
		list.setSelection(list.getCount() - 1);
		waitFor("at the end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		// drag moves through 300, 244, 188, 132, 76 and 20, a finger moving up past the last row.
		drag(nearby, 300, 20);
		waitFor("page 2 appended", () -> itemCount(list) == 12);
		rowWithText(list, "今天带学生写生");
		list.setSelection(0);
		waitFor("at the top", () -> list.getFirstVisiblePosition() == 0);
		drag(nearby, 20, 300);
		waitFor("page 1 again", () -> itemCount(list) == 10);

		click(R.id.tv_tab_friend);
		ListView friends = tab(home, 1).getRefreshableView();
		// The friends page lists only the trends of the two followed users.
		waitFor("friends", () -> itemCount(friends) == 2);
		rowWithText(friends, "今天带学生写生");
		rowWithText(friends, "画室新作品展");

		click(R.id.iv_messages);
		ArtUnreadMessageFragment unread = waitForTop(ArtUnreadMessageFragment.class);
		rowWithText((ListView) unread.getView().findViewById(R.id.listView), "赞了你的动态");
	}

	/** Issue 30: after a publish (附近) or a follow (好友) reloads page 1, a pull up appends page 2. */
	@Test
	public void pullUpAppendsPageTwoAfterAPublishOrAFollowReloads() {
		// Ten trends by 3002, the seven seeded and the one published below make 18, so after the
		// reload a pull up must append page two to reach 18.
		synchronized (server.store()) {
			for (int i = 1; i <= 10; i++) {
				JsonObject t = new JsonObject();
				t.addProperty("id", String.valueOf(200 + i));
				t.addProperty("uid", "3002");
				t.addProperty("ctime", "2016-05-1" + (i - 1) + " 08:00:00");
				t.addProperty("trends", "写生记录" + i);
				server.store().list("art_trends").add(t);
			}
		}
		ArtCircleFragment home = open();
		PullToRefreshListView nearby = tab(home, 0);
		ListView list = nearby.getRefreshableView();
		waitFor("page 1", () -> itemCount(list) == 10);
		click(R.id.iv_top_camera);
		// The camera button opens a popup window, and its text item opens the publish screen.
		popup().findViewById(R.id.layout_words).performClick();
		waitForTop(ReleaseTrendsFragment.class);
		type(R.id.et_trends, "画室开放日");
		click(R.id.tv_release_trends);
		waitForTop(ArtCircleFragment.class);
		// The published text appearing in the nearby list shows that page one was reloaded.
		waitFor("reloaded", () -> allTexts(list).contains("画室开放日"));
		pullUp(nearby);
		waitFor("page 2 appended", () -> itemCount(list) == 18);

		// Following the row's author must add that author's trends to the friends page, which then
		// spans a second page.
		rowWithText(list, "练琴打卡第30天").findViewById(R.id.iv_follow).performClick();
		waitFor("followed", () -> "关注成功".equals(lastToast()));
		click(R.id.tv_tab_friend);
		PullToRefreshListView friends = tab(home, 1);
		waitFor("friends page 1", () -> allTexts(friends).contains("练琴打卡第30天") && itemCount(friends.getRefreshableView()) == 10);
		pullUp(friends);
		waitFor("friends page 2 appended", () -> itemCount(friends.getRefreshableView()) == 13);
	}

	@Test
	public void homePageRefusedShowsTheServersMessage() {
		// An unknown uid makes the home's load fail with the server's message, and the unread
		// badge stays hidden.
		open("9999", "13900000009");
		waitFor("refused", () -> "用户不存在".equals(lastToast()));
		assertEquals(View.GONE, find(R.id.iv_unread_msg).getVisibility());
	}

	@Test
	public void searchShowsMatchesOrNoMore() {
		open();
		click(R.id.iv_top_search);
		ArtSearchFragment search = waitForTop(ArtSearchFragment.class);
		ListView list = ((PullToRefreshListView) search.getView().findViewById(R.id.content_list)).getRefreshableView();
		// Each search replaces the results: one match, then a single placeholder row that
		// itemCount also counts, then one match again.
		search("素描");
		waitFor("match", () -> itemCount(list) == 1);
		rowWithText(list, "第一次练习素描");
		search("没有这样的动态");
		waitFor("none", () -> itemCount(list) == 1 && allTexts(list).contains("暂无更多"));
		search("写生");
		waitFor("match again", () -> allTexts(list).contains("今天带学生写生"));
		assertEquals(1, itemCount(list));
	}

	/** Issue 30: with no location fix yet, a search is sent once one comes. */
	@Test
	public void searchWaitsForTheFirstLocationFix() throws Exception {
		open();
		// Clears the singleton's cached fix through reflection, reinitialises the singleton on the
		// host and stops it, so the search starts with no fix.
		java.lang.reflect.Field fix = Location.class.getDeclaredField("mBDLocation");
		fix.setAccessible(true);
		fix.set(Location.getInstance(), null);
		Location.getInstance().init(host);
		Location.getInstance().stop();
		click(R.id.iv_top_search);
		ArtSearchFragment search = waitForTop(ArtSearchFragment.class);
		ListView list = ((PullToRefreshListView) search.getView().findViewById(R.id.content_list)).getRefreshableView();
		search("素描");
		waitFor("match", () -> itemCount(list) == 1);
	}

	/** Issue 40: a one-shot location listener that asks for another fix from its callback gets it. */
	@Test
	public void locationListenerMayAskForAnotherFix() {
		open();
		List<BDLocation> fixes = new ArrayList<>();
		// The callback asks for another fix from inside itself, and both fixes must arrive.
		Location.getInstance().getLocation(fix -> {
			fixes.add(fix);
			Location.getInstance().getLocation(fixes::add);
		});
		waitFor("two fixes", () -> fixes.size() == 2);
	}

	@Test
	public void cameraPublishesTextAndARecordedVideo() throws Exception {
		ArtCircleFragment home = open();
		ListView nearby = tab(home, 0).getRefreshableView();
		rowWithText(nearby, "练琴打卡第30天");
		click(R.id.iv_top_camera);
		popup().findViewById(R.id.layout_words).performClick();
		waitForTop(ReleaseTrendsFragment.class);
		type(R.id.et_trends, "画室开放日");
		click(R.id.tv_release_trends);
		waitFor("published", () -> "发布成功".equals(lastToast()));
		waitForTop(ArtCircleFragment.class);
		waitFor("listed", () -> allTexts(nearby).contains("画室开放日"));

		click(R.id.iv_top_camera);
		popup().findViewById(R.id.layout_videos).performClick();
		// Robolectric records the started activity without starting it, so the recorder is built
		// from that intent.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(VideoNewActivity.class.getName(), started.getComponent().getClassName());
		VideoNewActivity recorder = Robolectric.buildActivity(VideoNewActivity.class, started).setup().get();
		// Two taps on the start button bring up the enter button.
		recorder.findViewById(R.id.video_new_img_start).performClick();
		recorder.findViewById(R.id.video_new_img_start).performClick();
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.video_new_img_enter).getVisibility());
		recorder.findViewById(R.id.video_new_img_enter).performClick();
		waitFor("publish screen", () -> ArtCircleExample.top(recorder) instanceof ReleaseTrendVideoFragment);
		// Robolectric's recorder writes nothing: the clip the device would have written
		byte[] clip = "a recorded clip".getBytes();
		// Writes the clip at the path the recorder's intent carries, which the publish screen
		// uploads.
		Files.write(new File(recorder.getIntent().getStringExtra("path")).toPath(), clip);
		((TextView) recorder.findViewById(R.id.et_trends)).setText("开放日视频");
		recorder.findViewById(R.id.tv_release_trends).performClick();
		waitFor("finished", recorder::isFinishing);
		String video;
		// The trend's stored video path is read under the lock and then fetched over HTTP, so the
		// uploaded bytes must match the clip.
		synchronized (server.store()) {
			JsonObject t = server.store().find("art_trends", "trends", "开放日视频");
			video = Store.str(t, "videoPath");
		}
		try (InputStream in = new URL(video).openStream()) {
			assertEquals(new String(clip), new String(in.readAllBytes()));
		}
		waitFor("video listed", () -> allTexts(nearby).contains("开放日视频"));
		// The new row must show a video thumbnail.
		assertEquals(View.VISIBLE, rowWithText(nearby, "开放日视频").findViewById(R.id.video_thumb).getVisibility());
	}

	/** Issue 30: a video whose upload failed can be published again. */
	@Test
	public void failedVideoUploadCanBeTriedAgain() throws Exception {
		open();
		click(R.id.iv_top_camera);
		popup().findViewById(R.id.layout_videos).performClick();
		VideoNewActivity recorder = Robolectric.buildActivity(VideoNewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		recorder.findViewById(R.id.video_new_img_start).performClick();
		recorder.findViewById(R.id.video_new_img_start).performClick();
		recorder.findViewById(R.id.video_new_img_enter).performClick();
		waitFor("publish screen", () -> ArtCircleExample.top(recorder) instanceof ReleaseTrendVideoFragment);
		((TextView) recorder.findViewById(R.id.et_trends)).setText("开放日视频");
		View release = recorder.findViewById(R.id.tv_release_trends);
		// no clip written yet (Robolectric's recorder writes none): the upload fails
		release.performClick();
		// The failure must also enable the release button again, or the second tap would do
		// nothing.
		waitFor("failed", () -> "上传失败,请稍后重试".equals(lastToast()) && release.isEnabled());
		Files.write(new File(recorder.getIntent().getStringExtra("path")).toPath(), "a recorded clip".getBytes());
		release.performClick();
		waitFor("finished", recorder::isFinishing);
	}

	/** Issue 40: the publish screen brought back without its clip (the process was ended) posts the text alone; left before the answer it closes nothing. */
	@Test
	public void videoScreenBackWithoutItsClipPostsTheTextAndMayBeLeft() {
		open();
		click(R.id.iv_top_camera);
		popup().findViewById(R.id.layout_videos).performClick();
		Intent started = shadowOf(host).getNextStartedActivity();
		// The first screen gets a copy of the started intent, and the rebuilt screen below
		// receives the intent as the host started it.
		ActivityController<VideoNewActivity> first = Robolectric.buildActivity(VideoNewActivity.class, new Intent(started)).setup();
		first.get().findViewById(R.id.video_new_img_start).performClick();
		first.get().findViewById(R.id.video_new_img_start).performClick();
		first.get().findViewById(R.id.video_new_img_enter).performClick();
		waitFor("publish screen", () -> ArtCircleExample.top(first.get()) instanceof ReleaseTrendVideoFragment);
		Bundle saved = new Bundle();
		// Saving state and then destroying mirrors an ended process; setup with the bundle brings
		// the publish screen back without its clip in memory.
		first.saveInstanceState(saved).pause().stop().destroy();
		VideoNewActivity back = Robolectric.buildActivity(VideoNewActivity.class, started).setup(saved).get();
		waitFor("publish screen again", () -> ArtCircleExample.top(back) instanceof ReleaseTrendVideoFragment);
		((TextView) back.findViewById(R.id.et_trends)).setText("开放日预告");
		back.findViewById(R.id.tv_release_trends).performClick();
		back.onBackPressed(); // before the answer
		waitFor("published", () -> "发布成功".equals(lastToast()));
		// Left by back before the answer, the screen is not closed by the success that follows.
		assertFalse(back.isFinishing());
		synchronized (server.store()) {
			assertNotNull(server.store().find("art_trends", "trends", "开放日预告"));
		}
	}

	/** Issue 40: the pages' loads refused after the home was closed are no crash. */
	@Test
	public void loadsRefusedAfterTheHomeClosed() throws Exception {
		// Holds both page loads until the home is closed, then answers each with an error and
		// counts the answers.
		CountDownLatch closed = new CountDownLatch(1);
		AtomicInteger answered = new AtomicInteger();
		server.reroute("/comm/URL_SNS_NEIGHBOUR_TRENDS", req -> {
			closed.await(5, TimeUnit.SECONDS);
			answered.incrementAndGet();
			return Reply.error(1, "加载失败");
		});
		tab(open(), 0); // both pages made and asked; the server holds the answers
		close();
		// Cleared so that close does not destroy the host a second time.
		hostController = null;
		closed.countDown();
		// Two answers, one for each page's load.
		waitFor("both answered", () -> answered.get() == 2);
		// Lets the refusals reach the closed pages before the test ends.
		letAnswersArrive();
	}

	/** Issue 19: a follow from 附近 lists the user's trends in 好友 at once; the dot goes once the notices are read. */
	@Test
	public void followFromNearbyShowsInFriendsAndReadNoticesHideTheDot() {
		ArtCircleFragment home = open();
		View dot = find(R.id.iv_unread_msg);
		waitFor("unread dot", () -> dot.getVisibility() == View.VISIBLE);
		rowWithText(tab(home, 0).getRefreshableView(), "练琴打卡第30天").findViewById(R.id.iv_follow).performClick();
		waitFor("followed", () -> "关注成功".equals(lastToast()));
		click(R.id.tv_tab_friend);
		rowWithText(tab(home, 1).getRefreshableView(), "练琴打卡第30天");

		click(R.id.iv_messages);
		rowWithText((ListView) waitForTop(ArtUnreadMessageFragment.class).getView().findViewById(R.id.listView), "赞了你的动态");
		// Opening the messages reads the notices, and the dot on the home goes once that is done.
		waitFor("dot gone", () -> dot.getVisibility() == View.GONE);
	}

	/** Issue 19: page 2 of a search appends its rows once. */
	@Test
	public void searchPageTwoAppendsOnce() {
		// All twelve added trends match the search word, so page one holds ten and page two must
		// add exactly two without repeating rows.
		addTrends(12);
		open();
		click(R.id.iv_top_search);
		PullToRefreshListView ptr = (PullToRefreshListView) waitForTop(ArtSearchFragment.class).getView().findViewById(R.id.content_list);
		ListView list = ptr.getRefreshableView();
		search("旧动态");
		waitFor("page 1", () -> itemCount(list) == 10);
		list.setSelection(list.getCount() - 1);
		waitFor("at the end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		drag(ptr, 300, 20);
		waitFor("page 2", () -> itemCount(list) > 10);
		assertEquals(12, itemCount(list));
	}

	/** The home goes away with its test: none of its screens takes the CircleEvents of the next. */
	@After
	public void close() {
		// JUnit runs this before the base class's closeApp, whose controller stays null here.
		if (hostController != null) hostController.pause().stop().destroy();
	}

	private ArtCircleFragment open() {
		return open("1002", "13800000002");
	}

	private ArtCircleFragment open(String uid, String mobile) {
		hostController = ArtCircleExample.open(uid, mobile);
		host = hostController.get();
		return waitForTop(ArtCircleFragment.class);
	}

	@Override
	protected Fragment top() {
		// The base class's helpers reach the top fragment, views and screen text through these
		// overrides, so they act on the host.
		return ArtCircleExample.top(host);
	}

	@Override
	protected View find(int id) {
		return host.findViewById(id);
	}

	@Override
	protected String screenText() {
		return allTexts(host.getWindow().getDecorView());
	}

	/** The list of the pager's page 0 (附近) or 1 (好友), once that page is shown. */
	private PullToRefreshListView tab(ArtCircleFragment home, int page) {
		// Waits until the pager shows the page and the page's fragment, found among the home's
		// child fragments, has a view; the loop keeps the last fragment of that type.
		ViewPager pager = (ViewPager) home.getView().findViewById(R.id.pager);
		Class<?> type = page == 0 ? NeighborhoodDynamicFragment.class : FriendDynamicFragment.class;
		Fragment[] f = new Fragment[1];
		waitFor("page " + page, () -> {
			for (Fragment c : home.getChildFragmentManager().getFragments()) if (type.isInstance(c)) f[0] = c;
			return pager.getCurrentItem() == page && f[0] != null && f[0].getView() != null;
		});
		return (PullToRefreshListView) f[0].getView().findViewById(R.id.page_tab_listview);
	}

	/** The popup window on top (the latest window added). */
	private static View popup() {
		// Popups are windows of their own, outside the host's views, so they are found through the
		// window manager's list.
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1);
	}

	/** Shows the list's last row and drags the list up past it. */
	private void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		list.setSelection(list.getCount() - 1);
		// The drag appends only once the last row is shown, and waiting here keeps the drag from
		// merely scrolling.
		waitFor("at the end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		drag(ptr, 300, 20);
	}

	private void search(String word) {
		type(R.id.edit_condition, word);
		click(R.id.btn_search);
	}

	private void addTrends(int n) {
		// Adds trends by 3001 with ids from 101, each text ending in its number, so a search for
		// the shared word matches every one.
		synchronized (server.store()) {
			for (int i = 1; i <= n; i++) {
				JsonObject t = new JsonObject();
				t.addProperty("id", String.valueOf(100 + i));
				t.addProperty("uid", "3001");
				t.addProperty("ctime", "2016-06-0" + i + " 08:00:00");
				t.addProperty("trends", "旧动态" + i);
				server.store().list("art_trends").add(t);
			}
		}
	}
}
