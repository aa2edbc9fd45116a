/*
 * Hosts two child fragments in one container, with a two-tab bar that switches between them: a
 * ScheduleFragment built from the classroom sheet URLs, and ClassroomManageFragment. Both children
 * are created in onAttach and added on first view creation with the schedule visible. onClick
 * swaps them and recolors the tabs. The inflated view is kept in a field and reused across
 * onCreateView calls.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXBaseFragment;

public class ClassroomFragment extends YXBaseFragment implements View.OnClickListener {

    private View view;
    private Fragment guanli_fragment;
    private ScheduleFragment mScheduleFragment;

    @Override
    public void onAttach(Activity activity) {
        // New child instances are created on every attach, before the superclass attach runs.
        guanli_fragment = new ClassroomManageFragment();
        mScheduleFragment = ScheduleFragment.newInstance(CompressUrl.getClassRoomSheet(), CompressUrl.getClassRoomSheetList(), true);
        super.onAttach(activity);

    }

    public static final String TAG = ClassroomFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and the children are added only once; later calls return the
        // cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_classroom, container, false);

            view.findViewById(R.id.vg_class_chuzumingxi).setOnClickListener(this);
            view.findViewById(R.id.vg_class_guanli).setOnClickListener(this);
            // 初始化标题
            initTitleBar();

            // Passes the header area to the schedule fragment before it is added.
            mScheduleFragment.setRootView(view.findViewById(R.id.rl_head));

            FragmentTransaction tr = getChildFragmentManager().beginTransaction();
            // Both children sit in R.id.content at the same time and only their visibility changes
            // between tabs, so each keeps its state while hidden.
            tr.add(R.id.content, guanli_fragment).add(R.id.content, mScheduleFragment).hide(guanli_fragment).show(mScheduleFragment).commit();
        } else {
            // A cached view may still be attached to its previous container, and a view that has a
            // parent cannot be added to another, so it is detached first.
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
        TextView action_title = (TextView) view.findViewById(R.id.action_title);// 设置标题栏title
        action_title.setText("教室管理");

        ImageView iv = (ImageView) view.findViewById(R.id.action_back);
        iv.setVisibility(View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Selects a tab programmatically through the same path as a tap: 0 selects the
     * vg_class_chuzumingxi tab, any other value the vg_class_guanli tab.
     */
    public void switchTo(int item) {
        if (item == 0) {
            onClick(view.findViewById(R.id.vg_class_chuzumingxi));
        } else {
            onClick(view.findViewById(R.id.vg_class_guanli));
        }
    }

    @Override
    public void onClick(final View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());

        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }
        if (v.getId() == R.id.action_back) {
            getFragmentManager().popBackStack();
            return;
        }

        ImageView icon_chuzumingxi = (ImageView) view.findViewById(R.id.iv_icon_chuzumingxi);
        TextView tv_chuzumingxi = (TextView) view.findViewById(R.id.tv_class_chuzumingxi);

        ImageView iv_icon_guanli = (ImageView) view.findViewById(R.id.iv_icon_guanli);
        TextView tv_jiaoshiguanli = (TextView) view.findViewById(R.id.tv_class_guanli);

        // The tapped tab gets the text_color background, its "_down" icon and white text. The
        // other tab is reset to a white background, its normal icon and darkgray text. Then the
        // matching child is shown and the other hidden.
        switch (v.getId()) {
            case (R.id.vg_class_chuzumingxi):
                v.setBackgroundColor(getResources().getColor(R.color.text_color));
                icon_chuzumingxi.setImageResource(R.drawable.chuzumingxi_down);
                tv_chuzumingxi.setTextColor(getResources().getColor(R.color.white));

                view.findViewById(R.id.vg_class_guanli).setBackgroundColor(Color.WHITE);
                iv_icon_guanli.setImageResource(R.drawable.jiaoshiguanli);
                tv_jiaoshiguanli.setTextColor(getResources().getColor(R.color.darkgray));
                getFragmentManager().beginTransaction().hide(guanli_fragment).show(mScheduleFragment).commit();
                break;
            case (R.id.vg_class_guanli):
                view.findViewById(R.id.vg_class_chuzumingxi).setBackgroundColor(Color.WHITE);
                icon_chuzumingxi.setImageResource(R.drawable.chuzumingxi);
                tv_chuzumingxi.setTextColor(getResources().getColor(R.color.darkgray));

                v.setBackgroundColor(getResources().getColor(R.color.text_color));
                iv_icon_guanli.setImageResource(R.drawable.jiaoshiguanli_down);
                tv_jiaoshiguanli.setTextColor(getResources().getColor(R.color.white));
                getFragmentManager().beginTransaction().hide(mScheduleFragment).show(guanli_fragment).commit();
                break;
        }
    }

}
