/*
 * Lists the tabs of a paged view, each linking a tab index to the fragment class it shows and the
 * string resource for its title; fromTabIndex finds a tab by its index.
 */
package cn.lanvevia.android.comm.adapter;

import android.support.v4.app.Fragment;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.art.FriendDynamicFragment;
import cn.lanvevia.android.comm.art.NeighborhoodDynamicFragment;

public enum PageAdapterTab {
	//@formatter:off
	PAGE_TAB1(0,NeighborhoodDynamicFragment.class,R.string.page_tab1),
	PAGE_TAB2(1,FriendDynamicFragment.class,R.string.page_tab2);
	//@formatter:on

	public final int fragmentId;
	public final int tabIndex;
	public final int resId;
	public final Class<? extends Fragment> clazz;

	private PageAdapterTab(final int tabIndex, final Class<? extends Fragment> clazz,
			final int resid) {
		this.tabIndex = tabIndex;
		this.clazz = clazz;
		this.resId = resid;
		// The fragment id always equals the tab index.
		this.fragmentId = tabIndex;
	}

	/**
	 * Get enum from Tab index
	 * 
	 * @param tabIndex {@link #tabIndex}
	 * @return the matching tab, or null if none matches
	 */
	public static final PageAdapterTab fromTabIndex(final int tabIndex) {
		PageAdapterTab result = null;
		// Scans every constant in order; index 1 gives PAGE_TAB2, and any index other than 0 or 1
		// returns null.
		for (final PageAdapterTab item : values()) {
			if (item.tabIndex == tabIndex) {
				result = item;
				break;
			}
		}
		return result;
	}
}
