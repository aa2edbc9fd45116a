package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXBaseFragment;

/**
 * Holds two child tabs, the class schedule and the one-to-one courses, and switches between them
 * by hiding one and showing the other.
 */
public class CourseTableFragment extends YXBaseFragment implements View.OnClickListener{
	
	private View view;
	
	private ScheduleFragment banke_fragment;
	private Fragment one_fragment;
	
	/**
	 * New child fragments are created on every attach, before the view is built from them; the
	 * view kept from an earlier attach is dropped, so that they are added again.
	 */
	@Override
	public void onAttach(Activity activity) {
		view = null;
		banke_fragment = ScheduleFragment.newInstance(CompressUrl.getLessonSheet(),CompressUrl.getLessonSheetList(),false);
		one_fragment = new CourseOneToOneFragment();
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and reused. On later calls it must first be removed from its
		// old parent, because a view can only have one parent.
		if(view == null){
			view = inflater.inflate(R.layout.fragment_course_table, container,false);
			view.findViewById(R.id.rl_banke).setOnClickListener(this);
			view.findViewById(R.id.rl_onetoone).setOnClickListener(this);
			initTitleBar();
			// This requires the parent fragment's view to exist already, since the schedule child
			// is given the parent's rl_head view.
			banke_fragment.setRootView(getParentFragment().getView().findViewById(R.id.rl_head));
			FragmentTransaction tr = getChildFragmentManager().beginTransaction();
			// Both children are added once into the same container, and the schedule tab starts
			// visible. Tabs switch by hide and show, so each child keeps its state.
			tr.add(R.id.fl_next_content, one_fragment)
				.add(R.id.fl_next_content, banke_fragment)
				.hide(one_fragment).show(banke_fragment).commit();
		} else {
			ViewParent vp = view.getParent();
			if(vp != null) {
				ViewGroup vg = (ViewGroup) vp;
				vg.removeView(view);
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		if(NetWorkHelper.breakViewClick(v)) {
			return;
		}
		// Tab labels are looked up from the cached root view on each click.
		TextView tv_banke = (TextView) view.findViewById(R.id.tv_banke);
		TextView tv_onetoone = (TextView) view.findViewById(R.id.tv_onetoone);
		
		switch (v.getId()) {
		case R.id.rl_banke:
			tv_onetoone.setTextColor(Color.BLACK);
			tv_onetoone.setBackgroundResource(R.drawable.tab_right_state);
			tv_banke.setTextColor(Color.WHITE);
			tv_banke.setBackgroundResource(R.drawable.tab_left_down);
			getFragmentManager().beginTransaction()
				.hide(one_fragment)
				.show(banke_fragment)
				.commit();
			break;
		case R.id.rl_onetoone:
			tv_banke.setTextColor(Color.BLACK);
			tv_banke.setBackgroundResource(R.drawable.tab_left_state);
			tv_onetoone.setTextColor(Color.WHITE);
			tv_onetoone.setBackgroundResource(R.drawable.tab_right_down);
			getFragmentManager().beginTransaction()
				.hide(banke_fragment)
				.show(one_fragment)
				.commit();
			break;
		}
	}

	@Override
	public void initTitleBar() {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
