/*
 * Login screen for a phone number and password, inflated in onCreateView and wired in initView
 * before any click can arrive. onClick either slides in the forgot-password or register screen on
 * the back stack, or validates the fields, stores them in text_phone and text_pass, and calls
 * loginSubmit. loginSubmit posts a form asynchronously and its callback reads those same fields
 * later. On a reply with code 0, the callback saves the user id and mobile number, logs into the
 * chat account, clears the whole back stack and shows FragmentMainFragment.
 */
package cn.lanvevia.org.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalnozo.okcallback.JSONObjectCallBack;
import cn.lanvevia.android.comm.utils.DeviceUtil;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.EMChatUtil;
import cn.lanvevia.org.util.MD5Util;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;

public class LoginFragment extends YXBaseFragment implements View.OnClickListener,BackHandledInterface {
    public static final int REQUEST_CODE_SETNICK = 1;
    /**
     * Used as the back-stack entry name for the forgot-password and register transactions.
     */
    public static final String TAG = LoginFragment.class.getSimpleName();

    private View view;
    private RelativeLayout rl_login_bg;
    private EditText et_phone, et_password;
    private TextView tv_lostpassword;
    private Fragment lostPassWordActivity, registerActivity;
    private TextView tv_register;
    private Button bt_login;

    private boolean autoLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.activity_login, container, false);
        initView();
        return view;
    }

    /**
     * Runs only after view is inflated, since every lookup goes through it; the three listeners
     * all route into onClick.
     */
    private void initView() {
        rl_login_bg = (RelativeLayout) view.findViewById(R.id.rl_login_bg);
        et_phone = (EditText) view.findViewById(R.id.et_login_phone);
        et_password = (EditText) view.findViewById(R.id.et_login_password);
        tv_lostpassword = (TextView) view.findViewById(R.id.tv_login_lostpassword);
        tv_register = (TextView) view.findViewById(R.id.tv_login_register);
        bt_login = (Button) view.findViewById(R.id.bt_login);

        tv_lostpassword.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        bt_login.setOnClickListener(this);
    }

    @Override
    public void initTitleBar() {
    }

    private boolean progressShow;

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // When the helper reports true the click is dropped before any navigation or submit.
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            //点击忘记密码
            case R.id.tv_login_lostpassword:
                lostPassWordActivity = new LostPassWordActivity();//new出"忘记密码"界面
                //使用事务切换界面
                FragmentTransaction lostPasswdTrans = getFragmentManager().beginTransaction();
                // The arguments are enter, exit, popEnter and popExit, so pressing back slides
                // this login screen in from the right.
                lostPasswdTrans.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                // Placing the entry on the back stack lets back restore the login screen instead
                // of leaving the container.
                lostPasswdTrans.addToBackStack(TAG)
                        .replace(android.R.id.content, lostPassWordActivity)
                        .commit();
                break;
            //点击注册
            case R.id.tv_login_register:
                //new出"注册"界面
                registerActivity = new RegisterFragment();
                //使用事务管理器
                FragmentTransaction registerTrans = getFragmentManager().beginTransaction();
                registerTrans.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit);
                registerTrans.addToBackStack(TAG)
                        .replace(android.R.id.content, registerActivity)
                        .commit();
                break;
            //登录按钮
            case R.id.bt_login:
                //点击登录，软键盘消失
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the password field's window token.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(et_password
                            .getWindowToken(), 0);
                }
                // Pops immediately back to and including the newest entry named "login"; if none
                // exists nothing is popped.
                getFragmentManager().popBackStackImmediate("login", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Both fields are trimmed, so input made only of spaces counts as empty.
                text_phone = et_phone.getText().toString().trim();
                text_pass = et_password.getText().toString().trim();
                if ("".equals(text_phone)) {
                    cn.lanvevia.org.util.T.showShort(YXApplication.getAppContext(), "手机号码不能为空");
                    break;
                }
                // Requires exactly 11 digits starting with 1 and a listed second digit:
                // "13812345678" passes, "12345678901" fails on its second digit 2.
                if(!text_phone.matches("[1][3|4|5|7|8|9][0-9]{9}")){
                    cn.lanvevia.org.util.T.showShort(YXApplication.getAppContext(), "请输入正确的手机号码");
                    break;
                }
                if ("".equals(text_pass)) {
                    cn.lanvevia.org.util.T.showShort(YXApplication.getAppContext(), "密码不能为空");
                    break;
                }
                // Reached only when the phone is non-empty and well formed and the password is
                // non-empty; every failure shows a toast and breaks out instead.
                loginSubmit();
                break;
            default:
                break;
        }
    }

    /**
     * Written by onClick before loginSubmit and read again in the async callback, so a later click
     * can change what the callback saves.
     */
    private String text_phone, text_pass;

    private void loginSubmit() {
        // Blocks double submission until afterAll makes the button clickable again.
        bt_login.setClickable(false);
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        String url = CompressUrl.Login();
        // The password is sent as its MD5 hash; role "3" matches the "3" suffix added to the chat
        // login name.
        String pwd = MD5Util.MD5(text_pass);
        RequestBody body = new FormEncodingBuilder().add("token", CompressUrl.getToken()).add("mobile", text_phone)
                .add("password", pwd).add("role", "3").add("device", DeviceUtil.getDeviceName()).build();
        Request request = new Request.Builder().url(url).post(body).build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new JSONObjectCallBack() {
            @Override
            public void onSuccess(Headers headers, JSONObject response) {
                // optInt gives 0 when "code" is absent, so such a reply takes the success branch.
                int code = response.optInt("code");
                if (code == 0) {
                    JSONObject jsonObject = response.optJSONObject("data");
                    // A success reply without a "data" object does nothing visible, and the button
                    // is still re-enabled in afterAll.
                    if (jsonObject != null) {
                        String uid = jsonObject.optString("id");
                        // Saved under "UID" and "MOBILE" in shared preferences for use after
                        // login.
                        SPUtils.put(YXApplication.getAppContext(), "UID", uid);
                        SPUtils.put(YXApplication.getAppContext(), "MOBILE", text_phone);
                        //登陆环信账户(角色3，机构)
                        EMChatUtil.login(getActivity(), text_phone + "3");
                        //跳转到主界面
                        FragmentManager fm = getFragmentManager();
                        // a screen the user already closed has no manager: nothing to show then
                        if (fm == null) return;
                        // Passing null with the inclusive flag clears every back-stack entry, so
                        // back from the main screen cannot return to login, register or
                        // forgot-password.
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // commitAllowingStateLoss is used because the reply may arrive after the
                        // activity saved its state, when a plain commit would throw.
                        fm.beginTransaction().replace(android.R.id.content,
                                new FragmentMainFragment(), FragmentMainFragment.TAG).commitAllowingStateLoss();
                    }
                } else {
                    // Shows the server's "msg"; optString yields an empty string when it is
                    // missing.
                    cn.lanvevia.org.util.T.showShort(YXApplication.getAppContext(), response.optString("msg"));
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {
                // The same generic network message is shown for every failure passed to onError.
                cn.lanvevia.org.util.T.showShort(YXApplication.getAppContext(), "网络异常，请检查网络");
            }

            @Override
            protected void afterAll(boolean isSucc) {
                // Runs after both the success and error paths, so the button never stays disabled
                // after a reply.
                bt_login.setClickable(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoLogin) {
        }
    }

    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
