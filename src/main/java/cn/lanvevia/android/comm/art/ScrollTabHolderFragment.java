package cn.lanvevia.android.comm.art;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * Base of the pages of a tab holder (PageAdapterTab: NeighborhoodDynamicFragment,
 * FriendDynamicFragment). A page forwards its list's scrolling to scrollTabHolder, tagged with its
 * fragment id; it is itself a ScrollTabHolder only for adjustScroll, which each page implements.
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

    /** The screen holding the tabs; null until set, and then the pages forward nothing. */
    protected ScrollTabHolder scrollTabHolder;

    private int fragmentId;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.scrollTabHolder = scrollTabHolder;
    }

    public void setFragmentId(int fragmentId) {
        this.fragmentId = fragmentId;
    }

    public int getFragmentId() {
        return fragmentId;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int fragmentid) {
    }

    @Override
    public void onHeaderScroll(boolean isRefreashing, int y, int fragmentid) {
    }
}
