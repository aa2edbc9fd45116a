/*
 * Drives the institution info screen, opened from the home avatar, and the screens it opens: field
 * editors, address search, experiences, album, teachers, video upload and three certification
 * forms. Results are checked through shown texts, text colors, toasts and the test server's store.
 * The helpers at the end play the system's part. answerPicker writes real PNG files and answers
 * the picker. chooseVideo and runService play the video chooser activity and the upload service.
 * VideoStore is a content provider set up under the "media" authority that reports one video.
 * Several tests reroute an endpoint to a refusal, a thrown exception or an HTML page, then check
 * the failure toast and where the screen ends up.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.android.comm.video.PlayVideoActivity;
import cn.lanvevia.android.comm.video.UpYunUploadService;
import cn.lanvevia.android.comm.video.VideoUploadActivity;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.fragment.AddGuoWang;
import cn.lanvevia.org.fragment.ChangDiFragment;
import cn.lanvevia.org.fragment.FragmentMainFragment;
import cn.lanvevia.org.fragment.FuzerenFragment;
import cn.lanvevia.org.fragment.GalleryFragment;
import cn.lanvevia.org.fragment.GalleryPreviewFragment;
import cn.lanvevia.org.fragment.GuowangjingliFragment;
import cn.lanvevia.org.fragment.JiGouFragment;
import cn.lanvevia.org.fragment.LoginFragment;
import cn.lanvevia.org.fragment.OrgInfoFragment;
import cn.lanvevia.org.fragment.OrgInfoUpDateFragment;
import cn.lanvevia.org.fragment.OrgInfoUpDate_ADDR_Fragment;
import cn.lanvevia.org.fragment.OrginfoUpdateFoundTimeFragment;
import cn.lanvevia.org.fragment.RegisterFragment;
import cn.lanvevia.org.fragment.RegisterSuccessActivity;
import cn.lanvevia.org.fragment.TeacherResourceFragment;
import cn.lanvevia.org.widget.time.WheelView;
import cn.lanvevia.standin.Reply;
import cn.lanvevia.standin.Store;

/** Issue 8: the institution's info, its edits, experience, album, teachers, video and certification. */
public class OrgInfoTest extends AppTestBase {

	/**
	 * Text colors of the certification states, as the assertions pair them: gray for 未认证, yellow
	 * for 审核中, red for state "2" (未通过) and green for 已认证.
	 */
	private static final int GRAY = Color.GRAY, YELLOW = Color.rgb(0xe5, 0xbb, 0x16), RED = Color.rgb(0xdd, 0x26, 0x26),
			GREEN = Color.rgb(0x53, 0xac, 0x22);

	/**
	 * auth_org is set to state 1 and auth_site to state 2 before opening, so the owner's 已认证, 审核中
	 * and a rejection show at once with their three colors.
	 */
	@Test
	public void infoShowsEveryFieldAndTheCertificationStates() {
		JsonObject account = server.store().accountById("1002");
		setAuth(account, "auth_org", "1", "审核中");
		setAuth(account, "auth_site", "2", "未通过");
		openOrgInfo();
		assertEquals("星光艺术培训中心", text(R.id.org_name));
		assertEquals("2010-09-01", text(R.id.org_foune_time));
		assertEquals("2", text(R.id.org_campus_num));
		assertEquals("王静", text(R.id.org_linkman));
		assertEquals("13800000002", text(R.id.org_mobile));
		assertEquals("北京市海淀区中关村大街1号", text(R.id.org_addr));
		assertEquals("2", text(R.id.org_exper));
		assertEquals("2", text(R.id.org_album));
		assertEquals("2", text(R.id.org_teach_num));
		assertEquals("已认证", text(R.id.org_auth_boss));
		assertEquals(GREEN, color(R.id.org_auth_boss));
		assertEquals("审核中", text(R.id.org_auth_org));
		assertEquals(YELLOW, color(R.id.org_auth_org));
		assertEquals(RED, color(R.id.org_auth_site));
		click(R.id.action_back);
		waitForTop(FragmentMainFragment.class);
	}

	@Test
	public void infoThatFailsToLoadIsLeft() { // issue 42
		launchSignedIn();
		server.reroute("/api/orgEditUrl", req -> Reply.error(1, "用户不存在"));
		click(R.id.img_photo);
		waitFor("refusal shown", () -> "用户不存在".equals(lastToast()));
		waitForTop(FragmentMainFragment.class);
		server.reroute("/api/orgEditUrl", req -> {
			throw new IllegalStateException("down");
		});
		click(R.id.img_photo);
		waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		waitForTop(FragmentMainFragment.class);
		// The second and third failures show the same text, so this reset makes the third wait
		// need a new toast.
		ShadowToast.reset();
		server.reroute("/api/orgEditUrl", req -> Reply.html("<html>502 Bad Gateway</html>"));
		click(R.id.img_photo);
		waitFor("error page shown as a failure", () -> "网络异常，请检查网络".equals(lastToast()));
		waitForTop(FragmentMainFragment.class);
	}

	/**
	 * The info answer is held back 500 ms, so a tap on a row while the info is still loading must
	 * open nothing. The refusal still arrives afterwards.
	 */
	@Test
	public void rowTappedBeforeTheInfoArrivesOpensNothing() {
		launchSignedIn();
		server.reroute("/api/orgEditUrl", req -> {
			Thread.sleep(500); // the answer comes after the tap
			return Reply.error(1, "用户不存在");
		});
		click(R.id.img_photo);
		waitForTop(OrgInfoFragment.class);
		click(R.id.click_name);
		assertTrue(top() instanceof OrgInfoFragment);
		waitFor("refusal shown", () -> "用户不存在".equals(lastToast()));
	}

	/** A new institution reaches its info from 完善资料, with nothing behind it: back shows the main screen. */
	@Test
	public void newInstitutionFromRegistrationBacksToMainScreen() {
		// Set before launch(), after which the test expects the login screen first.
		SPUtils.put(YXApplication.getAppContext(), "GUIDE_IS_OPEN", true);
		launch();
		waitForTop(LoginFragment.class);
		click(R.id.tv_login_register);
		waitForTop(RegisterFragment.class);
		type(R.id.et_phone, "13900000008");
		click(R.id.iv_get_vcode);
		// The verification code is read from the store's vcodes object, keyed by phone number.
		waitFor("code", () -> Store.str(server.store().object("vcodes"), "13900000008") != null);
		type(R.id.et_vcode, Store.str(server.store().object("vcodes"), "13900000008"));
		type(R.id.et_password, "abc123");
		type(R.id.et_repassword, "abc123");
		((android.widget.CheckBox) find(R.id.cb_check)).setChecked(true);
		click(R.id.bt_register);
		waitForTop(RegisterSuccessActivity.class);
		click(R.id.bt_wanshan);
		waitForTop(OrgInfoFragment.class);
		waitFor("org info", () -> "13900000008".equals(text(R.id.org_mobile)));
		assertEquals("", text(R.id.org_name));
		assertEquals("未认证", text(R.id.org_auth_boss));
		assertEquals(GRAY, color(R.id.org_auth_site));
		// No back-stack entries means nothing lies behind the info screen, so back has to show the
		// main screen.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		activity.onBackPressed();
		waitForTop(FragmentMainFragment.class);
	}

	/**
	 * Saves a name, a campus number, a founding date and an address, each shown on return and
	 * stored. Typing "1234" as the campus number shows "123", so the editor keeps at most three
	 * digits. The year wheel moves from 2010 by two to give 2012-09-01, keeping month and day.
	 */
	@Test
	public void editsAreStoredAndShownOnReturn() {
		openOrgInfo();
		click(R.id.click_name);
		waitForTop(OrgInfoUpDateFragment.class);
		type(R.id.et_orginfo, "晨曦艺术学校");
		click(R.id.save_info);
		waitForOrgInfo(R.id.org_name, "晨曦艺术学校");
		assertEquals("修改成功", lastToast());

		click(R.id.click_campus_num);
		waitForTop(OrgInfoUpDateFragment.class);
		type(R.id.et_orginfo, "1234");
		click(R.id.save_info);
		waitForOrgInfo(R.id.org_campus_num, "123");

		click(R.id.click_foune_time);
		waitForTop(OrginfoUpdateFoundTimeFragment.class);
		click(R.id.et_found_time);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		WheelView year = (WheelView) picker.findViewById(R.id.year);
		year.setCurrentItem(year.getCurrentItem() + 2);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2012-09-01", text(R.id.et_found_time));
		click(R.id.save_info);
		waitForOrgInfo(R.id.org_foune_time, "2012-09-01");

		click(R.id.click_addr);
		waitForTop(OrgInfoUpDate_ADDR_Fragment.class);
		type(R.id.searchkey, "北京");
		ListView places = (ListView) find(R.id.list_view);
		// 北京 gives several suggestions with 北京站 first. 舞蹈 narrows them to one, and tapping it
		// stores its county and x value with the name.
		waitFor("places", () -> places.getChildCount() > 1 && "北京站".equals(rowText(places, 0, R.id.tv_key)));
		type(R.id.searchkey, "舞蹈");
		waitFor("places", () -> places.getChildCount() == 1 && "北京舞蹈学院".equals(rowText(places, 0, R.id.tv_key)));
		places.getChildAt(0).performClick();
		click(R.id.save_info);
		waitForOrgInfo(R.id.org_addr, "北京舞蹈学院");
		JsonObject account = server.store().accountById("1002");
		assertEquals("晨曦艺术学校", Store.str(account, "org_name"));
		assertEquals("海淀区", Store.str(account, "county"));
		assertEquals("39.951507", Store.str(account, "x"));
	}

	@Test
	public void addressIsTheTappedRowAndANameIsSavedAfterItsScreenWasLeft() {
		openOrgInfo();
		click(R.id.click_addr);
		waitForTop(OrgInfoUpDate_ADDR_Fragment.class);
		type(R.id.searchkey, "北京");
		ListView places = (ListView) find(R.id.list_view);
		waitFor("places", () -> places.getChildCount() > 2 && "北京舞蹈学院".equals(rowText(places, 2, R.id.tv_key)));
		places.getChildAt(2).performClick();
		click(R.id.save_info);
		waitForOrgInfo(R.id.org_addr, "北京舞蹈学院");
		assertEquals("39.951507", Store.str(server.store().accountById("1002"), "x"));

		click(R.id.click_name);
		waitForTop(OrgInfoUpDateFragment.class);
		type(R.id.et_orginfo, "晨曦艺术学校");
		click(R.id.save_info);
		activity.onBackPressed(); // before the answer
		waitFor("saved", () -> "修改成功".equals(lastToast()));
		assertEquals("晨曦艺术学校", Store.str(server.store().accountById("1002"), "org_name"));
	}

	@Test
	public void addressWithoutASuggestionIsSavedAfterItsScreenWasLeft() { // issue 42
		launchSignedIn("1001", "13800000001");
		openOrgInfoFromHome();
		click(R.id.click_addr);
		waitForTop(OrgInfoUpDate_ADDR_Fragment.class);
		type(R.id.searchkey, "学院路20号");
		find(R.id.save_info).performClick();
		activity.onBackPressed(); // before the answer
		waitFor("saved", () -> "修改成功".equals(lastToast()));
		ShadowLooper.idleMainLooper();
		assertTrue(top() instanceof OrgInfoFragment);
		assertEquals("学院路20号", Store.str(server.store().accountById("1001"), "addr"));
	}

	@Test
	public void editChecks() {
		openOrgInfo();
		click(R.id.click_linkman);
		waitForTop(OrgInfoUpDateFragment.class);
		type(R.id.et_orginfo, "  ");
		click(R.id.save_info);
		waitFor("refusal", () -> "修改失败".equals(lastToast()));
		assertTrue(top() instanceof OrgInfoUpDateFragment);
		click(R.id.action_back);
		waitForTop(OrgInfoFragment.class);

		click(R.id.click_foune_time);
		waitForTop(OrginfoUpdateFoundTimeFragment.class);
		click(R.id.save_info);
		assertEquals("请先选择时间再保存", lastToast());
		click(R.id.action_back);
		waitForTop(OrgInfoFragment.class);

		click(R.id.click_addr);
		waitForTop(OrgInfoUpDate_ADDR_Fragment.class);
		type(R.id.searchkey, "");
		click(R.id.save_info);
		waitFor("refusal", () -> "修改失败".equals(lastToast()));
		assertTrue(top() instanceof OrgInfoUpDate_ADDR_Fragment);
		assertEquals("王静", Store.str(server.store().accountById("1002"), "linkman"));
	}

	@Test
	public void logoIsUploadedAndShown() throws Exception {
		openOrgInfo();
		click(R.id.click_logo);
		// One picture is answered. The headimg path must point under /files/up/, and the picked
		// file must be gone once the upload is done.
		File picked = answerPicker(1).get(0);
		waitFor("logo saved", () -> "头像设置成功！".equals(lastToast()));
		String path = Store.str(server.store().accountById("1002"), "headimg");
		assertTrue(path, path.startsWith("/files/up/"));
		assertFalse(picked.exists());
	}

	@Test
	public void experienceAddEditDelete() {
		openOrgInfo();
		click(R.id.click_exper);
		waitForTop(GuowangjingliFragment.class);
		ListView list = (ListView) find(R.id.listview_jingli);
		waitFor("experiences", () -> list.getChildCount() == 2);
		assertEquals("2010-09-01 至 2013-07-01", rowText(list, 0, R.id.tv_setime));

		click(R.id.add_guowangjingli);
		waitForTop(AddGuoWang.class);
		pickDate(R.id.start_time, 0);
		pickDate(R.id.end_time, 1);
		assertEquals("2016-01-01", text(R.id.end_time));
		type(R.id.et_jingli, "开办暑期美术夏令营。");
		assertEquals("还可以输入90个字", text(R.id.tx_count_text));
		click(R.id.bt_save);
		waitFor("added", () -> "添加成功".equals(lastToast()) && list.getChildCount() == 3);
		assertEquals("开办暑期美术夏令营。", rowText(list, 2, R.id.tv_info));

		// Opens the editor for the added third row, at position 2 with id 2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		waitForTop(AddGuoWang.class);
		assertEquals("2015-01-01", text(R.id.start_time));
		type(R.id.et_jingli, "开办暑期美术、书法夏令营。");
		click(R.id.bt_save);
		waitFor("edited", () -> "修改成功".equals(lastToast()) && "开办暑期美术、书法夏令营。".equals(rowText(list, 2, R.id.tv_info)));

		list.getChildAt(0).findViewById(R.id.jingli_dele).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitFor("deleted", () -> "删除成功".equals(lastToast()) && list.getChildCount() == 2);
		assertEquals(2, server.store().findAll("experiences", "uid", "1002").size());
		assertNull(server.store().find("experiences", "id", "1"));
	}

	@Test
	public void experienceChecks() {
		openOrgInfo();
		click(R.id.click_exper);
		waitForTop(GuowangjingliFragment.class);
		click(R.id.add_guowangjingli);
		waitForTop(AddGuoWang.class);
		click(R.id.bt_save);
		assertEquals("请选择开始时间", lastToast());
		pickDate(R.id.start_time, 1);
		click(R.id.bt_save);
		assertEquals("请选择结束时间", lastToast());
		pickDate(R.id.end_time, 0);
		click(R.id.bt_save);
		assertEquals("请添加过往经历内容", lastToast());
		type(R.id.et_jingli, "结束早于开始");
		click(R.id.bt_save);
		waitFor("refusal", () -> "添加失败,请稍后重试".equals(lastToast()));
		ShadowLooper.idleMainLooper();
		assertTrue(top() instanceof AddGuoWang); // issue 29: a refused entry stays to be corrected
		assertEquals("结束早于开始", text(R.id.et_jingli));
		assertEquals(2, server.store().findAll("experiences", "uid", "1002").size());
		click(R.id.id_quxiao);
		waitForTop(GuowangjingliFragment.class);
		ListView list = (ListView) find(R.id.listview_jingli);
		waitFor("experiences", () -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForTop(AddGuoWang.class);
		pickDate(R.id.start_time, 0); // 2015-01-01, after its end
		click(R.id.bt_save);
		waitFor("refusal", () -> "修改失败,请稍后重试".equals(lastToast()));
		ShadowLooper.idleMainLooper();
		assertTrue(top() instanceof AddGuoWang);
	}

	@Test
	public void experienceEditorSurvivesARecreationAndSavesAfterItWasLeft() { // issue 41
		openOrgInfo();
		click(R.id.click_exper);
		waitForTop(GuowangjingliFragment.class);
		ListView list = (ListView) find(R.id.listview_jingli);
		waitFor("experiences", () -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitForTop(AddGuoWang.class);
		controller.recreate();
		// The old instance is destroyed by recreate, so later lookups need the new one.
		activity = controller.get();
		waitForTop(AddGuoWang.class);
		assertEquals("2010-09-01", text(R.id.start_time));
		type(R.id.et_jingli, "改过的经历");
		find(R.id.bt_save).performClick();
		activity.onBackPressed(); // before the answer
		waitFor("saved", () -> "修改成功".equals(lastToast()));
		ShadowLooper.idleMainLooper();
		assertTrue(top() instanceof GuowangjingliFragment);
		assertEquals("改过的经历", Store.str(server.store().find("experiences", "id", "1"), "info"));
	}

	@Test
	public void albumAddPreviewDelete() throws Exception {
		openOrgInfo();
		click(R.id.click_album);
		waitForTop(GalleryFragment.class);
		assertEquals("相册", text(R.id.action_title));
		GridView grid = (GridView) find(R.id.scrollgridview);
		waitFor("album", () -> grid.getAdapter().getCount() == 3);
		// Child 0 is the add cell, clicked with id -1.
		grid.performItemClick(grid.getChildAt(0), 0, -1);
		answerPicker(2);
		waitFor("uploaded", () -> "上传成功".equals(lastToast()) && grid.getAdapter().getCount() == 5);
		List<JsonObject> album = server.store().findAll("album", "uid", "1002");
		assertEquals(4, album.size());
		assertTrue(Store.str(album.get(3), "path").startsWith("/files/up/"));

		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		waitForTop(GalleryPreviewFragment.class);
		assertEquals("相册（1/4)", text(R.id.action_title));
		click(R.id.action_next);
		waitFor("deleted", () -> "删除成功".equals(lastToast()));
		assertEquals(3, server.store().findAll("album", "uid", "1002").size());
		assertNull(server.store().find("album", "id", "1"));
		assertEquals("相册(1/3)", text(R.id.action_title));
	}

	@Test
	public void albumPhotoThatFailsToDeleteOnTheNetworkIsShown() { // issue 42
		openOrgInfo();
		click(R.id.click_album);
		waitForTop(GalleryFragment.class);
		GridView grid = (GridView) find(R.id.scrollgridview);
		waitFor("album", () -> grid.getAdapter().getCount() == 3);
		server.reroute("/api/getAlbumDeleteUrl", req -> {
			throw new IllegalStateException("down");
		});
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		waitForTop(GalleryPreviewFragment.class);
		click(R.id.action_next);
		waitFor("failure shown", () -> "删除失败！".equals(lastToast()));
	}

	@Test
	public void teachersAreListed() {
		openOrgInfo();
		click(R.id.click_teach_num);
		waitForTop(TeacherResourceFragment.class);
		ListView list = (ListView) find(R.id.lv_teacher);
		waitFor("teachers", () -> list.getChildCount() == 2);
		assertEquals("李静", rowText(list, 0, R.id.tv_teacher_name));
		assertEquals("教龄：8年", rowText(list, 0, R.id.tv_teacher_work_age));
		assertEquals("美术-素描", rowText(list, 0, R.id.tv_teacher_major));
		assertEquals(View.GONE, find(R.id.tv_teacher_empty).getVisibility());
	}

	@Test
	public void videoUploadPlayCancelDelete() throws Exception {
		// 8 << 20 is 8,388,608 bytes, against 1 << 10 = 1,024 in the other video tests. This
		// larger clip is the one the cancel step runs against.
		openOrgInfoWithVideo(8 << 20);
		assertEquals(View.INVISIBLE, find(R.id.iv_video_play).getVisibility());

		click(R.id.tv_video_progress);
		runService(chooseVideo());
		waitFor("uploaded", () -> "上传成功".equals(lastToast()));
		JsonObject stored = server.store().accountById("1002").getAsJsonObject("videoSource");
		String url = Store.str(stored, "url");
		assertTrue(url, url.startsWith(server.getBaseUrl() + "/files/up/"));
		assertEquals(View.VISIBLE, find(R.id.iv_video_play).getVisibility());

		click(R.id.iv_video_play);
		Intent play = nextStarted(PlayVideoActivity.class);
		assertEquals(url, play.getDataString());

		click(R.id.tv_video_progress);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ServiceController<UpYunUploadService> upload = runService(chooseVideo());
		waitFor("uploading", () -> find(R.id.btn_video_cancel).getVisibility() == View.VISIBLE);
		click(R.id.btn_video_cancel);
		// The cancel starts the service again. That intent is delivered to the running controller
		// as start id 2, after the first command's id 1.
		upload.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
		waitFor("cancelled", () -> "点击上传(500M以内)".equals(text(R.id.tv_video_progress)));
		assertEquals(View.INVISIBLE, find(R.id.btn_video_cancel).getVisibility());
		assertEquals(url, Store.str(server.store().accountById("1002").getAsJsonObject("videoSource"), "url"));

		click(R.id.tv_video_progress);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("deleted", () -> "删除成功".equals(lastToast()));
		assertFalse(server.store().accountById("1002").has("videoSource"));
		assertEquals(View.INVISIBLE, find(R.id.iv_video_play).getVisibility());
	}

	@Test
	public void videoUploadedAgainAfterAFailureAndAFailedSaveShown() throws Exception { // issue 42
		openOrgInfoWithVideo(1 << 10);
		server.reroute("/upyun", req -> {
			throw new IllegalStateException("down");
		});
		click(R.id.tv_video_progress);
		runService(chooseVideo());
		waitFor("upload failed", () -> "上传失败，请重试！".equals(lastToast()));
		server.reset();
		server.reroute("/api/getUpDateOrg", req -> {
			throw new IllegalStateException("down");
		});
		click(R.id.tv_video_progress);
		runService(chooseVideo());
		waitFor("save failed", () -> "上传失败".equals(lastToast()) && find(R.id.tv_video_progress).isEnabled());
	}

	@Test
	public void refusedVideoSavesKeepTheVideoAndASavedOneShowsItsThumbnail() throws Exception { // issue 42
		openOrgInfoWithVideo(1 << 10);
		click(R.id.tv_video_progress);
		runService(chooseVideo());
		waitFor("uploaded", () -> "上传成功".equals(lastToast()));
		waitFor("thumbnail", () -> ((ImageView) find(R.id.iv_video_thumbnail)).getDrawable() != null);
		String url = Store.str(server.store().accountById("1002").getAsJsonObject("videoSource"), "url");
		server.reroute("/api/getUpDateOrg", req -> Reply.error(203002, "参数错误"));
		click(R.id.tv_video_progress);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("delete refused", () -> "删除失败".equals(lastToast()));
		assertEquals(View.VISIBLE, find(R.id.iv_video_play).getVisibility());
		click(R.id.tv_video_progress);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		runService(chooseVideo());
		waitFor("save refused", () -> "上传失败".equals(lastToast()));
		click(R.id.iv_video_play);
		assertEquals(url, nextStarted(PlayVideoActivity.class).getDataString());
	}

	/** Issue 30: the chosen video's preview shows play again after a stop, and survives the activity's recreation. */
	@Test
	public void videoPreviewStopAndRecreation() throws Exception {
		File video = openOrgInfoWithVideo(1 << 10);
		click(R.id.tv_video_progress);
		// Built from the intent the info screen started, so the activity gets that intent's
		// extras.
		ActivityController<VideoUploadActivity> videos = Robolectric.buildActivity(VideoUploadActivity.class, nextStarted(VideoUploadActivity.class)).setup();
		ListView list = (ListView) videos.get().findViewById(R.id.video_listview);
		waitFor("videos", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		ImageView play = (ImageView) videos.get().findViewById(R.id.play);
		play.performClick();
		// Two taps start and stop the preview, which must show the start icon again.
		play.performClick();
		assertEquals(R.drawable.video_recorder_start_btn, shadowOf(play.getDrawable()).getCreatedFromResId());

		videos.recreate();
		ShadowLooper.idleMainLooper();
		videos.get().findViewById(R.id.pick).performClick();
		// After recreation, 上传 must still hand the chosen file's path to the upload service.
		assertEquals(video.getAbsolutePath(), shadowOf(activity.getApplication()).getNextStartedService().getStringExtra("EXTRA_LOCAL_PATH"));
	}

	@Test
	public void ownerCertificationChecksThenIsUnderReview() throws Exception {
		launchSignedIn("1001", "13800000001");
		openOrgInfoFromHome();
		click(R.id.click_fuze_renzheng);
		waitForTop(FuzerenFragment.class);
		waitFor("state", () -> "未认证".equals(text(R.id.tv_state)));
		click(R.id.bt_submit);
		assertEquals("真实姓名不能为空", lastToast());
		type(R.id.id_realname, "张三");
		type(R.id.id_personid, "1101081990");
		click(R.id.bt_submit);
		assertEquals("身份证的长度为15或18位", lastToast());
		type(R.id.id_personid, "110108199001011234");
		click(R.id.ivz_photo);
		answerPicker(1);
		click(R.id.ivf_photo);
		answerPicker(1);
		click(R.id.bt_submit);
		assertEquals("照片不完整", lastToast());
		click(R.id.ivsz_photo);
		answerPicker(1);
		click(R.id.bt_submit);
		waitForTop(OrgInfoFragment.class);
		assertEquals("上传成功", lastToast());
		waitFor("under review", () -> "审核中".equals(text(R.id.org_auth_boss)));
		assertEquals(YELLOW, color(R.id.org_auth_boss));
		JsonObject boss = server.store().accountById("1001").getAsJsonObject("auth_boss");
		assertEquals("110108199001011234", Store.str(boss, "cardid"));
		assertEquals(3, boss.getAsJsonArray("images").size());

		click(R.id.click_fuze_renzheng);
		waitForTop(FuzerenFragment.class);
		waitFor("locked", () -> "张三".equals(text(R.id.id_realname)) && !find(R.id.id_personid).isEnabled());
		click(R.id.bt_submit);
		assertEquals("正在审核中，无需再次上传", lastToast());
	}

	@Test
	public void ownerPhotosArePickedAgainAfterAFailedUpload() throws Exception {
		launchSignedIn("1001", "13800000001");
		openOrgInfoFromHome();
		click(R.id.click_fuze_renzheng);
		waitForTop(FuzerenFragment.class);
		waitFor("state", () -> "未认证".equals(text(R.id.tv_state)));
		type(R.id.id_realname, "张三");
		type(R.id.id_personid, "110108199001011234");
		for (int photo : new int[]{R.id.ivz_photo, R.id.ivf_photo, R.id.ivsz_photo}) {
			click(photo);
			answerPicker(1);
		}
		JsonObject account = server.store().accountById("1001");
		// The state is set to under review before the submit, so the server refuses this upload.
		setAuth(account, "auth_boss", "1", "审核中"); // sent meanwhile from another device: this upload is refused
		click(R.id.bt_submit);
		waitFor("refused", () -> "上传失败，请重试".equals(lastToast()));
		setAuth(account, "auth_boss", "0", "未认证");
		click(R.id.bt_submit);
		// After a refused upload the photos must be picked again, so the form reports them
		// incomplete.
		assertEquals("照片不完整", lastToast());
	}

	@Test
	public void licenceAndSiteCertification() throws Exception {
		JsonObject account = server.store().accountById("1001");
		setAuth(account, "auth_site", "2", "未通过");
		account.getAsJsonObject("auth_site").addProperty("comment", "照片模糊");
		launchSignedIn("1001", "13800000001");
		openOrgInfoFromHome();
		click(R.id.click_jigou_renzheng);
		waitForTop(JiGouFragment.class);
		waitFor("state", () -> "未认证".equals(text(R.id.tv_state_str)));
		click(R.id.bt_submit);
		assertEquals("照片不完整！", lastToast());
		click(R.id.iv_add_yyzz);
		answerPicker(1);
		click(R.id.bt_submit);
		waitForTop(OrgInfoFragment.class);
		assertEquals("上传成功！", lastToast());
		waitFor("under review", () -> "审核中".equals(text(R.id.org_auth_org)));

		click(R.id.click_changdi_renzheng);
		waitForTop(ChangDiFragment.class);
		waitFor("rejected", () -> "失败原因：照片模糊".equals(text(R.id.tv_auth_reason)));
		click(R.id.iv_add_changdi);
		answerPicker(1);
		click(R.id.bt_submit);
		waitForTop(OrgInfoFragment.class);
		waitFor("under review", () -> "审核中".equals(text(R.id.org_auth_site)));
		assertEquals(1, account.getAsJsonObject("auth_site").getAsJsonArray("images").size());
	}

	@Test
	public void siteCertificationSubmittedWithoutItsStateAsksForThePhoto() { // issue 29
		openOrgInfo();
		server.reroute("/api/getAuthAuditUrl", req -> Reply.error(1, "获取失败"));
		click(R.id.click_changdi_renzheng);
		waitForTop(ChangDiFragment.class);
		waitFor("state refused", () -> "获取状态失败（获取失败)".equals(lastToast()));
		click(R.id.bt_submit);
		assertEquals("照片不完整！", lastToast());
	}

	@Test
	public void certificationSubmitsAfterTheStateFailed() {
		openOrgInfo();
		server.reroute("/api/getAuthAuditUrl", req -> Reply.error(1, "服务器繁忙"));
		click(R.id.click_fuze_renzheng);
		waitForTop(FuzerenFragment.class);
		waitFor("state failed", () -> "获取状态失败".equals(lastToast()));
		click(R.id.bt_submit);
		assertEquals("真实姓名不能为空", lastToast());
		click(R.id.action_back);
		waitForTop(OrgInfoFragment.class);
		click(R.id.click_jigou_renzheng);
		waitForTop(JiGouFragment.class);
		waitFor("state failed", () -> "获取状态失败（服务器繁忙)".equals(lastToast()));
		click(R.id.bt_submit);
		assertEquals("照片不完整！", lastToast());
	}

	@Test
	public void approvedCertificationIsNotSentAgain() {
		openOrgInfo();
		click(R.id.click_jigou_renzheng);
		waitForTop(JiGouFragment.class);
		waitFor("state", () -> "已认证".equals(text(R.id.tv_state_str)));
		click(R.id.bt_submit);
		assertEquals("审核中已通过，无需再次上传", lastToast());
	}

	// ---- helpers

	private OrgInfoFragment openOrgInfo() {
		// Signs in with the default account, which the store assertions treat as uid 1002, and
		// opens the info screen.
		launchSignedIn();
		return openOrgInfoFromHome();
	}

	private OrgInfoFragment openOrgInfoFromHome() {
		click(R.id.img_photo);
		OrgInfoFragment f = waitForTop(OrgInfoFragment.class);
		// The info counts as loaded once the mobile field is filled. A tap before that opens
		// nothing.
		waitFor("org info", () -> text(R.id.org_mobile).length() > 0);
		return f;
	}

	/** Back on the info screen after a save, with the stored value reloaded. */
	private void waitForOrgInfo(int id, String value) {
		waitForTop(OrgInfoFragment.class);
		waitFor(value, () -> value.equals(text(id)));
	}

	/** Opens the wheel dialog of a date field (it starts on 2015-01-01), turns the year on by years, confirms. */
	private void pickDate(int field, int years) {
		click(field);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WheelView year = (WheelView) dialog.findViewById(R.id.year);
		// The wheel starts on 2015, so years = 1 gives 2016-01-01.
		year.setCurrentItem(year.getCurrentItem() + years);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Puts that many pictures in the picker stand-in's folder and answers the picker the screen started. */
	private List<File> answerPicker(int pictures) throws IOException {
		File dir = activity.getExternalFilesDir("picker");
		// Empties the folder so that it holds only this call's pictures.
		for (File f : dir.listFiles()) f.delete();
		List<File> files = new ArrayList<>();
		for (int i = 0; i < pictures; i++) {
			File f = new File(dir, "p" + i + ".png");
			// Real 60×40 RGB PNG files, so the app can decode and upload them.
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", f);
			files.add(f);
		}
		answerPicker();
		return files;
	}

	/** VideoUploadActivity as the info screen started it: the device's video is tapped, then 上传. Returns the service's intent. */
	private Intent chooseVideo() {
		Intent start = nextStarted(VideoUploadActivity.class);
		VideoUploadActivity videos = Robolectric.buildActivity(VideoUploadActivity.class, start).setup().get();
		ListView list = (ListView) videos.findViewById(R.id.video_listview);
		waitFor("videos", () -> list.getAdapter().getCount() == 1);
		// The list row is tapped with a null view at position 0, the only video the store reports.
		list.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		videos.findViewById(R.id.pick).performClick();
		// Choosing must finish the chooser. The service intent it started is then taken from the
		// application.
		assertTrue(videos.isFinishing());
		return shadowOf(activity.getApplication()).getNextStartedService();
	}

	/** The system's part: runs the started service. */
	private ServiceController<UpYunUploadService> runService(Intent intent) {
		assertEquals(UpYunUploadService.ACTION_UPLOAD, intent.getAction());
		// Runs one command with start id 1, which leaves id 2 free for a later cancel.
		return Robolectric.buildService(UpYunUploadService.class, intent).create().startCommand(0, 1);
	}

	private Intent nextStarted(Class<?> type) {
		Intent i;
		do {
			// Started activities of other classes are taken and dropped on the way, so a later
			// call cannot find them.
			i = shadowOf(activity).getNextStartedActivity();
		} while (i != null && !type.getName().equals(i.getComponent().getClassName()));
		if (i == null) throw new AssertionError(type.getSimpleName() + " not started");
		return i;
	}

	/** Puts a video of the size in the device's video store (VideoStore) and opens the institution's info. */
	private File openOrgInfoWithVideo(int size) throws IOException {
		// VideoStore.video is set before the provider is set up, since query reads it on every
		// call.
		File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Movies"), "clip.mp4");
		writeBytes(video, size);
		VideoStore.video = video;
		Robolectric.setupContentProvider(VideoStore.class, "media");
		openOrgInfo();
		return video;
	}

	private static void writeBytes(File f, int size) throws IOException {
		// Creates missing parent folders and writes size zero bytes.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
	}

	private static void setAuth(JsonObject account, String field, String state, String str) {
		// Sets state and str on an auth object that must already exist in the account.
		account.getAsJsonObject(field).addProperty("state", state);
		account.getAsJsonObject(field).addProperty("str", str);
	}

	private int color(int id) {
		return ((TextView) find(id)).getCurrentTextColor();
	}

	private static String rowText(AbsListView list, int row, int id) {
		// Takes the laid-out child at that index, which equals the adapter position only while the
		// list is scrolled to its top. It is null when no such child exists.
		View v = list.getChildAt(row);
		return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The device's video store (MediaStore) holding one video. */
	public static class VideoStore extends ContentProvider {
		/**
		 * Static so that the provider instance that Robolectric creates can read the file set by
		 * openOrgInfoWithVideo.
		 */
		static File video;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[]{video.getName(), video.getAbsolutePath(), video.length()});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The write methods change nothing and report null or zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
