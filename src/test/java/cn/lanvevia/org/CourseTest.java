package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import com.google.gson.JsonObject;
import com.muzhi.camerasdk.CamerSDKActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import cn.lanvevia.org.fragment.*;
import cn.lanvevia.org.widget.time.WheelView;

import cn.lanvevia.org.fragment.CourseFragment;
import cn.lanvevia.org.fragment.CourseManagerFragment;
import cn.lanvevia.org.fragment.FragmentMainFragment;
import cn.lanvevia.org.fragment.ScheduleFragment;

public class CourseTest extends AppTestBase {

	@Test
	public void courseTabShowsTimetableThenCourseList() {
		FragmentMainFragment main = launchSignedIn();
		click(R.id.id_tab_bottom_kecheng);
		CourseFragment course = (CourseFragment) main.getChildFragmentManager().findFragmentByTag(CourseFragment.TAG);
		waitFor("timetable rows", () -> list(child(course, ScheduleFragment.class), R.id.list_view).getCount() > 0);
		System.out.println("SCREEN " + screenText());
		click(R.id.vg_order_fabukecheng);
		CourseManagerFragment manager = child(course, CourseManagerFragment.class);
		waitFor("course rows", () -> list(manager, R.id.lv_course_list).getCount() == 5);
		System.out.println("SCREEN " + screenText());
	}

	@Test
	public void addGroupCourseAndPublish() throws Exception {
		openCourseList(launchSignedIn());
		click(R.id.vg_add_course);
		waitForTop(AddCourseOneFragment.class);
		type(R.id.course_name, "素描周末班");
		choose(R.id.course_type, 0);
		click(R.id.course_category);
		SubjectFragment subjects = waitForTop(SubjectFragment.class);
		waitFor("majors", () -> withText(subjects.getView(), "素描") != null);
		System.out.println("SCREEN " + screenText());
		withText(subjects.getView(), "素描").performClick();
		click(R.id.action_next);
		waitForTop(AddCourseOneFragment.class);
		System.out.println("SCREEN " + screenText());
		click(R.id.next01);
		waitForTop(AddCourseTwoMoreFragment.class);
		type(R.id.low_number, "3");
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
		click(R.id.btn_commit);
		waitForTop(AddCourseTwoMoreFragment.class);
		pickTime(R.id.start_time, Calendar.getInstance().get(Calendar.YEAR) + 1, 9);
		System.out.println("SCREEN " + screenText());
		click(R.id.next02_more);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.tv_save_fabu);
		assertEquals("请先添加照片,至少一张", lastToast());
		pickPhoto(R.id.tv_add_photo);
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangMoreFragment.class);
		lesson(0, 9);
		type(R.id.et_dagang_intro, "结构与明暗");
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.tv_save_fabu);
		assertEquals("课程大纲填写不完整,不能发布", lastToast());
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangMoreFragment.class);
		lesson(1, 14);
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.add_xiangxi);
		waitForTop(AddCourseDetailFragment.class);
		type(R.id.et_detail, "每周六上课");
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		System.out.println("SCREEN " + screenText());
		click(R.id.tv_save_fabu);
		waitForTop(FragmentMainFragment.class);
		System.out.println("SCREEN " + screenText() + " TOAST " + lastToast());
		JsonObject c = server.store().find("courses", "course_name", "素描周末班");
		System.out.println("COURSE " + c);
	}

	@Test
	public void addOneToOneCourseFromHomeTab() throws Exception {
		FragmentMainFragment main = launchSignedIn();
		waitFor("home", () -> find(R.id.postmessage) != null);
		click(R.id.postmessage);
		waitForTop(AddCourseOneFragment.class);
		type(R.id.course_name, "小提琴一对一");
		choose(R.id.course_type, 1);
		click(R.id.course_category);
		SubjectFragment subjects = waitForTop(SubjectFragment.class);
		waitFor("majors", () -> withText(subjects.getView(), "钢琴") != null);
		withText(subjects.getView(), "钢琴").performClick();
		click(R.id.action_next);
		waitForTop(AddCourseOneFragment.class);
		click(R.id.next01);
		waitForTop(AddCourseTwoOneFragment.class);
		type(R.id.course_length, "3");
		type(R.id.per_length, "45");
		type(R.id.totalprice, "100");
		type(R.id.age_min, "6");
		type(R.id.age_max, "30");
		click(R.id.youhui);
		waitForTop(AddCourseFovFragment.class);
		click(R.id.cb_isfov);
		type(R.id.et_keshi, "2");
		type(R.id.et_price, "180");
		click(R.id.btn_add);
		click(R.id.bt_save);
		waitForTop(AddCourseTwoOneFragment.class);
		System.out.println("SCREEN " + screenText());
		click(R.id.next02);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.add_dagang);
		waitForTop(AddCourseDaGangOneFragment.class);
		ViewGroup lessons = (ViewGroup) find(R.id.ll_dagang_lessons);
		System.out.println("SCREEN " + screenText());
		((TextView) lessons.getChildAt(0).findViewById(R.id.et_dagang_title)).setText("空弦");
		((TextView) lessons.getChildAt(1).findViewById(R.id.et_dagang_title)).setText("音阶");
		click(R.id.bt_save);
		waitForTop(AddCourseThreeFragment.class);
		click(R.id.tv_save);
		waitForTop(FragmentMainFragment.class);
		waitFor("course list", () -> child(main, CourseManagerFragment.class) != null && child(main, CourseManagerFragment.class).isVisible()
				&& list(child(main, CourseManagerFragment.class), R.id.lv_course_list).getCount() == 6);
		System.out.println("SCREEN " + screenText() + " TOAST " + lastToast());
		System.out.println("COURSE " + server.store().find("courses", "course_name", "小提琴一对一"));
	}

	@Test
	public void editCourses() throws Exception {
		CourseManagerFragment manager = openCourseList(launchSignedIn());
		tapRow(manager, "钢琴一对一精品课");
		waitForTop(CourseOne2OneEditFragment.class);
		System.out.println("SCREEN " + screenText());
		type(R.id.course_name, "钢琴一对一大师课");
		type(R.id.totalprice, "90");
		click(R.id.tv_save_edit);
		waitForTop(FragmentMainFragment.class);
		System.out.println("TOAST " + lastToast());
		waitFor("changed row", () -> manager.getView() != null && withText(manager.getView(), "钢琴一对一大师课") != null);
		System.out.println("COURSE " + server.store().find("courses", "id", "302"));
		tapRow(manager, "少儿美术小班课");
		waitForTop(UpdateCourseOfClassFragment.class);
		System.out.println("SCREEN " + screenText());
		type(R.id.course_name, "少儿美术提高班");
		click(R.id.tv_save_fabu);
		waitForTop(FragmentMainFragment.class);
		System.out.println("TOAST " + lastToast());
		System.out.println("COURSE " + server.store().find("courses", "id", "301"));
	}

	private void tapRow(CourseManagerFragment manager, String title) {
		ListView rows = list(manager, R.id.lv_course_list);
		for (int i = 0; i < rows.getCount(); i++) {
			if (title.equals(((cn.lanvevia.org.bean.CourseResponse) rows.getItemAtPosition(i)).title)) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Fills one lesson of the group outline: its date (a year ahead), begin at hour, end an hour later. */
	private void lesson(int index, int hour) {
		View row = ((ViewGroup) find(R.id.ll_dagang_lessons)).getChildAt(index);
		pickTime(row.findViewById(R.id.tv_dagang_date), Calendar.getInstance().get(Calendar.YEAR) + 1, -1);
		pickTime(row.findViewById(R.id.tv_dagang_begin), 0, hour);
		pickTime(row.findViewById(R.id.tv_dagang_end), 0, hour + 1);
	}

	private CourseManagerFragment openCourseList(FragmentMainFragment main) {
		click(R.id.id_tab_bottom_kecheng);
		click(R.id.vg_order_fabukecheng);
		CourseManagerFragment manager = child(main, CourseManagerFragment.class);
		waitFor("course rows", () -> list(manager, R.id.lv_course_list).getCount() > 0);
		return manager;
	}

	/** Taps a row that opens a single-choice dialog and picks an item. */
	private void choose(int row, int item) {
		click(row);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a row that opens the wheel picker, turns the wheels that are shown, confirms. */
	private void pickTime(int row, int year, int hour) {
		pickTime(find(row), year, hour);
	}

	private void pickTime(View row, int year, int hour) {
		row.performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (year > 0) ((WheelView) dialog.findViewById(R.id.year)).setCurrentItem(year - 1900);
		if (hour >= 0) ((WheelView) dialog.findViewById(R.id.hour)).setCurrentItem(hour);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the photo row; the picker stand-in returns the picture put in its folder. */
	private void pickPhoto(int row) throws Exception {
		File dir = activity.getExternalFilesDir("picker");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
			out.write(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
		}
		click(row);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		ShadowActivity picker = Shadows.shadowOf(Robolectric.buildActivity(CamerSDKActivity.class, started.intent).create().get());
		Shadows.shadowOf(activity).receiveResult(started.intent, picker.getResultCode(), picker.getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static ListView list(Fragment f, int id) {
		return (ListView) f.getView().findViewById(id);
	}

	private static <F extends Fragment> F child(Fragment parent, Class<F> type) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
			if (f != null && f.getChildFragmentManager().getFragments() != null) {
				F inner = child(f, type);
				if (inner != null) return inner;
			}
		}
		return null;
	}
}
