/*
 * Shows a form for binding a payout account and submits it to the server with an SMS verification
 * code. initView fills the phone field from stored preferences and locks it. When an open id
 * argument is present, it also fills the account field and locks it. onClick routes taps to
 * sendVertifyCode, which starts a 60-second countdown on the shared handler, and to addAccount,
 * which validates the fields and posts them to the add or update endpoint chosen by the arguments.
 * OkHttp callbacks arrive off the main thread and post their view changes to mHandler; on success
 * the registered listener receives the card type, name and account, and the screen is popped.
 */
package cn.lanvevia.org.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletMoreAddAccount extends BaseFragment implements View.OnClickListener{

    public static final String TAG = WalletMoreAddAccount.class.getSimpleName();
    private TextView tv_sendVertify;
    private TextView tv_addAccount;
    private EditText et_realName;
    private EditText et_account;
    private EditText et_phoneNumber;
    private EditText et_vertifyCode;
    private CheckBox cb_agreeAgreement;
    private TextView tv_agreement;
    private ImageView iv_close;
    /**
     * Application context used for every toast and preference read here, so a callback that
     * arrives after the fragment is detached still has a context to use.
     */
    private Context mContext = YXApplication.getAppContext();
    /**
     * Seconds left in the resend countdown. It is set to 60 when a code is requested and
     * decremented once per tick by updateTimerRunnable; writing 0 ends the countdown on the next
     * tick.
     */
    private int times;
    /**
     * Created with no looper argument, so it is bound to the thread that constructs the fragment;
     * countdown ticks and the UI work posted from network callbacks run there.
     */
    private Handler mHandler = new Handler();
    private Runnable updateTimerRunnable;
    /**
     * Set by the host through setAddAccountListener and called on the handler thread after a reply
     * whose code is "0".
     */
    private AddAccountListener listener;
    private BroadcastReceiver receiver;

    public void setAddAccountListener(AddAccountListener listener){
        this.listener = listener;
    }

    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    /** 成功 */
    public static final int EXTRA_ERROR_TYPE_SUCCESS = 0;
    /** 取消 */
    public static final int EXTRA_ERROR_TYPE_CANCEL = 1;
    /** 拒绝授权失败 */
    public static final int EXTRA_ERROR_TYPE_DENIED = 2;
     /** 执行异常 */
    public static final int EXTRA_ERROR_TYPE_EXCEPTION = 3;
    public static final String ACTION_WEIXIN_BIND = "ACTION_WEIXIN_BIND";
    /**
     * Argument key for a prefilled account value. When it is present, initView puts it in the
     * account field and disables editing.
     */
    public static final String EXTRA_OPEN_ID = "EXTRA_OPEN_ID";



    /**
     * Receives the card type argument plus the trimmed name and account that were just submitted.
     */
    public interface AddAccountListener{
        void success(String cardType,String realName,String account);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wallet_more_add_account;
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        // The root container's id matches no case in onClick, so tapping it only hides the soft
        // keyboard.
        rootView.findViewById(R.id.content).setOnClickListener(this);
        iv_close = (ImageView) rootView.findViewById(R.id.iv_close);
        et_realName = (EditText) rootView.findViewById(R.id.et_name);
        et_account = (EditText) rootView.findViewById(R.id.et_account);
        et_phoneNumber = (EditText) rootView.findViewById(R.id.et_phone_number);
        tv_sendVertify = (TextView) rootView.findViewById(R.id.tv_send_vertify);
        et_vertifyCode = (EditText) rootView.findViewById(R.id.et_vertify_code);
        cb_agreeAgreement = (CheckBox) rootView.findViewById(R.id.ck_agreement);
        tv_agreement = (TextView) rootView.findViewById(R.id.tv_agreement);
        tv_addAccount = (TextView) rootView.findViewById(R.id.tv_add_account);
        iv_close.setOnClickListener(this);
        tv_sendVertify.setOnClickListener(this);
        tv_addAccount.setOnClickListener(this);
        tv_agreement.setOnClickListener(this);
        String number = SPUtils.get(mContext, "MOBILE", "").toString();
        et_phoneNumber.setText(number);
        et_phoneNumber.setEnabled(false);
        String openId = getArguments().getString(EXTRA_OPEN_ID,null);
        if(null != openId){
            et_account.setText(openId);
            et_account.setEnabled(false);
        }
    }

    @Override
    public void onClick(View view) {
        // Runs before the breakViewClick check, so the keyboard is hidden even for clicks that are
        // then ignored.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if(NetWorkHelper.breakViewClick(view)){
            return;
        }
        switch (view.getId()){
            case R.id.iv_close:
                close();
                break;
            case R.id.tv_send_vertify:
                sendVertifyCode();
                break;
            case R.id.tv_agreement:
                showAgreement();
                break;
            case R.id.tv_add_account:
                addAccount();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in this order: name, account, a code of exactly six characters, then the phone
     * format. The first failure shows a toast and nothing is sent. The submit button is disabled
     * while the request is in flight, and every outcome re-enables it on the handler thread.
     */
    private void addAccount() {
        final String name = et_realName.getText().toString().trim();
        final String account = et_account.getText().toString().trim();
        String verfityCode = et_vertifyCode.getText().toString().trim();
        if(TextUtils.isEmpty(name)){
            Toast.makeText(mContext, "姓名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(account)){
            Toast.makeText(mContext, "账号不能空", Toast.LENGTH_SHORT).show();
            return;
        }

        // A code such as "12345" or "1234567" reaches the else branch and shows the length toast;
        // only the length is checked, not whether the characters are digits.
        if(!TextUtils.isEmpty(verfityCode) && verfityCode.length() == 6){
            String phoneNumber = et_phoneNumber.getText().toString();
            // Requires a 1 followed by exactly ten digits, 11 characters in all. On failure the
            // phone field is unlocked so the number can be corrected.
            if(!phoneNumber.matches("^1\\d{10}$")){
                Toast.makeText(mContext, "手机号格式不正确", Toast.LENGTH_SHORT).show();
                et_phoneNumber.setEnabled(true);
            }else{
                tv_addAccount.setEnabled(false);
                String uid = SPUtils.getUid(YXApplication.getAppContext());
                FormEncodingBuilder builder = new FormEncodingBuilder();
                // Read from the arguments, sent as it is, and captured for the listener callback.
                final String cardType = getArguments().getString("card_type");
                // For card type "1" the account value is sent twice, as openid and as card_sn.
                if("1".equals(cardType)){
                    builder.add("openid", account);
                }
                RequestBody body = builder.add("token", CompressUrl.getToken())
                        .add("id", uid)
                        .add("card_type", cardType)
                        .add("name", name)
                        .add("card_sn", account)
                        .add("mobile", phoneNumber)
                        .add("vcode", verfityCode)
                        .build();

                // A missing key reads as false, which selects the add endpoint.
                boolean isUpdate = getArguments().getBoolean("isUpdate");

                String url = isUpdate ? CompressUrl.getWalletUpdateaccountUrl(): CompressUrl.getWalletAddaccountUrl();
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();


                // Both callbacks run on an OkHttp worker thread, so every view change is posted to
                // mHandler; name, account and cardType are final so the posted code can pass them
                // to the listener.
                YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tv_addAccount.setEnabled(true);
                                Toast.makeText(mContext, "提交失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // If the body is not valid JSON, the stack trace is printed, the button is
                        // re-enabled and 提交失败 shown.
                        String resp = response.body().string();
                        try {
                            final JSONObject jsonObject = new JSONObject(resp);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tv_addAccount.setEnabled(true);
                                    // Any code other than "0", including a missing one (optString
                                    // gives ""), shows the server's msg and keeps the form open.
                                    if (!"0".equals(jsonObject.optString("code"))) {
                                        Toast.makeText(mContext, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                                    }else{
                                        // The screen is popped only when a listener is set and
                                        // the form is still shown. With no listener, a successful
                                        // submission leaves the form open.
                                        if(listener!= null) {
                                            listener.success(cardType, name, account);
                                            if (isAdded()) getFragmentManager().popBackStack();
                                        }
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tv_addAccount.setEnabled(true);
                                    Toast.makeText(mContext, "提交失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }
        }else{
            Toast.makeText(mContext, "验证长度不正确", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Countdown tick. With times at 60, the first run shows (59) and each later run follows 1
        // s after the one before. The run after (0) is shown re-enables the button and restores
        // its label, about 60 s after the code was requested.
        updateTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if(times <= 0){
                    tv_sendVertify.setEnabled(true);
                    tv_sendVertify.setText("发送验证码");
                }else{
                    times--;
                    tv_sendVertify.setText("发送验证码(" + times + ")");
                    mHandler.postDelayed(this,1000);//每隔1s执行
                }
            }
        };
    }

    private void showAgreement() {
        //TODO 显示协议
    }

    /**
     * Disables the phone field first, and only a failed format check turns it back on. For a valid
     * number the countdown starts before the request is sent. The send button stays disabled until
     * the countdown runs out, and a failed request cuts that short by zeroing times.
     */
    private void sendVertifyCode() {
        et_phoneNumber.setEnabled(false);
        String phoneNumber = et_phoneNumber.getText().toString();
        if(!phoneNumber.matches("^1\\d{10}$")){
            Toast.makeText(mContext, "手机号格式不正确", Toast.LENGTH_SHORT).show();
            et_phoneNumber.setEnabled(true);
        }else{
            times = 60;
            tv_sendVertify.setEnabled(false);
            mHandler.post(updateTimerRunnable);
            RequestBody body = new FormEncodingBuilder()
                    .add("token", CompressUrl.getToken())
                    .add("mobile", phoneNumber)
                    .add("role", "3")
                    .build();
            Request request = new Request.Builder()
                    .post(body)
                    .url(CompressUrl.getSendVertifyCodeUrl4BindCard())
                    .build();
            YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Zeroing times makes the next tick re-enable the send button, so a retry is
                    // possible within about a second.
                    times = 0;
                    // Toasts must be shown on the main thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(YXApplication.getAppContext(), "验证码发送失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        final String body = response.body().string();
                        final JSONObject jsonObject = new JSONObject(body);
                        // A code other than "0" shows the server's msg. A "0" reply shows nothing
                        // and leaves the countdown running.
                        if(!"0".equals(jsonObject.optString("code"))){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(YXApplication.getAppContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is only logged, and the countdown
                        // continues.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failure reading the body ends the countdown like a network failure,
                        // but shows no toast.
                        times = 0;
                    }

                }
            });
        }
    }

    private void close() {
        getFragmentManager().popBackStack();
    }
}
