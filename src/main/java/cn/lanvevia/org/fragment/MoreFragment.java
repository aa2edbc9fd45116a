package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.art.ArtManagementFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.YXBaseFragment;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.activity.ChatAllHistoryFragment;

/**
 * 更多控制器
 *
 */
public class MoreFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {

	private static final String TAG = MoreFragment.class.getSimpleName();

	private View viewLayout;
	private RelativeLayout vg_show_message;
	private TextView unreadMsgNumberTextView;

	public MoreFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is kept and reused when the fragment's view is recreated, so menu
		// setup runs only once.
		if (viewLayout == null) {
			viewLayout = inflater.inflate(R.layout.activity_more, container, false);
			// Each row pairs a menu item's view id with its icon. titles is matched by index, so
			// both arrays must keep the same length and order.
			int[][] itemIds = new int[][] {{R.id.vg_more_menu_item_yishuquan, R.drawable.mor_friendscircle},
					{ R.id.vg_more_menu_item_pingjia, R.drawable.more_evaluate },
					{ R.id.vg_more_menu_item_qianbao, R.drawable.mor_walter },
					{ R.id.vg_more_menu_item_order, R.drawable.more_order },
					{ R.id.vg_more_menu_item_student, R.drawable.more_student },
					{ R.id.vg_more_menu_item_setting, R.drawable.mor_setting }};
			String[] titles = new String[] {"艺术圈管理", "评价", "钱包", "订单管理", "学生管理", "设置"};

			for (int i = 0; i < itemIds.length; i++) {
				View view = viewLayout.findViewById(itemIds[i][0]);
				
				((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(itemIds[i][1]);
				((TextView) view.findViewById(R.id.tv_name)).setText(titles[i]);
				view.setOnClickListener(this);
			}
			
			initTitleBar();

		} else {
			// A reused view is still attached to its old parent. It must be detached first, or
			// adding it to the new container throws.
			ViewGroup vp = (ViewGroup) viewLayout.getParent();
			if (vp != null) {
				vp.removeView(viewLayout);
			}
		}

		// These lookups run on every call, so the fields are set on both the fresh and the reused
		// path.
		vg_show_message = (RelativeLayout) viewLayout.findViewById(R.id.vg_show_message);
		vg_show_message.setOnClickListener(this);
		unreadMsgNumberTextView = (TextView) vg_show_message.findViewById(R.id.unread_msg_number);

		return viewLayout;
	}

	@Override
	public void setSelectedFragment(YXBaseFragment selectedFragment) {

	}


	@Override
	public void initTitleBar() {
		ImageView action_back = (ImageView) viewLayout.findViewById(R.id.action_back);
		TextView action_title = (TextView) viewLayout.findViewById(R.id.action_title);
		action_back.setVisibility(View.GONE);
		action_title.setText("更多管理");
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onClick(View v) {

		KeyBoardUtils.dismissSoftKeyboard(getActivity());

		if (NetWorkHelper.breakViewClick(v)) {
			return;
		}

		Fragment fragment = null;
		switch (v.getId()) {
			case R.id.vg_show_message:
				fragment = new ChatAllHistoryFragment();
				break;

			case R.id.vg_more_menu_item_yishuquan:
				fragment = new ArtManagementFragment();
				break;

			case R.id.vg_more_menu_item_pingjia:
				fragment = new CommentContainerFragment();
				break;
				
			case R.id.vg_more_menu_item_qianbao:
				fragment = new WalletMore();
				break;
			case R.id.vg_more_menu_item_order:
				fragment = new MoreOrderFragment();
				break;
			case R.id.vg_more_menu_item_student:
				fragment = new MoreStudentManagerFragment();
				break;
	
			case R.id.vg_more_menu_item_setting:
				fragment = new SettingFragment();
				break;

			case R.id.action_back:
				getFragmentManager().popBackStack();
				break;

			default:
				break;
		}
		// Only menu items set a fragment. It replaces the whole content area and is added to the
		// back stack under TAG, so Back returns here.
		if (fragment != null) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment).addToBackStack(TAG).commit();
		}
	}

	/**
	 * 更新消息未读数量
	 */
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		updateUnreadMessageNumber();
	}

	@Override
		public void onResume() {
			super.onResume();
			
			updateUnreadMessageNumber();
		}

	/**
	 * Runs from both onResume and onHiddenChanged. It toggles the badge's visibility only; the
	 * count is never written into it.
	 */
	private void updateUnreadMessageNumber() {
		if (EMChatManager.getInstance().getUnreadMsgsCount() > 0) {
			unreadMsgNumberTextView.setVisibility(View.VISIBLE);
		} else {
			unreadMsgNumberTextView.setVisibility(View.GONE);
		}
	}
}
