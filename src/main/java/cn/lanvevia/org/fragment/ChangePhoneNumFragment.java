package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.YXBaseFragment;

/**
 * Screen for changing the bound phone number. Only the back arrow has an action; the code,
 * new-code and submit views get this listener but nothing handles their ids.
 */
public class ChangePhoneNumFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {

    private View view;
    private ImageView action_back;

    private TextView tv_number;//旧手机号
    private TextView tv_getCode;//获取验证码
    private TextView tv_new_getCode;//获取新手机验证码

    private EditText et_code;
    private EditText et_new_phone;//新手机号
    private EditText et_new_code;//新手机验证码

    private Button bt_submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_phonenumber, container, false);
        // initView reads from view, so it must run after the inflate above.
        initView();

        return view;
    }

    private void initView() {

        initTitleBar();
        tv_number = (TextView) view.findViewById(R.id.tv_number);
        tv_getCode = (TextView) view.findViewById(R.id.tv_getCode);
        tv_new_getCode = (TextView) view.findViewById(R.id.tv_new_getCode);
        et_code = (EditText) view.findViewById(R.id.et_code);
        et_new_phone = (EditText) view.findViewById(R.id.et_new_phone);
        et_new_code = (EditText) view.findViewById(R.id.et_new_code);
        bt_submit = (Button) view.findViewById(R.id.bt_submit);

        tv_getCode.setOnClickListener(this);
        tv_new_getCode.setOnClickListener(this);
        bt_submit.setOnClickListener(this);


    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves back presses to the host's default handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any click is handled, including clicks that do nothing
        // further.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.action_back:   //返回按钮
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {

    }

    @Override
    public void initTitleBar() {
        // action_back comes from the inflated layout, so this must only run once view is set.
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);

        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("更换手机号");
    }


}
