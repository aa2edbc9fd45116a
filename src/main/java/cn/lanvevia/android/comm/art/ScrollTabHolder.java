/*
 * Tab lists use it to report scrolling and header moves with their fragment id, and are asked
 * through it to align their scroll.
 */
package cn.lanvevia.android.comm.art;

import android.widget.AbsListView;

public interface ScrollTabHolder {

	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount,int fragmentid);
	void onHeaderScroll(boolean isRefreashing,int y,int fragmentid);
	void adjustScroll(int scrollHeight);
	
}
