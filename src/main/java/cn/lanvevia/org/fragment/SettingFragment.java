/*
 * Settings page whose click handler routes each row. Back pops this page. Help, feedback and phone
 * change each replace the content area with a new fragment and push a back stack entry named TAG.
 * System messages opens an activity instead. Logout clears the chat session and stored login,
 * empties the back stack and shows the login page.
 */
package cn.lanvevia.org.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;

import com.easemob.chat.EMChatManager;

/**
 * 设置 (More → 设置): opens help, feedback, phone change and system messages, and logs out.
 */
public class SettingFragment extends YXBaseFragment implements View.OnClickListener {

    /**
     * Used as the back stack entry name of the sub-pages opened here.
     */
    private static final String TAG = SettingFragment.class.getSimpleName();

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        initTitleBar();
        view.findViewById(R.id.tv_setting_help).setOnClickListener(this);
        view.findViewById(R.id.tv_setting_yijian).setOnClickListener(this);
        view.findViewById(R.id.tv_setting_phone).setOnClickListener(this);
        view.findViewById(R.id.tv_setting_message).setOnClickListener(this);
        view.findViewById(R.id.bt_setting_logout).setOnClickListener(this);
        return view;
    }

    @Override
    public void initTitleBar() {
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("设置");
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        // Stays null for back, messages and logout, so only the three sub-page cases reach the
        // transaction below.
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.tv_setting_help:
                fragment = new UserHelpFragment();
                break;
            case R.id.tv_setting_yijian:
                fragment = new YiJianFragment();
                break;
            case R.id.tv_setting_phone:
                fragment = new ChangePhoneNumFragment();
                break;
            case R.id.tv_setting_message:
                startActivity(new Intent(getActivity(), SystemMessageActivity.class));
                break;
            case R.id.bt_setting_logout:
                logout();
                break;
            default:
                break;
        }
        if (fragment != null) {
            // Added to the back stack, so pressing back returns to this page.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment).addToBackStack(TAG).commit();
        }
    }

    /**
     * Logs out as LostPassWordActivity does after a reset: chat logout, the stored phone number
     * and uid removed, the whole back stack dropped (the main screen under it kept from showing)
     * and the login screen shown.
     */
    private void logout() {
        // The chat session is ended before the stored login is removed.
        EMChatManager.getInstance().logout();
        SPUtils.remove(YXApplication.getAppContext(), "MOBILE");
        SPUtils.remove(YXApplication.getAppContext(), "UID");
        FragmentManager fragmentManager = getFragmentManager();
        // Detached first, the main screen is not shown again when the back stack is dropped.
        fragmentManager.beginTransaction().detach(fragmentManager.findFragmentByTag(FragmentMainFragment.TAG)).commit();
        // With a null name and INCLUSIVE, every back stack entry is popped.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Not added to the back stack, so back cannot return to settings from the login page.
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, new LoginFragment(), LoginFragment.TAG).commit();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
