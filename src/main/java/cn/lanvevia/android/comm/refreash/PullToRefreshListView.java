/*
 * Supplies PullToRefreshBase with a ListView and the two checks that decide when a drag pulls the
 * header or footer instead of scrolling the list. The setters hand their arguments on to the inner
 * list. Header and footer movement reported by the base class goes on to one optional listener.
 */
package cn.lanvevia.android.comm.refreash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView; list attributes given in XML (divider, etc.) go to the list.
 * By default both directions may be pulled: down to reload, up to load the next page.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	/** Told how far the header or footer is pulled in; istop is true for the header. */
	public interface OnHeaderScrollListener {
		void onHeaderScroll(boolean isRefreashing, boolean istop, int value);
	}

	private OnHeaderScrollListener onHeaderScrollListener;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Passing attrs here is how list attributes from XML reach the ListView, and the id lets
		// other code find it as android.R.id.list.
		ListView listView = new ListView(context, attrs);
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		// A list with no adapter or no rows counts as being at its top, so a pull down works at
		// once.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (listView.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = listView.getChildAt(0);
		// Position 0 being visible is not enough: its row must also start at or below the top
		// padding, so a first row scrolled to top -5 with padding 0 gives false.
		return first != null && first.getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		// The last adapter position must be visible, and the last child's bottom must lie within
		// the list height minus the bottom padding.
		if (listView.getLastVisiblePosition() < listView.getCount() - 1) {
			return false;
		}
		View last = listView.getChildAt(listView.getChildCount() - 1);
		return last != null && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnHeaderScrollListener(OnHeaderScrollListener listener) {
		this.onHeaderScrollListener = listener;
	}

	@Override
	protected void onHeaderScroll(boolean refreshing, boolean top, int value) {
		// With no listener set, the movement is simply not reported.
		if (onHeaderScrollListener != null) {
			onHeaderScrollListener.onHeaderScroll(refreshing, top, value);
		}
	}
}
