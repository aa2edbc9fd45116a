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
import cn.lanvevia.org.core.YXBaseFragment;

/**
 * Course screen with two tabs. Both child fragments sit stacked in R.id.content, and switching
 * tabs only hides one and shows the other, so neither loses its state.
 */
public class CourseFragment extends YXBaseFragment implements View.OnClickListener {
    private View view;

    private Fragment kebiao_fragment;
    private Fragment guanli_fragment;

    public static final String TAG = CourseFragment.class.getSimpleName();


    @Override
    public void onAttach(Activity activity) {
        // A fresh pair of child fragments is built on each attach, so they exist before
        // onCreateView adds them; the view kept from an earlier attach is dropped for that.
        view = null;
        guanli_fragment = new CourseManagerFragment();
        kebiao_fragment = new CourseTableFragment();
        super.onAttach(activity);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached. Inflation, listeners and the child transaction run only on
        // the first call. Later calls detach the cached view from its old parent, because a view
        // with a parent cannot be added again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_course, container, false);
            view.findViewById(R.id.vg_order_kechengbao).setOnClickListener(this);
            view.findViewById(R.id.vg_order_fabukecheng).setOnClickListener(this);

            initTitleBar();

            FragmentTransaction tr = getChildFragmentManager().beginTransaction();
            // Both children are added and the table is shown first, which matches the kechengbao
            // tab being the initial selection.
            tr.add(R.id.content, guanli_fragment).add(R.id.content, kebiao_fragment).hide(guanli_fragment).show(kebiao_fragment).commit();
        } else {
            //从父视图中移除view
            ViewParent vp = view.getParent();
            if (null != vp) {
                ViewGroup vg = (ViewGroup) vp;
                vg.removeView(view);
            }
        }
        return view;
    }

    @Override
    public void initTitleBar() {
        ((TextView) view.findViewById(R.id.action_title)).setText("课程管理");
        ((ImageView)view.findViewById(R.id.action_back)).setVisibility(View.GONE);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    public void switchTo(int index){
        // Index 0 selects the table tab and any other value selects the manager tab. Routing
        // through onClick keeps the keyboard and network checks the same as a real tap.
        if (index == 0) onClick(view.findViewById(R.id.vg_order_kechengbao));
        else onClick(view.findViewById(R.id.vg_order_fabukecheng));
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // The keyboard is dismissed even when the click is then dropped by the network check.
        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }
        if (v.getId() ==  R.id.action_back){
            getFragmentManager().popBackStack();
        }else{
            ImageView icon_chuzumingxi = (ImageView) view.findViewById(R.id.iv_icon_kechengbao);
            TextView tv_chuzumingxi = (TextView) view.findViewById(R.id.tv_order_kechengbao);
            ImageView iv_icon_fabukecheng = (ImageView) view.findViewById(R.id.iv_icon_fabukecheng);
            TextView tv_jiaoshiguanli = (TextView) view.findViewById(R.id.tv_order_fabukecheng);
            switch (v.getId()) {
                case R.id.vg_order_kechengbao:
                    // The selected tab gets the text_color background, the "down" icon and white
                    // text. The other tab is reset to white with darkgray text, so each case must
                    // restyle both tabs.
                    v.setBackgroundColor(getResources().getColor(R.color.text_color));
                    icon_chuzumingxi.setImageResource(R.drawable.kechengbiao_down);
                    tv_chuzumingxi.setTextColor(getResources().getColor(R.color.white));

                    view.findViewById(R.id.vg_order_fabukecheng).setBackgroundColor(Color.WHITE);
                    iv_icon_fabukecheng.setImageResource(R.drawable.fabukecheng);
                    tv_jiaoshiguanli.setTextColor(getResources().getColor(R.color.darkgray));

                    getFragmentManager().beginTransaction().hide(guanli_fragment).show(kebiao_fragment).commit();

                    break;
                case R.id.vg_order_fabukecheng:
                    view.findViewById(R.id.vg_order_kechengbao).setBackgroundColor(Color.WHITE);
                    icon_chuzumingxi.setImageResource(R.drawable.kechengbiao);
                    tv_chuzumingxi.setTextColor(getResources().getColor(R.color.darkgray));

                    v.setBackgroundColor(getResources().getColor(R.color.text_color));
                    iv_icon_fabukecheng.setImageResource(R.drawable.fabukecheng_down);
                    tv_jiaoshiguanli.setTextColor(getResources().getColor(R.color.white));

                    getFragmentManager().beginTransaction().hide(kebiao_fragment).show(guanli_fragment).commit();

                    break;
                default:
                    break;
            }
        }
    }
}
