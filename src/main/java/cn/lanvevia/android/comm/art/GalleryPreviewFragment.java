/*
 * Shows a list of images in a full-screen pager with an "index/total" title and an optional delete
 * button. The constructor records the list, start position, title and listener. onCreateView
 * builds the pager once, opens it at the start position and listens for page changes to update the
 * title. Delete hands the current image to the listener together with the pager adapter and the
 * list. Afterwards the title is recomputed from the list size, and an empty list pops the back
 * stack.
 */
package cn.lanvevia.android.comm.art;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.ImageViewPagerAdapter;

import com.ninegridlayout.Image;

import java.util.ArrayList;
import java.util.List;

public class GalleryPreviewFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static final String TAG = GalleryPreviewFragment.class.getSimpleName();

    private String title;
    private TextView tv_title;
    private TextView tv_delete;

    private ViewPager viewPager;
    private ImageViewPagerAdapter adapter;

    private List<? extends Image> list;
    private int position;

    private View viewRoot;

    private boolean showDelete;
    private GalleryFragment.OnPhotoChangeListener listener;

    /**
     * Used by the system when it recreates the fragment: the caller's list and listener are gone
     * then, so it shows no photo and offers no delete.
     */
    public GalleryPreviewFragment() {
        // Position −1 means no start page, so the title shows no counter.
        this(null, null, -1, null, false);
    }

    public GalleryPreviewFragment(String title, List<? extends Image> list,
                                  int position, GalleryFragment.OnPhotoChangeListener listener, boolean showDelete) {
        // A null list becomes an empty list with position −1, so later size() calls work and
        // delete stays blocked.
        if (list == null) {
            list = new ArrayList<>();
            position = -1;
        }
        this.showDelete = showDelete;
        this.list = list;
        this.position = position;
        this.listener = listener;
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_gallery_preview, container, false);
            initTitleBar();
            viewPager = ((ViewPager) viewRoot.findViewById(R.id.vp_fragment_gallery_viewpager));
            adapter = new ImageViewPagerAdapter(getActivity(), list);
            viewPager.setAdapter(adapter);
            // E.g. position 2 in a list of 5 opens the third page and titles it "title（3/5)".
            if (position != -1) {
                viewPager.setCurrentItem(position);
                setTitle(title + "（" + (position + 1) + "/" + list.size() + ")");
            } else {
                setTitle(title);
            }
            viewPager.setOnPageChangeListener(this);
        } else {
            ViewGroup vg = (ViewGroup) viewRoot.getParent();
            if (vg != null) {
                vg.removeView(viewRoot);
            }
        }
        return viewRoot;
    }

    public void initTitleBar() {
        viewRoot.findViewById(R.id.action_back).setOnClickListener(this);
        tv_title = (TextView) viewRoot.findViewById(R.id.action_title);
        tv_delete = (TextView) viewRoot.findViewById(R.id.action_next);
        // The delete button is wired only when showDelete is set, and the no-arg constructor
        // passes false.
        if (showDelete) {
            tv_delete.setVisibility(View.VISIBLE);
            tv_delete.setText("删除");
            tv_delete.setOnClickListener(this);
        }
    }

    public void setTitle(CharSequence cs) {
        tv_title.setText(cs);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_back) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else if (v.getId() == R.id.action_next && list.size() > 0) {
            // With no photo left (or none given) there is nothing to delete.
            delete();
            viewPager.invalidate();
        }
    }

    /**
     * Reads the current page, lets the listener act on it, then recomputes the title from the
     * pager's current item and the list size after the call; if the list is now empty, the preview
     * closes.
     */
    private synchronized void delete() {
        int pos = viewPager.getCurrentItem();
        listener.onPhotoDelete(adapter, pos, list, list.get(pos));
        int index = viewPager.getCurrentItem() + 1;
        if (list.size() == 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            setTitle(title + "(" + index + "/" + list.size() + ")");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // With no images left, position becomes −1, so the title reads "(0/0)".
        if (list.size() == 0) {
            position = -1;
        }
        setTitle(title + "(" + (position + 1) + "/" + list.size() + ")");
    }
}
