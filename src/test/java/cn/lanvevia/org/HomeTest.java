/*
 * Robolectric tests drive the signed-in app's home tab against a fake server whose stored JSON
 * (accounts, notices, visitors, follows) the tests edit in place or reroute per path. Each test
 * launches the app and then polls the main looper with waitFor until a view shows the expected
 * state, because loading is asynchronous. Later server requests see these edits. The helpers at
 * the end read badge resources, bitmap widths, pager children, started intents and child
 * fragments.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.bean.DongTai;
import cn.lanvevia.org.fragment.AddClassRoomFragment;
import cn.lanvevia.org.fragment.AddCourseOneFragment;
import cn.lanvevia.org.fragment.ClassroomFragment;
import cn.lanvevia.org.fragment.CourseFragment;
import cn.lanvevia.org.fragment.CourseTableFragment;
import cn.lanvevia.org.fragment.FragmentMainFragment;
import cn.lanvevia.org.fragment.FragmentMoreStudentHome;
import cn.lanvevia.org.fragment.IndexFragment;
import cn.lanvevia.org.fragment.MessageVisitedActivity;
import cn.lanvevia.org.fragment.MoreFragment;
import cn.lanvevia.org.fragment.MoreVisitorsFragment;
import cn.lanvevia.org.fragment.NoticeListActivity;
import cn.lanvevia.org.fragment.OrgInfoFragment;
import cn.lanvevia.org.fragment.ScheduleFragment;
import cn.lanvevia.standin.Reply;
import de.greenrobot.event.EventBus;

/** Issue 5: the home tab (IndexFragment) with its notices, shortcuts and visitors. */
public class HomeTest extends AppTestBase {

	@Test
	public void headerShowsStoredInstitutionAndReloads() {
		launchSignedIn();
		waitFor("org name", () -> "星光艺术培训中心".equals(text(R.id.tx_nike)));
		assertEquals("北京市海淀区中关村大街1号", text(R.id.tx_location));
		assertBadges(R.drawable.attestation, R.drawable.attestation, R.drawable.attestation);
		// The default passed is false, so this passes only if the app really stored true; the
		// check after the reload uses default true for the same reason.
		assertEquals(true, SPUtils.get(activity, "FUZERENZHENG", false));
		// the stored 96x96 picture (the placeholder logo is 128 wide), and its blurred copy behind it
		waitFor("avatar", () -> bitmapWidth(R.id.img_photo) == 96 && bitmapWidth(R.id.img_bg_photo) == 96);

		// Editing the stored account object changes what the next request returns; setting the
		// boss state to "1" is expected to turn only the third badge to unautherized.
		JsonObject org = server.store().accountById("1002");
		org.addProperty("org_name", "星光艺术中心");
		org.getAsJsonObject("auth_boss").addProperty("state", "1");
		pullDown();
		waitFor("reloaded name", () -> "星光艺术中心".equals(text(R.id.tx_nike)));
		assertBadges(R.drawable.attestation, R.drawable.attestation, R.drawable.unautherized);
		assertEquals(false, SPUtils.get(activity, "FUZERENZHENG", true));

		// what OrgInfoFragment posts after it changed the institution
		org.addProperty("addr", "北京市朝阳区建国路88号");
		// Posting the event directly, without a pull, checks that the event path alone reloads the
		// header.
		EventBus.getDefault().post(RefreshEvent.newInstance(IndexFragment.class));
		waitFor("reloaded address", () -> "北京市朝阳区建国路88号".equals(text(R.id.tx_location)));
	}

	@Test
	public void newInstitutionWithoutNoticesOrVisitors() {
		// With no notices in the store, the notice bar is expected to end up hidden rather than
		// empty.
		server.store().root().remove("notices");
		// Account 1001 has no name, no badges and no visitors, so the fallback text, the hidden
		// grid and the device location show up here.
		launchSignedIn("1001", "13800000001");
		waitFor("index loaded", () -> find(R.id.empty_view).getVisibility() == View.VISIBLE);
		assertEquals("机构名称未设置", text(R.id.tx_nike));
		assertEquals(View.GONE, find(R.id.gv_jinqi).getVisibility());
		assertBadges(R.drawable.unautherized, R.drawable.unautherized, R.drawable.unautherized);
		// no stored address: the device's place from the location service
		waitFor("location", () -> "北京市海淀区中关村大街27号".equals(text(R.id.tx_location)));
		waitFor("notice bar hidden", () -> find(R.id.ll_notice).getVisibility() == View.GONE);
	}

	/**
	 * Closes the activity while a location request is still pending; with no assertion after
	 * letAnswersArrive, the test fails only if a late callback throws.
	 */
	@Test
	public void placeArrivingAfterTheAppClosed() throws InterruptedException {
		launchSignedIn("1001", "13800000001");
		LocationClient client = Location.getInstance().getLocationClient();
		waitFor("place", () -> "北京市海淀区中关村大街27号".equals(text(R.id.tx_location)));
		EventBus.getDefault().post(RefreshEvent.newInstance(IndexFragment.class)); // the header reloads
		long end = System.currentTimeMillis() + 15000;
		// Each pass runs a single queued main-looper task and sleeps briefly so background work
		// can post more; the 15000 ms deadline bounds the loop, and the assertion below then fails
		// instead of hanging.
		while (!client.isStarted() && System.currentTimeMillis() < end) { // until the header asks for the device's place
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		assertTrue(client.isStarted());
		controller.pause().stop().destroy(); // before the place comes
		letAnswersArrive();
	}

	/**
	 * A non-JSON body stands in for a broken proxy; the counter makes sure the request was made
	 * before pending answers are delivered.
	 */
	@Test
	public void headerOutlivesAnUnreadableAnswer() {
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/indexUrl", req -> {
			asked.incrementAndGet();
			return Reply.html("<html>502 Bad Gateway</html>");
		});
		launchSignedIn();
		waitFor("asked", () -> asked.get() == 1);
		letAnswersArrive();
		// Still being on the main screen shows the bad answer neither crashed the app nor moved it
		// elsewhere.
		assertTrue(top() instanceof FragmentMainFragment);
	}

	@Test
	public void noticeBarHiddenOnAnEmptyAnswer() {
		// A zero-length JSON body must be treated like no notices and hide the bar.
		server.reroute("/api/getNoticeUrl", req -> Reply.bytes(new byte[0], "application/json"));
		launchSignedIn();
		waitFor("notice bar hidden", () -> find(R.id.ll_notice).getVisibility() == View.GONE);
	}

	@Test
	public void noticeTickerOpensListAndNotice() {
		launchSignedIn();
		// titleView scans only the pager's current children, so a title is found only once its
		// page has been created.
		ViewPager ticker = (ViewPager) find(R.id.lv_notice);
		waitFor("ticker", () -> titleView(ticker, "暑期招生活动开始报名") != null);
		assertTrue(titleView(ticker, "教室出租功能上线") != null);
		titleView(ticker, "暑期招生活动开始报名").performClick();

		// Robolectric records started activities but does not launch them, so the list is built
		// from the intent the click produced.
		ActivityController<NoticeListActivity> list = Robolectric.buildActivity(NoticeListActivity.class, started(NoticeListActivity.class)).setup();
		ListView rows = (ListView) list.get().findViewById(R.id.message_listview);
		// Three rows means only the institution's notices were loaded, not the students' one.
		assertEquals(3, rows.getAdapter().getCount()); // the institution's notices, not the students' one
		assertEquals("公告", ((TextView) list.get().findViewById(R.id.action_title)).getText().toString());
		View row = rows.getChildAt(1);
		// The second row is expected to be the classroom-rental notice whose details are checked
		// below.
		rows.performItemClick(row, 1, 1);

		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		MessageVisitedActivity notice = Robolectric.buildActivity(MessageVisitedActivity.class, intent).setup().get();
		assertEquals("教室出租功能上线", ((TextView) notice.findViewById(R.id.action_title)).getText().toString());
		assertEquals("2016-06-15 10:30:00", ((TextView) notice.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("机构现在可以在首页“出租教室”发布空闲教室。", ((TextView) notice.findViewById(R.id.tv_info)).getText().toString());
	}

	@Test
	public void shortcutsOpenScreensAndSwitchTabs() {
		FragmentMainFragment main = launchSignedIn();
		waitFor("index", () -> "星光艺术培训中心".equals(text(R.id.tx_nike)));
		click(R.id.postmessage);
		waitForTop(AddCourseOneFragment.class);
		back();
		click(R.id.rentclassroom);
		waitForTop(AddClassRoomFragment.class);
		back();
		click(R.id.edit);
		waitForTop(OrgInfoFragment.class);
		back();

		click(R.id.coursescheduling);
		CourseFragment course = (CourseFragment) waitForTab(main, CourseFragment.TAG);
		// Moving to the course tab's second page hides the table; the shortcut used again later
		// must show the table again.
		click(R.id.vg_order_fabukecheng); // the course tab's second page
		assertTrue(child(course, CourseTableFragment.class).isHidden());
		click(R.id.id_tab_bottom_index);
		waitForTab(main, IndexFragment.TAG);
		click(R.id.coursescheduling);
		waitForTab(main, CourseFragment.TAG);
		assertFalse(child(course, CourseTableFragment.class).isHidden());

		click(R.id.id_tab_bottom_index);
		waitForTab(main, IndexFragment.TAG);
		click(R.id.teacherscheduling);
		ClassroomFragment classroom = (ClassroomFragment) waitForTab(main, ClassroomFragment.TAG);
		assertFalse(child(classroom, ScheduleFragment.class).isHidden());
		click(R.id.id_tab_bottom_more);
		// The More tab is looked up by class simple name, as no TAG constant is used for it.
		assertTrue(waitForTab(main, MoreFragment.class.getSimpleName()) instanceof MoreFragment);
	}

	@Test
	public void visitorsOpenTheirHomesAndTheFullList() {
		launchSignedIn();
		GridView grid = (GridView) find(R.id.gv_jinqi);
		// ten latest visits: nine visitors and the "更多" tile
		waitFor("visitor grid", () -> grid.getAdapter() != null && grid.getChildCount() == 10);
		assertEquals("张晓明", cellName(grid, 0));
		assertEquals("赵一鸣", cellName(grid, 8));
		assertEquals("更多", cellName(grid, 9));

		grid.getChildAt(0).findViewById(R.id.cv_headimg).performClick();
		waitForTop(FragmentMoreStudentHome.class);
		assertEquals("学生主页", text(R.id.action_title));
		// the visitor's own home, as the server has it: 张晓明, two posts, the newest first
		waitFor("张晓明's home", () -> "张晓明".equals(text(R.id.more_person_name)));
		assertEquals("男 小提琴", text(R.id.more_person_sex) + " " + text(R.id.more_person_zhuanye));
		ListView posts = (ListView) find(R.id.listview);
		assertEquals(2, posts.getAdapter().getCount());
		View post = rowWithText(posts, "今天的小提琴课终于拉完了整首曲子！");
		assertEquals("2016-06-27 20:05:00 转发(1) 评论(3) 赞(12)", text(post, R.id.item_more_person_home_dongtai_time) + " "
				+ text(post, R.id.item_more_person_home_dongtai_zhuanfa) + " " + text(post, R.id.item_more_person_home_dongtai_pinglun)
				+ " " + text(post, R.id.item_more_person_home_dongtai_zan));
		// Picture paths from the server are expected to become absolute URLs on the fake server.
		assertEquals(server.url("/files/pics/classroom_2.png"), ((DongTai) posts.getAdapter().getItem(0)).pics.get(1));
		click(R.id.more_student_home_send_msg);
		// The chat screen lives in another package, so its class is checked by name here rather
		// than by Class.
		Intent chat = started(null);
		assertEquals("com.easemob.chatuidemo.activity.ChatActivity", chat.getComponent().getClassName());
		// The chat target is the visitor's id string from the server, not the display name.
		assertEquals("139000020031", chat.getStringExtra("userId"));
		// 关注: the art circle's follow of 张晓明 (2003)
		click(R.id.action_next);
		waitFor("followed", () -> "已关注".equals(text(R.id.action_next)));
		// The follow is expected as a stored row with uid 1002 (the signed-in institution) and
		// byUid 2003.
		assertTrue(server.store().findAll("art_follows", "uid", "1002").stream().anyMatch(f -> "2003".equals(f.get("byUid").getAsString())));
		click(R.id.action_back);
		waitForTop(FragmentMainFragment.class);

		waitFor("visitor grid again", () -> ((GridView) find(R.id.gv_jinqi)).getChildCount() == 10);
		((GridView) find(R.id.gv_jinqi)).getChildAt(9).findViewById(R.id.cv_headimg).performClick();
		waitForTop(MoreVisitorsFragment.class);
		ListView rows = (ListView) find(R.id.id_listview);
		waitFor("visitor list", () -> rows.getAdapter() != null && rows.getChildCount() > 1);
		// The full list holds twelve visitors, three more than the grid shows.
		assertEquals(12, rows.getAdapter().getCount());
		View row = rows.getChildAt(1);
		assertEquals("王老师", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("教师", ((TextView) row.findViewById(R.id.tv_sex)).getText().toString());
		assertEquals("2016-06-28 10:11:00", ((TextView) row.findViewById(R.id.tv_vistime)).getText().toString());
		// The picture is changed only after the list loaded, so the 48x48 image checked at the end
		// can come only from the home screen's own request.
		server.store().find("visitors", "id", "2002").addProperty("headimg", "/files/pics/teacher_1002.png");
		row.performClick();
		waitForTop(FragmentMoreStudentHome.class);
		assertEquals("教师主页", text(R.id.action_title));
		waitFor("王老师's home", () -> "王老师".equals(text(R.id.more_person_name)));
		assertEquals("男 美术 关注", text(R.id.more_person_sex) + " " + text(R.id.more_person_zhuanye) + " " + text(R.id.action_next));
		assertEquals("带学生去公园写生，作品下周展出。", ((DongTai) ((ListView) find(R.id.listview)).getAdapter().getItem(0)).content);
		// the stored 48x48 picture and its blurred copy
		waitFor("head picture", () -> bitmapWidth(R.id.more_person_home) == 48 && bitmapWidth(R.id.more_person_home_bg) == 48);
	}

	/**
	 * Compares the resource each badge drawable was created from, in the order of the three views;
	 * the arguments follow that order.
	 */
	private void assertBadges(int org, int site, int boss) {
		int[] ids = {R.id.jigourenzheng, R.id.changdirenzheng, R.id.fuzerenzheng};
		int[] expected = {org, site, boss};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], shadowOf(((ImageView) find(ids[i])).getDrawable()).getCreatedFromResId());
		}
	}

	/**
	 * Returns -1 when the view holds no BitmapDrawable (a null or other drawable), so waitFor
	 * keeps polling until a decoded picture is set.
	 */
	private int bitmapWidth(int id) {
		Object d = ((ImageView) find(id)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** A finger drags the home screen down from its top and lets go. */
	private void pullDown() {
		View layout = find(R.id.refresh_view);
		// a touch first stops the scroll that the screen starts with (it never ends here: nothing draws)
		dragFinger(layout, 100, 0, 0, 100);
		// Scrolling to the top first makes the second drag start where a pull-down is expected to
		// trigger the reload.
		find(R.id.id_scrollview).scrollTo(0, 0);
		dragFinger(layout, 100, 20, 200, 100, 140, 200, 500, 600);
	}

	/**
	 * Checks only direct TextView children and returns null when none matches, which lets waitFor
	 * poll on it.
	 */
	private static TextView titleView(ViewGroup pager, String title) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) return (TextView) v;
		}
		return null;
	}

	/** The activity the app asked to start last (checked against the expected class when given). */
	private Intent started(Class<?> expected) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each started
		// intent can be read once; with nothing started the class check throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (expected != null) assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Waiting for the main fragment means this helper fits only screens opened one step above the
	 * main screen.
	 */
	private void back() {
		activity.onBackPressed();
		waitForTop(FragmentMainFragment.class);
	}

	/**
	 * Polls until a fragment with the tag exists in the main fragment's child manager and is
	 * visible, then looks it up again to return it.
	 */
	private Fragment waitForTab(FragmentMainFragment main, String tag) {
		waitFor(tag, () -> {
			Fragment f = main.getChildFragmentManager().findFragmentByTag(tag);
			return f != null && f.isVisible();
		});
		return main.getChildFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Returns the first child fragment of the type; an AssertionError makes a missing child fail
	 * the test with its class name.
	 */
	private static Fragment child(Fragment parent, Class<?> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * The position is a child index, so it works only for cells currently laid out, which holds
	 * here because all ten fit.
	 */
	private static String cellName(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.tv_name)).getText().toString();
	}
}
