/*
 * Shows a list of photos in a swipeable pager under a title bar with a back button, a delete
 * button and a "(current/total)" counter. The constructor stores the title, list and start
 * position in the arguments, and onCreate reads them back into fields before onCreateView builds
 * the pager on them. Deleting is handed to the listener together with the adapter, the index, the
 * list and the photo at that index. After each delete and each page change the counter is rebuilt
 * from the pager's current item and the list's size.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.org.R;
import cn.lanvevia.org.adapter.ImageViewPagerAdapter;
import cn.lanvevia.org.bean.Photo;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 图像预览
 */
public class GalleryPreviewFragment extends YXBaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static final String TAG = GalleryPreviewFragment.class.getSimpleName();
	/**
	 * Holds the last "nothing more" toast so a repeated delete press on an empty list can cancel
	 * it before showing a new one. It starts out empty, so the first get() returns null.
	 */
	private WeakReference<Toast> toastWeakReference = new WeakReference<>(null);
	private List<Photo> list;
	private int position;
	private ViewPager viewPager;
	private ImageViewPagerAdapter adapter;
	private GalleryFragment.OnPhotoChangeListener listener;

	/** For the system to re-create the fragment; the values come back from its arguments. */
	public GalleryPreviewFragment() {
	}

	/**
	 * A null list is replaced by an empty one and the position set to -1, the marker onCreateView
	 * uses to show the title without a counter. The values are kept in the arguments.
	 */
	public GalleryPreviewFragment(String title, List<Photo> list, int defaultPosition, GalleryFragment.OnPhotoChangeListener listener) {
		if (list == null) {
			list = new ArrayList<>();
			defaultPosition = -1;
		}
		Bundle args = new Bundle();
		args.putSerializable("list", (Serializable) list);
		args.putInt("position", defaultPosition);
		args.putString("title", title);
		setArguments(args);
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list comes back as the Serializable stored by the constructor, so this cast is
		// unchecked.
		list = (List<Photo>) getArguments().getSerializable("list");
		position = getArguments().getInt("position");
		title = getArguments().getString("title");
	}

	/**
	 * 标题头，加载列表数据、索引头
	 */
	private TextView tv_title;
	private String title;
	private TextView tv_delete;

	private View viewRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is inflated only once and kept. On later calls the same view is detached from
		// its old parent before it is returned, because a view cannot be added to a second parent.
		if (viewRoot == null) {
			viewRoot = inflater.inflate(R.layout.fragment_gallery_preview, container, false);

			initTitleBar();
			viewPager = (ViewPager) viewRoot.findViewById(R.id.vp_fragment_gallery_viewpager);
			adapter = new ImageViewPagerAdapter(YXApplication.getAppContext(), list);
			viewPager.setAdapter(adapter);
			// -1 means no counter is shown. For example, position 2 in a list of 5 gives the title
			// followed by "（3/5)" and opens on the third page.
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

	@Override
	public void initTitleBar() {
		viewRoot.findViewById(R.id.action_back).setOnClickListener(this);
		tv_title = (TextView) viewRoot.findViewById(R.id.action_title);
		tv_delete = (TextView) viewRoot.findViewById(R.id.action_next);
		tv_delete.setVisibility(View.VISIBLE);
		tv_delete.setText("删除");
		tv_delete.setOnClickListener(this);
	}

	public void setTitle(CharSequence cs) {
		tv_title.setText(cs);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * 按钮处理
	 *
	 * @param v 视图
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_back:      // 返回
				getFragmentManager().popBackStack();
				break;
			case R.id.action_next:        // 删除
				delete();
				// Redraws the pager after the listener has acted on the list.
				viewPager.invalidate();
				break;
			default:
				break;
		}
	}

	private synchronized void delete() {
		// The index is read before the listener runs, so the photo passed to it is the one on
		// screen.
		int pos = viewPager.getCurrentItem();
		if (list.size() == 0) {
			if (toastWeakReference != null) {
				Toast toast = toastWeakReference.get();
				if (toast != null) {
					toast.cancel();
				}
			}
			Toast toast = Toast.makeText(YXApplication.getAppContext(), "没有更多内容", Toast.LENGTH_SHORT);
			toastWeakReference = new WeakReference<>(toast);
			toast.show();
		} else {
			listener.onPhotoDelete(adapter, pos, list, list.get(pos));

			// 删除后按当前位置和剩余条目数更新标题
			int i = viewPager.getCurrentItem() + 1;
			int preLength = list.size();
			if (preLength == 0)
				i = 0;
			setTitle(title + "(" + i + "/" + preLength + ")");
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// With an empty list the position becomes -1, so the counter shows "(0/0)". Otherwise,
		// selecting index 1 of 4 shows "(2/4)".
		if (list.size() == 0) {
			position = -1;
		}

		setTitle(title + "(" + (position + 1) + "/" + list.size() + ")");
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
