/*
 * Drives the app's account screens end to end from the login screen against the test server. It
 * checks what the screens show (toasts, titles, loaded URLs, started intents) and what the server
 * stored. Each test starts the app through the base class and acts on views by id. It then waits
 * on the main looper for answers that arrive from network threads. Server records are read under
 * the store's lock, because the server's threads write them while the test runs, and verification
 * codes are read back from the store rather than guessed.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.bean.SystemMessage;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.fragment.ChangePhoneNumFragment;
import cn.lanvevia.org.fragment.FragmentMainFragment;
import cn.lanvevia.org.fragment.HelpWebViewFragment;
import cn.lanvevia.org.fragment.LoginFragment;
import cn.lanvevia.org.fragment.LostPassWordActivity;
import cn.lanvevia.org.fragment.MessageVisitedActivity;
import cn.lanvevia.org.fragment.OrgInfoFragment;
import cn.lanvevia.org.fragment.RegisterFragment;
import cn.lanvevia.org.fragment.RegisterSuccessActivity;
import cn.lanvevia.org.fragment.SettingFragment;
import cn.lanvevia.org.fragment.SystemMessageActivity;
import cn.lanvevia.org.fragment.UserHelpFragment;
import cn.lanvevia.org.fragment.YiJianFragment;
import cn.lanvevia.standin.Reply;
import cn.lanvevia.standin.Store;

/** Issue 4: register, forgotten password, settings, help, feedback, system messages. */
public class AccountTest extends AppTestBase {

	/**
	 * A registration stores the password as the MD5 of what was typed, and completing the profile
	 * signs the new account in both locally and on chat.
	 */
	@Test
	public void registerThenCompleteProfile() throws Exception {
		toRegister("13900000001");
		// The code is known only once the server has stored it, so the form must not be filled
		// before this wait ends.
		waitFor("code sent", () -> code("13900000001") != null);
		click(R.id.tx_xieyi);
		HelpWebViewFragment doc = waitForTop(HelpWebViewFragment.class);
		// The agreement link must open the help web screen with its WebView asked for exactly the
		// agreement document URL.
		assertEquals(CompressUrl.getDocAgreement(), shadowOf((WebView) doc.getView().findViewById(R.id.wv_help)).getLastLoadedUrl());
		// The same URL is also fetched over HTTP, so the document must be served and must contain
		// the agreement heading.
		assertTrue(get(CompressUrl.getDocAgreement()).contains("注册协议"));
		click(R.id.action_back);
		waitForTop(RegisterFragment.class);
		fillRegister("13900000001", code("13900000001"), "abc123", "abc123");
		click(R.id.bt_register);
		waitForTop(RegisterSuccessActivity.class);
		// Accounts are looked up by phone together with the type "3", as every lookup in this
		// class does.
		JsonObject account = server.store().accountByPhone("13900000001", "3");
		assertEquals(Store.md5("abc123"), Store.str(account, "password"));
		click(R.id.bt_wanshan);
		waitForTop(OrgInfoFragment.class);
		assertEquals(Store.str(account, "id"), SPUtils.getUid(activity));
		// The expected chat user name is the phone number with a 3 appended.
		waitFor("chat login", () -> "139000000013".equals(EMChatManager.getInstance().getCurrentUser()));
	}

	/**
	 * Checks the screen makes on its own toast at once and are asserted without waiting, while
	 * checks the server makes (a taken phone, a wrong code) need waitFor.
	 */
	@Test
	public void registerChecksThenLookAround() throws Exception {
		toRegister("13800000002");
		// 13800000002 belongs to a seeded account, so the server refuses to send it a code.
		waitFor("already registered", () -> "手机号码已被注册".equals(lastToast()));
		type(R.id.et_phone, "13900000002");
		click(R.id.iv_get_vcode);
		waitFor("code sent", () -> "验证码已发送到手机  13900000002".equals(lastToast()));
		// Each row holds the code, the password, the repeat and the toast expected: an empty code,
		// a password of digits only, and two passwords that differ.
		String[][] refused = {
				{"", "abc123", "abc123", "请输入正确的验证码"},
				{"1", "123456", "123456", "密码必须是6到16,字母加数字组合"},
				{"1", "abc123", "abc124", "两次输入密码不一致"}};
		for (String[] r : refused) {
			fillRegister("13900000002", r[0], r[1], r[2]);
			click(R.id.bt_register);
			assertEquals(r[3], lastToast());
		}
		// fillRegister always ticks the agreement box, so the box is unticked after filling to
		// reach the agreement check.
		fillRegister("13900000002", "1", "abc123", "abc123");
		((CheckBox) find(R.id.cb_check)).setChecked(false);
		click(R.id.bt_register);
		assertEquals("请认真阅读并同意使用协议后再注册", lastToast());
		// Picks a code that cannot equal the stored one: if the server kept 000000, 111111 is
		// sent, otherwise 000000.
		fillRegister("13900000002", "000000".equals(code("13900000002")) ? "111111" : "000000", "abc123", "abc123");
		click(R.id.bt_register);
		waitFor("wrong code", () -> "验证码不正确".equals(lastToast()));
		// A refused code must leave no account behind.
		assertNull(server.store().accountByPhone("13900000002", "3"));
		fillRegister("13900000002", code("13900000002"), "abc123", "abc123");
		click(R.id.bt_register);
		waitForTop(RegisterSuccessActivity.class);
		// Skipping the profile still signs in, so the saved uid must match the new account's id.
		click(R.id.tv_suibian);
		waitForTop(FragmentMainFragment.class);
		assertEquals(Store.str(server.store().accountByPhone("13900000002", "3"), "id"), SPUtils.getUid(activity));
	}

	/**
	 * The app is destroyed right after the login begins, and the login's answer must still write
	 * the uid with no screen left to show it.
	 */
	@Test
	public void registeredPageLeftBeforeTheLoginAnswer() throws Exception {
		toRegister("13900000003");
		waitFor("code sent", () -> code("13900000003") != null);
		fillRegister("13900000003", code("13900000003"), "abc123", "abc123");
		click(R.id.bt_register);
		waitForTop(RegisterSuccessActivity.class);
		click(R.id.tv_suibian);
		controller.pause().stop().destroy(); // the app is closed before the answer
		String id = Store.str(server.store().accountByPhone("13900000003", "3"), "id");
		waitFor("signed in", () -> id.equals(SPUtils.getUid(activity)));
	}

	/**
	 * With the server stopped, the register request fails on the network and the screen toasts the
	 * network error; withServerDown then restarts the server with a fresh store.
	 */
	@Test
	public void registerFailingOnTheNetworkIsShown() throws Exception {
		toRegister("13900000006");
		// The code need not be right, because the request never reaches the server.
		fillRegister("13900000006", "123456", "abc123", "abc123");
		withServerDown(() -> {
			click(R.id.bt_register);
			waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		});
	}

	/**
	 * The register answer comes after the app is destroyed, and the test passes only if that late
	 * answer is taken without a crash.
	 */
	@Test
	public void registerAnsweredAfterTheAppClosed() {
		toRegister("13900000007");
		waitFor("code sent", () -> code("13900000007") != null);
		fillRegister("13900000007", code("13900000007"), "abc123", "abc123");
		click(R.id.bt_register);
		controller.pause().stop().destroy(); // before the answer
		// The stored account shows that the request went out before the destroy.
		waitFor("registered", () -> server.store().accountByPhone("13900000007", "3") != null);
		// Delivers the late answer to the destroyed screens; closeApp later skips its destroy
		// because the activity already is destroyed.
		letAnswersArrive();
	}

	/**
	 * The login begun from the registered page fails on the network, and the page shows the error
	 * instead of moving on.
	 */
	@Test
	public void registeredPageShowsALoginFailure() throws Exception {
		toRegister("13900000004");
		waitFor("code sent", () -> code("13900000004") != null);
		fillRegister("13900000004", code("13900000004"), "abc123", "abc123");
		click(R.id.bt_register);
		waitForTop(RegisterSuccessActivity.class);
		withServerDown(() -> {
			click(R.id.tv_suibian);
			waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		});
	}

	/**
	 * An unknown phone is refused both when asking for a code and when resetting, and a wrong code
	 * is refused. The right code replaces the stored hash, so only the new password logs in.
	 */
	@Test
	public void forgottenPasswordIsReset() {
		launchToLogin();
		click(R.id.tv_login_lostpassword);
		waitForTop(LostPassWordActivity.class);
		type(R.id.et_phone, "13900000009");
		click(R.id.bt_send_code);
		waitFor("unknown phone", () -> "手机号不存在".equals(lastToast()));
		type(R.id.et_code, "123456");
		type(R.id.et_password, "new12345");
		click(R.id.re_password);
		waitFor("reset refused", () -> "手机号尚未注册".equals(lastToast()));
		type(R.id.et_phone, "13800000002");
		click(R.id.bt_send_code);
		waitFor("code sent", () -> "验证码已发送到手机  13800000002".equals(lastToast()));
		// The same rule as in registration: this code cannot equal the stored one.
		type(R.id.et_code, "000000".equals(code("13800000002")) ? "111111" : "000000");
		click(R.id.re_password);
		waitFor("wrong code", () -> "验证码错误".equals(lastToast()));
		type(R.id.et_code, code("13800000002"));
		click(R.id.re_password);
		waitForTop(LoginFragment.class);
		// The new hash is checked in the store before the login, so a later login failure points
		// at the app and not at the reset.
		assertEquals(Store.md5("new12345"), Store.str(server.store().accountByPhone("13800000002", "3"), "password"));
		// org12345 is the seeded account's password before the reset.
		login("13800000002", "org12345");
		waitFor("old password refused", () -> "用户名或密码错误".equals(lastToast()));
		login("13800000002", "new12345");
		waitForTop(FragmentMainFragment.class);
	}

	@Test
	public void codeIsAskedAgainAfterASendFailure() {
		// A route that throws makes the code request fail, and the screen must toast the failure
		// and leave the send button enabled for another try.
		server.reroute("/api/lPW_sendcode", req -> {
			throw new IllegalStateException("down");
		});
		launchToLogin();
		click(R.id.tv_login_lostpassword);
		waitForTop(LostPassWordActivity.class);
		type(R.id.et_phone, "13800000002");
		click(R.id.bt_send_code);
		waitFor("failure shown", () -> "发送失败".equals(lastToast()));
		assertTrue(find(R.id.bt_send_code).isEnabled());
	}

	@Test
	public void registerCodeIsAskedAgainAfterASendFailure() {
		// The same check on the register screen, whose code button must stay clickable.
		server.reroute("/api/sendVcode", req -> {
			throw new IllegalStateException("down");
		});
		toRegister("13900000005");
		waitFor("failure shown", () -> "发送失败".equals(lastToast()));
		assertTrue(find(R.id.iv_get_vcode).isClickable());
	}

	@Test
	public void helpTopicsAndPhone() throws Exception {
		toSettings();
		click(R.id.tv_setting_help);
		waitForTop(UserHelpFragment.class);
		// Three parallel arrays share one index: the view to tap, the document URL, and the title
		// the screen must show and the document must contain.
		int[] topics = {R.id.tv_goumai_course, R.id.tv_tuikuan, R.id.tv_pingjia, R.id.tv_yishuquan, R.id.tv_wenti};
		String[] urls = {CompressUrl.getDocPay(), CompressUrl.getDocRights(), CompressUrl.getDocComment(),
				CompressUrl.getDocNorm(), CompressUrl.getDocAq()};
		String[] titles = {"付款学课", "退款维权", "评价规范", "艺术圈规范", "常见问题"};
		for (int i = 0; i < topics.length; i++) {
			click(topics[i]);
			HelpWebViewFragment doc = waitForTop(HelpWebViewFragment.class);
			assertEquals(titles[i], ((TextView) find(R.id.action_title)).getText().toString());
			assertEquals(urls[i], shadowOf((WebView) doc.getView().findViewById(R.id.wv_help)).getLastLoadedUrl());
			assertTrue(get(urls[i]).contains(titles[i]));
			// Back must return to the topic list before the next tap, or the next click would look
			// for its view on the document screen.
			click(R.id.action_back);
			waitForTop(UserHelpFragment.class);
		}
		click(R.id.bt_phone);
		// The call is read from the intents the activity started; it must be ACTION_CALL to the
		// fixed help number.
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getData().toString());
	}

	@Test
	public void feedbackIsStored() {
		// Covers both checks made on the screen (no type, blank text), one stored entry under the
		// signed-in uid 1002, the cleared field, and a server refusal that stores nothing.
		toSettings();
		click(R.id.tv_setting_yijian);
		waitForTop(YiJianFragment.class);
		type(R.id.et_opinion, "希望增加课程导出");
		click(R.id.bt_submit);
		assertEquals("请选择反馈类型", lastToast());
		// The assertion expects 192 characters left after the eight typed.
		assertEquals("还可以输入192个字", ((TextView) find(R.id.tv_tip_number)).getText().toString());
		RadioGroup group = (RadioGroup) find(R.id.rg_group);
		// The second radio button is the one stored as type "2".
		group.getChildAt(1).performClick();
		// Two spaces count as no content.
		type(R.id.et_opinion, "  ");
		click(R.id.bt_submit);
		assertEquals("请输入反馈内容", lastToast());
		type(R.id.et_opinion, "希望增加课程导出");
		click(R.id.bt_submit);
		waitFor("thanks", () -> "添加成功,谢谢您的反馈".equals(lastToast()));
		JsonObject f = server.store().objects("feedback").get(0);
		assertEquals("1002", Store.str(f, "uid"));
		assertEquals("2", Store.str(f, "type"));
		assertEquals("希望增加课程导出", Store.str(f, "info"));
		assertEquals("", ((TextView) find(R.id.et_opinion)).getText().toString());
		// the server refuses (201003) feedback from an account it no longer has
		synchronized (server.store()) {
			// Removing account 1002 under the store's lock makes the server refuse the next
			// feedback, so the count of stored entries stays at one.
			server.store().list("accounts").remove(server.store().accountById("1002"));
		}
		type(R.id.et_opinion, "再次反馈");
		click(R.id.bt_submit);
		waitFor("refused", () -> "添加失败,请重试".equals(lastToast()));
		assertEquals(1, server.store().objects("feedback").size());
	}

	@Test
	public void phoneChangedThenLoginAndOrgInfoSeeIt() {
		// The change is checked on the settings screen, in preferences and after a fresh start:
		// the old number no longer logs in, the new one does, and the profile and change screens
		// show it.
		toSettings();
		click(R.id.tv_setting_phone);
		waitForTop(ChangePhoneNumFragment.class);
		assertEquals("13800000002", text(R.id.tv_number));
		click(R.id.tv_getCode);
		// The code button switching to the countdown shows that the code for the current number
		// was sent.
		waitFor("code sent", () -> "重新获取(60)".equals(text(R.id.tv_getCode)));
		// Ten digits are refused by the screen itself, so the toast is asserted without waiting.
		type(R.id.et_new_phone, "1390000002");
		click(R.id.tv_new_getCode);
		assertEquals("请输入正确的号码", lastToast());
		type(R.id.et_new_phone, "13800000001");
		// 13800000001 belongs to another seeded account, so the server refuses it.
		click(R.id.tv_new_getCode);
		waitFor("already registered", () -> "手机号码已被注册".equals(lastToast()));
		type(R.id.et_new_phone, "13900000020");
		click(R.id.tv_new_getCode);
		waitFor("new code sent", () -> "验证码已发送到手机  13900000020".equals(lastToast()));
		type(R.id.et_code, code("13800000002"));
		type(R.id.et_new_code, code("13900000020"));
		click(R.id.bt_submit);
		waitForTop(SettingFragment.class);
		assertEquals("手机号已更换为  13900000020", lastToast());
		assertEquals("13900000020", SPUtils.get(activity, "MOBILE", ""));
		// signed out and started again (Settings' 退出登录 is left out: its notice answer arrives on a detached home)
		controller.pause().stop().destroy();
		// Removing the saved uid makes the next start land on the login screen rather than the
		// main one.
		SPUtils.remove(activity, "UID");
		launchToLogin();
		login("13800000002", "org12345");
		waitFor("old phone refused", () -> "用户名或密码错误".equals(lastToast()));
		login("13900000020", "org12345");
		waitForTop(FragmentMainFragment.class);
		// The photo view exists only once the home has loaded, so the click waits for it.
		waitFor("home", () -> find(R.id.img_photo) != null);
		click(R.id.img_photo);
		waitForTop(OrgInfoFragment.class);
		waitFor("new number shown", () -> "13900000020".equals(text(R.id.org_mobile)));
		click(R.id.click_mobile);
		waitForTop(ChangePhoneNumFragment.class);
		assertEquals("13900000020", text(R.id.tv_number));
		click(R.id.action_back);
		waitForTop(OrgInfoFragment.class);
	}

	@Test
	public void systemMessagesPageAndMarkRead() {
		toSettings();
		click(R.id.tv_setting_message);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SystemMessageActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records a started activity without starting it, so the messages screen is
		// built by hand from that intent.
		Activity messages = Robolectric.buildActivity(SystemMessageActivity.class, intent).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.message_listview);
		View swipy = messages.findViewById(R.id.swipyRefreshLayout);
		// Page one holds ten messages, and a pull up at the last row fetches page two, which holds
		// one more; a pull down reloads page one alone.
		waitFor("page 1", () -> list.getCount() == 10);
		list.setSelection(9);
		pull(swipy, false);
		waitFor("page 2", () -> list.getCount() == 11);
		assertEquals("欢迎", ((SystemMessage.Message) list.getItemAtPosition(10)).title);
		list.setSelection(0);
		pull(swipy, true);
		waitFor("page 1 again", () -> list.getCount() == 10);

		View row = list.getChildAt(0);
		TextView title = (TextView) row.findViewById(R.id.tv_title);
		int gray = messages.getResources().getColor(R.color.lightgray);
		// Unread rows are not drawn in lightgray; the tap must mark message 1 as visited on the
		// server and gray its title.
		assertTrue(title.getCurrentTextColor() != gray);
		list.performItemClick(row, 0, 0);
		waitFor("marked read", () -> "2".equals(Store.str(server.store().find("system_messages", "id", "1"), "visited")));
		assertEquals(gray, title.getCurrentTextColor());
		// The tap also starts the detail screen, built from that intent, which shows the message's
		// title and text.
		Intent open = shadowOf(messages).getNextStartedActivity();
		Activity visited = Robolectric.buildActivity(MessageVisitedActivity.class, open).setup().get();
		assertEquals("审核通知", ((TextView) visited.findViewById(R.id.action_title)).getText().toString());
		assertEquals("您的机构资料已通过审核。", ((TextView) visited.findViewById(R.id.tv_info)).getText().toString());
	}

	@Test
	public void systemMessagesRefusedOrUnreadableStopTheSpinner() {
		toSettings();
		click(R.id.tv_setting_message);
		Activity messages = Robolectric.buildActivity(SystemMessageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView list = (ListView) messages.findViewById(R.id.message_listview);
		View swipy = messages.findViewById(R.id.swipyRefreshLayout);
		waitFor("page 1", () -> list.getCount() == 10);
		// Counts every request to the rerouted path; each further pull being sent shows that the
		// spinner stopped after a refused or unreadable answer.
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getSystemMessage", req -> {
			asked.incrementAndGet();
			return Reply.error(1001, "token无效");
		});
		pull(swipy, true);
		waitFor("refusal shown", () -> "token无效".equals(lastToast()));
		pull(swipy, true); // the spinner has stopped, so a pull asks again
		waitFor("asked again", () -> asked.get() == 2);
		// Lets the second refusal arrive before the route is swapped.
		letAnswersArrive();
		server.reroute("/api/getSystemMessage", req -> {
			asked.incrementAndGet();
			return Reply.html("<html>502 Bad Gateway</html>");
		});
		pull(swipy, true);
		// The HTML reply cannot be read as an answer; the next pull still being sent proves the
		// spinner stopped.
		waitFor("unreadable answer", () -> asked.get() == 3);
		letAnswersArrive();
		pull(swipy, true);
		waitFor("asked after it", () -> asked.get() == 4);
		// Failed reloads keep the ten rows of page one.
		assertEquals(10, list.getCount());
	}

	// --- helpers ---

	private void login(String phone, String password) {
		// Types both fields and taps login, leaving the caller to wait for the result.
		type(R.id.et_login_phone, phone);
		type(R.id.et_login_password, password);
		click(R.id.bt_login);
	}

	/** Login → 注册, then 获取验证码 for the phone. */
	private void toRegister(String phone) {
		// Leaves the register screen with the phone typed and a code requested; callers wait on
		// the toast or on the stored code.
		launchToLogin();
		click(R.id.tv_login_register);
		waitForTop(RegisterFragment.class);
		type(R.id.et_phone, phone);
		click(R.id.iv_get_vcode);
	}

	private void fillRegister(String phone, String code, String password, String again) {
		// Types over any earlier values, so each call replaces the previous attempt's input.
		type(R.id.et_phone, phone);
		type(R.id.et_vcode, code);
		type(R.id.et_password, password);
		type(R.id.et_repassword, again);
		((CheckBox) find(R.id.cb_check)).setChecked(true);
	}

	private void toSettings() {
		// Signs in as 1002 through openMore, then taps the settings item on the More tab.
		openMore(R.id.vg_more_menu_item_setting);
		waitForTop(SettingFragment.class);
	}

	/** The verification code that the stand-in keeps for the phone (it writes it to its log too). */
	private String code(String phone) {
		// The server's threads write the codes, so the store is read under its lock; callers treat
		// null as no code sent yet.
		synchronized (server.store()) {
			return Store.str(server.store().object("vcodes"), phone);
		}
	}

	/** A finger pulls the list down (at its top) or up (at its bottom) far enough to refresh. */
	private void pull(View layout, boolean down) {
		// Runs pending work first, so the gesture starts from the current layout.
		ShadowLooper.idleMainLooper();
		// The pull starts 10 pixels inside the end being pulled, and each step is 40dp in pixels;
		// at density 1 and a height of 800, a pull up passes 790, 750, 710 and 670.
		float from = down ? 10 : layout.getHeight() - 10;
		float step = (down ? 1 : -1) * 40 * layout.getResources().getDisplayMetrics().density;
		// Moves come 10ms apart, and the finger lifts 40ms after the touch at the last position.
		dragFinger(layout, layout.getWidth() / 2f, 10, 40, from, from + step, from + 2 * step, from + 3 * step);
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The response code must be 200 before the body is read as UTF-8.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
