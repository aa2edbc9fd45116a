/*
 * Robolectric tests of the app's start-up flow: the first-launch guide, start with a saved uid,
 * the version check, login and logout. Several tests first change the test server's stored data or
 * reroute one of its paths and only then launch, so the answer the launch receives already
 * reflects the change. Some tests destroy the activity while a delay or request is still pending,
 * then let time pass so that late answers arrive on a closed screen. These pass when nothing
 * throws.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.fragment.FragmentMainFragment;
import cn.lanvevia.org.fragment.GuideUIFragment;
import cn.lanvevia.org.fragment.IndexFragment;
import cn.lanvevia.org.fragment.LoginFragment;
import cn.lanvevia.org.fragment.SettingFragment;
import cn.lanvevia.standin.Reply;

public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchShowsGuideThenLogin() {
		launch();
		waitForTop(GuideUIFragment.class);
		click(R.id.bt_guide_start);
		waitForTop(LoginFragment.class);
		// The default false in the lookup makes a missing key fail the assertion, so the guide's
		// start button must store true.
		assertEquals(true, SPUtils.get(YXApplication.getAppContext(), "GUIDE_IS_OPEN", false));
	}

	@Test
	public void savedUidOpensMainScreen() {
		// The whole check lies in launchSignedIn; the test adds no assertion of its own.
		launchSignedIn();
	}

	@Test
	public void newerVersionShowsUpdateDialog() {
		server.store().object("version").addProperty("v", "1.5.0");
		launch();
		// The dialog appears only after the version answer, so the test polls instead of reading
		// the latest dialog at once. The cast expects an AlertDialog.
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void versionAnswerNotJsonOrWithoutDataGoesOnToLogin() { // issue 29
		// An HTML body replaces the JSON answer. The launch must still reach login and show error
		// number 6.
		server.reroute("/api/getVersion", req -> Reply.html("<html>502 Bad Gateway</html>"));
		launchToLogin();
		assertEquals("错误号：6", lastToast());
		// After teardown, a plain ok reply is given, so a second launch with an answer lacking
		// data must also reach login.
		controller.pause().stop().destroy();
		server.reroute("/api/getVersion", req -> Reply.ok());
		launch();
		waitForTop(LoginFragment.class);
	}

	@Test
	public void splashClosedBeforeItsDelaysEnd() {
		for (String version : new String[] {"1.4.0", "1.5.0"}) {
			server.store().object("version").addProperty("v", version);
			SPUtils.put(YXApplication.getAppContext(), "GUIDE_IS_OPEN", true);
			launch();
			controller.pause().stop().destroy(); // closed on the splash
			// The test waits 1.5 s of real time for the version answer to reach the destroyed
			// splash. It then runs 4 s of looper time so the splash's delayed steps run too.
			long answered = System.currentTimeMillis() + 1500;
			waitFor("version answer", () -> System.currentTimeMillis() > answered);
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		}
	}

	@Test
	public void newerVersionWithMorePartsShowsUpdateDialog() {
		// A four-part version string must also count as newer.
		server.store().object("version").addProperty("v", "1.4.0.1");
		launch();
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginWithRightPasswordReachesIndexTab() {
		launchToLogin();
		type(R.id.et_login_phone, "13800000002");
		type(R.id.et_login_password, "org12345");
		click(R.id.bt_login);
		waitForTop(FragmentMainFragment.class);
		// The index tab is a child of the main fragment, so it is found by tag in two steps.
		waitFor("index tab", () -> activity.getSupportFragmentManager().findFragmentByTag(FragmentMainFragment.TAG)
				.getChildFragmentManager().findFragmentByTag(IndexFragment.TAG) != null);
		// 1002 is the uid the server's store holds for this phone and password.
		assertEquals("1002", SPUtils.getUid(activity));
	}

	@Test
	public void loginWithWrongPasswordShowsServerMessage() {
		launchToLogin();
		type(R.id.et_login_phone, "13800000002");
		type(R.id.et_login_password, "wrong999");
		click(R.id.bt_login);
		waitFor("server message", () -> "用户名或密码错误".equals(lastToast()));
		assertTrue(top() instanceof LoginFragment);
	}

	@Test
	public void loginAnsweredAfterTheAppClosed() {
		launchToLogin();
		type(R.id.et_login_phone, "13800000002");
		type(R.id.et_login_password, "org12345");
		click(R.id.bt_login);
		// The activity is destroyed right after sending. The late answer must still store the uid,
		// which is read through the old activity as context.
		controller.pause().stop().destroy(); // before the answer
		waitFor("signed in", () -> "1002".equals(SPUtils.getUid(activity)));
	}

	@Test
	public void loginFailingOnTheNetworkIsShown() throws Exception {
		launchToLogin();
		type(R.id.et_login_phone, "13800000002");
		type(R.id.et_login_password, "org12345");
		withServerDown(() -> {
			click(R.id.bt_login);
			waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		});
	}

	@Test
	public void loginWithEmptyPhoneIsRefused() {
		launchToLogin();
		// With both fields empty, the toast is read without waiting, so the refusal must happen
		// before any request.
		click(R.id.bt_login);
		assertEquals("手机号码不能为空", lastToast());
	}

	@Test
	public void logoutShowsLoginWithoutMainScreenAndNextStartToo() throws InterruptedException {
		openMore(R.id.vg_more_menu_item_setting);
		waitForTop(SettingFragment.class);
		click(R.id.bt_setting_logout);
		waitForTop(LoginFragment.class);
		// answers to a main screen shown again on the way would arrive now (they crashed the app)
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The UID key must be removed, not blanked, so the next launch goes to login.
		assertFalse(SPUtils.contains(activity, "UID"));
		controller.pause().stop().destroy();
		launch();
		waitForTop(LoginFragment.class);
	}
}
