/*
 * Runs a phone-number sign-up screen: it checks the form, asks the server to text a verification
 * code, and runs a 60-second resend countdown on mHandler. It then posts the registration with an
 * MD5-hashed password and, on success, creates a chat account and switches to the success
 * fragment. onClick stores the trimmed field values in tx_phone, tx_code and tx_pass before
 * registerSubmit, and the response callback reads them again. sendCode disables the code button
 * until a failure reply or the end of the countdown.
 */
package cn.lanvevia.org.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.DeviceUtil;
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
import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends YXBaseFragment implements View.OnClickListener, BackHandledInterface {
	public static final String TAG = RegisterFragment.class.getSimpleName();// 标签
	private View view;
	private EditText et_phone;// 手机号
	private EditText et_vcode;// 验证码
	private EditText et_password;// 密码
	private EditText et_repassword;// 再次输入
	private Button iv_get_vcode;// 获取验证码
	private Button bt_register;// 注册
	private CheckBox cb_check;// 协议
	private String phoneNumber;// 号码
	private CompressUrl compressUrl;
	private TextView tx_xieyi;// 协议
	private ImageView action_back;
	private TextView action_title;
	/**
	 * These three are captured in onClick just before registerSubmit, so the callback uses the
	 * values that were sent even if the fields are edited meanwhile.
	 */
	private String tx_phone;
	private String tx_code;
	private String tx_pass;
	/**
	 * Each mHandler tick shows this value and lowers it by one; it is reset to 60 when it reaches
	 * 0, so every countdown starts from 60.
	 */
	private int time_wait_resend = 60;// 记录发送验证码后不让重新发送的时间

	public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		// The layout is inflated with attachToRoot false, and view must be set before initView
		// because every lookup there goes through it.
		view = inflater.inflate(R.layout.activity_register, container,false);
		initView();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		// This must run before the listener call below, because initTitleBar is what assigns
		// action_back; without it that field is still null.
		initTitleBar();
		compressUrl = new CompressUrl();
		et_phone = (EditText) view.findViewById(R.id.et_phone);
		et_vcode = (EditText) view.findViewById(R.id.et_vcode);
		et_password = (EditText) view.findViewById(R.id.et_password);
		et_repassword = (EditText) view.findViewById(R.id.et_repassword);
		iv_get_vcode = (Button) view.findViewById(R.id.iv_get_vcode);
		bt_register = (Button) view.findViewById(R.id.bt_register);
		cb_check = (CheckBox) view.findViewById(R.id.cb_check);
		tx_xieyi = (TextView) view.findViewById(R.id.tx_xieyi);
		tx_xieyi.setOnClickListener(this);
		iv_get_vcode.setOnClickListener(this);
		action_back.setOnClickListener(this);
		bt_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View vie) {
		// The keyboard is hidden on every click, including clicks that the next check then drops.
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		// When NetWorkHelper.breakViewClick returns true, the click goes no further.
		if (NetWorkHelper.breakViewClick(vie))
			return;
		switch (vie.getId()) {
		case R.id.action_back :
			getFragmentManager().popBackStack();
			break;
		case R.id.iv_get_vcode:// 获取验证码
			// The number must be 11 digits starting with 1: "13812345678" passes, while
			// "12812345678" fails on its second digit.
			if (!et_phone.getText().toString().trim().matches("[1][3|4|5|7|8|9][0-9]{9}")) {
				T.showShort(YXApplication.getAppContext(), "请输入正确的号码");
			} else {
				sendCode();
			}
			break;
		case R.id.tx_xieyi:
			// The agreement page replaces the whole content area and is added to the back stack,
			// so Back returns to this form.
			Fragment mHelpWebViewFragment = HelpWebViewFragment.newInstance("注册协议", CompressUrl.getDocAgreement());
			getFragmentManager().beginTransaction().replace(android.R.id.content, mHelpWebViewFragment)
					.addToBackStack("RegisterFragment").commit();
			break;
		// 注册
		case R.id.bt_register:
			tx_phone = et_phone.getText().toString().trim();
			tx_code = et_vcode.getText().toString().trim();
			tx_pass = et_password.getText().toString().trim();
			// The password must be 6 to 16 letters or digits and neither all digits nor all
			// letters: "abc123" passes, but "123456", "abcdef" and "abc_12" fail.
			String reg = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
			String tx_pass2 = et_repassword.getText().toString().trim();
			boolean checked = cb_check.isChecked();
			// The checks run in order and only the first failure is shown; the phone field is not
			// checked again here.
			if (tx_code.equals("")) {
				T.showShort(YXApplication.getAppContext(), "请输入正确的验证码");
			} else if (!tx_pass.matches(reg)) {
				T.showShort(YXApplication.getAppContext(), "密码必须是6到16,字母加数字组合");
			} else if (tx_pass.length() < 6 || tx_pass.length() > 16) {
				T.showShort(YXApplication.getAppContext(), "请输入6到16位密码");
			} else if (!tx_pass.equals(tx_pass2)) {
				T.showShort(YXApplication.getAppContext(), "两次输入密码不一致");
			} else if (!checked) {
				T.showShort(YXApplication.getAppContext(), "请认真阅读并同意使用协议后再注册");
			} else {
				InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
				}
				registerSubmit();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 注册提交
	 */
	private void registerSubmit() {
		final String url = compressUrl.loadRegist();
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", tx_phone);
		map.put("vcode",tx_code);
		// Only the MD5 hash is sent, and the same hash is later handed to the success screen.
		map.put("password",MD5Util.MD5(tx_pass));
		// Role "3" matches the value sent by sendCode and the suffix added to the chat username
		// below.
		map.put("role", "3");
		map.put("token", CompressUrl.getToken());
		map.put("device", DeviceUtil.getDeviceName());
		
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		Request<JSONObject> request = new NormalPostRequest(url, new Response.Listener<JSONObject>() {
			private Fragment mRegisterSuccessActivity;

			@Override
			public void onResponse(JSONObject o) {
				// The reply can arrive after the fragment is detached, and everything below needs
				// the activity.
				if (getActivity() == null) return;
				try {
					switch (o.getInt("code")) {
					case 0:
						SPUtils.put(YXApplication.getAppContext(), "MOBILE", "");
						// The chat account is created on a background thread while the fragment
						// switch below goes ahead.
						register(tx_phone+"3");
						
						// 操作fragment替换(在返回栈中替换)
						mRegisterSuccessActivity = RegisterSuccessActivity.newInstance(tx_phone, MD5Util.MD5(tx_pass));
						FragmentManager fm = getActivity().getSupportFragmentManager();
						// The whole back stack is cleared, then the entry tagged LoginFragment.TAG
						// is popped at once, and the transaction begun first is committed last
						// with slide animations.
						fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);//清空返回栈
						FragmentTransaction beginTransaction = fm.beginTransaction();
						getActivity().getSupportFragmentManager().popBackStackImmediate(LoginFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						//动画
						beginTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
						//提交事务
						beginTransaction.replace(android.R.id.content, mRegisterSuccessActivity, RegisterSuccessActivity.TAG).commit();
						break;
					case 1101:
						T.showShort(YXApplication.getAppContext(), "用户名已经存在");
						break;
					case 1102:
						T.showShort(YXApplication.getAppContext(), "手机号码不合法");
						break;
					case 1103:
						T.showShort(YXApplication.getAppContext(), "注册失败");
						break;
					case 1104:
						T.showShort(YXApplication.getAppContext(), "密码不符合规范");
						break;
					case 1105:
						T.showShort(YXApplication.getAppContext(), "验证码不正确");
						break;
					// Codes not listed here produce no message.
					default:
						break;
					}
				} catch (JSONException e) {
					// A reply without an integer "code" is only logged, and the user sees nothing.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				T.showShort(YXApplication.getAppContext(), "网络异常，请检查网络");
			}
		}, map);

		requestQueue.add(request);

	}

	/**
	 * 请求发送验证码
	 * 
	 */
	private void sendCode() {
		// The button stays disabled until a failure reply re-enables it or the countdown finishes,
		// so repeated taps cannot send duplicate requests.
		iv_get_vcode.setClickable(false);  //一次请求之后，应该接收到回复之后，才能 再次发送验证码
		phoneNumber = et_phone.getText().toString().trim();
		String url = compressUrl.sendVcode();
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobile", phoneNumber);
		map.put("role", "3");
		map.put("token", CompressUrl.getToken());
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		Request<JSONObject> request = new NormalPostRequest(url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject o) {
				try {
					
					switch (o.getInt("code")) {
					case 0:
						T.showShort(YXApplication.getAppContext(), "验证码已发送到手机  " + phoneNumber);
						// What 0 means: the first countdown tick runs as soon as the handler
						// processes this message.
						mHandler.sendEmptyMessage(0); // 开始重发验证码的时间范围
						break;
					case 11101:
						T.showShort(YXApplication.getAppContext(), "手机号码错误");
						iv_get_vcode.setClickable(true);
						break;
					case 11102:
						T.showShort(YXApplication.getAppContext(), "手机号码已被注册");
						iv_get_vcode.setClickable(true);
						break;
					// 11103 falls through to default, so it shows the generic failure text.
					case 11103:
					default:
						iv_get_vcode.setClickable(true);
						T.showShort(YXApplication.getAppContext(), "发送失败");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				iv_get_vcode.setClickable(true);
				T.showShort(YXApplication.getAppContext(), "发送失败");
			}
		}, map);
		requestQueue.add(request);
	}
	/** 60秒内不能重新获取验证码 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				iv_get_vcode.setText("重新获取("+time_wait_resend+")");
				if(time_wait_resend>0){
					time_wait_resend--;
					mHandler.sendEmptyMessageDelayed(0, 1000);
				}else{
					iv_get_vcode.setClickable(true);
					iv_get_vcode.setText("获取验证码");
					time_wait_resend = 60;
				}
				break;
			default:
				break;
			}
		}
	};

	
	@Override
	public void initTitleBar() {
		((RelativeLayout) view.findViewById(R.id.rl_head)).setBackgroundColor(Color.TRANSPARENT);
		view.findViewById(R.id.head_sickline).setVisibility(View.GONE);
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
		action_title.setTextColor(Color.WHITE);
		action_title.setText("注册");
		action_back.setOnClickListener(this);
	}
	@Override
	public boolean onBackPressed() {
		// This always returns false, so the back press is reported as not handled here.
		return false;
	}
	@Override
	public void setSelectedFragment(YXBaseFragment yxBaseFragment) {
	}
	
	/**
	 * 环信 账号注册
	 */
	public void register(final String username) {
		// An empty username skips account creation, and no dialog is shown.
		if (!TextUtils.isEmpty(username)) {
			// The dialog is shown on the calling thread and dismissed through posts to
			// YXHelper.HANDLER from the worker thread.
			final ProgressDialog pd = new ProgressDialog(getActivity());
			pd.setMessage(getResources().getString(R.string.Is_the_registered));
			pd.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						// 调用sdk注册方法
						EMChatManager.getInstance().createAccountOnServer(
								username, username);
						YXHelper.HANDLER.post(new Runnable() {
							public void run() {
								// 保存用户名
								pd.dismiss();
								// The user name is stored only after the account is created; an
								// EaseMobException just closes the dialog.
								YXApplication.getInstance().setUserName(username);
							}
						});
					} catch (EaseMobException e) {
						YXHelper.HANDLER.post(new Runnable() {
							public void run() {
								pd.dismiss();
							}
						});
					}
				}
			}).start();
		}
	}
}
