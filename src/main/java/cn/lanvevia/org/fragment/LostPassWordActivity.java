package cn.lanvevia.org.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import cn.lanvevia.org.util.MD5Util;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password-reset screen: sends a verification code to the phone, then posts the new password with
 * that code. On success it logs out and opens LoginFragment.
 */
public class LostPassWordActivity extends YXBaseFragment implements
		View.OnClickListener, BackHandledInterface {

	private View view;
	private ImageView action_back;
	private TextView action_title;

	private EditText et_phone;
	private EditText et_code;
	private EditText et_password;
	private Button send_code;
	private String phoneNum;
	private String code;
	private String password;
	private CompressUrl compressUrl;
	private Button re_password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_retrieve_password, container,
				false);
		// initTitleBar must run before initView. initView attaches a listener to action_back, and
		// only initTitleBar assigns that field.
		initTitleBar();
		initView();
		return view;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	private void initView() {

		compressUrl = new CompressUrl();
		et_phone = (EditText) view.findViewById(R.id.et_phone);
		// Pre-fills the phone from the stored "MOBILE" value. An empty default gives an empty
		// field.
		et_phone.setText("" + SPUtils.get(YXApplication.getAppContext(), "MOBILE", ""));

		et_code = (EditText) view.findViewById(R.id.et_code);
		et_password = (EditText) view.findViewById(R.id.et_password);
		send_code = (Button) view.findViewById(R.id.bt_send_code);
		re_password = (Button) view.findViewById(R.id.re_password);

		action_back.setOnClickListener(this);
		send_code.setOnClickListener(this);
		re_password.setOnClickListener(this);
		
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// The send button is enabled only while the text is exactly 11 digits starting
				// with 1. Any edit that breaks the pattern disables it again.
				if(s.toString().matches("[1][3|4|5|7|8|9][0-9]{9}")){
            		send_code.setEnabled(true);
            	}else{
            		send_code.setEnabled(false);
            	}
			}
		});
	}

	public void onClick(View arg0) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		// If NetWorkHelper.breakViewClick returns true, the click is dropped before any
		// validation.
		if (NetWorkHelper.breakViewClick(arg0)) {
			return;
		}
		switch (arg0.getId()) {
		case R.id.re_password:
			// The password must be 6 to 18 letters or digits, not all digits and not all letters.
			// For example, "abc123" passes, but "123456" and "abcdef" fail.
			String reg = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,18}$";

			phoneNum = et_phone.getText().toString().trim();
			code = et_code.getText().toString().trim();
			password = et_password.getText().toString().trim();
			// The checks run in order: phone, then code, then password. Only the first failure is
			// shown.
			if (!phoneNum.matches("[1][3|4|5|7|8|9][0-9]{9}")) {
				T.showShort(YXApplication.getAppContext(), "请输入正确的号码");
				return;
			} else if (code.equals("")) {
				T.showShort(YXApplication.getAppContext(), "请输入正确的验证码");
				return;
			} else if (!password.matches(reg)) {
				T.showShort(YXApplication.getAppContext(), "密码必须是6到18,字母加数字组合");
			} else if (password.length() < 6 || password.length() > 18) {
				T.showShort(YXApplication.getAppContext(), "请输入6到18位密码");
				return;
			} else {
				InputMethodManager imm = (InputMethodManager) arg0.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
				}
				submit();
			}
			break;
		case R.id.bt_send_code:
			phoneNum = et_phone.getText().toString().trim();
			if (phoneNum.matches("[1][3|4|5|7|8|9][0-9]{9}")) {
				sendCode();
			} else {
				T.showShort(YXApplication.getAppContext(), "请输入正确的号码");
			}

			break;
		case R.id.action_back:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	/**
	 * The new password is MD5-hashed here, so the plain text never goes in the request. Any result
	 * code other than those listed gets no message.
	 */
	private void submit() {
		String url = compressUrl.lostPassWord();
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", phoneNum);
		map.put("vcode", code);
		map.put("role", "3");
		map.put("password", MD5Util.MD5(password));
		map.put("token", CompressUrl.getToken());
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		Request<JSONObject> request = new NormalPostRequest(url,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							int code = response.getInt("code");
							switch (code) {
							// Only code 0 counts as success, and it ends the session.
							case 0:
								T.showShort(YXApplication.getAppContext(), "密码修改成功,请重新登录  ");
								exitAndRelogin();
								break;
							case 11301:
								T.showShort(YXApplication.getAppContext(), "验证码错误");
								break;
							case 11302:
								T.showShort(YXApplication.getAppContext(), "服务器更新数据失败");
								break;
							case 11333:
								T.showShort(YXApplication.getAppContext(), "手机号尚未注册");
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError arg0) {
					}
				}, map);
		requestQueue.add(request);
	}

	/**
	 * 退出并重新登陆
	 */
	private void exitAndRelogin() {
		// Logs out of chat and clears the stored MOBILE and UID before showing login. This leaves
		// no signed-in identity behind.
		EMChatManager.getInstance().logout();
		SPUtils.remove(YXApplication.getAppContext(), "MOBILE");
		SPUtils.remove(YXApplication.getAppContext(), "UID");
		// 重新打开登陆页面
		FragmentManager fragmentManager = getFragmentManager();
		// Passing null with INCLUSIVE pops every back-stack entry, so Back from login cannot
		// return to earlier screens.
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction()
				.replace(android.R.id.content, new LoginFragment(), LoginFragment.TAG).commit();
	}

	/**
	 * Asks the server to text a verification code to the phone in the field.
	 */
	private void sendCode() {
		
		// The button is disabled before the request so repeated taps cannot send several codes.
		// Each error path below turns it back on.
		send_code.setEnabled(false);
		phoneNum = et_phone.getText().toString().trim();
		String url = compressUrl.lPW_sendcode();
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", phoneNum);
		map.put("role", "3");
		map.put("token", CompressUrl.getToken());
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		Request<JSONObject> request = new NormalPostRequest(url,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						try {
							int code = response.getInt("code");
							switch (code) {
							case 11101:
								T.showShort(YXApplication.getAppContext(), "手机号码错误");
								send_code.setEnabled(true);
								break;
							case 11102:
								T.showShort(YXApplication.getAppContext(), "发送失败");
								send_code.setEnabled(true);
								break;
							case 11333:
								T.showShort(YXApplication.getAppContext(), "手机号不存在");
								send_code.setEnabled(true);
								break;
							// Any code not listed above counts as sent and starts the resend
							// countdown.
							default:
								//发送验证码成功弹提示
								T.showShort(YXApplication.getAppContext(), "验证码已发送到手机  "+phoneNum);
								mHandler.sendEmptyMessage(0);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError arg0) {
						T.showShort(YXApplication.getAppContext(), "发送失败");
						send_code.setEnabled(true);
					}
				}, map);
		requestQueue.add(request);
	}

	/**
	 * Seconds left before another code may be requested. It is reset to 60 when the countdown
	 * ends.
	 */
	private int time_wait_resend = 60;

	/**
	 * Countdown driven by message 0, one tick per second. The label shows 60 down to 0, so the
	 * countdown spans about 60 seconds over 61 ticks.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:

				send_code.setText("重新获取(" + time_wait_resend + ")");
				if (time_wait_resend > 0) {
					time_wait_resend--;
					// The phone field stays locked while counting down. Editing it would run the
					// text watcher and re-enable the send button early.
					et_phone.setEnabled(false);
					mHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					send_code.setEnabled(true);
					send_code.setText("获取验证码");
					time_wait_resend = 60;
					et_phone.setEnabled(true);
				}

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void initTitleBar() {
		RelativeLayout rl_head = (RelativeLayout) view.findViewById(R.id.rl_head);
		rl_head.setBackgroundColor(Color.alpha(0));
		view.findViewById(R.id.head_sickline).setVisibility(View.GONE);
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
		action_title.setTextColor(Color.WHITE);
		action_title.setText("找回密码");

	}

	@Override
	public void setSelectedFragment(YXBaseFragment selectedFragment) {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
