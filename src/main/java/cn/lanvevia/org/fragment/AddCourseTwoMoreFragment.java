/*
 * Second step of a three-step course form: it collects class size, lesson count and length,
 * original price, age range, start time, teaching method and offer, shows a discounted price,
 * posts them to the server and, on success, opens the third step. newInstance puts the course id
 * and origin into the arguments. onCreateView inflates the layout and initView reads those
 * arguments and wires the listeners. onClick handles every tap, and submit sends the Volley
 * request. The discount rate in zhekou is shared state: the discount dialog's callback sets it,
 * and the price watcher, setZheKou and submit all read it.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 添加课程2/3
 */
public class AddCourseTwoMoreFragment extends YXBaseFragment implements
		BackHandledInterface, View.OnClickListener {

	/**
	 * Used as the back-stack name when the discount dialog fragment is added over the content.
	 */
	private static final String TAG = AddCourseTwoMoreFragment.class
			.getSimpleName();

	private View view;
	private ImageView action_back;
	private TextView action_title;
	private String txYouhui;
	/**
	 * Argument keys written by newInstance and read back in initView; both must match for the
	 * course id and origin to reach this screen.
	 */
	public static final String EXTRA_COURSE_ID = "EXTRA_COURSE_ID";
	public static final String EXTRA_WHERE = "EXTRA_WHERE";
	private EditText oldPriceEdittext;
	private EditText low_number;
	private EditText hi_number;
	private EditText course_length;
	private EditText per_length;
	private TextView tx_course_method;
	private TextView tx_start_time;
	private TextView tx_youhui;
	private RelativeLayout course_method;
	private RelativeLayout people;
	private RelativeLayout next02_more;
	private RelativeLayout start_time;
	private RelativeLayout youhui;
	private WheelMain wheelMain;
	private EditText age_min;
	private EditText age_max;
	/**
	 * Only entry, preselected by initView; its trailing space is removed by trim in onClick before
	 * the empty check.
	 */
	private String[] coursemethod = new String[] { "机构教室 " };
	private String[] youhuis = new String[] { "首节上课免费" };
	private String lowNumber;
	private String hiNumber;
	private String courseLength;
	private String perLength;
	private String oldPrice;
	private String txCourseMethod;
	private String ageMin;
	private String ageMax;
	private String txStartTime;
	private ListView areaListView;
	private String course_id;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	// 折扣
	private int zhekou;

	/**
	 * Shows the rate label produced by setZheKou, such as "8.5折" or "无折扣".
	 */
	private TextView zhekouTextView;

	/**
	 * Holds the discounted price, which submit sends as "price", so it must be kept in step with
	 * the original price and the rate.
	 */
	private TextView zhekoujiaTextView;
	private String where;

	/**
	 * Builds the fragment with its arguments bundle; initView reads this bundle, so the fragment
	 * is expected to be created here and not with a bare constructor.
	 */
	public static AddCourseTwoMoreFragment newInstance(String course_id,
			String where) {
		Bundle b = new Bundle();
		b.putString(EXTRA_COURSE_ID, course_id);
		b.putString(EXTRA_WHERE, where);
		AddCourseTwoMoreFragment f = new AddCourseTwoMoreFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the view field must be set before initView,
		// which finds every widget through it.
		view = inflater.inflate(R.layout.activity_add_course02_more, container,
				false);

		initView();
		return view;
	}

	private void initView() {

		Bundle bundle = getArguments();
		where = bundle.getString(EXTRA_WHERE);
		course_id = bundle.getString(EXTRA_COURSE_ID);
		initTitleBar();
		tx_course_method = (TextView) view.findViewById(R.id.tx_course_method);
		tx_course_method.setText(coursemethod[0]);// 默认为机构教室
		tx_start_time = (TextView) view.findViewById(R.id.tx_start_time);

		// Default start time is the next day at 08:00:00.000, so opening the screen at 15:30 shows
		// the following day at 08:00. The "yyyy-MM-dd HH:mm" pattern matches the one used to parse
		// this label when the time picker opens.
		Calendar c = Calendar.getInstance(Locale.CHINA);
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 8);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.CHINA);

		tx_start_time.setText(formatter.format(c.getTime()));
		tx_youhui = (TextView) view.findViewById(R.id.tx_youhui);

		course_method = (RelativeLayout) view
				.findViewById(R.id.course_method); // 选择上课方式
		people = (RelativeLayout) view.findViewById(R.id.people); // 人数选择
		next02_more = (RelativeLayout) view.findViewById(R.id.next02_more); // 下一步
		start_time = (RelativeLayout) view.findViewById(R.id.start_time); // 开班时间
		youhui = (RelativeLayout) view.findViewById(R.id.youhui); // 优惠套餐

		low_number = (EditText) view.findViewById(R.id.low_number); // 人数底数
		hi_number = (EditText) view.findViewById(R.id.hi_number); // 人数顶数
		course_length = (EditText) view.findViewById(R.id.course_length); // 课时数
		per_length = (EditText) view.findViewById(R.id.per_length); // 每次时长
		oldPriceEdittext = (EditText) view.findViewById(R.id.totalprice); // 原价
		oldPriceEdittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Recomputes the discounted price on every edit of the original price. A non-numeric
			// or empty text leaves src at 0, so a non-zero rate then shows "0".
			@Override
			public void afterTextChanged(Editable s) {
				float src = 0;
				try {
					src = Float.parseFloat(s.toString());
				} catch (NumberFormatException e) {
				}
				// With no rate set, the discounted price simply mirrors whatever was typed.
				if (zhekou == 0) {
					zhekoujiaTextView.setText(s.toString());
				} else {
					DecimalFormat df1 = new DecimalFormat("###.##");
					// Rate is a percentage of the original price: typing 200 with zhekou 85 gives
					// 200 / 100.0 * 85 = 170, and "###.##" keeps at most two decimals.
					zhekoujiaTextView.setText(df1.format(src / 100.0 * zhekou));
				}
			}
		});
		age_min = (EditText) view.findViewById(R.id.age_min);
		age_max = (EditText) view.findViewById(R.id.age_max);

		// 按钮监听
		course_method.setOnClickListener(this);
		people.setOnClickListener(this);
		next02_more.setOnClickListener(this);
		start_time.setOnClickListener(this);
		youhui.setOnClickListener(this);

		zhekouTextView = (TextView) view
				.findViewById(R.id.tv_add_course_zhekou);
		zhekoujiaTextView = (TextView) view
				.findViewById(R.id.tv_add_course_zhekoujia);
		view.findViewById(R.id.vg_add_course_zhekou).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any branch runs, so dialogs and the next screen open
		// without it; a true result from NetWorkHelper.breakViewClick stops the click here.
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		if (NetWorkHelper.breakViewClick(v))
			return;
		switch (v.getId()) {
			case R.id.next02_more:

				// Snapshots every field into the string members that submit reads, so this must
				// run before submit is called.
				lowNumber = low_number.getText().toString().trim();
				hiNumber = hi_number.getText().toString().trim();
				courseLength = course_length.getText().toString().trim();
				perLength = per_length.getText().toString().trim();
				oldPrice = oldPriceEdittext.getText().toString().trim();
				txCourseMethod = tx_course_method.getText().toString().trim();
				ageMin = age_min.getText().toString().trim();
				ageMax = age_max.getText().toString().trim();
				txStartTime = tx_start_time.getText().toString().trim();
				txYouhui = tx_youhui.getText().toString().trim();

				// Only emptiness is checked here; numeric ranges such as minimum against maximum
				// students or ages are left to the server.
				if (TextUtils.isEmpty(lowNumber) || TextUtils.isEmpty(hiNumber)
						|| TextUtils.isEmpty(courseLength)
						|| TextUtils.isEmpty(perLength)
						|| TextUtils.isEmpty(oldPrice)
						|| TextUtils.isEmpty(txCourseMethod)
						|| TextUtils.isEmpty(txStartTime)
						|| TextUtils.isEmpty(txYouhui)
						|| TextUtils.isEmpty(ageMin)
						|| TextUtils.isEmpty(ageMax)) {
					T.showShort(
							YXApplication.getAppContext(),
							"请先完善信息后再进行下一步");
					return;
				}

				submit();
				break;
			case R.id.course_method:
				// 选择上课方式
				AlertDialog.Builder alertBuilderareaListView = new AlertDialog.Builder(
						getActivity());

				alertBuilderareaListView
						.setTitle("选择上课方式")
						.setSingleChoiceItems(coursemethod, 0,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										tx_course_method
												.setText(coursemethod[which]);

										dialog.dismiss();

									}
								});
				final AlertDialog alertDialogareaListView = alertBuilderareaListView
						.create();
				areaListView = alertDialogareaListView.getListView();
				alertDialogareaListView.show();
				break;
			case R.id.start_time:
				// 选择时间
				LayoutInflater inflater = LayoutInflater.from(YXApplication
						.getAppContext());
				View timepickerview = inflater.inflate(R.layout.timepicker,
						null);
				ScreenInfo screenInfo = new ScreenInfo(getActivity());
				wheelMain = new WheelMain(timepickerview, true);
				wheelMain.screenheight = screenInfo.getHeight();

				Calendar calendar = Calendar.getInstance(Locale.CHINA);
				// Seeds the picker from the current label; if the text does not parse, the
				// calendar keeps the current moment.
				try {
					String tempTime = tx_start_time.getText().toString().trim();
					Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm",
							Locale.CHINA).parse(tempTime);
					calendar.setTime(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int min = calendar.get(Calendar.MINUTE);
				wheelMain.initDateTimePicker(year, month, day, hour, min);

				new AlertDialog.Builder(getActivity())
						.setTitle("选择时间")
						.setView(timepickerview)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface,
											int i) {
										// The picker's text is parsed with seconds; a time earlier
										// than now is rejected with a toast and the label keeps
										// its old value.
										String time = wheelMain.getTime();

										SimpleDateFormat formatter = new SimpleDateFormat(
												"yyyy-MM-dd HH:mm:ss",
												Locale.CHINA);
										try {
											Date date = formatter.parse(time);
											if (System.currentTimeMillis() > date
													.getTime()) {
												Toast.makeText(
														YXApplication.getAppContext(),
														"时间已经过期",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												tx_start_time.setText(time);
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface,
											int i) {
									}
								}).show();

				break;

			case R.id.youhui:
				// 选择优惠套餐

				String youhuiStr = tx_youhui.getText().toString();

				// Finds the index of the current label among the offers so the dialog preselects
				// it, falling back to 0 when the label matches none, as when it is still empty.
				int youHuiSelected = -1;

				for (int i = 0; i < youhuis.length; i++) {
					if (youhuiStr.equals(youhuis[i])) {
						youHuiSelected = i;
						break;
					}
				}
				if (youHuiSelected < 0) {
					youHuiSelected = 0;
				}

				AlertDialog.Builder alertBuilderyouhui = new AlertDialog.Builder(
						getActivity());

				alertBuilderyouhui
						.setTitle("选择优惠套餐")
						.setSingleChoiceItems(youhuis, youHuiSelected,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										tx_youhui.setText(youhuis[which]);

										dialog.dismiss();

									}
								});
				final AlertDialog alertDialogyouhui = alertBuilderyouhui
						.create();
				areaListView = alertDialogyouhui.getListView();
				alertDialogyouhui.show();

				break;
			case R.id.action_back:
				getFragmentManager().popBackStack();
				break;

			case R.id.vg_add_course_zhekou:
				onClickZheKou();
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rate label from zhekou each time the screen resumes, for example after the
		// discount dialog is popped off the back stack.
		setZheKou(zhekou);
	}

	private void onClickZheKou() {
		// Seeds the dialog with the integer the rate label parses to, or 0 when it does not parse.
		int zekou = 0;
		try {
			zekou = Integer.parseInt(zhekouTextView.getText().toString());
		} catch (NumberFormatException e) {
		}

		ZhekouFloatFragment dlg = ZhekouFloatFragment.newInstance(zekou,
				new ZhekouFloatFragment.OnSaveListener() {
					@Override
					public void onSave(int zekou) {
						// Stores the chosen rate before recomputing, so later edits of the
						// original price and submit use it.
						zhekou = zekou;
						DecimalFormat df1 = new DecimalFormat("###.##");
						float oldpriceTemp = 0;
						try {
							// Uses float here, as the watcher does, so a decimal price like "99.5"
							// is discounted in both.
							oldpriceTemp = Float
									.parseFloat(oldPriceEdittext.getText()
											.toString());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// Only rates 1 to 99 discount: a price of 99.5 with rate 80 gives 99.5 /
						// 100.0 * 80 = 79.6. A rate of 0 or 100 or more shows the original price
						// unchanged.
						if (zhekou > 0 && zhekou < 100) {
							zhekoujiaTextView.setText(df1.format(oldpriceTemp
									/ 100.0 * zekou));
						} else {
							zhekoujiaTextView.setText(oldPriceEdittext
									.getText());
						}
						setZheKou(zekou);
					}
				});
		// The dialog is added over the content with a back-stack entry, so back removes it and
		// returns to this form.
		getFragmentManager().beginTransaction()
				.add(android.R.id.content, dlg).addToBackStack(TAG).commit();

	}

	private void setZheKou(int zekou) {
		if (zekou >= 1 && zekou <= 99) {
			// Splits the percentage into tens and units: 85 gives "8.5折", 80 gives "8.0折", 5 gives
			// "0.5折". Rates outside 1 to 99 read as no discount.
			zhekouTextView.setText((zekou / 10) + "." + (zekou % 10) + "折");
		} else {
			zhekouTextView.setText("无折扣");
		}
	}

	private void submit() {
		// Disabled while the request is in flight to block duplicate submissions; both the
		// response and the error listener re-enable it.
		next02_more.setClickable(false);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", CompressUrl.getToken());
		params.put("step", "2");
		params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
		// 优惠套餐
		params.put("discount", "1");
		// 上课方式
		params.put("teach_way", "7");
		// 课程ID
		params.put("course_id", course_id + "");
		// The discount and teach_way values are fixed, whatever the offer and method labels show.
		// Ages, class size, time and lesson fields come from the snapshot taken in onClick.
		params.put("age_min", ageMin);
		params.put("age_max", ageMax);
		params.put("student_min", lowNumber);
		params.put("student_max", hiNumber);
		params.put("begin_time", txStartTime);
		params.put("period_num", courseLength);
		params.put("period_length", perLength);
		// Sends the rate as an integer percentage (0 when none) next to the original and
		// discounted prices; when there is no discount, price is the same as old_price.
		params.put("discount_rate", String.valueOf(zhekou));
		params.put("old_price", oldPrice);
		params.put("price", zhekoujiaTextView.getText().toString());
		params.put("api_version", "1");

		// Requests go through the application-wide Volley queue, so the listeners run on the main
		// thread and may touch views.
		RequestQueue mQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		Request<JSONObject> request = new NormalPostRequest(
				CompressUrl.getAddCourse(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						next02_more.setClickable(true);
						// Only a "code" of "0" counts as success; any other code shows the
						// server's "msg" and stays on this step.
						if ("0".equals(response.optString("code"))) {
							// A screen the user already left (back pressed while saving) has no
							// manager to open the next step with.
							if (!isAdded()) return;

							// Passes the course id and the number of lessons, read again from the
							// field, to the third step.
							AddCourseThreeFragment fragment = AddCourseThreeFragment
									.newInstance(
											course_id,
											Integer.parseInt(course_length
													.getText().toString()
													.trim()),
											"1",
											course_id, where);
							KeyBoardUtils
									.dismissSoftKeyboard(AddCourseTwoMoreFragment.this
											.getActivity());
							// Replaces the content with a named back-stack entry, so back from
							// step three returns to this filled-in form.
							getFragmentManager()
									.beginTransaction()
									.addToBackStack("AddCourseTwoMoreFragment")
									.replace(android.R.id.content, fragment)
									.commit();
						} else {
							T.show(YXApplication.getAppContext(),
									response.optString("msg"),
									Toast.LENGTH_SHORT);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Re-enables the next button so the user can retry, and shows Volley's
						// error message.
						next02_more.setClickable(true);
						T.showShort(YXApplication.getAppContext(),
								error.getMessage());
					}
				}, params);

		mQueue.add(request);
	}

	// 标题栏初始化
	@Override
	public void initTitleBar() {
		// Called from initView before the other lookups; the back arrow goes through onClick,
		// which pops this fragment.
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
		action_title.setText("添加课程(2/3)");
		action_back.setOnClickListener(this);
	}

	@Override
	public void setSelectedFragment(YXBaseFragment selectedFragment) {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
