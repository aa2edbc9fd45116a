/*
 * Drives the course features end to end: the course tab's timetable and course list, the add
 * wizard for group and one-to-one courses, both edit screens, the one-to-one buyers list, and the
 * institution's teaching majors and times. Each test signs in, taps through fragments, waits for
 * asynchronous answers, and checks views, toasts, shared preferences and the JSON the server
 * stored. Some tests reroute an endpoint to fail, refuse, or answer after the user has moved on.
 * Screens are found either on top with waitForTop or as children of the main fragment with child,
 * and count returns -1 until a list's fragment has a view so waits can poll early.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.bean.CourseResponse;
import cn.lanvevia.org.fragment.*;
import cn.lanvevia.org.widget.time.WheelView;
import cn.lanvevia.standin.Reply;
import cn.lanvevia.standin.Store;

/**
 * Issue 6: the course tab, the course list, adding and editing courses, the timetable, teaching majors and times.
 * Issue 16: a blank lesson in a one-to-one outline, typed fields of the group edit, the list reload after paging.
 */
public class CourseTest extends AppTestBase {

	/**
	 * One year past the current one, so picked course and lesson dates are always in the future.
	 * begin_time is checked through its first four characters against this value.
	 */
	private static final int NEXT_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

	/**
	 * The course tab first shows the 20-day timetable. The course manager stays hidden until
	 * vg_order_fabukecheng is tapped, which in turn hides the timetable fragment.
	 */
	@Test
	public void courseTabShowsTimetableFirstThenCourseList() {
		FragmentMainFragment main = launchSignedIn();
		click(R.id.id_tab_bottom_kecheng);
		waitFor("timetable", () -> count(child(main, ScheduleFragment.class), R.id.list_view) == 20);
		assertFalse(child(main, CourseManagerFragment.class).isVisible());
		click(R.id.vg_order_fabukecheng);
		CourseManagerFragment manager = child(main, CourseManagerFragment.class);
		waitFor("course rows", () -> count(manager, R.id.lv_course_list) == 5);
		assertTrue(manager.isVisible());
		assertFalse(child(main, CourseTableFragment.class).isVisible());
		assertEquals("共5门课程，已发布4门", text(manager.getView(), R.id.tv_description));
		assertEquals(View.GONE, manager.getView().findViewById(R.id.vg_auth).getVisibility());
		// Loading the course list also stores the certified flag under FUZERENZHENG.
		assertEquals(true, SPUtils.get(activity, "FUZERENZHENG", false));
	}

	@Test
	public void courseListPagesDeletesAndShowsTheCertificationBanner() {
		// With 13 courses the paging goes: a pull down reloads page one (10 rows), a pull up adds
		// page two (13), and a further pull up finds nothing and toasts 没有更多数据了.
		CourseManagerFragment manager = courseListOnPage2(310);
		pullList(list(manager, R.id.lv_course_list), true);
		waitFor("page 1 again", () -> count(manager, R.id.lv_course_list) == 10);
		pullList(list(manager, R.id.lv_course_list), false);
		waitFor("page 2 again", () -> count(manager, R.id.lv_course_list) == 13);
		pullList(list(manager, R.id.lv_course_list), false);
		waitFor("end", () -> "没有更多数据了".equals(lastToast()));

		// A course that still has students is refused and keeps its row. Course 305 is deleted
		// from both the list and the store.
		deleteRow(manager, "书法基础小班课");
		waitFor("refusal", () -> "该课程还有学员在学习，不能删除".equals(lastToast()));
		assertTrue(titles(manager).contains("书法基础小班课"));
		deleteRow(manager, "油画周末班");
		waitFor("row removed", () -> !titles(manager).contains("油画周末班"));
		assertNull(server.store().find("courses", "id", "305"));
	}

	@Test
	public void uncertifiedInstitutionSeesTheBanner() {
		CourseManagerFragment manager = openCourseList(launchSignedIn("1001", "13800000001"));
		waitFor("banner", () -> manager.getView().findViewById(R.id.vg_auth).getVisibility() == View.VISIBLE);
		assertEquals(false, SPUtils.get(activity, "FUZERENZHENG", true));
		assertEquals(0, count(manager, R.id.lv_course_list));
		click(R.id.vg_auth);
		waitForTop(FuzerenFragment.class);
	}

	/**
	 * The group wizard: each step's checks are hit before it is completed, then the course is
	 * published and checked in the store.
	 */
	@Test
	public void addGroupCourseWithItsChecksAndPublish() throws Exception {
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		click(R.id.vg_add_course);
		waitForTop(AddCourseOneFragment.class);
		click(R.id.next01);
		assertEquals("请先完善信息后再进行下一步", lastToast());
		// Spaces are not counted toward the name length, so " 素 " is refused as shorter than two
		// characters.
		type(R.id.course_name, " 素 ");
		choose(R.id.course_type, 0);
		pickCategory("素描");
		assertEquals("美术-素描", text(activity.getWindow().getDecorView(), R.id.tx_coursecategory));
		click(R.id.next01);
		assertEquals("课程名称不能少于2个字", lastToast());
		type(R.id.course_name, "素描周末班");
		click(R.id.next01);
		waitForTop(AddCourseTwoMoreFragment.class);
		// Step one creates a draft on the server and keeps its id under course_id. The id is read
		// here to find the course later, and the key is removed once the course is published.
		String courseId = (String) SPUtils.get(activity, "course_id", "");
		// Minimum 9 above maximum 8 is refused only when leaving step two, after the date check
		// below.
		type(R.id.low_number, "9");
		type(R.id.hi_number, "8");
		type(R.id.course_length, "2");
		type(R.id.per_length, "60");
		type(R.id.totalprice, "500");
		type(R.id.age_min, "6");
		type(R.id.age_max, "10");
		choose(R.id.youhui, 0);
		click(R.id.vg_add_course_zhekou);
		waitForTop(ZhekouFloatFragment.class);
		((WheelView) find(R.id.wv_zhekou1)).setCurrentItem(8);
		((WheelView) find(R.id.wv_zhekou2)).setCurrentItem(5);
		// Wheels 8 and 5 give 8.5折, so the total of 500 is shown discounted to 500 × 0.85 = 425.
		click(R.id.btn_commit);
		waitForTop(AddCourseTwoMoreFragment.class);
		assertEquals("8.5折", text(find(R.id.vg_add_course_zhekou), R.id.tv_add_course_zhekou));
		assertEquals("425", text(find(R.id.vg_add_course_zhekou), R.id.tv_add_course_zhekoujia));
		// A start date in a past year is refused with 时间已经过期 and leaves the start label as it was.
		String start = ((TextView) find(R.id.tx_start_time)).getText().toString();
		pickTime(find(R.id.start_time), 2016, 9);
		assertEquals("时间已经过期", lastToast());
		assertEquals(start, ((TextView) find(R.id.tx_start_time)).getText().toString());
		pickTime(find(R.id.start_time), NEXT_YEAR, 9);
		click(R.id.next02_more);
		waitFor("refusal", () -> "最少人数或最小年龄不能大于最大值".equals(lastToast()));
		type(R.id.hi_number, "12");
		click(R.id.next02_more);
		waitForTop(AddCourseThreeFragment.class);

		// Publishing needs at least one photo and a fully filled outline.
		click(R.id.tv_save_fabu);
		assertEquals("请先添加照片,至少一张", lastToast());
		pickPhoto(R.id.tv_add_photo);
		assertEquals("1张", ((TextView) find(R.id.tv_add_photo)).getText().toString());
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangMoreFragment.class);
		// The course has 2 lessons, so filling only lesson 0 (9:00 to 10:00) leaves the outline
		// incomplete and publish is refused.
		lesson(0, 9);
		type(R.id.et_dagang_intro, "结构与明暗");
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.tv_save_fabu);
		assertEquals("课程大纲填写不完整,不能发布", lastToast());
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangMoreFragment.class);
		// The second lesson begins at hour 14, stored as courseBeginTime 14:00.
		lesson(1, 14);
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		writeDetail("每周六上课", AddCourseThreeFragment.class);
		click(R.id.tv_save_fabu);
		waitForTop(FragmentMainFragment.class);
		assertEquals("添加成功", lastToast());
		waitFor("new row", () -> titles(manager).indexOf("素描周末班") == 0);
		assertFalse(SPUtils.contains(activity, "course_id"));
		JsonObject c = server.store().find("courses", "id", courseId);
		assertEquals("素描周末班", c.get("course_name").getAsString());
		// save_type 2 is what publishing stores, while tv_save in the one-to-one test stores 1.
		assertEquals("2", c.get("save_type").getAsString());
		assertEquals("21", c.get("cate_ids").getAsString());
		assertEquals("425", c.get("price").getAsString());
		assertEquals("1", c.get("discount").getAsString());
		assertEquals(NEXT_YEAR + "", c.get("begin_time").getAsString().substring(0, 4));
		assertEquals("14:00", c.getAsJsonArray("syllabus").get(1).getAsJsonObject().get("courseBeginTime").getAsString());
		assertEquals(1, c.getAsJsonArray("pics").size());
	}

	@Test
	public void decimalPriceOfAGroupCourseIsDiscounted() { // issue 29
		openCourseList(launchSignedIn());
		startGroupCourse("素描周末班");
		click(R.id.next01);
		waitForTop(AddCourseTwoMoreFragment.class);
		rate(5, AddCourseTwoMoreFragment.class);
		type(R.id.totalprice, "99.5");
		assertEquals("49.75", text(find(R.id.vg_add_course_zhekou), R.id.tv_add_course_zhekoujia));
	}

	@Test
	public void decimalPricesOfAOneToOneCourseAreKept() { // issue 29
		openCourseList(launchSignedIn());
		click(R.id.vg_add_course);
		fillOneToOne("古筝一对一", "3");
		rate(5, AddCourseTwoOneFragment.class);
		type(R.id.totalprice, "99.5");
		assertEquals("49.75", text(find(R.id.vg_add_course_zhekou), R.id.tv_add_course_zhekoujia));
		click(R.id.youhui);
		waitForTop(AddCourseFovFragment.class);
		click(R.id.cb_isfov);
		type(R.id.et_keshi, "99999999999");
		type(R.id.et_price, "150");
		click(R.id.btn_add);
		assertEquals("优惠数量不能大于课程总节数（3)", lastToast());
		type(R.id.et_keshi, "2");
		type(R.id.et_price, "150.5");
		click(R.id.btn_add);
		click(R.id.bt_save);
		waitForTop(AddCourseTwoOneFragment.class);
		// Moving on to step three saves step two, so price and packages are already in the store
		// when they are checked.
		click(R.id.next02);
		waitForTop(AddCourseThreeFragment.class);
		JsonObject c = server.store().find("courses", "course_name", "古筝一对一");
		assertEquals("49.75", c.get("price").getAsString());
		assertEquals("[{\"period_num\":\"2\",\"price\":\"150.5\"}]", withoutIds(c.getAsJsonArray("discount")));
	}

	@Test
	public void publishRefusedByTheServerIsRetriedWithTheSameCourseAndPhotos() throws Exception { // issue 29
		openCourseList(launchSignedIn());
		click(R.id.vg_add_course);
		fillOneToOne("琵琶一对一", "1");
		click(R.id.next02);
		waitForTop(AddCourseThreeFragment.class);
		pickPhoto(R.id.tv_add_photo);
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangOneFragment.class);
		((TextView) ((ViewGroup) find(R.id.ll_dagang_lessons)).getChildAt(0).findViewById(R.id.et_dagang_title)).setText("指法");
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		writeDetail("每周日上课", AddCourseThreeFragment.class);
		JsonObject boss = server.store().accountById("1002").getAsJsonObject("auth_boss");
		boss.addProperty("state", "1"); // the owner's certification is under review again
		click(R.id.tv_save_fabu);
		waitFor("refusal", () -> "添加失败,请重试".equals(lastToast()));
		boss.addProperty("state", "3");
		click(R.id.tv_save_fabu);
		waitForTop(FragmentMainFragment.class);
		assertEquals("添加成功", lastToast());
		JsonObject c = server.store().find("courses", "course_name", "琵琶一对一");
		assertEquals("2", c.get("save_type").getAsString());
		assertEquals(1, c.getAsJsonArray("pics").size());
	}

	/**
	 * Started from the home tab's postmessage. Saving with tv_save instead of publishing stores
	 * save_type 1 and switches the main fragment to the course list, with the new course first.
	 */
	@Test
	public void addOneToOneCourseFromHomeTabAndSave() throws Exception {
		FragmentMainFragment main = launchSignedIn();
		waitFor("home", () -> find(R.id.postmessage) != null);
		click(R.id.postmessage);
		fillOneToOne("小提琴一对一", "3");
		click(R.id.youhui);
		waitForTop(AddCourseFovFragment.class);
		click(R.id.cb_isfov);
		type(R.id.et_keshi, "2");
		type(R.id.et_price, "180");
		click(R.id.btn_add);
		click(R.id.bt_save);
		waitForTop(AddCourseTwoOneFragment.class);
		assertEquals("有优惠(点击设置优惠信息)", ((TextView) find(R.id.tx_youhui)).getText().toString());
		click(R.id.next02);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangOneFragment.class);
		ViewGroup lessons = (ViewGroup) find(R.id.ll_dagang_lessons);
		// The one-to-one outline gets one title row per lesson, 3 here.
		assertEquals(3, lessons.getChildCount());
		((TextView) lessons.getChildAt(0).findViewById(R.id.et_dagang_title)).setText("空弦");
		((TextView) lessons.getChildAt(1).findViewById(R.id.et_dagang_title)).setText("音阶");
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.tv_save);
		waitForTop(FragmentMainFragment.class);
		waitFor("course list tab", () -> child(main, CourseManagerFragment.class) != null && child(main, CourseManagerFragment.class).isVisible()
				&& titles(child(main, CourseManagerFragment.class)).indexOf("小提琴一对一") == 0);
		JsonObject c = server.store().find("courses", "course_name", "小提琴一对一");
		assertEquals("1", c.get("save_type").getAsString());
		assertEquals("11", c.get("cate_ids").getAsString());
		assertEquals("[{\"period_num\":\"2\",\"price\":\"180\"}]", withoutIds(c.getAsJsonArray("discount")));
		assertEquals("音阶", c.getAsJsonArray("syllabus").get(1).getAsJsonObject().get("title").getAsString());
	}

	/**
	 * Step one's answer must still land after the user goes back, so the draft shows in the list
	 * and course_id is cleared. Step two's answer must not push step three over the first step the
	 * user returned to.
	 */
	@Test
	public void groupWizardStepsLeftBeforeTheirAnswers() { // issue 41
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		startGroupCourse("素描周末班");
		find(R.id.next01).performClick();
		activity.onBackPressed(); // before the answer
		waitFor("draft listed", () -> titles(manager).contains("素描周末班"));
		assertFalse(SPUtils.contains(activity, "course_id"));

		startGroupCourse("速写周末班");
		click(R.id.next01);
		waitForTop(AddCourseTwoMoreFragment.class);
		// Every number is 9, so minimum equals maximum and passes the range check.
		for (int id : new int[] {R.id.low_number, R.id.hi_number, R.id.course_length, R.id.per_length, R.id.totalprice, R.id.age_min, R.id.age_max}) type(id, "9");
		choose(R.id.youhui, 0);
		find(R.id.next02_more).performClick();
		activity.onBackPressed();
		waitFor("step 2 saved", () -> "9".equals(Store.str(server.store().find("courses", "course_name", "速写周末班"), "student_max")));
		// Late answers are allowed to run before checking that nothing was pushed over step one.
		letAnswersArrive();
		assertTrue(top() instanceof AddCourseOneFragment);
	}

	@Test
	public void oneToOneWizardStepsLeftBeforeTheirAnswers() { // issue 41
		openCourseList(launchSignedIn());
		click(R.id.vg_add_course);
		fillOneToOne("琵琶一对一", "1");
		find(R.id.next02).performClick();
		activity.onBackPressed(); // before the answer
		waitFor("step 2 saved", () -> "45".equals(Store.str(server.store().find("courses", "course_name", "琵琶一对一"), "period_length")));
		letAnswersArrive();
		assertTrue(top() instanceof AddCourseOneFragment);
		click(R.id.next01);
		waitForTop(AddCourseTwoOneFragment.class);
		for (int id : new int[] {R.id.course_length, R.id.per_length, R.id.totalprice, R.id.age_min, R.id.age_max}) type(id, "1");
		click(R.id.next02);
		waitForTop(AddCourseThreeFragment.class);
		find(R.id.tv_save).performClick();
		activity.onBackPressed();
		waitFor("saved", () -> "添加成功".equals(lastToast()));
		assertTrue(top() instanceof AddCourseTwoOneFragment);
	}

	@Test
	public void editOneToOneAndGroupCourses() throws Exception {
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		tapRow(manager, "钢琴一对一精品课");
		waitForTop(CourseOne2OneEditFragment.class);
		// A published one-to-one course offers 取消发布 on its edit screen.
		assertEquals("取消发布", ((TextView) find(R.id.tv_save_edit)).getText().toString());
		type(R.id.course_name, "钢琴一对一大师课");
		type(R.id.totalprice, "90");
		click(R.id.youhui);
		waitForTop(EditCourseFovFragment.class);
		type(R.id.et_keshi, "8");
		type(R.id.et_price, "560");
		click(R.id.btn_add);
		click(R.id.bt_save);
		waitForTop(CourseOne2OneEditFragment.class);
		click(R.id.tv_save_fabu_edit);
		waitForTop(FragmentMainFragment.class);
		assertEquals("修改成功", lastToast());
		waitFor("changed row", () -> titles(manager).contains("钢琴一对一大师课"));
		JsonObject c = server.store().find("courses", "id", "302");
		// 90 at this course's 8.5折 is 90 × 0.85 = 76.5. The new 8-lesson package is stored after
		// the existing 5-lesson one.
		assertEquals("76.5", c.get("price").getAsString());
		assertEquals("2", c.get("save_type").getAsString());
		assertEquals("[{\"period_num\":\"5\",\"price\":\"320\"},{\"period_num\":\"8\",\"price\":\"560\"}]", withoutIds(c.getAsJsonArray("discount")));

		tapRow(manager, "少儿美术小班课");
		waitForTop(UpdateCourseOfClassFragment.class);
		assertEquals("无优惠", ((TextView) find(R.id.tx_youhui)).getText().toString());
		type(R.id.course_name, "少儿美术提高班");
		// A maximum of 2 students is refused with 人数填写不正确 before anything is sent.
		type(R.id.hi_number, "2");
		click(R.id.tv_save);
		assertEquals("人数填写不正确", lastToast());
		type(R.id.hi_number, "12");
		type(R.id.totalprice, "1000");
		writeDetail("每周六上课", UpdateCourseOfClassFragment.class); // issue 16: the typed fields stay
		assertEquals("12", text(R.id.hi_number));
		click(R.id.tv_save);
		waitForTop(FragmentMainFragment.class);
		assertEquals("更新成功", lastToast());
		waitFor("changed row", () -> titles(manager).contains("少儿美术提高班"));
		c = server.store().find("courses", "id", "301");
		assertEquals("1", c.get("save_type").getAsString());
		// A group course without a discount stores discount as an empty string.
		assertEquals("", c.get("discount").getAsString());
		assertEquals("12", c.get("student_max").getAsString());
		assertEquals("1000", c.get("price").getAsString());
		assertEquals("每周六上课", c.get("info").getAsString());
	}

	@Test
	public void oneToOneEditAsksForTheLessonCountAndTakesADecimalPrice() {
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		tapRow(manager, "钢琴一对一精品课");
		waitForTop(CourseOne2OneEditFragment.class);
		type(R.id.course_length, "");
		click(R.id.add_dagang);
		assertEquals("请先填写课时数", lastToast());
		type(R.id.course_length, "10");
		type(R.id.totalprice, "89.5");
		click(R.id.youhui);
		waitForTop(EditCourseFovFragment.class);
	}

	@Test
	public void oneToOneEditThatFailsIsShownAndOneSavedUnderAnEditorPopsNothing() { // issue 42
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		tapRow(manager, "钢琴一对一精品课");
		waitForTop(CourseOne2OneEditFragment.class);
		server.reroute("/api/getLessonUpDate", req -> {
			throw new IllegalStateException("down");
		});
		click(R.id.tv_save_edit);
		waitFor("failure shown", () -> "更新失败，请检查网络".equals(lastToast()));
		assertTrue(top() instanceof CourseOne2OneEditFragment);
		server.reset();
		find(R.id.tv_save_edit).performClick();
		click(R.id.youhui); // before the answer
		waitFor("saved", () -> "修改成功".equals(lastToast()));
		ShadowLooper.idleMainLooper();
		assertTrue(top() instanceof EditCourseFovFragment);
	}

	@Test
	public void courseEditorsTakeADecimalPriceAndSurviveARecreation() { // issue 42
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		tapRow(manager, "钢琴一对一精品课");
		waitForTop(CourseOne2OneEditFragment.class);
		type(R.id.totalprice, "89.6");
		assertEquals("76.16", text(find(R.id.vg_add_course_zhekou), R.id.tv_add_course_zhekoujia));
		controller.recreate();
		activity = controller.get();
		waitForTop(CourseOne2OneEditFragment.class);
		assertEquals("钢琴一对一精品课", text(R.id.course_name));
		activity.onBackPressed();
		CourseManagerFragment again = openCourseList(waitForTop(FragmentMainFragment.class));
		tapRow(again, "少儿美术小班课");
		waitForTop(UpdateCourseOfClassFragment.class);
		controller.recreate();
		activity = controller.get();
		waitForTop(UpdateCourseOfClassFragment.class);
		assertEquals("少儿美术小班课", text(R.id.course_name));
		type(R.id.totalprice, "99.5");
		assertEquals("99.5", text(find(R.id.vg_add_course_zhekou), R.id.tv_add_course_zhekoujia));
		find(R.id.tv_save).performClick();
		activity.onBackPressed(); // before the answer
		waitFor("saved", () -> "更新成功".equals(lastToast()));
	}

	@Test
	public void groupCourseWithoutSyllabusIsSaved() {
		synchronized (server.store()) {
			server.store().find("courses", "id", "305").remove("syllabus");
		}
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		tapRow(manager, "油画周末班");
		waitForTop(UpdateCourseOfClassFragment.class);
		click(R.id.tv_save);
		waitForTop(FragmentMainFragment.class);
		assertEquals("更新成功", lastToast());
	}

	@Test
	public void oneToOneOutlineKeepsEachTitleOnItsLessonPastABlankOne() {
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		click(R.id.vg_add_course);
		fillOneToOne("吉他一对一", "4");
		click(R.id.next02);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangOneFragment.class);
		ViewGroup lessons = (ViewGroup) find(R.id.ll_dagang_lessons);
		String[] titles = {"和弦", "扫弦", "", "琶音"};
		for (int i = 0; i < 4; i++) ((TextView) lessons.getChildAt(i).findViewById(R.id.et_dagang_title)).setText(titles[i]);
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.tv_save);
		waitForTop(FragmentMainFragment.class);
		waitFor("new row", () -> titles(manager).indexOf("吉他一对一") == 0);
		JsonObject c = server.store().find("courses", "course_name", "吉他一对一");
		assertEquals("4", c.getAsJsonArray("syllabus").get(2).getAsJsonObject().get("period").getAsString());

		tapRow(manager, "吉他一对一");
		waitForTop(CourseOne2OneEditFragment.class);
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangOneFragment.class);
		lessons = (ViewGroup) find(R.id.ll_dagang_lessons);
		assertEquals("", text(lessons.getChildAt(2), R.id.et_dagang_title));
		assertEquals("琶音", text(lessons.getChildAt(3), R.id.et_dagang_title));
		click(R.id.bt_save);
		waitForTop(CourseOne2OneEditFragment.class);
		click(R.id.tv_save_edit);
		waitForTop(FragmentMainFragment.class);
		assertEquals("修改成功", lastToast());
		c = server.store().find("courses", "course_name", "吉他一对一");
		assertEquals("4", c.getAsJsonArray("syllabus").get(2).getAsJsonObject().get("period").getAsString());
	}

	@Test
	public void courseListReloadsFromPageOneAfterAnEditWhilePaged() {
		CourseManagerFragment manager = courseListOnPage2(200); // the seeded courses, newer, on page 1
		tapRow(manager, "少儿美术小班课");
		waitForTop(UpdateCourseOfClassFragment.class);
		type(R.id.course_name, "少儿美术提高班");
		click(R.id.tv_save);
		waitForTop(FragmentMainFragment.class);
		// Waiting for any count other than 13 catches the reload, and the exact 10 is checked
		// afterwards.
		waitFor("reload", () -> count(manager, R.id.lv_course_list) != 13);
		assertEquals(10, count(manager, R.id.lv_course_list));
		assertEquals(1, Collections.frequency(titles(manager), "少儿美术提高班"));
	}

	@Test
	public void coursePageThatFailedIsAskedAgain() { // issue 42
		addCourseCopies(310);
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		waitFor("page 1", () -> count(manager, R.id.lv_course_list) == 10);
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getCourseListUrl", req -> {
			asked.incrementAndGet();
			throw new IllegalStateException("down");
		});
		pullList(list(manager, R.id.lv_course_list), false);
		waitFor("asked", () -> asked.get() == 1);
		letAnswersArrive();
		server.reset();
		addCourseCopies(310);
		pullList(list(manager, R.id.lv_course_list), false);
		waitFor("page 2", () -> count(manager, R.id.lv_course_list) == 13);
	}

	@Test
	public void timetableShowsLessonsStudentsAndOneToOneBuyers() {
		FragmentMainFragment main = launchSignedIn();
		click(R.id.id_tab_bottom_kecheng);
		waitFor("timetable", () -> count(child(main, ScheduleFragment.class), R.id.list_view) == 20);
		ListView days = list(child(main, ScheduleFragment.class), R.id.list_view);
		View first = days.getAdapter().getView(0, null, days);
		assertEquals("2016-07-01", text(first, R.id.tv_date));
		assertEquals("周五", text(first, R.id.tv_week));
		assertEquals("09:00-10:30", text(first, R.id.tv_time_1_1));
		assertEquals("少儿美术小班课", text(first, R.id.tv_state_1_1));
		assertEquals(View.GONE, first.findViewById(R.id.tv_state_2_1).getVisibility());
		first.findViewById(R.id.tv_state_1_1).performClick();
		waitFor("students", () -> popup() != null && popup().isShowing());
		View students = popup().getContentView();
		assertEquals("2016-07-01 上课学员（2人）", text(students, R.id.tanchuan_title));
		ListView list = (ListView) students.findViewById(R.id.list_tanchuan);
		assertEquals(2, list.getCount());
		View student = list.getAdapter().getView(1, null, list);
		assertEquals("李小雨", text(student, R.id.tv_student_num));
		assertEquals("12|0", text(student, R.id.tv_keshi));
		students.findViewById(R.id.iv_close).performClick();
		assertFalse(popup().isShowing());

		// rl_onetoone switches to the 7-row buyers list, whose row 5 carries 已结课 as a title
		// between the buyers before and after it.
		click(R.id.rl_onetoone);
		waitFor("buyers", () -> count(child(main, CourseOneToOneFragment.class), R.id.list_view) == 7);
		ListView buyers = list(child(main, CourseOneToOneFragment.class), R.id.list_view);
		View valid = buyers.getAdapter().getView(3, null, buyers);
		assertEquals("李小雨", text(valid, R.id.tv_stu_name));
		assertEquals("已上4课时", text(valid, R.id.tv_over_course));
		assertEquals("已结课", text(buyers.getAdapter().getView(5, null, buyers), R.id.tv_title));
		View over = buyers.getAdapter().getView(6, null, buyers);
		assertEquals("周小舟", text(over, R.id.tv_stu_name));
		assertEquals("已评价", text(over, R.id.tv_state));
	}

	@Test
	public void oneToOneBuyersTabStaysOnAnErrorPage() {
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getList_one2one", req -> {
			asked.incrementAndGet();
			return Reply.html("<html><body>502 Bad Gateway</body></html>");
		});
		FragmentMainFragment main = launchSignedIn();
		click(R.id.id_tab_bottom_kecheng);
		waitFor("one-to-one tab", () -> find(R.id.rl_onetoone) != null);
		click(R.id.rl_onetoone);
		waitFor("asked", () -> asked.get() >= 2);
		letAnswersArrive();
		assertEquals(0, list(child(main, CourseOneToOneFragment.class), R.id.list_view).getChildCount());
	}

	@Test
	public void timetableOutlivesAServerInTrouble() {
		FragmentMainFragment main = launchSignedIn();
		click(R.id.id_tab_bottom_kecheng);
		waitFor("timetable", () -> count(child(main, ScheduleFragment.class), R.id.list_view) == 20);
		ListView days = list(child(main, ScheduleFragment.class), R.id.list_view);
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getLessonSheet", req -> {
			asked.incrementAndGet();
			throw new IllegalStateException("down");
		});
		pullList(days, true);
		waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		pullList(days, true); // the spinner has stopped, so a pull asks again
		waitFor("asked again", () -> asked.get() == 2);

		server.reroute("/api/getLessonSheetList", req -> {
			asked.incrementAndGet();
			return Reply.html("<html>502 Bad Gateway</html>");
		});
		days.getAdapter().getView(0, null, days).findViewById(R.id.tv_state_1_1).performClick();
		waitFor("popup asked", () -> asked.get() == 3);
		letAnswersArrive();
		server.reroute("/api/getLessonSheetList", req -> {
			asked.incrementAndGet();
			return Reply.error(1001, "token无效");
		});
		days.getAdapter().getView(0, null, days).findViewById(R.id.tv_state_1_1).performClick();
		waitFor("popup asked again", () -> asked.get() == 4);
		letAnswersArrive();
		assertNull(popup());
	}

	@Test
	public void timetablePopupAnsweredAfterTheAppClosedShowsNothing() { // issue 42
		FragmentMainFragment main = launchSignedIn();
		click(R.id.id_tab_bottom_kecheng);
		waitFor("timetable", () -> count(child(main, ScheduleFragment.class), R.id.list_view) == 20);
		ListView days = list(child(main, ScheduleFragment.class), R.id.list_view);
		days.getAdapter().getView(0, null, days).findViewById(R.id.tv_state_1_1).performClick();
		controller.pause().stop().destroy(); // before the answer
		letAnswersArrive();
		assertNull(popup());
	}

	@Test
	public void teachingMajorsAreSaved() {
		openOrgInfo();
		click(R.id.click_major);
		SubjectFragment subjects = waitForTop(SubjectFragment.class);
		waitFor("majors", () -> viewWithText(subjects.getView(), "小提琴") != null);
		assertNull(viewWithText(find(R.id.myLinearLayout), "钢琴"));
		viewWithText(subjects.getView(), "小提琴").performClick();
		viewWithText(find(R.id.subject_selected), "油画").performClick();
		click(R.id.action_next);
		waitFor("saved", () -> "保存成功".equals(lastToast()));
		waitForTop(OrgInfoFragment.class);
		waitFor("org info", () -> ((TextView) find(R.id.org_major)).getText().toString().equals("音乐-钢琴、音乐-声乐、音乐-小提琴、美术-素描、书法-软笔书法"));
		assertTrue(top() instanceof OrgInfoFragment);
	}

	@Test
	public void teachingTimesAreSavedOrRefused() {
		openOrgInfo();
		click(R.id.click_teach_time);
		waitForTop(ShouKeTimeFragment.class);
		waitFor("saved times", () -> ((CheckBox) find(R.id.cb_friday)).isChecked() && viewWithText(find(R.id.id_listview), "17:00") != null);
		click(R.id.cb_monday);
		click(R.id.action_next);
		assertEquals("请补充完整时间信息", lastToast());
		// Year 0 leaves the year wheel alone. After the start is set, the next empty label found
		// is the end.
		pickTime(viewWithText(find(R.id.id_listview), "--:--:--"), 0, 10);
		pickTime(viewWithText(find(R.id.id_listview), "--:--:--"), 0, 8);
		click(R.id.action_next);
		waitFor("refusal", () -> "添加失败,请重新添加".equals(lastToast()));
		pickTime(viewWithText(find(R.id.id_listview), "08:00"), 0, 12);
		click(R.id.action_next);
		waitForTop(OrgInfoFragment.class);
		assertEquals("添加成功", lastToast());
		waitFor("org info", () -> ((TextView) find(R.id.org_teach_time)).getText().toString()
				.equals("周一 10:00-12:00、周五 09:00-11:00、周六 14:00-17:00"));
	}

	@Test
	public void teachingTimesOutliveAnUnreadableAnswer() {
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getSelectedShouKeTime", req -> {
			asked.incrementAndGet();
			return Reply.html("<html>502 Bad Gateway</html>");
		});
		openOrgInfo();
		click(R.id.click_teach_time);
		waitForTop(ShouKeTimeFragment.class);
		waitFor("times asked", () -> asked.get() == 1);
		letAnswersArrive();
		assertFalse(((CheckBox) find(R.id.cb_friday)).isChecked());
	}

	// ---- helpers

	private CourseManagerFragment openCourseList(FragmentMainFragment main) {
		// Waits for rows or for the end toast, so it also returns for an empty list. Callers wait
		// for the exact count they need.
		click(R.id.id_tab_bottom_kecheng);
		click(R.id.vg_order_fabukecheng);
		CourseManagerFragment manager = child(main, CourseManagerFragment.class);
		waitFor("course rows", () -> count(manager, R.id.lv_course_list) > 0 || "没有更多数据了".equals(lastToast()));
		return manager;
	}

	/** Adds 8 copies of course 305 (ids from firstId on) to the 5 seeded courses, opens the list and pulls up to page 2. */
	private CourseManagerFragment courseListOnPage2(int firstId) {
		// Thirteen courses in all, 5 seeded plus 8 copies, so page one has 10 rows and page two
		// the last 3.
		addCourseCopies(firstId);
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		waitFor("page 1", () -> count(manager, R.id.lv_course_list) == 10);
		pullList(list(manager, R.id.lv_course_list), false);
		waitFor("page 2", () -> count(manager, R.id.lv_course_list) == 13);
		return manager;
	}

	/** Adds 8 copies of course 305, ids from firstId on, to the stand-in's courses. */
	private void addCourseCopies(int firstId) {
		// Each copy gets its own id and the name 加课0 to 加课7, so titles stay distinct for indexOf
		// lookups.
		synchronized (server.store()) {
			for (int i = 0; i < 8; i++) {
				JsonObject c = server.store().find("courses", "id", "305").deepCopy();
				c.addProperty("id", String.valueOf(firstId + i));
				c.addProperty("course_name", "加课" + i);
				server.store().list("courses").add(c);
			}
		}
	}

	/**
	 * img_photo on the home tab opens the org info screen. Waiting for text in org_major ensures
	 * its answer is shown before a test opens an editor from it.
	 */
	private void openOrgInfo() {
		launchSignedIn();
		waitFor("home", () -> find(R.id.img_photo) != null);
		click(R.id.img_photo);
		waitForTop(OrgInfoFragment.class);
		waitFor("org info", () -> ((TextView) find(R.id.org_major)).getText().length() > 0);
	}

	/**
	 * Picks the category by its text and confirms with action_next, returning to step one.
	 */
	private void pickCategory(String name) {
		click(R.id.course_category);
		SubjectFragment subjects = waitForTop(SubjectFragment.class);
		waitFor("majors", () -> viewWithText(subjects.getView(), name) != null);
		viewWithText(subjects.getView(), name).performClick();
		click(R.id.action_next);
		waitForTop(AddCourseOneFragment.class);
	}

	/** From the course list: the wizard's first screen filled for a group course (素描) of the name. */
	private void startGroupCourse(String name) {
		// Course type item 0 is the group course, which moves the wizard to
		// AddCourseTwoMoreFragment.
		click(R.id.vg_add_course);
		waitForTop(AddCourseOneFragment.class);
		type(R.id.course_name, name);
		choose(R.id.course_type, 0);
		pickCategory("素描");
	}

	/** From the wizard's first screen: a one-to-one course of the name, on to step 2 with its fields filled for the lessons. */
	private void fillOneToOne(String name, String lessons) {
		// Course type item 1 is one-to-one. Lesson length 45, price 100 and ages 6 to 30 are fixed
		// here, and only the lesson count varies.
		waitForTop(AddCourseOneFragment.class);
		type(R.id.course_name, name);
		choose(R.id.course_type, 1);
		pickCategory("钢琴");
		click(R.id.next01);
		waitForTop(AddCourseTwoOneFragment.class);
		type(R.id.course_length, lessons);
		type(R.id.per_length, "45");
		type(R.id.totalprice, "100");
		type(R.id.age_min, "6");
		type(R.id.age_max, "30");
	}

	/** Opens the detail editor of the course screen, types the text, saves and waits for the screen (back). */
	private void writeDetail(String detail, Class<? extends Fragment> back) {
		// The detail editor returns to whichever screen opened it, so the caller names that
		// screen.
		click(R.id.add_xiangxi);
		waitForTop(AddCourseDetailFragment.class);
		type(R.id.et_detail, detail);
		click(R.id.bt_save);
		waitForTop(back);
	}

	/** Opens the rate picker of the wizard's step 2, turns it to tenths (5 = 5.0折), confirms and waits for the step (back). */
	private void rate(int tenths, Class<? extends Fragment> back) {
		// The first wheel holds the whole number and the second the decimal, so 8 and 5 give 8.5折;
		// here the decimal is set to 0.
		click(R.id.vg_add_course_zhekou);
		waitForTop(ZhekouFloatFragment.class);
		((WheelView) find(R.id.wv_zhekou1)).setCurrentItem(tenths);
		((WheelView) find(R.id.wv_zhekou2)).setCurrentItem(0);
		click(R.id.btn_commit);
		waitForTop(back);
	}

	/** Taps a row that opens a single-choice dialog and picks an item. */
	private void choose(int row, int item) {
		// The item is clicked through the dialog's own list, and idling lets its listener run and
		// the dialog close.
		click(row);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		ShadowLooper.idleMainLooper();
	}

	/** Taps what opens the wheel picker, turns the year (if > 0) and hour (if >= 0) wheels, confirms. */
	private void pickTime(View row, int year, int hour) {
		// The year wheel counts from 1900, so year Y is item Y − 1900, while the hour item is the
		// hour itself. A year of 0 or an hour of -1 leaves that wheel as the dialog opened it.
		row.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (year > 0) ((WheelView) dialog.findViewById(R.id.year)).setCurrentItem(year - 1900);
		if (hour >= 0) ((WheelView) dialog.findViewById(R.id.hour)).setCurrentItem(hour);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Fills one lesson of the group outline: its date next year, begin at hour, end an hour later. */
	private void lesson(int index, int hour) {
		// The date dialog gets only a year, so its other wheels keep the values it opened with.
		View row = ((ViewGroup) find(R.id.ll_dagang_lessons)).getChildAt(index);
		pickTime(row.findViewById(R.id.tv_dagang_date), NEXT_YEAR, -1);
		pickTime(row.findViewById(R.id.tv_dagang_begin), 0, hour);
		pickTime(row.findViewById(R.id.tv_dagang_end), 0, hour + 1);
	}

	/** Taps the photo row; the picker stand-in returns the picture put in its folder, the screen paused meanwhile (it shows the count on resume). */
	private void pickPhoto(int row) throws Exception {
		// Without the resume, the photo count label that callers check would not be refreshed.
		putPictureInPicker("a.png");
		click(row);
		controller.pause();
		answerPicker();
		controller.resume();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Rows are found by title and clicked with their position as both position and id.
	 */
	private void tapRow(CourseManagerFragment manager, String title) {
		ListView rows = list(manager, R.id.lv_course_list);
		int i = titles(manager).indexOf(title);
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
	}

	/** Taps a row's delete icon and confirms in the dialog. */
	private void deleteRow(CourseManagerFragment manager, String title) {
		// The confirm text is awaited in the window before committing, since the dialog appears
		// only after the looper runs.
		ListView rows = list(manager, R.id.lv_course_list);
		rows.getAdapter().getView(titles(manager).indexOf(title), null, rows).findViewById(R.id.iv_delete).performClick();
		ShadowLooper.idleMainLooper();
		waitFor("dialog", () -> viewWithText(activity.getWindow().getDecorView(), "确认要删除么?") != null);
		click(R.id.btn_commit);
	}

	/**
	 * The latest popup the application shadow recorded, or null if none has been shown.
	 */
	private PopupWindow popup() {
		return Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Titles come from the adapter's items, so rows that are not laid out are included.
	 */
	private static List<String> titles(CourseManagerFragment manager) {
		List<String> r = new ArrayList<>();
		ListView rows = list(manager, R.id.lv_course_list);
		for (int i = 0; i < rows.getCount(); i++) r.add(((CourseResponse) rows.getItemAtPosition(i)).title);
		return r;
	}

	/**
	 * Works on a deep copy so the stored packages keep their ids. Ids are removed so the
	 * comparison does not depend on the values the server assigned.
	 */
	private static String withoutIds(JsonArray packages) {
		JsonArray r = packages.deepCopy();
		for (int i = 0; i < r.size(); i++) r.get(i).getAsJsonObject().remove("id");
		return r.toString();
	}

	/**
	 * -1 when the fragment or its view is missing, so waits comparing with a real count stay false
	 * instead of throwing.
	 */
	private static int count(Fragment f, int listId) {
		return f == null || f.getView() == null ? -1 : list(f, listId).getCount();
	}

	private static ListView list(Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	/** The first fragment of the type among the children (and their children) of parent. */
	private static <F extends Fragment> F child(Fragment parent, Class<F> type) {
		// Depth first: each child is tested before its own children. A null list and null entries
		// in it are both skipped.
		List<Fragment> children = parent.getChildFragmentManager().getFragments();
		if (children == null) return null;
		for (Fragment f : children) {
			if (type.isInstance(f)) return type.cast(f);
			F inner = f == null ? null : child(f, type);
			if (inner != null) return inner;
		}
		return null;
	}
}
