/*
 * Shows a help menu in which the title-bar back button, five help entries and a call button all go
 * through one onClick. Each help entry replaces android.R.id.content with a HelpWebViewFragment
 * given a title and a URL, and adds that change to the back stack so that going back returns here.
 * The back button pops the fragment back stack, and the call button starts ACTION_CALL with
 * CompressUrl.phoneNum. onBackPressed takes no action on Back.
 */
package cn.lanvevia.org.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXBaseFragment;

public class UserHelpFragment extends YXBaseFragment implements BackHandledInterface,View.OnClickListener{

    private View view;
    private ImageView action_back;
    private TextView tv_goumai_course;
    private TextView tv_tuikuan;
    private TextView tv_pingjia;
    private TextView tv_yishuquan;
    private TextView tv_wenti;
    private Button bt_phone;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root is kept in a field because initView and initTitleBar find their child views
        // through it, so it must be set before initView runs.
        view = inflater.inflate(R.layout.fragment_user_help, container, false);
        initView();
        return view;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is dismissed before the click check, so it closes even when the click is
        // then dropped.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // When breakViewClick returns true every case is skipped, the back button included.
        if(NetWorkHelper.breakViewClick(v))
            return;
        // Stays null unless a help case assigns it, and each such case uses it right away.
        Fragment mHelpWebViewFragment =null;
        switch (v.getId()) {
            case R.id.action_back:
                // Pops the fragment manager's most recent back-stack entry.
                getFragmentManager().popBackStack();
                break;
				 case R.id.bt_phone:
					// ACTION_CALL places the call directly instead of opening the dialer, and the
					// platform requires the CALL_PHONE permission for it.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(CompressUrl.phoneNum));
					 startActivity(intent);
				break;
            case R.id.tv_goumai_course:
               mHelpWebViewFragment = HelpWebViewFragment.newInstance("付款学课",CompressUrl.getDocPay());
                // The transaction replaces the activity's content root and goes on the back stack,
                // so Back or popBackStack brings this menu back; the same pattern repeats for each
                // help entry below.
                getFragmentManager().beginTransaction().replace(android.R.id.content, mHelpWebViewFragment).addToBackStack("UserHelpFragment").commit();
                break;
            case R.id.tv_tuikuan:
                mHelpWebViewFragment = HelpWebViewFragment.newInstance("退款维权", CompressUrl.getDocRights());
                getFragmentManager().beginTransaction().replace(android.R.id.content, mHelpWebViewFragment).addToBackStack("UserHelpFragment").commit();
                break;
            case R.id.tv_pingjia:
                mHelpWebViewFragment = HelpWebViewFragment.newInstance("评价规范", CompressUrl.getDocComment());
                getFragmentManager().beginTransaction().replace(android.R.id.content, mHelpWebViewFragment).addToBackStack("UserHelpFragment").commit();
                break;
            case R.id.tv_yishuquan:
                mHelpWebViewFragment = HelpWebViewFragment.newInstance("艺术圈规范", CompressUrl.getDocNorm());
                getFragmentManager().beginTransaction().replace(android.R.id.content, mHelpWebViewFragment).addToBackStack("UserHelpFragment").commit();
                break;
            case R.id.tv_wenti:
                mHelpWebViewFragment = HelpWebViewFragment.newInstance("常见问题", CompressUrl.getDocAq());
                getFragmentManager().beginTransaction().replace(android.R.id.content, mHelpWebViewFragment).addToBackStack("UserHelpFragment").commit();
                break;
            default:
                break;
        }
    }

    /**
     * The title bar is wired first, and this fragment is the one click listener for every
     * clickable view it sets up.
     */
    private void initView() {
        initTitleBar();
        tv_goumai_course = (TextView) view.findViewById(R.id.tv_goumai_course);
        tv_tuikuan = (TextView) view.findViewById(R.id.tv_tuikuan);
        tv_pingjia = (TextView) view.findViewById(R.id.tv_pingjia);
        tv_yishuquan = (TextView) view.findViewById(R.id.tv_yishuquan);
        tv_wenti = (TextView) view.findViewById(R.id.tv_wenti);
        bt_phone = (Button) view.findViewById(R.id.bt_phone);
        tv_goumai_course.setOnClickListener(this);
        tv_tuikuan.setOnClickListener(this);
        tv_pingjia.setOnClickListener(this);
        tv_yishuquan.setOnClickListener(this);
        tv_wenti.setOnClickListener(this);
        bt_phone.setOnClickListener(this);
    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {

    }

    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.action_title)).setText("使用帮助");
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false and does nothing else when Back is pressed.
        return false;
    }
}
