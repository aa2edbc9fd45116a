/*
 * Runs the second screen of a three-step course-adding form, collecting lesson count, lesson
 * length, original price, age range and an optional percent discount, then posting them as step 2
 * to the server. One Course object, mCourse, carries state across the fields, the discount
 * overlay, the promotion screen and the request. The integer field zhekou holds the chosen rate
 * and drives the discounted-price label, which the text watcher and the overlay's save callback
 * both rewrite. "Next" checks the fields, copies both prices into mCourse and calls submit(); a
 * success reply replaces this screen with the third step.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Course;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.widget.time.ScreenInfo;
import cn.lanvevia.org.widget.time.WheelMain;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class AddCourseTwoOneFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {

	private TextView action_title;
	private ImageView action_back;
	private static final String TAG = AddCourseTwoOneFragment.class
			.getSimpleName();

	private View view;
	/**
	 * Holds only one teaching-method label, so the picker dialog offers a single choice.
	 */
	private String[] coursemethod = { "机构教室" };
	private TextView tx_course_method;
	private TextView tx_start_time, tx_youhui;
	private RelativeLayout course_method, people, next02, youhui;
	private ListView areaListView;
	private WheelMain wheelMain;

	private String where, courseLength, perLength, totalPrice,
			txCourseMethod, ageMin, ageMax, txYouhui;
	public static final String EXTRA_COURSE_ID = "EXTRA_COURSE_ID";
	public static final String EXTRA_WHERE = "EXTRA_WHERE";
	
	private TextView zhekouTextView,zhekoujiaTextView;
	/**
	 * Discount as a whole percent, where 0 means no discount. It is set only by the discount
	 * overlay's save callback and read by the price watcher and setZheKou.
	 */
	private int zhekou;
	private EditText course_length, per_length, oldPriceEdittext, age_min,
			age_max;
	private String course_id;
	/**
	 * This same instance is handed to AddCourseFovFragment, and onResume re-reads isYouhui from it
	 * to relabel the promotion row.
	 */
	private Course mCourse = new Course();
	
	/**
	 * Arguments go in a Bundle so the framework can restore them if it recreates the fragment.
	 */
	public static AddCourseTwoOneFragment newInstance(String course_id,
			String where) {
		Bundle args = new Bundle();
		args.putString(EXTRA_COURSE_ID, course_id);
		args.putString(EXTRA_WHERE, where);
		AddCourseTwoOneFragment fragment = new AddCourseTwoOneFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_add_course02_one, container,
				false);
		initView();
		return view;
	}

	/**
	 * Expects creation through newInstance, because the arguments Bundle is read with no null
	 * check.
	 */
	private void initView() {
		Bundle args = getArguments();
		where = args.getString(EXTRA_WHERE);
		course_id = args.getString(EXTRA_COURSE_ID);
		initTitleBar();
		tx_course_method = (TextView) view
				.findViewById(R.id.tx_course_method);
		tx_start_time = (TextView) view.findViewById(R.id.tx_start_time);
		tx_youhui = (TextView) view.findViewById(R.id.tx_youhui);
		course_method = (RelativeLayout) view
				.findViewById(R.id.course_method);
		people = (RelativeLayout) view.findViewById(R.id.people);

		next02 = (RelativeLayout) view.findViewById(R.id.next02);
		youhui = (RelativeLayout) view.findViewById(R.id.youhui);

		course_length = (EditText) view.findViewById(R.id.course_length);
		per_length = (EditText) view.findViewById(R.id.per_length);
		oldPriceEdittext = (EditText) view.findViewById(R.id.totalprice);
		// Recomputes the discounted-price label on every edit, so it always follows the current
		// original price and rate.
		oldPriceEdittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Stays 0 when the field is empty or not a number, so a half-typed entry never
				// throws.
				float price = 0;
				try {
					price = Float.parseFloat(s.toString());
				} catch (NumberFormatException e) {
				}
				// With no rate set, the raw text is copied as is, so an empty field leaves the
				// label empty rather than showing "0".
				if(zhekou==0){
					zhekoujiaTextView.setText(s.toString());
				}else{
					DecimalFormat df1 = new DecimalFormat("###.##");
					// Discounted price is price * zhekou / 100, e.g. 300 at 85 gives 255, trimmed
					// to at most two decimals; a decimal input such as "12.5" is discounted too.
					zhekoujiaTextView.setText(df1.format(price/100.0*zhekou));
				}
				
			}
		});
		
		age_min = (EditText) view.findViewById(R.id.age_min);
		age_max = (EditText) view.findViewById(R.id.age_max);

		tx_course_method.setText(coursemethod[0]);
		// 监听控件
		course_method.setOnClickListener(this);
		people.setOnClickListener(this);
		next02.setOnClickListener(this);
		youhui.setOnClickListener(this);
		
		zhekouTextView = (TextView) view.findViewById(R.id.tv_add_course_zhekou);
		zhekoujiaTextView = (TextView) view.findViewById(R.id.tv_add_course_zhekoujia);
		view.findViewById(R.id.vg_add_course_zhekou).setOnClickListener(this);

	}
	/**
	 * Runs again when returning from the promotion or discount screens, refreshing both labels
	 * from mCourse and zhekou.
	 */
	@Override
	public void onResume() {
		showYouhui();
		setZheKou(zhekou);
		super.onResume();
	}
	private void showYouhui() {
		if(mCourse.isYouhui){
			tx_youhui.setText("有优惠(点击设置优惠信息)");
		}else{
			tx_youhui.setText("无优惠(点击设置优惠信息)");
		}
	}

	/**
	 * Shared handler for every clickable row and the back arrow. The keyboard is dismissed both
	 * before the checks and after the switch.
	 */
	@Override
	public void onClick(View arg0) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		// 防重复点击监听 要用到view对象 当然也可以获取到当前的view
		if (NetWorkHelper.breakViewClick(view)) {
			return;
		}
		switch (arg0.getId()) {
		case R.id.action_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.course_method:
			// Preselects index 0, and picking an item writes its label and closes the dialog.
			AlertDialog ad = new AlertDialog.Builder(getActivity())
					.setTitle("选择上课方式")
					.setSingleChoiceItems(coursemethod, 0,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									tx_course_method
											.setText(coursemethod[arg1]);
									arg0.dismiss();
								}
							}).create();
			areaListView = ad.getListView();
			ad.show();
			break;
		case R.id.start_time:
			LayoutInflater inflater = LayoutInflater.from(YXApplication
					.getAppContext());
			final View timepickerview = inflater.inflate(R.layout.timepicker,
					null);
			ScreenInfo screenInfo = new ScreenInfo(getActivity());
			wheelMain = new WheelMain(timepickerview, true);
			wheelMain.screenheight = screenInfo.getHeight();
			// Defaults the picker to tomorrow at 8:00. Calendar.add rolls the month and year over,
			// so Dec 31 becomes Jan 1 of the next year, and the month passed on is zero-based.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 1);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			wheelMain.initDateTimePicker(year, month, day, 8, 0);
			new AlertDialog.Builder(getActivity())
					.setTitle("选择时间")
					.setView(timepickerview)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							tx_start_time.setText(wheelMain.getTime());
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							
						}
					}).show();
			break;

		case R.id.next02:
			courseLength = course_length.getText().toString().trim();
			perLength = per_length.getText().toString().trim();
			totalPrice = oldPriceEdittext.getText().toString().trim();
			txCourseMethod = tx_course_method.getText().toString().trim();

			ageMin = age_min.getText().toString().trim();
			ageMax = age_max.getText().toString().trim();
			txYouhui = tx_youhui.getText().toString().trim();

			// All seven values must be non-empty after trimming, or a toast is shown and nothing
			// is saved or sent.
			if (TextUtils.isEmpty(courseLength)
					|| TextUtils.isEmpty(perLength)
					|| TextUtils.isEmpty(totalPrice)
					|| TextUtils.isEmpty(txCourseMethod)
					|| TextUtils.isEmpty(txYouhui)
					|| TextUtils.isEmpty(ageMin)
					|| TextUtils.isEmpty(ageMax)) {
				T.showShort(YXApplication.getAppContext(), "请先完善信息后再进行下一步");
				return;
			} else {

				mCourse.old_price = totalPrice;         //原始总价
				// The sent price is whatever the discounted label shows, so it equals the typed
				// original price when no rate is set.
				mCourse.price = zhekoujiaTextView.getText().toString();              //实际金额
				
				submit();

			}
			break;
		// The promotion screen needs the lesson count and price, so they are checked and stored in
		// mCourse before it opens.
		case R.id.youhui:
			courseLength = course_length.getText().toString().trim();
			totalPrice = oldPriceEdittext.getText().toString().trim();
			if (TextUtils.isEmpty(courseLength)
					|| TextUtils.isEmpty(totalPrice)) {
				T.showShort(YXApplication.getAppContext(), "请先填写课时数及单价");
				return;
			} else {
				mCourse.period_num  = courseLength;
				mCourse.old_price = totalPrice;
				// Uses replace with a back-stack entry, so pressing back brings this screen back
				// and onResume relabels the promotion row.
				getFragmentManager().beginTransaction()
						.replace(android.R.id.content, new AddCourseFovFragment(mCourse))
						.addToBackStack("AddCourseTwoOneFragment").commit();
			}
			break;
		case R.id.vg_add_course_zhekou:
			onClickZheKou();
			break;
		}
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
	}

	/**
	 * 跳到设置折扣
	 */
	private void onClickZheKou() {
		// A null or non-numeric discount_rate makes parseInt throw NumberFormatException, so the
		// overlay opens at 0.
		int zekou = 0;
		try {
			zekou = Integer.parseInt(mCourse.discount_rate);
		} catch (NumberFormatException e) {
		}
		// The overlay is added over this screen instead of replacing it. Its save callback updates
		// zhekou, mCourse.discount_rate, mCourse.price and both labels together.
		ZhekouFloatFragment fragment = ZhekouFloatFragment.newInstance(zekou, new ZhekouFloatFragment.OnSaveListener() {
			
			@Override
			public void onSave(int zekou) {
				AddCourseTwoOneFragment.this.zhekou = zekou;
				mCourse.discount_rate = String.valueOf(zekou);
				DecimalFormat df1 = new DecimalFormat("###.##"); 
				float price = 0;
				try {
					price = Float.parseFloat(oldPriceEdittext.getText().toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// As in the text watcher, this parses as float, so a decimal original price still
				// yields a discounted value; an unparsable field gives "0".
				mCourse.price = df1.format(price/100.0*zekou);
				setZheKou(zekou);
				zhekoujiaTextView.setText(mCourse.price);
			}
		});
		getFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(TAG).commit();
	}

	/**
	 * Only rates from 1 to 99 are shown as a Chinese discount, using integer division: 85 gives 8
	 * and 5, so "8.5折", and 7 gives "0.7折". 0 or 100 shows "无折扣".
	 */
	private void setZheKou(int zekou) {
		if(zekou>=1&&zekou<=99){
			zhekouTextView.setText(zekou/10+"."+zekou%10+"折");
		}else{
			zhekouTextView.setText("无折扣");
		}
		
	}

	/**
	 * Disables "Next" until a reply or error arrives, so the same step cannot be posted twice at
	 * once.
	 */
	private void submit() {
		next02.setClickable(false);
		
		// The list is sent as "[]" unless promotions are on and youhuiData has entries, in which
		// case Gson turns the list into a JSON array. Promotions switched on with an empty list
		// still send "[]".
		String discount = "[]";
		if(!mCourse.isYouhui){
			discount = "[]";
		}else if(mCourse.youhuiData.size()>0){
			Gson gson = new Gson();
			discount = gson.toJson(mCourse.youhuiData);
		}
	
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
		map.put("token", CompressUrl.getToken());
		map.put("step", "2");
		map.put("discount", discount);
		map.put("teach_way", "7");
		// String concatenation turns a null course id into the text "null" instead of failing.
		map.put("course_id", course_id + "");
		map.put("age_min", ageMin);
		map.put("age_max", ageMax);
		map.put("period_num", courseLength);
		map.put("period_length", perLength);
		map.put("price", mCourse.price); //金额
		map.put("old_price", mCourse.old_price); //原始
		map.put("api_version", "1");
		map.put("discount_rate", mCourse.discount_rate);

		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;

		Request<JSONObject> request = new NormalPostRequest(
				CompressUrl.getAddCourse(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A "code" of "0" counts as success; any other value shows the server's
						// message and code joined by "|".
						if ("0".equals(response.optString("code"))) {
							// A screen the user already left (back pressed while saving) has no
							// manager to open the next step with.
							if (!isAdded()) return;
							Fragment fragment = AddCourseThreeFragment
									.newInstance(
											course_id,
											Integer.parseInt(course_length
													.getText().toString()
													.trim()),
											"2",
											course_id,
											where);

							getFragmentManager()
									.beginTransaction()
									.addToBackStack(TAG)
									.replace(android.R.id.content, fragment)
									.commit();
						} else {
							T.show(YXApplication.getAppContext(),
									response.optString("msg")+"|"+response.optString("code"), Toast.LENGTH_SHORT);
						}

						next02.setClickable(true);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Re-enables the button before showing the Volley error message, so the
						// user can retry.
						next02.setClickable(true);
						T.show(YXApplication.getAppContext(), error.getMessage(),
								Toast.LENGTH_SHORT);
					}
				}, map);

		requestQueue.add(request);
	}

	@Override
	public void setSelectedFragment(YXBaseFragment selectedFragment) {

	}

	@Override
	public void initTitleBar() {
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
		// "(2/3)" marks this as the second of three form screens.
		action_title.setText("添加课程(2/3)");
		action_back.setOnClickListener(this);
	}

	/**
	 * Always returns false; this fragment does no back handling of its own.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

}
