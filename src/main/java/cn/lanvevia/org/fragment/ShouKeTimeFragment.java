/*
 * Lets the user pick teaching weekdays and time slots per day, then saves them to the server. The
 * data list of per-day groups is shared state: weekday checkboxes add or drop groups, the
 * adapter's add, delete and time-picker actions change each group's slots, the load request's
 * handler replaces it with saved times, and the save button flattens it into a JSON list for
 * upload. After every change the adapter is notified, every group is re-expanded and the list
 * height is recomputed.
 */
package cn.lanvevia.org.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.SelectTeachTime;
import cn.lanvevia.org.bean.TeachTimeBean;
import cn.lanvevia.org.bean.TeachTimeBean.DayTime;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.ListViewAutoHight;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.widget.time.ScreenInfo;
import cn.lanvevia.org.widget.time.WheelMain;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShouKeTimeFragment extends YXBaseFragment
		implements BackHandledInterface,View.OnClickListener {
	/**
	 * Backs the expandable list, with one entry per weekday group; the adapter reads it by
	 * position, so entries must stay in step with the displayed groups.
	 */
	private List<TeachTimeBean> data;
	private ExpandableListView id_listview;
	private YXSimpleExpandableListAdapter mYXSimpleExpandableListAdapter;
	private CheckBox cb_Monday;
	private CheckBox cb_Tuesday;
	private CheckBox cb_Wednesday;
	private CheckBox cb_Thursday;
	private CheckBox cb_Friday;
	private CheckBox cb_Saturday;
	private CheckBox cb_Sunday;
	private ScrollView id_scroll;
	public static final int VALUE_DAYTIME = 1;
	public static final int VALUE_WEEK = 0;
	private WheelMain wheelMain;
	/**
	 * Last time confirmed in any picker, parsed as "HH:mm" to preset the next picker; starts at
	 * midnight.
	 */
	private String stimeToetime = "00:00";
	private ImageView action_back;
	private TextView action_next;
	/**
	 * Set only by the load reply; initSecltedTimes clears it to null before each request.
	 */
	public SelectTeachTime mSelectTeachTime;
	
	/**
	 * Only a message with what 0 rebuilds the data; any other what still runs the refresh steps at
	 * the end.
	 */
	@SuppressLint("HandlerLeak") 
	public Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Checkboxes are ticked before the data is rebuilt because setChecked(true) fires
			// CheckBoxClickListener, which may append a placeholder group with one empty slot; the
			// clear below then drops those placeholders. A day whose saved list is empty leaves
			// its checkbox untouched.
			if (msg.what == 0) {
				for (int i = 0; i < mSelectTeachTime.data.size(); i++) {
					if ("周日".equals(mSelectTeachTime.data.get(i).weekday_str)
							&& mSelectTeachTime.data.get(i).list.size() > 0) {
						cb_Sunday.setChecked(true);
					} else if ("周一".equals(mSelectTeachTime.data.get(i).weekday_str)
							&& mSelectTeachTime.data.get(i).list.size() > 0) {
						cb_Monday.setChecked(true);
					} else if ("周二".equals(mSelectTeachTime.data.get(i).weekday_str)
							&& mSelectTeachTime.data.get(i).list.size() > 0) {
						cb_Tuesday.setChecked(true);
					} else if ("周三".equals(mSelectTeachTime.data.get(i).weekday_str)
							&& mSelectTeachTime.data.get(i).list.size() > 0) {
						cb_Wednesday.setChecked(true);
					} else if ("周四".equals(mSelectTeachTime.data.get(i).weekday_str)
							&& mSelectTeachTime.data.get(i).list.size() > 0) {
						cb_Thursday.setChecked(true);
					} else if ("周五".equals(mSelectTeachTime.data.get(i).weekday_str)
							&& mSelectTeachTime.data.get(i).list.size() > 0) {
						cb_Friday.setChecked(true);
					} else if ("周六".equals(mSelectTeachTime.data.get(i).weekday_str)
							&& mSelectTeachTime.data.get(i).list.size() > 0) {
						cb_Saturday.setChecked(true);
					}
				}
				data.clear();
				// Copies each saved day with at least one slot into a fresh group. For example, a
				// reply with Monday holding two slots and Tuesday holding none yields one group
				// with two DayTime rows.
				for (int i = 0; i < mSelectTeachTime.data.size(); i++) {
					if (mSelectTeachTime.data.get(i).list.size() > 0) {
						TeachTimeBean ttb = new TeachTimeBean();
						ttb.week = mSelectTeachTime.data.get(i).weekday_str;
						ttb.EngWeek = mSelectTeachTime.data.get(i).weekday;
						for (int j = 0; j < mSelectTeachTime.data.get(i).list.size(); j++) {
							DayTime mDayTime = new DayTime();
							mDayTime.stime = mSelectTeachTime.data.get(i).list
									.get(j).stime;
							mDayTime.etime = mSelectTeachTime.data.get(i).list
									.get(j).etime;
							ttb.list.add(mDayTime);
						}
						data.add(ttb);
					}
				}
			}
			mYXSimpleExpandableListAdapter.notifyDataSetChanged();
			// Groups are expanded one by one after each change; group clicks are consumed in
			// initView, so the user cannot collapse them.
			for (int i = 0; i < mYXSimpleExpandableListAdapter.getGroupCount(); i++) {
				id_listview.expandGroup(i);
			}
			ListViewAutoHight.setListViewHeightBasedOnChildren(id_listview);
			// Scrolls to the bottom so a newly added group or slot is in view.
			id_scroll.fullScroll(ScrollView.FOCUS_DOWN);
		};
	};

	@Override
	public void setSelectedFragment(YXBaseFragment yxBaseFragment) {

	}

	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view field must be set before initView, since initTitleBar and every lookup there
		// read it.
		view = inflater.inflate(R.layout.fragment_shouke_time, container, false);
		initView();
		return view;
	}

	private void initView() {
		initTitleBar();
		id_listview = (ExpandableListView) view.findViewById(R.id.id_listview);
		cb_Sunday = (CheckBox) view.findViewById(R.id.cb_sunday);
		cb_Monday = (CheckBox) view.findViewById(R.id.cb_monday);
		cb_Tuesday = (CheckBox) view.findViewById(R.id.cb_tuesday);
		cb_Wednesday = (CheckBox) view.findViewById(R.id.cb_wednesday);
		cb_Thursday = (CheckBox) view.findViewById(R.id.cb_thursday);
		cb_Friday = (CheckBox) view.findViewById(R.id.cb_friday);
		cb_Saturday = (CheckBox) view.findViewById(R.id.cb_saturday);
		id_scroll = (ScrollView) view.findViewById(R.id.id_scroll);

		cb_Sunday.setOnCheckedChangeListener(new CheckBoxClickListener());
		cb_Monday.setOnCheckedChangeListener(new CheckBoxClickListener());
		cb_Tuesday.setOnCheckedChangeListener(new CheckBoxClickListener());
		cb_Wednesday.setOnCheckedChangeListener(new CheckBoxClickListener());
		cb_Thursday.setOnCheckedChangeListener(new CheckBoxClickListener());
		cb_Friday.setOnCheckedChangeListener(new CheckBoxClickListener());
		cb_Sunday.setOnCheckedChangeListener(new CheckBoxClickListener());
		cb_Saturday.setOnCheckedChangeListener(new CheckBoxClickListener());
		// Created after the listeners are attached but before any can run from user input; the
		// load handler and the adapter both depend on it.
		data = new ArrayList<TeachTimeBean>();

		mYXSimpleExpandableListAdapter = new YXSimpleExpandableListAdapter();
		// The request is only queued here; its reply is delivered later, after the adapter below
		// is attached.
		initSecltedTimes();
		
		id_listview.setGroupIndicator(null);
		id_listview.setAdapter(mYXSimpleExpandableListAdapter);
		openGroup();
		id_listview.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1,
					int arg2, long arg3) {
				// Returning true consumes the click, which keeps groups from collapsing.
				return true;
			}
		});
		ListViewAutoHight.setListViewHeightBasedOnChildren(id_listview);
	}

	public void openGroup() {
		for (int i = 0; i < mYXSimpleExpandableListAdapter.getGroupCount(); i++) {
			id_listview.expandGroup(i);
		}
	}
	/**
	 * This loads the saved teaching times for the current id and token. The result is handed to
	 * mHandler only when it has at least one day, so an empty, error or unreadable reply leaves the
	 * list as the checkboxes built it.
	 */
	public void initSecltedTimes() {
		mSelectTeachTime = null;
		final String url = CompressUrl.getSelectedShouKeTime();

		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Listener<String>() {

					@Override
					public void onResponse(String response) {

						L.d("response:::" + response);
						Gson gson = new Gson();
						try {
							mSelectTeachTime = gson.fromJson(response,
									SelectTeachTime.class);
						} catch (JsonSyntaxException e) {
							return;
						}
						if(mSelectTeachTime != null && mSelectTeachTime.data != null && mSelectTeachTime.data.size()>0){
							mHandler.sendEmptyMessage(0);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {

					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
				params.put("token", CompressUrl.getToken());
				return params;
			}
		};

		requestQueue.add(stringRequest);
	}
	/**
	 * Ids are plain positions and stable ids are off, so rows are rebuilt from data after each
	 * notifyDataSetChanged.
	 */
	class YXSimpleExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return data.get(groupPosition).list.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView, so each row's
			// listeners capture the current positions.
			View view = View.inflate(getActivity(), R.layout.shouke_item_next,
					null);
			final TextView tv_start_time = (TextView) view
					.findViewById(R.id.tv_start_time);
			final TextView tv_end_time = (TextView) view
					.findViewById(R.id.tv_end_time);
			ImageView iv_dele = (ImageView) view.findViewById(R.id.iv_dele);
			tv_start_time.setText(data.get(groupPosition).list.get(childPosition).stime);
			tv_end_time.setText(data.get(groupPosition).list.get(childPosition).etime);
			tv_start_time.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					new ShouKeTimeFragment();
					// The flag tells setTime whether the chosen value goes to the slot's start or
					// end time.
					setTime(tv_start_time,stimeToetime ,groupPosition, childPosition,
							data,true);
				}
			});

			tv_end_time.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					setTime(tv_end_time, stimeToetime ,groupPosition, childPosition,
							data,false);
				}
			});

			iv_dele.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Removes by the child position captured when this row was built; the notify
					// that follows rebuilds rows so later rows get updated positions.
					data.get(groupPosition).list.remove(childPosition);
					notifyDataSetChanged();
					openGroup();
					ListViewAutoHight
							.setListViewHeightBasedOnChildren(id_listview);

				}
			});

			return view;
		}

		/**
		 * Shows an hour-and-minute picker preset from stimeToetime, not from the tapped field. On
		 * confirm it writes the picker value to the TextView and to the slot's stime when flag is
		 * true or etime when false, then stores it in stimeToetime; so after confirming a start of
		 * 09:30, the next picker opens at 09:30. Cancel changes nothing.
		 */
		public void setTime(final TextView tv,final String time,final int groupPosition,final int childPosition,final List<TeachTimeBean> data,final boolean flag) {

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			final View timepickerview = inflater.inflate(R.layout.timepicker,
					null);
			// Year, month and day wheels are hidden so only the time wheels are shown.
			timepickerview.findViewById(R.id.year).setVisibility(View.GONE);
			timepickerview.findViewById(R.id.month).setVisibility(View.GONE);
			timepickerview.findViewById(R.id.day).setVisibility(View.GONE);
			ScreenInfo screenInfo = new ScreenInfo(getActivity());

			wheelMain = new WheelMain(timepickerview, true,true);
			wheelMain.screenheight = screenInfo.getHeight();
			Calendar calendar = Calendar.getInstance();
			try {
				// If parsing fails, the calendar keeps the current time and the picker starts
				// there.
				calendar.setTime(dateFormat.parse(stimeToetime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			wheelMain.initDateTimePicker(hour,  minute);
			new AlertDialog.Builder(getActivity()).setTitle("选择时间")
					.setView(timepickerview)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									tv.setText(wheelMain.getDayTime());
									if(flag){
										data.get(groupPosition).list.get(childPosition).stime = wheelMain.getDayTime();
									}else{
										data.get(groupPosition).list.get(childPosition).etime = wheelMain.getDayTime();
									}
									stimeToetime = wheelMain.getDayTime();
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).show();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Group and child counts come straight from data, so data must not change between a
			// notify and the list's next layout.
			return data.get(groupPosition).list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return data.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return data.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			View view = View.inflate(getActivity(), R.layout.shouke_item, null);
			view.setClickable(false);
			TextView tv_week = (TextView) view.findViewById(R.id.tv_week);
			ImageView iv_add = (ImageView) view.findViewById(R.id.iv_add);
			tv_week.setText(data.get(groupPosition).week);
			// Appending a DayTime with default fields adds an empty slot row under this day.
			iv_add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					DayTime dayTime = new DayTime();
					data.get(groupPosition).list.add(dayTime);
					notifyDataSetChanged();
					openGroup();
					ListViewAutoHight
							.setListViewHeightBasedOnChildren(id_listview);
				}
			});
			return view;
		}

		@Override
		public boolean hasStableIds() {

			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}
	}

	/**
	 * Rebuilt on each save press; each map is one slot holding stime, etime and the group's
	 * weekday key.
	 */
	List<Map<String, String>> upData;

	@Override
	public void onClick(View v) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		// A true result from breakViewClick skips the press entirely, including back.
		if (NetWorkHelper.breakViewClick(v)) {
			// 快速点击, do nothing
		} else {
			// an incomplete time entry leaves the whole switch
			actionSwitch:
			switch (v.getId()) {
			case R.id.action_back:
				getFragmentManager().popBackStack();
				break;

			case R.id.action_next:
				upData = new ArrayList<Map<String,String>>();
				// Flattens every slot of every group in order; for example, Monday with two slots
				// and Friday with one give three maps.
				for (int i = 0; i < data.size(); i++) {
					for (int j = 0; j < data.get(i).list.size(); j++) {
						// The first slot whose start or end still holds the placeholder text stops
						// the save with a prompt, and upData is emptied so nothing is sent.
						if("--:--:--".equals(data.get(i).list.get(j).stime) || "--:--:--".equals(data.get(i).list.get(j).etime)){
							T.showShort(YXApplication.getAppContext(), "请补充完整时间信息");
							upData.clear();
							break actionSwitch;
						}
						Map<String, String> map = new HashMap<String, String>();
						map.put("stime", data.get(i).list.get(j).stime);
						map.put("etime", data.get(i).list.get(j).etime);
						map.put("weekday", data.get(i).EngWeek);
						upData.add(map);
					}
				}
				// An empty result means no day had any slot, which gets the same prompt as an
				// incomplete entry.
				if(upData.size()>0){
					Gson gson = new Gson();
					json = gson.toJson(upData);
					L.d("授课时间:"+json);
					String url = CompressUrl.getShouKeTime();
					// The slot list travels as one JSON string under the list key, next to id and
					// token.
					final Map<String, String> map = new HashMap<String, String>();
					map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
					map.put("token", CompressUrl.getToken());
					map.put("list", json);
					RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
					Request<JSONObject> request = new NormalPostRequest(url,
							new Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									try {
										int code = response.getInt("code");
										// Code 0 shows a success message and closes the screen;
										// code 131001 gets a fixed failure message; any other code
										// shows the server's msg text. A reply without code lands
										// in the catch and shows nothing.
										switch (code) {
										case 0:
											T.showShort(
													YXApplication.getAppContext(),
													"添加成功");
											getFragmentManager().popBackStack();
											break;
										case 131001:
											T.showShort(
													YXApplication.getAppContext(),
													"添加失败,请重新添加");
											break;

										default:
											T.showShort(
													YXApplication.getAppContext(),
													response.getString("msg"));
											break;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError arg0) {

								}
							}, map);
					requestQueue.add(request);
				}else{
					T.showShort(YXApplication.getAppContext(), "请补充完整时间信息");
				}
				break;
			}

		}

	}

	String json;

	/**
	 * Parses only hour and minute, matching the "00:00" default of stimeToetime.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("HH:mm");

	@Override
	public boolean onBackPressed() {
		// Returns false for every back press.
		return false;
	}

	@Override
	public void initTitleBar() {
		// Reads from the inflated view, so this runs only after onCreateView has set view.
		action_next = (TextView) view.findViewById(R.id.action_next);
		action_next.setVisibility(View.VISIBLE);
		action_next.setText("保存");
		action_next.setOnClickListener(this);
		action_back = (ImageView) view.findViewById(R.id.action_back);
		TextView action_title = (TextView) view.findViewById(R.id.action_title);
		action_title.setText("授课时间");
		action_back.setOnClickListener(this);
		
	}

	/**
	 * One instance per weekday checkbox; the checkbox label names the group and its tag gives the
	 * weekday key that is uploaded.
	 */
	class CheckBoxClickListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton cb, boolean flag) {
			String text = (String) cb.getText();
			String eng = (String) cb.getTag();
			if (flag) {
				TeachTimeBean mTeachTimeBean = null;
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < data.size(); i++) {
					list.add(data.get(i).week);
				}
				// A group is added only when no group already has this label, so re-checking a
				// day, or the load handler ticking one, never duplicates it; a new group starts
				// with one empty slot.
				if (!list.contains(text)) {
					mTeachTimeBean = new TeachTimeBean();
					mTeachTimeBean.week = text;
					mTeachTimeBean.EngWeek = eng;
					DayTime mDayTime = new DayTime();
					mTeachTimeBean.list.add(mDayTime);
					data.add(mTeachTimeBean);
				}

			} else {
				// With no groups there is nothing to remove, and the early return also skips the
				// refresh below.
				if (data.size() <= 0) {
					return;
				}
				for (int i = 0; i < data.size(); i++) {
					// Removes every group whose label matches the unchecked box.
					if (text.equals(data.get(i).week)) {
						data.remove(i);
					}
				}
			}
			// Same refresh as the load handler: notify, expand all groups, recompute height,
			// scroll to the bottom.
			mYXSimpleExpandableListAdapter.notifyDataSetChanged();
			for (int i = 0; i < mYXSimpleExpandableListAdapter.getGroupCount(); i++) {
				id_listview.expandGroup(i);
			}
			ListViewAutoHight.setListViewHeightBasedOnChildren(id_listview);
			id_scroll.fullScroll(ScrollView.FOCUS_DOWN);
		}
	}

}
