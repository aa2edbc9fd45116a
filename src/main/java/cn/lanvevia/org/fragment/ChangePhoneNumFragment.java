/*
 * Lets the user move the account to a new phone number in two verification steps. A code is
 * requested for the number stored under "MOBILE" in SPUtils and another for the number typed into
 * et_new_phone. submit() then posts both codes together with the new number. Each code request
 * disables its own trigger; when the server answers code 0, it hands a 60-step countdown to
 * mHandler, which relabels that trigger each second and re-enables it at zero. A successful submit
 * writes the new number back under "MOBILE" and pops this fragment off the back stack.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen for changing the bound phone number: a code to the bound phone and one to the new phone,
 * both sent with the new phone on submit.
 */
public class ChangePhoneNumFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {

    /**
     * Root of the inflated layout; initView() and initTitleBar() look up every widget through it,
     * so it must be set before either runs.
     */
    private View view;
    private ImageView action_back;

    private TextView tv_number;//旧手机号
    private TextView tv_getCode;//获取验证码
    private TextView tv_new_getCode;//获取新手机验证码

    private EditText et_code;
    private EditText et_new_phone;//新手机号
    private EditText et_new_code;//新手机验证码

    private Button bt_submit;
    private CompressUrl compressUrl;
    /**
     * Trimmed contents of et_new_phone, reread at the start of every click so that validation,
     * sendCode() and submit() all see the same value.
     */
    private String newPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_phonenumber, container, false);
        initView();

        return view;
    }

    private void initView() {

        initTitleBar();
        compressUrl = new CompressUrl();
        tv_number = (TextView) view.findViewById(R.id.tv_number);
        tv_getCode = (TextView) view.findViewById(R.id.tv_getCode);
        tv_new_getCode = (TextView) view.findViewById(R.id.tv_new_getCode);
        et_code = (EditText) view.findViewById(R.id.et_code);
        et_new_phone = (EditText) view.findViewById(R.id.et_new_phone);
        et_new_code = (EditText) view.findViewById(R.id.et_new_code);
        bt_submit = (Button) view.findViewById(R.id.bt_submit);
        // Shows the currently bound number; concatenating with "" turns whatever SPUtils returns
        // into text, and this same text is later sent as the mobile for the old-phone code.
        tv_number.setText("" + SPUtils.get(YXApplication.getAppContext(), "MOBILE", ""));

        tv_getCode.setOnClickListener(this);
        tv_new_getCode.setOnClickListener(this);
        bt_submit.setOnClickListener(this);


    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // Clicks that NetWorkHelper.breakViewClick rejects are dropped before any field is read.
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        newPhone = et_new_phone.getText().toString().trim();
        switch (v.getId()) {
            case R.id.action_back:   //返回按钮
                getFragmentManager().popBackStack();
                break;
            case R.id.tv_getCode:   //获取验证码
                // what 0 tells mHandler to run the countdown on tv_getCode.
                sendCode(tv_getCode, tv_number.getText().toString(), 0);
                break;
            case R.id.tv_new_getCode:   //获取新手机验证码
                // Accepts exactly 11 characters: a 1, one character from the bracketed set, then
                // nine digits; 13812345678 passes, 12812345678 fails on its second digit and
                // 1381234567 is too short.
                if (!newPhone.matches("[1][3|4|5|7|8|9][0-9]{9}")) {
                    T.showShort(YXApplication.getAppContext(), "请输入正确的号码");
                } else {
                    sendCode(tv_new_getCode, newPhone, 1);
                }
                break;
            case R.id.bt_submit:   //提交
                // The old-phone code, the new number and the new-phone code are checked in that
                // order, so only the first problem found is reported.
                if (et_code.getText().toString().trim().equals("")) {
                    T.showShort(YXApplication.getAppContext(), "请输入正确的验证码");
                } else if (!newPhone.matches("[1][3|4|5|7|8|9][0-9]{9}")) {
                    T.showShort(YXApplication.getAppContext(), "请输入正确的号码");
                } else if (et_new_code.getText().toString().trim().equals("")) {
                    T.showShort(YXApplication.getAppContext(), "请输入正确的验证码");
                } else {
                    submit();
                }
                break;
        }
    }

    /**
     * 请求发送验证码 (what: 0 旧手机, 1 新手机)
     */
    private void sendCode(final TextView getCode, final String mobile, final int what) {
        // The trigger stays disabled until the server accepts the request and the countdown ends,
        // or until the server refuses it.
        getCode.setClickable(false);  //一次请求之后，应该接收到回复之后，才能 再次发送验证码
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
        map.put("mobile", mobile);
        map.put("role", "3");
        map.put("token", CompressUrl.getToken());
        Request<JSONObject> request = new NormalPostRequest(compressUrl.cPN_sendcode(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject o) {
                if (o.optInt("code") == 0) {
                    T.showShort(YXApplication.getAppContext(), "验证码已发送到手机  " + mobile);
                    // arg1 carries the seconds left (60) and what selects which trigger the
                    // countdown relabels.
                    mHandler.sendMessage(mHandler.obtainMessage(what, 60, 0)); // 开始重发验证码的时间范围
                } else {
                    T.showShort(YXApplication.getAppContext(), o.optString("msg"));
                    // On refusal the server's msg is shown and the trigger is usable again at
                    // once, without a countdown.
                    getCode.setClickable(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, map);
        YXHelper.VOLLEY_REQUEST_QUEUE.add(request);
    }

    /**
     * 提交: 两个验证码和新手机号
     */
    private void submit() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
        map.put("vcode", et_code.getText().toString().trim());
        map.put("mobile", newPhone);
        map.put("new_vcode", et_new_code.getText().toString().trim());
        map.put("role", "3");
        map.put("token", CompressUrl.getToken());
        // Copies newPhone at submit time so the response handler stores and shows the number that
        // was sent, even if a later click rereads the field.
        final String mobile = newPhone;
        Request<JSONObject> request = new NormalPostRequest(compressUrl.changePhoneNum(), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject o) {
                if (o.optInt("code") == 0) {
                    // Saving under "MOBILE" makes the next opening of this screen show the new
                    // number as the bound one.
                    SPUtils.put(YXApplication.getAppContext(), "MOBILE", mobile);
                    T.showShort(YXApplication.getAppContext(), "手机号已更换为  " + mobile);
                    getFragmentManager().popBackStack();
                } else {
                    T.showShort(YXApplication.getAppContext(), o.optString("msg"));
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, map);
        YXHelper.VOLLEY_REQUEST_QUEUE.add(request);
    }

    /** 60秒内不能重新获取验证码: what 0 旧手机, 1 新手机; arg1 剩余秒数 */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // what 0 means the old-phone trigger; any other value means the new-phone trigger.
            TextView getCode = msg.what == 0 ? tv_getCode : tv_new_getCode;
            if (msg.arg1 > 0) {
                getCode.setText("重新获取(" + msg.arg1 + ")");
                sendMessageDelayed(obtainMessage(msg.what, msg.arg1 - 1, 0), 1000);
            } else {
                getCode.setClickable(true);
                getCode.setText("获取验证码");
            }
        }
    };

    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {

    }

    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);

        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("更换手机号");
    }


}
