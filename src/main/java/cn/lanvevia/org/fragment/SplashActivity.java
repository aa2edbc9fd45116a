/*
 * Shows a splash screen that posts a version check and then either offers an update dialog or
 * moves on to the guide, login or main screen. update() sends a POST through the shared Volley
 * queue, and its listeners set the what of one Message and hand it to handler, padded so the
 * splash lasts at least two seconds. handler either calls showdialog() or enterHome(), which waits
 * one second and lets mMainHandler choose the next fragment from stored preferences. Choosing to
 * update runs download(), which shows progress in tv and then calls installApk(); when the
 * installer returns, onActivityResult calls enterHome().
 */
package cn.lanvevia.org.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Version;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.EMChatUtil;
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.util.VersionUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The anonymous Handler subclasses below trigger the HandlerLeak lint check, which this annotation
 * silences.
 */
@SuppressLint("HandlerLeak")
public class SplashActivity extends YXBaseFragment {
	/**
	 * Values for Message.what that handler reads: only MSG_UPDATE_DIALOG shows the dialog, and
	 * every other handled value ends in enterHome().
	 */
	protected static final int MSG_UPDATE_DIALOG = 1;
	protected static final int MSG_UPDATE_HOME = 2;
	protected static final int MSG_SRVER_ERROR = 3; // 服务器连接错误
	protected static final int MSG_URL_ERROR = 4; // 网址有误
	protected static final int MSG_IO_ERROR = 5;
	protected static final int MSG_JSON_ERROR = 6;
	/**
	 * The same path is the download target in download() and the file handed to the installer in
	 * installApk().
	 */
	protected static final String DOWNLOAD_FILE_PATH = Environment.getExternalStorageDirectory()+"/yixue";
	private String des;
	private String apkurl;
	private View view;
	private String code_content;
	private TextView tv;
	private TextView tv_splash_plan;
	private boolean flag = true;
	/**
	 * Picks the next screen and ignores the message contents. GUIDE_IS_OPEN false opens
	 * GuideUIFragment. If it is true and a UID is stored, chat login runs with MOBILE plus "3" and
	 * the main fragment opens. If it is true with no UID, LoginFragment opens.
	 */
	private Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A delayed message can arrive after the fragment is detached, when getActivity and
			// getFragmentManager can no longer be used.
			if (!isAdded()) return;
			if((boolean) SPUtils.get(YXApplication.getAppContext(), "GUIDE_IS_OPEN", false)){
				if(SPUtils.contains(YXApplication.getAppContext(), "UID")) {
					EMChatUtil.login(getActivity(), SPUtils.get(getActivity(), "MOBILE", "")+"3");
					// commitAllowingStateLoss lets the delayed message replace the fragment even
					// after the activity saved its state, where commit() would throw
					// IllegalStateException.
					getFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentMainFragment(), FragmentMainFragment.TAG).commitAllowingStateLoss();
				} else {
					getFragmentManager().beginTransaction().replace(android.R.id.content, new LoginFragment()).commitAllowingStateLoss();
				}
			}else{
				getFragmentManager().beginTransaction().replace(android.R.id.content, new GuideUIFragment()).commitAllowingStateLoss();
			}
		}
	};
	/**
	 * Turns the version-check result into the next step, showing a toast for each error code
	 * before going home.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isAdded()) return;
			switch (msg.what) {
			case MSG_UPDATE_DIALOG:
				showdialog();
				break;
			case MSG_UPDATE_HOME:
				enterHome();
				break;
			case MSG_IO_ERROR:
				T.showShort(YXApplication.getAppContext(), "你的网络太不给力了");
				enterHome();
				break;
			case MSG_URL_ERROR:
				T.showShort(YXApplication.getAppContext(), "错误号：4");
				enterHome();
				break;
			case MSG_SRVER_ERROR:
				T.showShort(YXApplication.getAppContext(), "网络异常，请检查网络");
				enterHome();
				break;
			case MSG_JSON_ERROR:
				T.showShort(YXApplication.getAppContext(), "错误号：6");
				enterHome();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_splash, container, false);
		tv_splash_plan = (TextView) view.findViewById(R.id.tv_splash_plan);
		tv = (TextView) view.findViewById(R.id.tv);
		// The check starts as soon as the views exist, because its callbacks later use tv and the
		// dialog.
		update();
		return view;
	}

	protected void enterHome() {
		// Every route to the next screen passes through this one-second delay; mMainHandler
		// ignores the what value 0.
		mMainHandler.sendEmptyMessageDelayed(0, 1000);
	}
	/**
	 * 显示对话框
	 */
	protected void showdialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("最新版本："+code_content);
		builder.setIcon(R.drawable.icon_logo);
		// The dialog can't be dismissed by back or an outside tap, so the user must pick one of
		// the two buttons.
		builder.setCancelable(false);
		builder.setMessage(des);
		builder.setPositiveButton("立即更新",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						System.out.println("apkurl"+apkurl);
						L.d("apkurl"+apkurl);
						// This button does not call enterHome, so the flow continues only through
						// the download callbacks or onActivityResult.
						download();
					}
				});
		builder.setNegativeButton("暂不更新",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						enterHome();
					}
				});
		builder.show();
	}
	/**
	 * 获取版本信息并更新
	 */
	private void update() {
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		// Both listeners share one Message, and only one listener runs per request, so each path
		// sends it at most once.
		final Message message = Message.obtain();
		final long startTime = System.currentTimeMillis();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				CompressUrl.getVersion(), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						L.i("" + response);
						Version mVersion;
						try {
							mVersion = gson.fromJson(response, Version.class);
						} catch (JsonSyntaxException e) {
							message.what = MSG_JSON_ERROR;
							handler.sendMessage(message);
							return;
						}
						// Only a code of "0" counts as success. Any other code, or a null result,
						// goes home with no toast.
						if (mVersion != null && "0".equals(mVersion.code)) {
							if (mVersion.data == null || mVersion.data.v == null) {
								enterHome();
							} else {
								code_content = mVersion.data.v;
								apkurl = mVersion.data.app_path;
								des ="更新时间:"+mVersion.data.ctime
										+ "\n"+"版本描述:"+ mVersion.data.info;
								// If VersionUtil.hasNewVersion reports code_content as newer than
								// the fixed 1.4.0, the dialog is queued; otherwise the message
								// goes home.
								if(VersionUtil.hasNewVersion("1.4.0", code_content)){
									message.what = MSG_UPDATE_DIALOG;
								}else {
									message.what =  MSG_UPDATE_HOME;
								}
								long endTime = System.currentTimeMillis();
								long dTime = endTime - startTime;
								// The delay pads the splash to two seconds. A response after 600
								// ms waits 1400 ms more; one after 2500 ms is sent at once.
								if (dTime < 2000) {
									handler.sendMessageDelayed(message, 2000- dTime);
								} else
									handler.sendMessage(message);
							}
						} else {
							enterHome();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
							long endTime = System.currentTimeMillis();
							long dTime = endTime - startTime;
							// The error path pads to two seconds with a blocking sleep, not a
							// delayed message, on the thread Volley delivers on, which is the main
							// thread by default.
							if (dTime < 2000) {
								SystemClock.sleep(2000- dTime);
							}
							message.what = MSG_SRVER_ERROR;
							handler.sendMessage(message);
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("app_type", "ao");
				params.put("token", CompressUrl.getToken());
				return params;
			}

		};
		requestQueue.add(stringRequest);

	}

	@Override
	public void initTitleBar() {

	}
	/*
	 * 安卓安装方法
	 */
	protected void installApk() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.setDataAndType(Uri.fromFile(new File(DOWNLOAD_FILE_PATH)),
				"application/vnd.android.package-archive");
		// Request code 0 brings the installer's return to onActivityResult, which moves on to the
		// next screen.
		startActivityForResult(intent, 0);
	}
	/**
	 * 下载apk
	 */
	protected void download() {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.download(apkurl, DOWNLOAD_FILE_PATH, true,
				true, new RequestCallBack<File>() {
					// This Handler shadows the fragment's handler and is used only to hide tv
					// after a delay.
					private Handler handler = new Handler();

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						T.showShort(YXApplication.getAppContext(), "下载成功");
						installApk();
					}
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						// Progress example: current 350 of total 1000 gives 0.35 × 100 = 35,
						// formatted as "35" with no decimal places.
						if (total > current) {
							NumberFormat formatter = new DecimalFormat("0");
							Double percent = new Double(current / (double) total) * 100;
							String percentText = formatter.format(percent);
							tv.setText("已下载" + percentText + "%");
						} else {
							tv.setText("下载完成");
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tv.setVisibility(View.GONE);
								}
							}, 1500);
						}
						super.onLoading(total, current, isUploading);
					}
					@Override
					public void onStart() {
						// When flag is true the progress text is only made visible; onLoading
						// fills it in.
						if (flag) {
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.VISIBLE);
							tv.setText("已经下载");
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									tv.setVisibility(View.GONE);
									flag = false;
								}
							}, 1500);
						}
						super.onStart();
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								tv.setVisibility(View.GONE);
							}
						}, 1500);
						T.showShort(YXApplication.getAppContext(), "更新失败,请稍后重试");
						// A failed download still moves on to the next screen after the usual
						// one-second delay.
						enterHome();
					}
				});

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the installer returns, the splash moves on to the next screen after one second.
		enterHome();
	}
}
