/*
 * Lets the user change an organization's founding date and send it to the server. Tapping the date
 * field opens a dialog with a wheel date picker, seeded from the date already shown in the field.
 * Confirming the dialog stores the chosen date in pickedTime and shows it in the field. Tapping
 * save posts that date through the shared Volley queue and, when the server reports success, pops
 * this fragment off the back stack.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.widget.time.JudgeDate;
import cn.lanvevia.org.widget.time.ScreenInfo;
import cn.lanvevia.org.widget.time.WheelMain;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 办学信息 修改办学时间
 * 
 */
public class OrginfoUpdateFoundTimeFragment extends YXBaseFragment implements View.OnClickListener {
	private TextView et_found_time;
	private TextView save_info;

	private WheelMain wheelMain;
	private String mTitle;
	private String mHit;
	private TextView action_title;
	private ImageView action_back;
	/**
	 * Used to turn the field's current text into a Calendar, but only after JudgeDate has accepted
	 * the text as yyyy-MM-dd.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Filled only when the picker dialog is confirmed. It starts empty, so the date prefilled from
	 * the arguments cannot be saved until the user picks one.
	 */
	private String pickedTime = "";
	private View view;

	/**
	 * Passes the label and the current date through the arguments Bundle, which onCreateView reads
	 * back under the keys "title" and "hit".
	 */
	public static OrginfoUpdateFoundTimeFragment newInstance(String title, String hit) {
		OrginfoUpdateFoundTimeFragment fragment = new OrginfoUpdateFoundTimeFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("hit", hit);
		fragment.setArguments(args);
		return fragment;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
		// The layout must be inflated first, because initTitleBar looks up the title bar views
		// inside this view.
		view = inflater.inflate(R.layout.activity_update_foune_time, container, false);
		initTitleBar();
		et_found_time = (TextView) view.findViewById(R.id.et_found_time);
		save_info = (TextView) view.findViewById(R.id.save_info);
		
		et_found_time.setOnClickListener(this);
		save_info.setOnClickListener(this);
		if(getArguments()!=null){
			mTitle = getArguments().getString("title");
			// Replaces the default title set by initTitleBar whenever arguments are present.
			action_title.setText("修改"+mTitle);
			mHit = getArguments().getString("hit");
			et_found_time.setText(mHit);
		}
		return view;
	}

	@Override
	public void onClick(View arg0) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		if (NetWorkHelper.breakViewClick(arg0)) // 相隔多光毫秒可以点击
			return;
		switch (arg0.getId()) {
		// 修改时间
		case R.id.et_found_time:
			LayoutInflater inflater = LayoutInflater.from(YXApplication.getAppContext());
			final View timepickerview = inflater.inflate(R.layout.timepicker, null);
			ScreenInfo screenInfo = new ScreenInfo(getActivity());
			wheelMain = new WheelMain(timepickerview);
			wheelMain.screenheight = screenInfo.getHeight();
			// If the text is not a valid yyyy-MM-dd date, the calendar keeps the current date, and
			// the picker opens on today.
			String time = et_found_time.getText().toString();
			Calendar calendar = Calendar.getInstance();
			if (JudgeDate.isDate(time, "yyyy-MM-dd")) {
				try {
					calendar.setTime(dateFormat.parse(time));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based. For example, "2008-03-15" gives year 2008, month 2 and
			// day 15, and these values go to initDateTimePicker unchanged.
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			wheelMain.initDateTimePicker(year, month, day);
			new AlertDialog.Builder(getActivity())
					.setTitle("选择时间")
					.setView(timepickerview)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The picker's formatted date becomes both the value to save and the
							// field text.
							pickedTime = wheelMain.getTime();
							et_found_time.setText(pickedTime);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();

			break;
		// 修改保存
		case R.id.save_info:
			String url = CompressUrl.getUpDateOrg();
			// Blocks the save with a toast while no date has been confirmed in the picker.
			if(TextUtils.isEmpty(pickedTime.toString().trim())){
				T.showShort(YXApplication.getAppContext(), "请先选择时间再保存");
				return;
			}
			Map<String, String> map = new HashMap<String, String>();
			// The form sends the stored user id, the new value, the fixed field key "found_time"
			// and the session token.
			map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
			map.put("value", pickedTime.toString().trim());
			map.put("type", "found_time");
			map.put("token", CompressUrl.getToken());
			RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
			Request<JSONObject> request = new NormalPostRequest(url,
					new Response.Listener<JSONObject>() {
						private Fragment fma;
						@Override
						public void onResponse(JSONObject response) {
							try {
								// A missing "code" throws JSONException, which is only logged, so
								// no toast appears in that case.
								switch (response.getInt("code")) {
								case 0:
									T.showShort(YXApplication.getAppContext(), "修改成功");
									// Code 0 means the update succeeded, so the screen closes. Any
									// other code shows the server's "msg", or a default retry text
									// if that is absent.
									getFragmentManager().popBackStack();
									break;
								default:
									T.showShort(YXApplication.getAppContext(), response.optString("msg","修改失败,请重试"));
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								L.i(e + "");
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
						}
					}, map);
			requestQueue.add(request);
			break;
		case R.id.action_back :
			// The back icon is wired to this same listener in initTitleBar.
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
	@Override
	public void initTitleBar() {
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
		action_title.setText("修改办学日期");
		action_back.setOnClickListener(this);
	}
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
