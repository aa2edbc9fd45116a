/*
 * Measures every row the adapter makes and sets the list's layout height to those rows plus the
 * dividers and the vertical padding, so the list never needs to scroll inside its parent.
 */
package cn.lanvevia.android.comm.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Gives a list inside a scrolling parent the full height of its rows, so it shows them all
 * without scrolling itself.
 */
public class ListViewAutoHight {

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Before layout the width is 0, so rows are measured with an unspecified width; after
        // layout they get at most the list's inner width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight()),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three 100 px rows with 1 px dividers and no padding give
        // 302.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
    }
}
