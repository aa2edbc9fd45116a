package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lanvevia.org.R;
import cn.lanvevia.org.core.YXBaseFragment;

/**
 * The main screen after login: a container for the four tabs and the bottom bar that switches
 * them. Each tab fragment is created the first time it is chosen, added once to the child
 * fragment manager under its own TAG, and from then on only hidden and shown, so the tabs keep
 * their state.
 */
public class FragmentMainFragment extends YXBaseFragment implements View.OnClickListener {

    public static final String TAG = "FragmentMainFragment";

    /** Bottom bar ids, in tab order: 0 首页, 1 课程, 2 教室, 3 更多. */
    private static final int[] TAB_IDS = new int[] {R.id.id_tab_bottom_index, R.id.id_tab_bottom_kecheng,
            R.id.id_tab_bottom_jiaoshi, R.id.id_tab_bottom_more};

    /** MoreFragment keeps its TAG private; its value is the simple class name as here. */
    private static final String[] TAB_TAGS = new String[] {IndexFragment.TAG, CourseFragment.TAG,
            ClassroomFragment.TAG, MoreFragment.class.getSimpleName()};

    private View view;
    /**
     * One slot per tab, null until the tab is created or found by its tag.
     */
    private final Fragment[] tabFragments = new Fragment[TAB_IDS.length];
    /**
     * Kept across view re-creation, so the same tab shows again.
     */
    private int currentIndex = 0;

    public FragmentMainFragment() {
    }

    public static FragmentMainFragment newInstence() {
        return new FragmentMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built again each time this screen comes back from a full-screen page; the
        // tab fragments stay in the child fragment manager and are put back into the container.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        for (int id : TAB_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        initTitleBar();
        // Also restores the selected state of the bottom bar.
        setTabSelection(currentIndex);
        return view;
    }

    @Override
    public void initTitleBar() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the id is read: IndexFragment passes a bare View carrying a tab's id.
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                setTabSelection(i);
                break;
            }
        }
    }

    /**
     * Shows tab index (0 首页, 1 课程, 2 教室, 3 更多) and hides the others.
     */
    public void setTabSelection(int index) {
        // Stored even without a view, so the next onCreateView shows this tab.
        currentIndex = index;
        // Before onCreateView only the bar update is skipped, and the transaction still runs. An
        // index outside 0..3 hides every tab.
        if (view != null) {
            for (int i = 0; i < TAB_IDS.length; i++) {
                view.findViewById(TAB_IDS[i]).setSelected(i == index);
            }
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (tabFragments[i] == null) {
                // After a re-creation the child fragment manager holds the tabs already.
                tabFragments[i] = fm.findFragmentByTag(TAB_TAGS[i]);
            }
            if (i == index) {
                if (tabFragments[i] == null) {
                    tabFragments[i] = createTab(i);
                    // The tag lets findFragmentByTag find the tab again after re-creation.
                    transaction.add(R.id.id_main_content, tabFragments[i], TAB_TAGS[i]);
                } else {
                    transaction.show(tabFragments[i]);
                }
            } else if (tabFragments[i] != null) {
                transaction.hide(tabFragments[i]);
            }
        }
        // Allowing state loss keeps a switch after onSaveInstanceState from throwing, but the
        // switch may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    private Fragment createTab(int index) {
        switch (index) {
            case 1:
                return new CourseFragment();
            case 2:
                return new ClassroomFragment();
            case 3:
                return new MoreFragment();
            // Index 0, 首页.
            default:
                return new IndexFragment();
        }
    }
}
