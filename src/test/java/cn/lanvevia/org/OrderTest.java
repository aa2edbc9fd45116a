/*
 * Drives the order-management screen reached from the More menu under Robolectric, covering its
 * tabs, search, paging, both detail screens and each action on an order: changing the price,
 * closing, confirming lessons, answering refunds and commenting. Results are checked three ways:
 * through rows found by order sn with row(), through toasts, and through fields read back from the
 * test server's store. Expected row counts come from the store through count(), so the assertions
 * follow the seeded data. Panels and detail screens are read through top() and root(). The order
 * list itself is always taken from the MoreOrderFragment, so its rows can still be checked while
 * something covers it.
 */
package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.lanvevia.org.bean.Order;
import cn.lanvevia.org.fragment.ClassroomOrderFragment;
import cn.lanvevia.org.fragment.CommentEditFragment;
import cn.lanvevia.org.fragment.CourseOrderFragment;
import cn.lanvevia.org.fragment.MoreOrderFragment;
import cn.lanvevia.org.fragment.OrderMoreGaijiaFloatFragment;
import cn.lanvevia.org.fragment.OrderMoreGuanbidindanFloatFragment;
import cn.lanvevia.org.fragment.OrderMoreQuerenShangkeFloatFragment;
import cn.lanvevia.org.fragment.OrderMoreShenqingTuikuanFloatFragment;
import cn.lanvevia.org.fragment.OrderMoreShowReasonFloatFragment;
import cn.lanvevia.standin.Reply;
import cn.lanvevia.standin.Store;

/** Issue 9, orders: More → 订单管理, its tabs and the actions on an order. */
public class OrderTest extends AppTestBase {

	/**
	 * Pages through the unpaid tab, runs a keyword search, reloads from the top, then checks the
	 * cancelled tab's time labels and both detail screen kinds. A page holds five orders, so with
	 * more than five unpaid orders the first page has exactly five rows and the second pull gives
	 * min(unpaid, 10). For example, 7 unpaid orders give 5 rows and then 7.
	 */
	@Test
	public void tabsSearchPagingAndDetails() {
		openOrders();
		// orders_type "1" holds the unpaid orders that the first tab lists, and the total is
		// counted straight from the store.
		int unpaid = count("1", "");
		assertTrue("seed has more than a page of unpaid orders", unpaid > 5);
		// The count label must show the store's whole total, not the five rows loaded so far.
		waitFor("first page", () -> rows() == 5 && textInTop(R.id.tv_orders_count).equals("订单数：" + unpaid + "个"));
		// A pull from the end with false loads the next page. Later calls pass true to pull from
		// the top and reload page one.
		pullListFromItsVeryEnd(list(), false);
		waitFor("second page", () -> rows() == Math.min(unpaid, 10));
		type(R.id.tv_search, "钢琴");
		click(R.id.iv_search);
		// The search stays in the unpaid tab. The expected count matches the keyword against name,
		// sn and buyer, as count() does.
		waitFor("search", () -> rows() == count("1", "钢琴") && textInTop(R.id.tv_orders_count).equals("订单数：" + count("1", "钢琴") + "个"));
		assertTrue(row("YX201606200002") != null && row("YX201606200001") == null);
		pullListFromItsVeryEnd(list(), true);
		// After a search, a pull from the top goes back to an unfiltered five-row first page.
		waitFor("top pull: page 1 again", () -> rows() == 5);

		// Tab "5" holds ended orders, and each row labels its time by how it ended: cancelled,
		// closed or refunded.
		click(R.id.rb_order_cancled);
		waitFor("cancelled tab", () -> rows() == count("5", ""));
		assertTrue(rowText("YX201606120041").contains("取消时间:2016-06-12 09:20:00"));
		assertTrue(rowText("YX201606130042").contains("关闭时间:2016-06-13 09:30:00"));
		assertTrue(rowText("YX201605010043").contains("退款时间:2016-05-04 10:00:00"));
		clickRow("YX201606120041");
		waitForTop(CourseOrderFragment.class);
		assertTrue(screenText().contains("已取消") && screenText().contains("买家取消：时间冲突"));
		click(R.id.action_back);
		waitForTop(MoreOrderFragment.class);

		click(R.id.rb_order_not_pay);
		// Returning to the unpaid tab must reload its rows rather than keep the cancelled list.
		waitFor("unpaid tab kept", () -> row("YX201606200003") != null);
		clickRow("YX201606200003");
		waitForTop(ClassroomOrderFragment.class);
		assertTrue(screenText().contains("教室订单详情") && screenText().contains("80㎡") && screenText().contains("15:00-16:00"));
	}

	/**
	 * Every list request is refused with code 1001. The message must appear as a toast, and a
	 * second pull must reach the server again, which it only does once the first refresh has
	 * stopped. The five loaded rows stay, because a refusal does not clear the page.
	 */
	@Test
	public void refusedRefreshStopsTheSpinner() {
		openOrders();
		waitFor("first page", () -> rows() == 5);
		// Counts the requests that reach the list endpoint after the reroute.
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getOrderSelectUrl", req -> {
			asked.incrementAndGet();
			return Reply.error(1001, "token无效");
		});
		pullListFromItsVeryEnd(list(), true);
		waitFor("refusal shown", () -> "token无效".equals(lastToast()));
		pullListFromItsVeryEnd(list(), true); // the spinner has stopped, so a pull asks again
		waitFor("asked again", () -> asked.get() == 2);
		assertEquals(5, rows());
	}

	/**
	 * The first list answer is an HTML error page and the later ones are zero-length bodies typed
	 * as JSON. Each of the three pulls must reach the server, so neither unreadable answer may
	 * leave the refresh running. The five rows loaded before stay in place.
	 */
	@Test
	public void unreadableAnswersStopTheSpinner() {
		openOrders();
		waitFor("first page", () -> rows() == 5);
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getOrderSelectUrl", req -> asked.incrementAndGet() == 1
				? Reply.html("<html>502 Bad Gateway</html>") : Reply.bytes(new byte[0], "application/json"));
		for (int i = 1; i <= 3; i++) {
			// n is a final copy of i for the lambda, and the wait needs the count that belongs to
			// this pull.
			int n = i;
			pullListFromItsVeryEnd(list(), true); // asked again only once the spinner has stopped
			waitFor("asked " + n, () -> asked.get() == n);
			// Lets each answer be handled before the next pull, so that pull tests the state this
			// answer left behind.
			letAnswersArrive();
		}
		assertEquals(5, rows());
	}

	/**
	 * The totals are set so that the discount is expected to read exactly 9.9. For order 9003,
	 * whose original price is 300.00 as the price panel shows, 300 − 290.10 in doubles is
	 * 9.899999999999977, so the screen has to round to cents to print 9.9.
	 */
	@Test
	public void detailsShowTheDiscountInCents() {
		// Both edits are made while holding the store object's monitor, so any code that locks the
		// same store sees them together.
		synchronized (server.store()) {
			server.store().find("orders", "orders_id", "9002").addProperty("total_pay", "670.10");
			server.store().find("orders", "orders_id", "9003").addProperty("total_pay", "290.10");
		}
		openOrders();
		waitFor("rows", () -> row("YX201606200002") != null);
		clickRow("YX201606200002");
		waitForTop(CourseOrderFragment.class);
		assertEquals("9.9", text(R.id.tv_order_youhui));
		click(R.id.action_back);
		waitForTop(MoreOrderFragment.class);
		clickRow("YX201606200003");
		waitForTop(ClassroomOrderFragment.class);
		assertEquals("9.9", text(R.id.tv_order_youhui));
	}

	/**
	 * Changes a price from three places: the list row, the course detail screen and the classroom
	 * detail screen. From the list, and from the course detail, the accepted change lands back on
	 * the list. From the classroom detail, the detail screen stays on top with its new figures.
	 * The store keeps two decimals: typing "600" stores "600.00".
	 */
	@Test
	public void changePriceOfUnpaidOrder() {
		openOrders();
		waitFor("rows", () -> row("YX201606200006") != null);
		row("YX201606200006").findViewById(R.id.tv_action_midify_price).performClick();
		waitForTop(OrderMoreGaijiaFloatFragment.class);
		assertEquals("原价：680.00元/10课时", textInTop(R.id.tv_price));
		// An empty price and 650.00 are both turned back by the panel with their own toasts.
		// clickInTop idles the looper, so each toast can be read at once.
		clickInTop(R.id.btn_commit);
		assertEquals("价格未设置", lastToast());
		typeInTop(R.id.et_new_price, "650.00");
		clickInTop(R.id.btn_commit);
		assertEquals("价格并改变", lastToast());
		typeInTop(R.id.et_new_price, "600");
		clickInTop(R.id.btn_commit);
		waitFor("changed", () -> "修改成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		assertEquals("600.00", order("9006", "total_pay"));
		waitFor("list shows it", () -> rowText("YX201606200006").contains("600.00"));

		// from the detail screen: the panel closes with the detail screen, back on the list
		clickRow("YX201606200002");
		waitForTop(CourseOrderFragment.class);
		click(R.id.btn_order_modify_price);
		waitForTop(OrderMoreGaijiaFloatFragment.class);
		typeInTop(R.id.et_new_price, "500");
		clickInTop(R.id.btn_commit);
		waitFor("back on the list", () -> "修改成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		assertEquals("500.00", order("9002", "total_pay"));
		waitFor("list reloaded", () -> rowText("YX201606200002").contains("500.00"));

		// the classroom detail screen stays with the new price; the list has reloaded behind it
		clickRow("YX201606200003");
		waitForTop(ClassroomOrderFragment.class);
		click(R.id.btn_order_modify_price);
		waitForTop(OrderMoreGaijiaFloatFragment.class);
		assertEquals("原价：300.00元/3小时", textInTop(R.id.tv_price));
		// Takes the shown total and discount before a refused change, to prove that a failure
		// leaves both untouched.
		String pay = text(R.id.tv_order_total_pay) + " " + text(R.id.tv_order_youhui);
		typeInTop(R.id.et_new_price, ".");
		clickInTop(R.id.btn_commit);
		// "." passes the panel but is refused with 修改失败, and the classroom detail screen stays on
		// top.
		waitFor("refused", () -> "修改失败".equals(lastToast()) && top() instanceof ClassroomOrderFragment);
		assertEquals(pay, text(R.id.tv_order_total_pay) + " " + text(R.id.tv_order_youhui));
		click(R.id.btn_order_modify_price);
		waitForTop(OrderMoreGaijiaFloatFragment.class);
		typeInTop(R.id.et_new_price, "280");
		clickInTop(R.id.btn_commit);
		waitFor("back on the detail", () -> "修改成功".equals(lastToast()) && top() instanceof ClassroomOrderFragment);
		// The original 300.00 minus the new 280 gives a discount of 20.0. The detail screen shows
		// the typed "280", while the list row shows "280.00".
		assertEquals("280 20.0", text(R.id.tv_order_total_pay) + " " + text(R.id.tv_order_youhui));
		click(R.id.action_back);
		waitFor("list shows it", () -> top() instanceof MoreOrderFragment && rowText("YX201606200003").contains("280.00"));
	}

	/**
	 * The commit goes out through sentThenLeft for the price endpoint. The success toast must
	 * still appear, and once the answers have arrived the list must be on top.
	 */
	@Test
	public void priceChangedAfterItsPanelWasLeft() {
		openOrders();
		waitFor("rows", () -> row("YX201606200006") != null);
		row("YX201606200006").findViewById(R.id.tv_action_midify_price).performClick();
		waitForTop(OrderMoreGaijiaFloatFragment.class);
		typeInTop(R.id.et_new_price, "600");
		sentThenLeft("/api/getOrderMidifyPriceUrl", () -> clickInTop(R.id.btn_commit));
		waitFor("changed", () -> "修改成功".equals(lastToast()));
		letAnswersArrive();
		assertTrue(top() instanceof MoreOrderFragment);
	}

	/**
	 * An empty cause is turned back by the panel. Two spaces pass the panel, and the server
	 * refuses them with the same message while the order stays unpaid. A real cause then sets
	 * orders_state 7 and moves the order from the unpaid tab to the cancelled tab, whose detail
	 * screen shows the cause.
	 */
	@Test
	public void closeUnpaidOrderWithCause() {
		openOrders();
		waitFor("rows", () -> row("YX201606200004") != null);
		row("YX201606200004").findViewById(R.id.tv_action_close).performClick();
		waitForTop(OrderMoreGuanbidindanFloatFragment.class);
		clickInTop(R.id.btn_commit);
		assertEquals("请输入关闭理由", lastToast());
		typeInTop(R.id.et_input, "  ");
		// Clears the earlier toast so that the identical second toast has to be new before the
		// wait can pass.
		ShadowToast.reset();
		clickInTop(R.id.btn_commit);
		waitFor("refused by the server", () -> top() instanceof MoreOrderFragment && "请输入关闭理由".equals(lastToast()));
		assertEquals("1", order("9004", "orders_type"));
		row("YX201606200004").findViewById(R.id.tv_action_close).performClick();
		waitForTop(OrderMoreGuanbidindanFloatFragment.class);
		typeInTop(R.id.et_input, "买家要求改期");
		clickInTop(R.id.btn_commit);
		waitFor("closed", () -> "关闭成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		// rows() > 0 shows that the list reloaded rather than merely emptied.
		waitFor("row gone", () -> row("YX201606200004") == null && rows() > 0);
		assertEquals("7", order("9004", "orders_state"));
		click(R.id.rb_order_cancled);
		waitFor("in cancelled tab", () -> row("YX201606200004") != null);
		clickRow("YX201606200004");
		waitForTop(CourseOrderFragment.class);
		assertTrue(screenText().contains("关闭原因") && screenText().contains("买家要求改期"));
	}

	/**
	 * Order 9011 has 10 lessons and 0 taken. Blank input is refused as a bad format, 11 as above
	 * the 10 lessons, and 0 because it does not exceed the 0 already taken. Confirming 3 sets
	 * orders_type "3" and moves the order to the started tab with 3 taken.
	 */
	@Test
	public void confirmLessonsTaken() {
		openOrders();
		click(R.id.rb_order_course_not_started);
		waitFor("rows", () -> row("YX201606150011") != null);
		assertTrue(rowText("YX201606150011").contains("共 10 个课时|已上 0 个课时"));
		row("YX201606150011").findViewById(R.id.tv_action).performClick();
		waitForTop(OrderMoreQuerenShangkeFloatFragment.class);
		// Each pair is the input and then the toast it must bring. No wait is needed, because
		// these checks end on the panel before any request.
		for (String[] c : new String[][] {{"", "格式不正确"}, {"11", "超时最大课时数"}, {"0", "不能少于已上的课时"}}) {
			typeInTop(R.id.et_input_keshi, c[0]);
			clickInTop(R.id.btn_commit);
			assertEquals(c[1], lastToast());
		}
		typeInTop(R.id.et_input_keshi, "3");
		clickInTop(R.id.btn_commit);
		waitFor("confirmed", () -> "确认成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		waitFor("left the tab", () -> row("YX201606150011") == null && rows() > 0);
		assertEquals("3", order("9011", "orders_type"));
		click(R.id.rb_order_course_started);
		waitFor("started tab", () -> row("YX201606150011") != null);
		assertTrue(rowText("YX201606150011").contains("共 10 个课时|已上 3 个课时"));
	}

	/**
	 * The first confirmation gets an HTML page (网络异常) and the second a token refusal. After both,
	 * the commit button stays clickable. The third send goes through sentThenLeft on the same
	 * endpoint and is expected to succeed, leaving the list on top.
	 */
	@Test
	public void refusedConfirmationIsSentAgainThenOutlivesItsPanel() {
		AtomicInteger asked = new AtomicInteger();
		server.reroute("/api/getOrderCourseConfirmUrl", req -> asked.incrementAndGet() == 1
				? Reply.html("<html>502 Bad Gateway</html>") : Reply.error(1001, "token无效"));
		openOrders();
		click(R.id.rb_order_course_not_started);
		waitFor("rows", () -> row("YX201606150011") != null);
		row("YX201606150011").findViewById(R.id.tv_action).performClick();
		waitForTop(OrderMoreQuerenShangkeFloatFragment.class);
		typeInTop(R.id.et_input_keshi, "3");
		clickInTop(R.id.btn_commit);
		waitFor("failure shown", () -> "网络异常".equals(lastToast()));
		clickInTop(R.id.btn_commit);
		waitFor("refusal shown", () -> "token无效".equals(lastToast()));
		assertTrue(root().findViewById(R.id.btn_commit).isClickable());
		sentThenLeft("/api/getOrderCourseConfirmUrl", () -> clickInTop(R.id.btn_commit));
		waitFor("confirmed", () -> "确认成功".equals(lastToast()));
		letAnswersArrive();
		assertTrue(top() instanceof MoreOrderFragment);
	}

	/**
	 * Order 9012 has a pending refund: an empty reason is refused by the panel, and a reason is
	 * stored with refund_state "3". The row then offers 确认上课 again. In the started tab, order
	 * 9023's first action answers its refund, and agreeing sets orders_state "10" and moves it to
	 * the cancelled tab with a refund time.
	 */
	@Test
	public void answerRefundRequests() {
		openOrders();
		click(R.id.rb_order_course_not_started);
		waitFor("rows", () -> row("YX201606150012") != null);
		assertTrue(rowText("YX201606150012").contains("申请退款时间:2016-06-18 16:40:00"));
		row("YX201606150012").findViewById(R.id.tv_action).performClick();
		waitForTop(OrderMoreShenqingTuikuanFloatFragment.class);
		clickInTop(R.id.btn_jujue);
		assertEquals("拒绝理由不能空", lastToast());
		typeInTop(R.id.et_reason, "已上过两节课");
		clickInTop(R.id.btn_jujue);
		waitFor("refused", () -> "处理成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		assertEquals("3", order("9012", "refund_state"));
		assertEquals("已上过两节课", order("9012", "refund_refuse_cause"));
		// no refund pending any more: the one-to-one order can be confirmed again
		waitFor("row shows confirm", () -> rowText("YX201606150012").contains("确认上课"));

		click(R.id.rb_order_course_started);
		waitFor("started tab", () -> row("YX201605250023") != null);
		View action = row("YX201605250023").findViewById(R.id.btn_order_action1);
		assertEquals(View.VISIBLE, action.getVisibility());
		assertEquals("处理买家退款请求", ((TextView) action).getText().toString());
		action.performClick();
		waitForTop(OrderMoreShenqingTuikuanFloatFragment.class);
		clickInTop(R.id.btn_agree);
		waitFor("agreed", () -> "处理成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		waitFor("row gone", () -> row("YX201605250023") == null && rows() > 0);
		assertEquals("10", order("9023", "orders_state"));
		click(R.id.rb_order_cancled);
		// rowText is checked for null before contains, because it stays null until the cancelled
		// list holds the order.
		waitFor("refunded", () -> rowText("YX201605250023") != null && rowText("YX201605250023").contains("退款时间:"));
	}

	/**
	 * Order 9022 has 2 confirmed lessons and a refusal from the buyer. Its first action shows the
	 * buyer's reason, and its second confirms again. Confirming 3 clears is_refuse_confirm to "0".
	 */
	@Test
	public void readBuyersRefusalReason() {
		openOrders();
		click(R.id.rb_order_course_started);
		waitFor("rows", () -> row("YX201605210022") != null);
		assertTrue(rowText("YX201605210022").contains("已上 2 个课时"));
		row("YX201605210022").findViewById(R.id.btn_order_action1).performClick();
		waitForTop(OrderMoreShowReasonFloatFragment.class);
		assertEquals("拒绝理由", textInTop(R.id.tv_title));
		assertEquals("买家拒绝详细理由", textInTop(R.id.tv_message));
		assertEquals("第4节课老师请假，实际只上了3节", textInTop(R.id.tv_order_reason));
		clickInTop(R.id.btn_commit);
		waitForTop(MoreOrderFragment.class);
		// the refused confirmation can be made again, from the confirmed count up
		row("YX201605210022").findViewById(R.id.btn_order_action2).performClick();
		waitForTop(OrderMoreQuerenShangkeFloatFragment.class);
		typeInTop(R.id.et_input_keshi, "3");
		clickInTop(R.id.btn_commit);
		waitFor("confirmed", () -> "确认成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		assertEquals("0", order("9022", "is_refuse_confirm"));
		waitFor("row", () -> rowText("YX201605210022").contains("已上 3 个课时"));
	}

	/**
	 * Order 9033 is already commented, so its action reads 已评价 and is disabled. Commenting on 9031
	 * sets is_comment, stores a comment from uid 1002 to 2009 with overall 1, and then disables
	 * that row's action too.
	 */
	@Test
	public void commentOnFinishedOrder() {
		openOrders();
		click(R.id.rb_order_finished);
		waitFor("rows", () -> row("YX201603150033") != null);
		TextView done = (TextView) row("YX201603150033").findViewById(R.id.tv_action);
		assertTrue("已评价".equals(done.getText().toString()) && !done.isEnabled());
		row("YX201604100031").findViewById(R.id.tv_action).performClick();
		CommentEditFragment edit = waitForTop(CommentEditFragment.class);
		assertEquals("周小舟", ((TextView) edit.getView().findViewById(R.id.tv_name)).getText().toString());
		type(R.id.et_pingjia, "练琴认真，进步明显");
		click(R.id.bt_save);
		waitFor("saved", () -> "保存成功".equals(lastToast()) && top() instanceof MoreOrderFragment);
		assertEquals("1", order("9031", "is_comment"));
		JsonObject c = server.store().find("comments", "orders_id", "9031");
		// The three fields are joined into one string, so a single assertion shows all of them
		// when it fails.
		assertEquals("1002>2009 1", Store.str(c, "from_uid") + ">" + Store.str(c, "to_uid") + " " + Store.str(c, "overall"));
		waitFor("row shows it", () -> {
			TextView t = (TextView) row("YX201604100031").findViewById(R.id.tv_action);
			return "已评价".equals(t.getText().toString()) && !t.isEnabled();
		});
	}

	/**
	 * Runs the same close flow from a course detail (9002) and a classroom detail (9003). The
	 * detail wait accepts either class. After closing, only the panel's absence is checked, and
	 * back must return to a list without the order.
	 */
	@Test
	public void closeFromDetailScreens() {
		openOrders();
		for (String[] o : new String[][] {{"9002", "YX201606200002"}, {"9003", "YX201606200003"}}) {
			waitFor("row " + o[1], () -> row(o[1]) != null);
			clickRow(o[1]);
			waitFor("detail", () -> top() instanceof CourseOrderFragment || top() instanceof ClassroomOrderFragment);
			click(R.id.btn_order_close);
			waitForTop(OrderMoreGuanbidindanFloatFragment.class);
			typeInTop(R.id.et_input, "买家要求改期");
			clickInTop(R.id.btn_commit);
			waitFor("closed", () -> "关闭成功".equals(lastToast()) && !(top() instanceof OrderMoreGuanbidindanFloatFragment));
			// Clears the toast so the next round's 关闭成功 wait cannot pass on this round's toast.
			ShadowToast.reset();
			assertEquals("7 买家要求改期", order(o[0], "orders_state") + " " + order(o[0], "over_reason"));
			click(R.id.action_back);
			waitFor("list without it", () -> top() instanceof MoreOrderFragment && row(o[1]) == null && rows() > 0);
		}
		click(R.id.rb_order_cancled);
		// String.valueOf turns a missing row's null into "null", so the condition is false instead
		// of throwing.
		waitFor("both closed", () -> String.valueOf(rowText("YX201606200002")).contains("关闭时间:")
				&& String.valueOf(rowText("YX201606200003")).contains("关闭时间:"));
	}

	// --- helpers ---

	private void openOrders() {
		// Opens from the More menu's order item and waits until the order list is the top
		// fragment.
		openMore(R.id.vg_more_menu_item_order);
		waitForTop(MoreOrderFragment.class);
	}

	/** Orders of the signed-in institution in a tab whose name, sn or buyer holds the keyword. */
	private int count(String type, String keyword) {
		int n = 0;
		// Only orders sold by uid 1002 count. The three fields are joined before matching, so a
		// keyword that straddles two of them also matches.
		for (JsonObject o : server.store().findAll("orders", "seller_uid", "1002")) {
			if (type.equals(Store.str(o, "orders_type"))
					&& (Store.str(o, "orders_name") + Store.str(o, "orders_sn") + Store.str(o, "buyer_name")).contains(keyword)) n++;
		}
		return n;
	}

	private String order(String id, String field) {
		// Reads one field of the stored order with that orders_id, as a string.
		return Store.str(server.store().find("orders", "orders_id", id), field);
	}

	/** The view of the screen or panel on top. */
	private View root() {
		// top() is the topmost screen or panel, so a panel over a detail screen is read from the
		// panel's own view.
		return top().getView();
	}

	private String textInTop(int id) {
		return ((TextView) root().findViewById(id)).getText().toString();
	}

	private void clickInTop(int id) {
		// Idling the main looper runs the click's posted work, so a toast from a check on the
		// panel can be read right after.
		root().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sets the text directly, without key events, so it replaces whatever the field held.
	 */
	private void typeInTop(int id, String s) {
		((TextView) root().findViewById(id)).setText(s);
	}

	private ListView list() {
		// Always taken from the MoreOrderFragment, even while a detail or panel is on top.
		return (ListView) orders().getView().findViewById(R.id.listview);
	}

	private MoreOrderFragment orders() {
		// Searches all fragments of the activity's manager, not only the top one. If the list
		// screen is gone, the test fails.
		for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof MoreOrderFragment) return (MoreOrderFragment) f;
		}
		throw new AssertionError("no MoreOrderFragment");
	}

	private int rows() {
		// Counts the adapter's loaded items, not the rows laid out on screen.
		return list().getAdapter().getCount();
	}

	/** The row of the order with this sn, scrolled into view, or null when the list does not hold it. */
	private View row(String sn) {
		ListView l = list();
		for (int i = 0; i < l.getCount(); i++) {
			// Items are Order beans matched by sn. The row's view is its child at position minus
			// first visible position: position 7 with row 5 first visible gives child 2.
			if (sn.equals(((Order) l.getItemAtPosition(i)).getOrdersSn())) {
				l.setSelection(i);
				// Runs the layout that setSelection requests, so the child lookup sees the
				// scrolled list.
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				return l.getChildAt(i - l.getFirstVisiblePosition());
			}
		}
		return null;
	}

	private String rowText(String sn) {
		View r = row(sn);
		// Stays null when the list has no such order, so callers can wait for a row to appear or
		// go.
		return r == null ? null : visibleTexts(r);
	}

	private void clickRow(String sn) {
		View r = row(sn);
		ListView l = list();
		// Some row layouts carry their own click listener. Others go through the ListView's item
		// click, with the position and id worked out from the row view.
		if (r.hasOnClickListeners()) r.performClick();
		else l.performItemClick(r, l.getPositionForView(r), l.getItemIdAtPosition(l.getPositionForView(r)));
		ShadowLooper.idleMainLooper();
	}
}
