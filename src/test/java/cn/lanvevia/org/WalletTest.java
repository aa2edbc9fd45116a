/*
 * Robolectric tests of the More tab: wallet balances and fund flows, adding, updating and deleting
 * a payout account through a code-checked form, the student lists per tab, and the unread-message
 * badge. The tests read and change the test server's store (wallets, bind_vcodes) and reroute
 * single paths to HTML, empty or error replies. They then check that the screens still work.
 * fillAlipay and bindAlipay chain the account steps: click a wallet button, pick the account type
 * in the chooser dialog, fill the form, and type the code the server stored for the form's phone.
 * card reads back what the server saved.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.lanvevia.org.fragment.MoreStudentManagerFragment;
import cn.lanvevia.org.fragment.WalletMore;
import cn.lanvevia.org.fragment.WalletMoreAddAccount;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.activity.ChatActivity;
import com.easemob.chatuidemo.activity.ChatAllHistoryFragment;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import cn.lanvevia.standin.Reply;

/** The More tab: wallet, payout account, students, messages. */
public class WalletTest extends AppTestBase {

	@Test
	public void walletShowsBalancesAccountAndFlows() {
		openMore(R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		// The account text is filled only when the wallet answer arrives, so it is awaited. The
		// balances below are then read without waiting.
		waitFor("account", () -> "xingguang_art@example.com".equals(text(R.id.tv_account_detail)));
		assertEquals("支付宝", text(R.id.tv_account_type));
		assertEquals("2330.00", text(R.id.tv_zijin_dengdai));
		assertEquals("4770.00", text(R.id.tv_zijin_leiji));
		ListView list = (ListView) find(R.id.listview);
		// The funds tab shows a first page of 10 rows, and the released-income tab shows 6 rows
		// with a 日期 header. On returning to the funds tab, 10 rows are asserted without any wait.
		waitFor("first page", () -> list.getCount() == 10);
		click(R.id.rb_mingxi_daozhang);
		waitFor("released income", () -> list.getCount() == 6);
		assertEquals("日期", text(R.id.textView9));
		click(R.id.rb_mingxi_zijin);
		assertEquals(10, list.getCount());
		// A pull with false loads the next page and grows the list to 12. A pull with true
		// refreshes back to the first 10.
		pullList(list, false);
		waitFor("second page", () -> list.getCount() == 12);
		pullList(list, true);
		waitFor("first page again", () -> list.getCount() == 10);
		click(R.id.tv_phone);
		// Tapping the phone text must start a call intent for the service number, not just a
		// dialer.
		Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void fundsFlowRefreshFailureIsShown() throws Exception {
		openMore(R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		ListView list = (ListView) find(R.id.listview);
		waitFor("first page", () -> list.getCount() == 10);
		withServerDown(() -> {
			pullList(list, true);
			waitFor("failure shown", () -> "网络异常，请检查网络".equals(lastToast()));
		});
		// A refresh that fails on the network keeps the 10 rows already shown.
		assertEquals(10, list.getCount());
	}

	@Test
	public void payoutAccountIsAddedUpdatedAndDeleted() {
		// Uid 1001 starts with no card in the store, which the no-account view confirms before
		// anything is added.
		openMore("1001", "13800000001", R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		waitFor("no account", () -> find(R.id.vg_without_wallet_count).getVisibility() == View.VISIBLE);
		bindAlipay(R.id.btn_add_account, "李老师", "li@example.com");
		waitFor("account shown", () -> "li@example.com".equals(text(R.id.tv_account_detail)));
		assertEquals(View.VISIBLE, find(R.id.vg_with_wallet_count).getVisibility());
		// card checks the server side, so both the screen and the stored record must change.
		assertEquals("li@example.com", card("1001").get("card_sn").getAsString());
		bindAlipay(R.id.tv_btn_update, "李老师", "li2@example.com");
		waitFor("updated account shown", () -> "li2@example.com".equals(text(R.id.tv_account_detail)));
		assertEquals("li2@example.com", card("1001").get("card_sn").getAsString());
		click(R.id.tv_btn_delete);
		waitFor("deleted", () -> "删除成功".equals(lastToast()));
		assertEquals(View.VISIBLE, find(R.id.vg_without_wallet_count).getVisibility());
		// After deletion, the wallet record for 1001 no longer has a card.
		assertNull(card("1001"));
	}

	@Test
	public void payoutAccountFormChecksBeforeSending() {
		openMore("1002", "13800000002", R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		click(R.id.tv_btn_update);
		// Item 1 of the chooser ends in the install-WeChat-first toast, and the form stays closed.
		// Item 0 opens it.
		chooseAccountType(1);
		assertEquals("请先安装微信！", lastToast());
		click(R.id.tv_btn_update);
		chooseAccountType(0);
		waitForTop(WalletMoreAddAccount.class);
		// The form's phone field comes prefilled with the signed-in phone.
		assertEquals("13800000002", text(R.id.et_phone_number));
		// The checks run in this order: name, account, then code length (5 digits is refused).
		// Only after that does the server judge code 000000, which it rejects.
		click(R.id.tv_add_account);
		assertEquals("姓名不能为空", lastToast());
		type(R.id.et_name, "王星光");
		click(R.id.tv_add_account);
		assertEquals("账号不能空", lastToast());
		type(R.id.et_account, "new@example.com");
		type(R.id.et_vertify_code, "12345");
		click(R.id.tv_add_account);
		assertEquals("验证长度不正确", lastToast());
		type(R.id.et_vertify_code, "000000");
		click(R.id.tv_add_account);
		waitFor("server refuses the code", () -> "验证码错误".equals(lastToast()));
		// The rejected code leaves the stored card as it was.
		assertEquals("xingguang_art@example.com", card("1002").get("card_sn").getAsString());
	}

	@Test
	public void payoutAccountFormIsSentAgainAfterAnUnreadableAnswer() {
		server.reroute("/api/getWalletUpdateaccountUrl", req -> Reply.html("<html>502 Bad Gateway</html>"));
		openMore(R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		click(R.id.tv_btn_update);
		chooseAccountType(0);
		waitForTop(WalletMoreAddAccount.class);
		type(R.id.et_name, "王星光");
		type(R.id.et_account, "new@example.com");
		type(R.id.et_vertify_code, "000000");
		click(R.id.tv_add_account);
		waitFor("failure shown", () -> "提交失败".equals(lastToast()));
		// After an unreadable answer, the send button must be enabled again so the form can be
		// resent.
		assertTrue(find(R.id.tv_add_account).isEnabled());
	}

	@Test
	public void payoutAccountSavedAfterItsFormWasLeft() {
		openMore(R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		fillAlipay(R.id.tv_btn_update, "王星光", "new@example.com");
		// The form is left while its request to this path is still out. The wallet must still show
		// the new account once the answer lands.
		sentThenLeft("/api/getWalletUpdateaccountUrl", () -> click(R.id.tv_add_account));
		waitFor("account shown", () -> "new@example.com".equals(text(R.id.tv_account_detail)));
	}

	@Test
	public void unreadableWalletAnswersLeaveItUsable() {
		// Cash info answers with an empty JSON body, and the funds list must still load.
		server.reroute("/api/getWalletCashInfoUrl", req -> Reply.bytes(new byte[0], "application/json"));
		openMore(R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		ListView list = (ListView) find(R.id.listview);
		waitFor("first page", () -> list.getCount() == 10);
		AtomicInteger asked = new AtomicInteger();
		// Only the first refresh gets HTML, and later ones get an empty body. After three
		// refreshes the 10 rows are still shown.
		server.reroute("/api/getWalletFundsFlowMingXiUrl", req -> asked.incrementAndGet() == 1
				? Reply.html("<html>502 Bad Gateway</html>") : Reply.bytes(new byte[0], "application/json"));
		for (int i = 1; i <= 3; i++) {
			int n = i;
			pullList(list, true); // asked again only once the spinner has stopped
			waitFor("asked " + n, () -> asked.get() == n);
			letAnswersArrive();
		}
		assertEquals(10, list.getCount());
	}

	@Test
	public void payoutAccountFormShowsANetworkFailure() throws Exception {
		openMore(R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		fillAlipay(R.id.tv_btn_update, "王星光", "new@example.com");
		withServerDown(() -> {
			click(R.id.tv_add_account);
			waitFor("failure shown", () -> "提交失败".equals(lastToast()));
		});
	}

	@Test
	public void refusedDeletionKeepsTheAccount() {
		// A refusal with code 1001 must show the server's message and keep the account group
		// visible.
		server.reroute("/api/getWalletDelaccountUrl", req -> Reply.error(1001, "token无效"));
		openMore(R.id.vg_more_menu_item_qianbao);
		waitForTop(WalletMore.class);
		waitFor("account", () -> "xingguang_art@example.com".equals(text(R.id.tv_account_detail)));
		click(R.id.tv_btn_delete);
		waitFor("refusal shown", () -> "token无效".equals(lastToast()));
		assertEquals(View.VISIBLE, find(R.id.vg_with_wallet_count).getVisibility());
	}

	@Test
	public void studentsOfTheOrdersByTab() {
		openMore(R.id.vg_more_menu_item_student);
		waitForTop(MoreStudentManagerFragment.class);
		ListView list = (ListView) find(R.id.listview);
		waitFor("students learning", () -> list.getCount() == 6);
		// In "10|6", the text is the course-sum view as the adapter draws it for row 3.
		assertEquals("李小雨 钢琴一对一精品课 钢琴 10|6", row(list, 3));
		click(R.id.rb_more_student_graduation);
		waitFor("students done", () -> list.getCount() == 2);
		assertEquals("周小舟 钢琴一对一精品课 钢琴 10|0", row(list, 0));
	}

	@Test
	public void studentsRefusedOrUnreadableLeaveTheListEmpty() {
		server.reroute("/api/getOrgStudent", req -> Reply.error(1001, "token无效"));
		openMore(R.id.vg_more_menu_item_student);
		waitForTop(MoreStudentManagerFragment.class);
		waitFor("refusal shown", () -> "token无效".equals(lastToast()));
		AtomicInteger asked = new AtomicInteger();
		// Only requests for the graduated tab (type over) are counted. Each one gets HTML, and the
		// list must end empty.
		server.reroute("/api/getOrgStudent", req -> {
			if ("over".equals(req.param("type"))) asked.incrementAndGet();
			return Reply.html("<html>502 Bad Gateway</html>");
		});
		click(R.id.rb_more_student_graduation);
		waitFor("graduated asked", () -> asked.get() == 1);
		letAnswersArrive();
		assertEquals(0, ((ListView) find(R.id.listview)).getCount());
	}

	@Test
	public void messageRowOpensConversationsAndBadgeFollowsUnread() {
		// An unread incoming message is seeded before the More tab opens, so the badge starts
		// visible.
		EMChatManager.getInstance().getConversation("student_2001").addMessage(
				new EMMessage(EMMessage.Direct.RECEIVE, "student_2001", "想咨询钢琴课"));
		openMore(0);
		assertEquals(View.VISIBLE, find(R.id.unread_msg_number).getVisibility());
		click(R.id.vg_show_message);
		ChatAllHistoryFragment chats = waitForTop(ChatAllHistoryFragment.class);
		assertTrue(screenText().contains("student_2001  (1)\n想咨询钢琴课"));
		ListView list = firstList(chats.getView());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = Shadows.shadowOf(activity).getNextStartedActivity();
		// The chat started from the first conversation row is run from setup to destroy. After
		// going back, the badge must be gone.
		Robolectric.buildActivity(ChatActivity.class, chat).setup().pause().stop().destroy();
		activity.onBackPressed();
		waitFor("More tab again", () -> find(R.id.unread_msg_number) != null);
		assertEquals(View.GONE, find(R.id.unread_msg_number).getVisibility());
	}

	/**
	 * This is a depth-first search that returns the first ListView in preorder, or null if the
	 * tree has none.
	 */
	private static ListView firstList(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = firstList(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** The texts of a list row as the adapter draws it. */
	private String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row, apart from what is on screen.
		View v = list.getAdapter().getView(position, null, list);
		return String.join(" ", ((TextView) v.findViewById(R.id.tv_student_name)).getText(), ((TextView) v.findViewById(R.id.tv_course_type)).getText(),
				((TextView) v.findViewById(R.id.tv_course_detail)).getText(), ((TextView) v.findViewById(R.id.tv_course_sum_finished)).getText());
	}

	/** Opens the account form from the wallet's button, asks for a code and sends the form with it. */
	private void bindAlipay(int button, String name, String account) {
		fillAlipay(button, name, account);
		click(R.id.tv_add_account);
		waitForTop(WalletMore.class);
	}

	/** Opens the account form from the wallet's button, fills it and asks for a code, which it fills in too. */
	private void fillAlipay(int button, String name, String account) {
		click(button);
		chooseAccountType(0);
		waitForTop(WalletMoreAddAccount.class);
		type(R.id.et_name, name);
		type(R.id.et_account, account);
		click(R.id.tv_send_vertify);
		// The code is looked up in bind_vcodes under the form's phone number. It is polled until
		// the send request has stored it, then typed in.
		waitFor("code sent", () -> server.store().object("bind_vcodes").has(text(R.id.et_phone_number)));
		type(R.id.et_vertify_code, server.store().object("bind_vcodes").get(text(R.id.et_phone_number)).getAsString());
	}

	private void chooseAccountType(int which) {
		// The latest dialog is used, so this must follow right after the click that opens the
		// chooser. The idle lets the choice be handled.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Shadows.shadowOf(dialog).clickOnItem(which);
		ShadowLooper.idleMainLooper();
	}

	private JsonObject card(String uid) {
		// The store's monitor is held while reading, so the read does not interleave with other
		// code that synchronizes on the store.
		synchronized (server.store()) {
			JsonObject wallet = server.store().find("wallets", "uid", uid);
			// Gives null when the uid has no wallet record or the record has no cash_card member.
			return wallet == null ? null : (JsonObject) wallet.get("cash_card");
		}
	}
}
