/*
 * Drives the classroom screens of a signed-in institution end to end under Robolectric. Each test
 * seeds the server's store or reroutes one of its endpoints, then taps through the classroom tab,
 * the management list and the add/edit form with its editor fragments. It waits with waitFor for
 * answers that arrive asynchronously, then checks views, toasts and the JSON the server stored.
 * The helpers share the activity and controller fields and depend on order: openClassroomTab signs
 * in and opens the tab before openClassroomList opens the list, and every editor helper waits for
 * its fragment to be on top before typing and again for the form to come back.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.fragment.AddClassArea;
import cn.lanvevia.org.fragment.AddClassDetailFragment;
import cn.lanvevia.org.fragment.AddClassPrice;
import cn.lanvevia.org.fragment.AddClassRoomFragment;
import cn.lanvevia.org.fragment.ClassroomFragment;
import cn.lanvevia.org.fragment.ClassroomManageFragment;
import cn.lanvevia.org.fragment.FragmentMainFragment;
import cn.lanvevia.org.fragment.GalleryFragment;
import cn.lanvevia.org.fragment.GalleryPreviewFragment;
import cn.lanvevia.org.fragment.KeZuTimeFragment;
import cn.lanvevia.org.fragment.SubjectFragment;
import cn.lanvevia.org.widget.time.WheelView;
import cn.lanvevia.standin.Reply;
import de.greenrobot.event.EventBus;

/** The classroom tab: rental timetable, classroom list, add, edit, delete. */
public class ClassroomTest extends AppTestBase {

	/**
	 * The timetable merges adjacent hour slots of a paid rental into one range per cell, and
	 * tapping a cell opens a popup listing that slot's renters.
	 */
	@Test
	public void timetableShowsRentalsAndASlotsRenters() {
		// Locking the store keeps this edit from overlapping a request that is being answered from
		// the same JSON.
		synchronized (server.store()) { // a paid rental of 08:00-11:00
			server.store().find("orders", "orders_id", "9024").add("rent_time", JsonParser.parseString("[{\"date\":\"2016-06-18\","
					+ "\"times\":[{\"time\":\"08:00-09:00\"},{\"time\":\"09:00-10:00\"},{\"time\":\"10:00-11:00\"}]}]"));
		}
		ClassroomFragment tab = openClassroomTab("1002");
		ListView days = (ListView) tab.getView().findViewById(R.id.list_view);
		// The days arrive asynchronously, so rows are read only once the adapter exists and
		// reports all three days.
		waitFor("rental days", () -> days.getAdapter() != null && days.getAdapter().getCount() == 3);
		// The three adjacent slots 08:00-09:00, 09:00-10:00 and 10:00-11:00 added above collapse
		// into the single range 08:00-11:00.
		assertEquals("08:00-11:00", text(days.getChildAt(0), R.id.tv_time_1_1));
		View day = days.getChildAt(1);
		assertEquals("2016-07-02", text(day, R.id.tv_date));
		assertEquals("09:00-11:00", text(day, R.id.tv_time_1_1));
		// With a single range on this day, the second cell of the first row and the first cell of
		// the second row stay hidden rather than empty.
		assertEquals(View.GONE, day.findViewById(R.id.tv_time_1_2).getVisibility());
		assertEquals(View.GONE, day.findViewById(R.id.tv_time_2_1).getVisibility());
		// The cell opens a PopupWindow, not a dialog, so it is looked up through the application
		// shadow's latest popup; its title joins the day with 上午 for this cell.
		day.findViewById(R.id.tv_time_1_1).performClick();
		waitFor("renters popup", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		View popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("2016-07-02 上午", text(popup, R.id.tanchuan_title));
		ListView renters = (ListView) popup.findViewById(R.id.list_tanchuan);
		assertEquals(1, renters.getAdapter().getCount());
		assertEquals("张晓明", text(renters.getAdapter().getView(0, null, renters), R.id.tv_student_num));
	}

	@Test
	public void listPagesAndDeletesClassrooms() {
		synchronized (server.store()) {
			// Ten deep copies of classroom 403 with ids 404 to 413 bring the list to 13 rows: the
			// three seeded plus ten. deepCopy keeps each copy from sharing JSON with 403.
			for (int id = 404; id <= 413; id++) {
				JsonObject c = server.store().find("classrooms", "id", "403").deepCopy();
				c.addProperty("id", String.valueOf(id));
				server.store().list("classrooms").add(c);
			}
		}
		ListView list = openClassroomList("1002");
		// Once the management list is opened, the tab's timetable list is no longer shown.
		assertFalse(tab().getView().findViewById(R.id.list_view).isShown());
		// Pages hold ten rows, so the first request shows 10 of the 13 and one pull up (pullList
		// with false) brings the last 3.
		waitFor("first page", () -> list.getCount() == 10);
		assertTrue(list.isShown());
		// The summary counts all 13 classrooms, of which 2 are published.
		assertEquals("共13间教室，已发布2间", text(tab().getView(), R.id.tv_description));
		// The certified flag in shared preferences is checked before the banner, so the banner is
		// not read before the certification answer has been applied.
		waitFor("certified: no banner", () -> Boolean.TRUE.equals(SPUtils.get(activity, "FUZERENZHENG", false)));
		assertEquals(View.GONE, find(R.id.vg_auth).getVisibility());
		pullList(list, false);
		waitFor("second page", () -> list.getCount() == 13);

		// Rows run newest first, so row 12 is the oldest seeded classroom. Its refusal must leave
		// all 13 rows in place.
		rowView(list, 12).findViewById(R.id.iv_delete).performClick(); // 401: rented
		// The delete icon opens a confirm dialog; idling the main looper lets it show before
		// btn_commit is clicked.
		ShadowLooper.idleMainLooper();
		click(R.id.btn_commit);
		waitFor("refusal", () -> "该教室有未完成的订单，不能删除".equals(lastToast()));
		assertEquals(13, list.getCount());

		rowView(list, 0).findViewById(R.id.iv_delete).performClick(); // 413
		ShadowLooper.idleMainLooper();
		click(R.id.btn_commit);
		// A successful delete drops the row from the list directly, 13 to 12, and the classroom is
		// gone from the store.
		waitFor("row removed", () -> list.getCount() == 12);
		assertNull(server.store().find("classrooms", "id", "413"));
		// A pull down restarts paging at page one, so the count falls back to 10 rather than
		// staying at 12.
		pullList(list, true);
		waitFor("page 1 again", () -> list.getCount() == 10);
	}

	/**
	 * A pull up that fails while the server is down must not advance the page. The next pull must
	 * ask for page two again.
	 */
	@Test
	public void pullUpThatFailsOnTheNetworkIsShownAndItsPageAskedForAgain() throws Exception { // issue 29
		addClassrooms();
		ListView list = openClassroomList("1002");
		waitFor("first page", () -> list.getCount() == 10);
		withServerDown(() -> {
			pullList(list, false);
			waitFor("failure", () -> "网络异常，请检查网络".equals(lastToast()));
		});
		// The copies are added again before the retry. Reaching 13 rows (10 plus 3) shows that the
		// retried pull asked for page two, since a page three would add nothing.
		addClassrooms();
		pullList(list, false);
		waitFor("second page", () -> list.getCount() == 13);
	}

	/**
	 * A RefreshEvent for ClassroomManageFragment resets paging. After it the list holds page one
	 * only, and the next pull up must fetch page two again rather than a page past the end.
	 */
	@Test
	public void refreshAfterPagesLoadedPullsUpFromThePageAfterTheFirst() { // issue 41
		addClassrooms();
		ListView list = openClassroomList("1002");
		waitFor("first page", () -> list.getCount() == 10);
		pullList(list, false);
		waitFor("second page", () -> list.getCount() == 13);
		EventBus.getDefault().post(RefreshEvent.newInstance(ClassroomManageFragment.class)); // as a saved classroom posts it
		waitFor("page 1 again", () -> list.getCount() == 10);
		pullList(list, false);
		waitFor("second page again", () -> list.getCount() == 13);
	}

	/**
	 * A reply carrying an error code is shown as a toast with the server's message.
	 */
	@Test
	public void listRefusedByTheServerIsShown() { // issue 29
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3);
		server.reroute("/api/getClassRoomList", req -> Reply.error(1001, "token无效"));
		pullList(list, true);
		waitFor("refusal", () -> "token无效".equals(lastToast()));
	}

	@Test
	public void listAnsweredWithAnErrorPageOrNothingIsShownAsAFailure() { // issue 41
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3);
		server.reroute("/api/getClassRoomList", req -> Reply.html("<html>502 Bad Gateway</html>"));
		pullList(list, true);
		waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		// Clearing the toasts makes the second wait see a new toast, not the one left from the
		// first failure.
		ShadowToast.reset();
		server.reroute("/api/getClassRoomList", req -> Reply.bytes(new byte[0], "application/json"));
		pullList(list, true);
		waitFor("failure shown again", () -> "网络异常，请检查网络".equals(lastToast()));
		assertEquals(3, list.getCount());
	}

	@Test
	public void newInstitutionSeesTheBannerAndNoPublishButton() {
		ListView list = openClassroomList("1001");
		waitFor("banner", () -> find(R.id.vg_auth).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getCount());
		click(R.id.vg_add_classroom);
		waitForTop(AddClassRoomFragment.class);
		assertEquals(View.GONE, find(R.id.bt_realse).getVisibility());
	}

	@Test
	public void addClassroomThroughEveryEditorAndPublish() throws Exception {
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3 && Boolean.TRUE.equals(SPUtils.get(activity, "FUZERENZHENG", false)));
		click(R.id.vg_add_classroom);
		waitForTop(AddClassRoomFragment.class);
		// Devices 1 and 5 checked here become the device array ["1","5"] stored below.
		click(R.id.cbDevice1);
		click(R.id.cbDevice5);

		click(R.id.vg_fn);
		waitForTop(SubjectFragment.class);
		waitFor("functions", () -> viewWithText("芭蕾") != null);
		viewWithText("芭蕾").performClick();
		// action_next confirms the subject picker. The form row then shows parent and child
		// subject joined by a dash.
		click(R.id.action_next);
		waitForTop(AddClassRoomFragment.class);
		assertEquals("舞蹈-芭蕾", rowValue(R.id.vg_fn));

		editValue(R.id.vg_area, AddClassArea.class, "60");
		editValue(R.id.vg_price, AddClassPrice.class, "90");
		click(R.id.vg_detail);
		waitForTop(AddClassDetailFragment.class);
		type(R.id.et_detail, "带落地镜的舞蹈房");
		click(R.id.bt_save);
		waitForTop(AddClassRoomFragment.class);

		click(R.id.vg_rent_time);
		waitForTop(KeZuTimeFragment.class);
		((CheckBox) ((ViewGroup) find(R.id.ll_kezu_weeks)).getChildAt(5)).performClick(); // 周六
		// The hour wheel's item index is the hour itself, so 9 and 12 give the stored range
		// 09:00-12:00. Week checkbox index 5 (Saturday) is stored as EngWeek 6.
		pickTime(R.id.tv_kezu_stime, 9);
		pickTime(R.id.tv_kezu_etime, 12);
		click(R.id.bt_save);
		waitForTop(AddClassRoomFragment.class);
		assertEquals("周六", rowValue(R.id.vg_rent_time));

		click(R.id.vg_pics);
		waitForTop(GalleryFragment.class);
		// Two picked photos make the pictures row read 2张.
		pickPhotos("room.png", "room2.png");
		click(R.id.action_next);
		waitForTop(AddClassRoomFragment.class);
		assertEquals("2张", rowValue(R.id.vg_pics));
		assertEquals("60", rowValue(R.id.vg_area));
		assertEquals("90", rowValue(R.id.vg_price));
		assertTrue(((CheckBox) find(R.id.cbDevice5)).isChecked());

		assertTrue(find(R.id.bt_realse).isShown());
		// Publishing stores publish_state 2, which the list shows as 待审核. The new classroom takes
		// id 404, the next after the seeded ones.
		click(R.id.bt_realse);
		waitFor("added", () -> "添加成功".equals(lastToast()));
		waitForTop(FragmentMainFragment.class);
		JsonObject c = server.store().find("classrooms", "id", "404");
		assertEquals("60", c.get("area").getAsString());
		assertEquals("90", c.get("price").getAsString());
		assertEquals("带落地镜的舞蹈房", c.get("info").getAsString());
		assertEquals("2", c.get("publish_state").getAsString());
		assertEquals("[{\"parent_name\":\"舞蹈\",\"son_name\":\"芭蕾\"}]", c.get("fn").toString());
		assertEquals("[\"1\",\"5\"]", c.get("device").toString());
		assertEquals("6", c.getAsJsonArray("rent_time").get(0).getAsJsonObject().get("EngWeek").getAsString());
		assertEquals("{\"stime\":\"09:00\",\"etime\":\"12:00\"}", c.getAsJsonArray("rent_time").get(0).getAsJsonObject().getAsJsonArray("list").get(0).toString());
		assertEquals(2, c.getAsJsonArray("imgs").size());
		ListView shown = (ListView) find(R.id.lv_class_details);
		// After the add, the list reloads from 3 rows to 4, with the new classroom first.
		waitFor("list reloaded", () -> shown.getCount() == 4);
		assertEquals("芭蕾", text(rowView(shown, 0), R.id.tv_type));
		assertEquals("待审核", text(rowView(shown, 0), R.id.tv_status));

		shown.performItemClick(rowView(shown, 0), 0, 0); // the server's copy: under review, so only 发布
		waitForTop(AddClassRoomFragment.class);
		waitFor("form filled", () -> "60".equals(rowValue(R.id.vg_area)));
		assertEquals("舞蹈-芭蕾", rowValue(R.id.vg_fn));
		assertEquals("周六", rowValue(R.id.vg_rent_time));
		assertEquals("2张", rowValue(R.id.vg_pics));
		assertTrue(((CheckBox) find(R.id.cbDevice1)).isChecked());
		// A classroom under review hides the save button, leaving publish as the only way to send
		// changes.
		assertEquals(View.GONE, find(R.id.bt_save).getVisibility());
		// Grid position 1 is the first photo, because position 0 is the add tile. Deleting it
		// leaves 1 of the 2.
		deletePhotoInPreview(1);
		assertEquals("1张", rowValue(R.id.vg_pics));
		click(R.id.bt_realse);
		waitFor("updated", () -> "更新成功".equals(lastToast()));
		assertEquals(1, c.getAsJsonArray("imgs").size());
	}

	/**
	 * The gallery grid holds the add tile plus the photos, so 8 photos make 9 items. The picker
	 * may hand back one photo past the limit, giving 10. Tapping the add tile then must toast the
	 * nine-photo limit and start no picker activity.
	 */
	@Test
	public void galleryTakesNinePhotosAtMost() throws Exception {
		openClassroomList("1002");
		click(R.id.vg_add_classroom);
		waitForTop(AddClassRoomFragment.class);
		click(R.id.vg_pics);
		waitForTop(GalleryFragment.class);
		pickPhotos("p1.png", "p2.png", "p3.png", "p4.png", "p5.png", "p6.png", "p7.png", "p8.png");
		GridView grid = (GridView) find(R.id.scrollgridview);
		assertEquals(9, grid.getAdapter().getCount());
		pickPhotos("a9.png"); // the picker may give one more
		assertEquals(10, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, -1);
		assertEquals("最多只可以添加9张", lastToast());
		assertNull(Shadows.shadowOf(activity).getNextStartedActivityForResult());
	}

	/**
	 * After the controller recreates the activity, the gallery must come back on top with its
	 * title. activity is reassigned because recreation builds a new instance.
	 */
	@Test
	public void galleryComesBackAfterTheScreenIsRecreated() {
		openClassroomList("1002");
		click(R.id.vg_add_classroom);
		waitForTop(AddClassRoomFragment.class);
		click(R.id.vg_pics);
		waitForTop(GalleryFragment.class);
		controller.recreate();
		activity = controller.get();
		waitForTop(GalleryFragment.class);
		assertEquals("教室相册", text(R.id.action_title));
	}

	/**
	 * The edit form must survive recreation with its update title, then refill from the server;
	 * classroom 401 has area 80.
	 */
	@Test
	public void classroomEditComesBackAfterTheScreenIsRecreated() { // issue 41
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3);
		list.performItemClick(rowView(list, 2), 2, 2); // 401
		waitForTop(AddClassRoomFragment.class);
		controller.recreate();
		activity = controller.get();
		waitForTop(AddClassRoomFragment.class);
		assertEquals("更新教室", text(R.id.action_title));
		waitFor("form filled", () -> "80".equals(rowValue(R.id.vg_area)));
	}

	/**
	 * Checks run in this order: an empty form refuses save, the area editor refuses an empty
	 * value, publish refuses an incomplete form, and the rent-time editor refuses a weekday with
	 * no times. None of these sends anything, so the store still holds 3 classrooms.
	 */
	@Test
	public void formChecksBeforeSending() {
		launchSignedIn();
		waitFor("certified", () -> Boolean.TRUE.equals(SPUtils.get(activity, "FUZERENZHENG", false)));
		click(R.id.rentclassroom);
		waitForTop(AddClassRoomFragment.class);
		click(R.id.bt_save);
		assertEquals("未填写任何信息！", lastToast());
		click(R.id.vg_area);
		waitForTop(AddClassArea.class);
		click(R.id.bt_save);
		assertEquals("请输入教室面积", lastToast());
		type(R.id.et_class_value, "30");
		click(R.id.bt_save);
		waitForTop(AddClassRoomFragment.class);
		assertTrue(find(R.id.bt_realse).isShown());
		click(R.id.bt_realse);
		assertEquals("信息填写不完整", lastToast());
		click(R.id.vg_rent_time);
		waitForTop(KeZuTimeFragment.class);
		((CheckBox) ((ViewGroup) find(R.id.ll_kezu_weeks)).getChildAt(0)).performClick();
		click(R.id.bt_save);
		assertEquals("请补充完整时间信息", lastToast());
		assertEquals(3, server.store().objects("classrooms").size());
	}

	@Test
	public void refusedSaveKeepsTheForm() { // issue 41
		launchSignedIn();
		click(R.id.rentclassroom);
		waitForTop(AddClassRoomFragment.class);
		editValue(R.id.vg_area, AddClassArea.class, "30");
		server.reroute("/api/getClassroomAdd", req -> Reply.error(1001, "token无效"));
		click(R.id.bt_save);
		waitFor("refusal", () -> "token无效|1001".equals(lastToast()));
		assertTrue(top() instanceof AddClassRoomFragment);
		assertEquals("30", rowValue(R.id.vg_area));
	}

	@Test
	public void formSavedWhileAnEditorIsOpenLeavesTheEditor() { // issue 41
		launchSignedIn();
		click(R.id.rentclassroom);
		waitForTop(AddClassRoomFragment.class);
		editValue(R.id.vg_area, AddClassArea.class, "30");
		find(R.id.bt_save).performClick();
		click(R.id.vg_price); // before the answer
		waitFor("saved", () -> "保存成功".equals(lastToast()));
		// Idling runs anything the late answer queued on the main looper, so the check sees the
		// final top fragment.
		ShadowLooper.idleMainLooper();
		assertTrue(top() instanceof AddClassPrice);
	}

	/**
	 * Editing classroom 401 loads it from the server into the form, changes price, photos and
	 * devices, and saves without publishing.
	 */
	@Test
	public void editClassroomFromTheServerAndSave() {
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3);
		list.performItemClick(rowView(list, 2), 2, 2); // 401
		waitForTop(AddClassRoomFragment.class);
		waitFor("form filled", () -> "80".equals(rowValue(R.id.vg_area)));
		// Several subjects are joined with 、 in the form row.
		assertEquals("舞蹈-芭蕾、舞蹈-民族舞", rowValue(R.id.vg_fn));
		assertEquals("周六、周日", rowValue(R.id.vg_rent_time));
		assertEquals("1张", rowValue(R.id.vg_pics));
		assertTrue(((CheckBox) find(R.id.cbDevice5)).isChecked());
		assertFalse(((CheckBox) find(R.id.cbDevice1)).isChecked());

		editValue(R.id.vg_price, AddClassPrice.class, "120");
		deletePhotoInPreview(1);
		assertEquals("0张", rowValue(R.id.vg_pics));
		// Checking device 1 adds it to the classroom's devices, which are stored in ascending
		// order as ["1","2","3","5","6","10"].
		click(R.id.cbDevice1);

		click(R.id.bt_save);
		waitFor("saved", () -> "保存成功".equals(lastToast()));
		JsonObject c = server.store().find("classrooms", "id", "401");
		assertEquals("120", c.get("price").getAsString());
		assertEquals("明亮宽敞的舞蹈教室，整面墙镜与把杆，木地板。", c.get("info").getAsString());
		assertEquals(0, c.getAsJsonArray("imgs").size());
		assertEquals("[\"1\",\"2\",\"3\",\"5\",\"6\",\"10\"]", c.get("device").toString());
		// Saving, as opposed to publishing, stores publish_state 0.
		assertEquals("0", c.get("publish_state").getAsString());
	}

	/**
	 * If the classroom's details fail to load, the network toast is shown and the form is closed
	 * instead of left open with empty fields.
	 */
	@Test
	public void classroomThatFailsToLoadIsNotEdited() {
		server.reroute("/api/getClassRoomFind", req -> {
			throw new IllegalStateException("down");
		});
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3);
		list.performItemClick(rowView(list, 2), 2, 2); // 401
		waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		waitFor("form left", () -> !(top() instanceof AddClassRoomFragment));
	}

	@Test
	public void classroomRefusedByTheServerIsNotEdited() { // issue 41
		// Code 141001 is shown through its message alone.
		server.reroute("/api/getClassRoomFind", req -> Reply.error(141001, "教室不存在"));
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3);
		list.performItemClick(rowView(list, 2), 2, 2);
		waitFor("refusal shown", () -> "教室不存在".equals(lastToast()));
		waitFor("form left", () -> !(top() instanceof AddClassRoomFragment));
	}

	@Test
	public void classroomTappedBeforeItArrivesSendsNothing() { // issue 41
		server.reroute("/api/getClassRoomFind", req -> {
			Thread.sleep(500); // the answer comes after the tap
			return Reply.error(141001, "教室不存在");
		});
		ListView list = openClassroomList("1002");
		waitFor("list", () -> list.getCount() == 3);
		list.performItemClick(rowView(list, 2), 2, 2);
		waitForTop(AddClassRoomFragment.class);
		click(R.id.bt_save);
		waitFor("refusal shown", () -> "教室不存在".equals(lastToast()));
	}

	// ---- helpers

	private ClassroomFragment tab() {
		// The classroom tab is a child of the main fragment, so it is found by tag in two fragment
		// managers in turn.
		return (ClassroomFragment) activity.getSupportFragmentManager().findFragmentByTag(FragmentMainFragment.TAG)
				.getChildFragmentManager().findFragmentByTag(ClassroomFragment.TAG);
	}

	private ClassroomFragment openClassroomTab(String uid) {
		// Uid 1002 signs in with its own phone number, and any other uid signs in with 1001's.
		launchSignedIn(uid, "1002".equals(uid) ? "13800000002" : "13800000001");
		click(R.id.id_tab_bottom_jiaoshi);
		// The presence of vg_class_guanli marks the tab as shown.
		waitFor("classroom tab", () -> find(R.id.vg_class_guanli) != null);
		return tab();
	}

	private ListView openClassroomList(String uid) {
		openClassroomTab(uid);
		click(R.id.vg_class_guanli);
		// The list is returned at once, possibly still empty, so callers wait on its count
		// themselves.
		return (ListView) find(R.id.lv_class_details);
	}

	/** Adds 10 copies of classroom 403 (ids 404-413) to the seeded ones of 1002. */
	private static void addClassrooms() {
		synchronized (server.store()) {
			for (int id = 404; id <= 413; id++) {
				JsonObject c = server.store().find("classrooms", "id", "403").deepCopy();
				c.addProperty("id", String.valueOf(id));
				server.store().list("classrooms").add(c);
			}
		}
	}

	/** A row of the list, made by its adapter as the list makes it. */
	private static View rowView(ListView list, int position) {
		// Building the row through the adapter also works for positions that are not laid out,
		// such as row 12 below a 10-row screen.
		return list.getAdapter().getView(position, null, list);
	}

	private String rowValue(int row) {
		// Each form row shows its current value in a tv_value child.
		return text(find(row), R.id.tv_value);
	}

	/**
	 * Serves the single-value editors such as area and price, which share et_class_value and
	 * bt_save.
	 */
	private void editValue(int row, Class<? extends android.support.v4.app.Fragment> editor, String value) {
		click(row);
		waitForTop(editor);
		type(R.id.et_class_value, value);
		click(R.id.bt_save);
		waitForTop(AddClassRoomFragment.class);
	}

	/** Opens the form's photos, deletes the one at the grid position in its preview and returns to the form. */
	private void deletePhotoInPreview(int position) {
		click(R.id.vg_pics);
		waitForTop(GalleryFragment.class);
		GridView grid = (GridView) find(R.id.scrollgridview);
		// The adapter's own item id is passed here, unlike pickPhotos, which taps the add tile
		// with id -1.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
		waitForTop(GalleryPreviewFragment.class);
		// In the preview, action_next deletes the shown photo and action_back returns to the grid,
		// where action_next then confirms back to the form.
		click(R.id.action_next); // 删除
		click(R.id.action_back);
		waitForTop(GalleryFragment.class);
		click(R.id.action_next);
		waitForTop(AddClassRoomFragment.class);
	}

	/** Taps the time label, turns the hour wheel to hour and confirms the dialog. */
	private void pickTime(int label, int hour) {
		click(label);
		// The time picker is the newest dialog. Its wheels are set directly, with the minute wheel
		// at item 0 so the time falls on the hour.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.hour)).setCurrentItem(hour);
		((WheelView) dialog.findViewById(R.id.min)).setCurrentItem(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's listener write the label before the caller's next step.
		ShadowLooper.idleMainLooper();
	}

	/** Taps the gallery's add tile; the picker stand-in returns the files put in its folder. */
	private void pickPhotos(String... names) throws IOException {
		// The files are placed before the tap so the picker's answer contains them; answerPicker
		// then delivers that result to the gallery.
		for (String name : names) putPictureInPicker(name);
		GridView grid = (GridView) find(R.id.scrollgridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, -1);
		answerPicker();
	}
}
