package cn.lanvevia.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.lanvevia.org.bean.CommentResp;
import cn.lanvevia.org.bean.WaitCommentEntity;
import cn.lanvevia.org.fragment.CommentBaseFragment;
import cn.lanvevia.org.fragment.CommentContainerFragment;
import cn.lanvevia.org.fragment.CommentEditFragment;
import cn.lanvevia.org.fragment.CommentWaitingFragment;
import cn.lanvevia.standin.Store;

/** Issue 9, comments: More → 评价, received and sent lists, editing, the waiting list. */
public class CommentTest extends AppTestBase {

	@Test
	public void receivedAndSentLists() {
		openComments();
		View rec = list();
		// The list loads asynchronously, so the header count is polled before any other field is
		// read.
		waitFor("received header", () -> text(rec, R.id.tv_comm_people_number).equals("共4个评论"));
		assertEquals("50%好评", text(rec, R.id.tv_comm_));
		// Each tab label is count, newline, grade; 2 + 1 + 1 matches the 4 in the header, and 2 of
		// 4 good gives the 50% above.
		assertEquals("2\n好评|1\n中评|1\n差评", text(rec, R.id.rb_comm_positive) + "|" + text(rec, R.id.rb_comm_neutral) + "|" + text(rec, R.id.rb_comm_negative));
		// The 0.5 delta lets the rating bar round to half stars.
		assertEquals(4.0f, ((RatingBar) rec.findViewById(R.id.ratingbar1)).getRating(), 0.5f);
		// The tip row stays hidden on the received list; the sent list shows it.
		assertEquals(View.GONE, rec.findViewById(R.id.ll_tips).getVisibility());
		assertEquals("李小雨", text(row(rec, "老师很耐心，孩子进步很大"), R.id.tv_user));
		assertEquals(View.GONE, row(rec, "老师很耐心，孩子进步很大").findViewById(R.id.ib_edit).getVisibility());
		// The complaint row is only looked up after switching to the negative tab, since row()
		// searches the current grade tab only.
		rec.findViewById(R.id.rb_comm_negative).performClick();
		assertEquals("差", text(row(rec, "空调坏了，没有及时维修"), R.id.tv_commet_outline));

		click(R.id.vg_fachu_pingjia);
		View sent = list();
		waitFor("sent header", () -> text(sent, R.id.tv_comm_people_number).equals("共2个评论"));
		// The expected number comes from the store through waiting(), so the assertion follows the
		// seeded orders.
		assertEquals("您有" + waiting() + "个待评价", text(sent, R.id.tv_tip));
		View own = row(sent, "学习认真，按时上课");
		assertEquals("李小雨|少儿美术小班课", text(own, R.id.tv_user) + "|" + text(own, R.id.tv_for));
		assertEquals(View.VISIBLE, own.findViewById(R.id.ib_edit).getVisibility());
		// Pulling at the end asks for the next page; with only two comments the server has nothing
		// more, which the toast reports.
		pullListFromItsVeryEnd((ListView) sent.findViewById(R.id.pingjia_list), false);
		waitFor("end of the list", () -> "没有更多数据了".equals(lastToast()));
	}

	@Test
	public void editOwnSentComment() {
		openComments();
		click(R.id.vg_fachu_pingjia);
		View sent = list();
		waitFor("sent rows", () -> row(sent, "学习认真，按时上课") != null);
		row(sent, "学习认真，按时上课").findViewById(R.id.ib_edit).performClick();
		CommentEditFragment edit = waitForTop(CommentEditFragment.class);
		View v = edit.getView();
		assertEquals("李小雨", text(v, R.id.tv_name));
		assertTrue(((RadioButton) v.findViewById(R.id.rb_comm_best)).isChecked());
		// An empty text must be rejected with a toast before any request.
		type(R.id.et_pingjia, "");
		click(R.id.bt_save);
		assertEquals("请输入评论内容", lastToast());
		type(R.id.et_pingjia, "学习认真，作业偶尔拖延");
		click(R.id.rb_comm_well);
		((RatingBar) v.findViewById(R.id.ratingbar_comm2)).setRating(3);
		click(R.id.bt_save);
		waitFor("saved", () -> "保存成功".equals(lastToast()) && top() instanceof CommentContainerFragment);
		JsonObject c = server.store().find("comments", "id", "505");
		// Comment 505 is the record behind the edited row; its grade, rating, flag and text are
		// joined into one string.
		assertEquals("2|3|1|学习认真，作业偶尔拖延", Store.str(c, "overall") + "|" + Store.str(c, "com_two") + "|" + Store.str(c, "is_com") + "|" + Store.str(c, "info"));
		View back = list();
		// The neutral count rising from 1 to 2 shows the edited comment moved to the middle grade.
		waitFor("moved to 中评", () -> text(back, R.id.rb_comm_neutral).equals("2\n中评"));
		back.findViewById(R.id.rb_comm_neutral).performClick();
		assertEquals(View.GONE, row(back, "学习认真，作业偶尔拖延").findViewById(R.id.ib_edit).getVisibility());
	}

	@Test
	public void commentSavedAfterItsScreenWasLeft() {
		openComments();
		click(R.id.vg_fachu_pingjia);
		View sent = list();
		waitFor("sent rows", () -> row(sent, "学习认真，按时上课") != null);
		row(sent, "学习认真，按时上课").findViewById(R.id.ib_edit).performClick();
		waitForTop(CommentEditFragment.class);
		type(R.id.et_pingjia, "按时上课，作业认真");
		click(R.id.bt_save);
		// Back is pressed while the save request is still pending; the save must still complete
		// and toast afterwards.
		activity.onBackPressed(); // before the answer
		waitFor("saved", () -> "保存成功".equals(lastToast()));
		assertTrue(top() instanceof CommentContainerFragment);
		assertEquals("按时上课，作业认真", Store.str(server.store().find("comments", "id", "505"), "info"));
	}

	@Test
	public void writeCommentFromWaitingList() {
		openComments();
		click(R.id.vg_fachu_pingjia);
		int before = waiting();
		waitFor("tips", () -> text(list(), R.id.tv_tip).equals("您有" + before + "个待评价"));
		list().findViewById(R.id.ll_tips).performClick();
		CommentWaitingFragment w = waitForTop(CommentWaitingFragment.class);
		ListView l = (ListView) w.getView().findViewById(R.id.pingjia_list);
		waitFor("waiting rows", () -> l.getCount() == before);
		int pos = -1;
		// pos stays -1 if order 9032 is missing, and the row lookup below then fails.
		for (int i = 0; i < l.getCount(); i++) if ("9032".equals(((WaitCommentEntity) l.getItemAtPosition(i)).id)) pos = i;
		l.setSelection(pos);
		// Idling the looper lets the ListView lay out rows after setSelection; the child index is
		// the position minus the first visible one.
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		View r = l.getChildAt(pos - l.getFirstVisiblePosition());
		assertEquals("王老师|舞蹈教室A", text(r, R.id.tv_name) + "|" + text(r, R.id.tv_order_sn));
		r.findViewById(R.id.btn_comment).performClick();
		CommentEditFragment edit = waitForTop(CommentEditFragment.class);
		assertEquals("王老师", text(edit.getView(), R.id.tv_name));
		type(R.id.et_pingjia, "爱护教室，准时归还");
		click(R.id.bt_save);
		// top() == w checks that the same waiting-list instance is shown again, now one row
		// shorter.
		waitFor("back on the waiting list", () -> "保存成功".equals(lastToast()) && top() == w && l.getCount() == before - 1);
		assertEquals("1", Store.str(server.store().find("orders", "orders_id", "9032"), "is_comment"));
		click(R.id.action_back);
		waitForTop(CommentContainerFragment.class);
		// Both the tip count and the new comment must appear, showing the sent list reloaded on
		// return.
		waitFor("sent list reloaded", () -> text(list(), R.id.tv_tip).equals("您有" + (before - 1) + "个待评价")
				&& row(list(), "爱护教室，准时归还") != null);
	}

	// --- helpers ---

	private void openComments() {
		openMore(R.id.vg_more_menu_item_pingjia);
		waitForTop(CommentContainerFragment.class);
	}

	/** Finished orders of the institution it has not commented on. */
	private int waiting() {
		int n = 0;
		for (JsonObject o : server.store().findAll("orders", "seller_uid", "1002")) {
			// Only orders of type "4" without is_comment "1" are counted, the same rule the tip
			// number is checked against.
			if ("4".equals(Store.str(o, "orders_type")) && !"1".equals(Store.str(o, "is_comment"))) n++;
		}
		return n;
	}

	/** The root view of the shown comment list (received or sent). */
	private View list() {
		for (Fragment f : top().getChildFragmentManager().getFragments()) {
			// Several comment list fragments can be children at once; only the one not hidden is
			// on screen.
			if (f instanceof CommentBaseFragment && !f.isHidden()) return f.getView();
		}
		throw new AssertionError("no comment list shown");
	}

	/** The row of the comment with this text in the list's current grade tab, scrolled into view, or null. */
	private View row(View root, String info) {
		ListView l = (ListView) root.findViewById(R.id.pingjia_list);
		for (int i = 0; i < l.getCount(); i++) {
			if (info.equals(((CommentResp.Comment) l.getItemAtPosition(i)).info)) {
				l.setSelection(i);
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				// getChildAt takes an index among visible children, hence the subtraction of the
				// first visible position.
				return l.getChildAt(i - l.getFirstVisiblePosition());
			}
		}
		return null;
	}
}
