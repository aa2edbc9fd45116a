/*
 * Hosts the organization's received and sent comment lists as two child fragments in one container
 * and switches between them with two header tabs. onAttach creates both lists. onCreateView
 * inflates the layout only once, adds both children and shows the received list; later calls reuse
 * the cached view. A click either pops the back stack or restyles the two tabs and swaps which
 * child is visible.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.YXBaseFragment;

/** 机构端评价容器 */
public class CommentContainerFragment extends YXBaseFragment implements View.OnClickListener {
	private Fragment mPingJiaRecFragment;
	private Fragment mPingJiaSendFragment;
	private View view;

	@Override
	public void onAttach(Activity activity) {
		 // Created here so they exist before onCreateView adds them to the child manager.
		 mPingJiaRecFragment=CommentBaseFragment.newInstance(CommentBaseFragment.CommentTag.ORG_REC);
	     mPingJiaSendFragment=CommentBaseFragment.newInstance(CommentBaseFragment.CommentTag.ORG_SEND);
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept across view recreation, so the children are added only when it is
		// first inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_pingjia, container, false);
			
			// 点击监听
			view.findViewById(R.id.vg_shoudao_pingjia).setOnClickListener(this);
			view.findViewById(R.id.vg_fachu_pingjia).setOnClickListener(this);
			
			initTitleBar();

			FragmentTransaction tr = getChildFragmentManager().beginTransaction();
			// Both children go into the same container with the sent list hidden, so switching
			// tabs only toggles visibility and each list keeps what it has loaded.
			tr.add(R.id.content, mPingJiaRecFragment)
					.add(R.id.content, mPingJiaSendFragment).hide(mPingJiaSendFragment)
					.show(mPingJiaRecFragment).commit();
		} else {
			// A reused view may still be attached to its old container; it must be removed, or
			// Android throws when the new container adds a child that already has a parent.
			ViewParent vp = view.getParent();
			if (vp != null) {
				ViewGroup vg = (ViewGroup) vp;
				vg.removeView(view);
			}
		}

		return view;
	}

	@Override
	public void initTitleBar() {
		((TextView) view.findViewById(R.id.action_title)).setText("评价");
		//返回按钮的点击
		ImageView iv_back = (ImageView) view.findViewById(R.id.action_back);
		iv_back.setOnClickListener(this);
	}

	@Override
	public boolean onBackPressed() {
		// Returns false, so this fragment does not consume Back.
		return false;
	}

	@Override
	public void onClick(View v) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		if(NetWorkHelper.breakViewClick(view)){
			return;
		}
		
		if(v.getId() == R.id.action_back){
			getFragmentManager().popBackStack();
		}else{
    		TextView tv_shoudao_pingjia = (TextView) view.findViewById(R.id.tv_shoudao_pingjia);
    		TextView tv_fachu_pingjia = (TextView) view.findViewById(R.id.tv_fachu_pingjia);
    		
    		switch (v.getId()) {
    		case R.id.vg_shoudao_pingjia:
    			// The chosen tab gets the checked background and white text, and the other tab
    			// gets the unchecked background and dark gray text.
    			v.setBackgroundColor(getResources().getColor(R.color.comment_head_bg_checked));
    			//textview
    			tv_shoudao_pingjia.setTextColor(getResources().getColor(R.color.white));
    			
    			view.findViewById(R.id.vg_fachu_pingjia).setBackgroundColor(getResources().getColor(R.color.comment_head_bg_unchecked));
    			tv_fachu_pingjia.setTextColor(getResources().getColor(R.color.darkgray));
    			
    			// Only visibility changes, so neither list is recreated or reloaded.
    			getChildFragmentManager().beginTransaction().hide(mPingJiaSendFragment).show(mPingJiaRecFragment).commit();
    			break;
    		case R.id.vg_fachu_pingjia:
    			view.findViewById(R.id.vg_shoudao_pingjia).setBackgroundColor(getResources().getColor(R.color.comment_head_bg_unchecked));
    			tv_shoudao_pingjia.setTextColor(getResources().getColor(R.color.darkgray));
    			
    			v.setBackgroundColor(getResources().getColor(R.color.comment_head_bg_checked));
    			tv_fachu_pingjia.setTextColor(getResources().getColor(R.color.white));
    			
    			getChildFragmentManager().beginTransaction().hide(mPingJiaRecFragment).show(mPingJiaSendFragment).commit();
    			break;
    
    		default:
    			break;
    		}
		}
	}

}
