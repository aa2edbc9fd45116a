/*
 * Shows a pull-to-refresh list of days fetched by a POST to the schedule URL, each day with
 * morning, afternoon and evening parts of up to two time slots. Tapping any slot posts that part's
 * time ids to a second URL and opens a popup listing the returned entries. Both Volley replies are
 * parsed into fields and handed to mHandler, which does the view work: message 0 fills the day
 * list and message 1 builds the popup. The isClassRoom argument picks the popup's bean, adapter
 * and title. Instances must come from newInstance, setRootView must supply the popup anchor, and
 * onResume starts each load.
 */
package cn.lanvevia.org.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.ClassRoomTanchuang;
import cn.lanvevia.org.bean.CourseSheetBean;
import cn.lanvevia.org.bean.CourseTanchuanBean;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.widget.PopupwindowWapper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleFragment extends Fragment  {


	/**
	 * Read from the arguments in onCreateView and used by getData as the POST target; it stays
	 * null if the fragment was created without arguments.
	 */
	private String ScheduleUrl;
	private View view;
	private ListView list_view;
	private LinearLayout show_content;
	private SwipyRefreshLayout mSwipeLayout;
	/**
	 * Last parsed schedule reply, replaced by every response, or by an empty bean when parsing
	 * throws.
	 */
	private CourseSheetBean mCourseSheetBean;
	/**
	 * Day rows shared by Adapter and the am/pm/evening setters, which index it by list position;
	 * it is assigned only in the message 0 branch.
	 */
	private List<CourseSheetBean.Data> mData;
	/**
	 * View below which each popup drops down; it is supplied only through setRootView.
	 */
	private View viewroot;
	/**
	 * Chooses between the classroom and the course path in getTanChuangData, in the popup title
	 * and in the popup adapter choice.
	 */
	private boolean isClassRoom;
	private String tanchuangUrl;
	/**
	 * Latest classroom popup reply; ClassRoomTanChuanAdapter reads its data.list when it is
	 * constructed.
	 */
	private ClassRoomTanchuang mClassRoomTanchuang;
	/**
	 * Latest course popup reply; CourseTanChuanAdapter reads its data.list when it is constructed.
	 */
	private CourseTanchuanBean mCourseTanchuanBean;

	/**
	 * Runs the view updates for both requests on the thread that built the fragment, so the reply
	 * listeners hand off by message code: 0 after getData parses, and 1 after getTanChuangData
	 * parses a reply with data.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A fresh Adapter is set each time, so the list redraws from the new mData, and the
			// refresh spinner is stopped.
			if (msg.what == 0) {
				L.i(mCourseSheetBean.msg + "");
				mSwipeLayout.setRefreshing(false);
				mData = mCourseSheetBean.data;
				list_view.setAdapter(new Adapter());

			}else if(msg.what == 1){
				// A new popup is built for every response and is anchored below viewroot.
				// setRootView must therefore have been called before any slot can be clicked.
				// A reply that comes after the screen was left shows none.
				if (!isResumed()) return;
				PopupwindowWapper mPopupwindowWapper = new PopupwindowWapper(
						getActivity(),R.layout.item_kebiao_tanchuan);
				View contentView = mPopupwindowWapper.getContentView();
				mPopupwindowWapper.showAsDropDown(viewroot);
                                                       
                                                       // The title comes from whichever bean matches
                                                       // isClassRoom; message 1 is only sent after that
                                                       // bean and its data were checked for null.
                                                       if(isClassRoom){
                                                    				((TextView)contentView.findViewById(R.id.tanchuan_title)).setText(mClassRoomTanchuang.data.title);
                                                       }else{
                                                                ((TextView)contentView.findViewById(R.id.tanchuan_title)).setText(mCourseTanchuanBean.data.title);
                                                       }
                                                      
				// The adapter is built after the bean was replaced, so it binds to the newest
				// list.
				ListView list_tanchuan = (ListView) contentView
						.findViewById(R.id.list_tanchuan);
				list_tanchuan
						.setAdapter(isClassRoom ? new ClassRoomTanChuanAdapter()
								: new CourseTanChuanAdapter());
				
			}
		};
	};

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; create
	 * instances through newInstance so the arguments bundle exists.
	 */
	@Deprecated
	public ScheduleFragment() {
	}

	/**
	 * Stores both URLs and the mode flag in the arguments bundle, which the framework keeps across
	 * recreation; onCreateView reads them back.
	 */
	public static ScheduleFragment  newInstance(String ScheduleUrl,String tanchuangUrl,boolean isClassRoom) {

		ScheduleFragment  fragment = new ScheduleFragment();
		Bundle args = new Bundle();
		args.putString("ScheduleUrl", ScheduleUrl);
		args.putString("tanchuangUrl", tanchuangUrl);
		args.putBoolean("isClassRoom", isClassRoom);

		fragment.setArguments(args);
		return fragment;

	}

	/**
	 * Must be called before any slot is tapped, since message 1 anchors every popup to this view.
	 */
	public void setRootView(View rl) {

		this.viewroot = rl;

	}

	/**
	 * Arguments are read each time the view is inflated, before initView looks up views in the new
	 * layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                        Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_schedule, container, false);

		if (getArguments() != null) {

			ScheduleUrl = getArguments().getString("ScheduleUrl");
			tanchuangUrl = getArguments().getString("tanchuangUrl");
			isClassRoom = getArguments().getBoolean("isClassRoom");

		}
		initView();
		return view;

	}
	
	  /**
	   * Builds the time_ids value as a bracketed, comma-separated list of the slots' time_id
	   * values. For ids 5 and 7 the loop appends "5," then "7", giving "[5,7]"; a null or empty
	   * list gives "[]".
	   */
	  public String  getStringIds(List<CourseSheetBean.Times>  listdata){
		  
		  
		 StringBuffer sb = new StringBuffer();
		 sb.append("[");
		
		if(listdata != null){
			for(int i = 0 ; i < listdata.size() ; i ++){
				// Every id except the last gets a trailing comma, so the list ends without a
				// separator.
				if(i != (listdata.size() - 1)){
					sb.append(listdata.get(i).time_id +",");
				}
				else{
					sb.append(listdata.get(i).time_id );
				}
				
			}
		}
		 sb.append("]");
		return sb.toString();
		 
	 }
	
	/**
	 * POSTs the ids with the user id and token to tanchuangUrl; ids is final so the anonymous
	 * getParams can still read it when the request is sent.
	 */
	public void getTanChuangData(final String ids) {

                
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    		tanchuangUrl, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Gson gson = new Gson();
                                                                 // Before the new response is parsed, the old bean's
                                                                 // list is cleared. An adapter still showing that
                                                                 // list is left empty rather than stale; a bean without
                                                                 // data (an error reply) has none to clear.
                                                                 // Malformed JSON leaves the old bean in place and sends
                                                                 // no message, so no popup opens; nor does a reply
                                                                 // without data.
                                                                 try {
                                                                 if (isClassRoom) {
					                   if(mClassRoomTanchuang !=null && mClassRoomTanchuang.data != null)
					                   mClassRoomTanchuang.data.list.clear();
					                   mClassRoomTanchuang = gson.fromJson(response, ClassRoomTanchuang.class);
                                                                 } else {
                                                                                    if (mCourseTanchuanBean != null && mCourseTanchuanBean.data != null)
                                                                                    mCourseTanchuanBean.data.list.clear();
                                                                  mCourseTanchuanBean = gson.fromJson(response,CourseTanchuanBean.class);
					                  
                                                                 }
                                                                 } catch (JsonSyntaxException e) {
                                                                                    return;
                                                                 }
                                                                 // The handler and the popup adapters use data
                                                                 // without any null check, so this guard is what
                                                                 // keeps a bean without data away from them.
                                                                 if (isClassRoom ? mClassRoomTanchuang == null || mClassRoomTanchuang.data == null
                                                                                    : mCourseTanchuanBean == null || mCourseTanchuanBean.data == null) return;
                                                                 mHandler.sendEmptyMessage(1);
					
                                    		}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}) {

			// Volley calls this when it builds the form body, so the uid and token are read at
			// send time, not when the request object is created.
			@Override
			protected Map<String, String> getParams() {


				Map<String, String> params = new HashMap<String, String>();
				params.put("id",SPUtils.getUid(YXApplication.getAppContext()));
				params.put("token", CompressUrl.getToken());
				params.put("time_ids", ids);
				params.put("os", "android");
				return params;
			}
		};
		requestQueue.add(stringRequest);

	}
	
	/**
	 * Popup rows for the classroom case. The list is bound once from mClassRoomTanchuang at
	 * construction, so the adapter may only be created after a reply with data, as message 1 does.
	 */
	class ClassRoomTanChuanAdapter extends BaseAdapter {
               
                                
		private List<ClassRoomTanchuang.ClassRoomData> list = mClassRoomTanchuang.data.list;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ClassRoomTanchuang.ClassRoomData getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled through the tagged holder; a new row is inflated only when no
			// convertView is offered.
			View view = convertView;

			TanChuangViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(YXApplication.getAppContext())
						.inflate(R.layout.item_tanchuang, null);

				holder = new TanChuangViewHolder();
				holder.iv_head = (ImageView) view.findViewById(R.id.iv_head);
				holder.tv_course_name = (TextView) view.findViewById(R.id.tv_course_name);
				holder.tv_student_num = (TextView) view.findViewById(R.id.tv_student_num);
				holder.tv_keshi = (TextView) view.findViewById(R.id.tv_keshi);
				holder.tv_time= (TextView) view.findViewById(R.id.tv_time);
				view.setTag(holder);

			} else {

				holder = (TanChuangViewHolder) view.getTag();

			}
			// An empty URL becomes null because Picasso throws on an empty path, while a null path
			// just shows the placeholder.
			String url = list.get(position).img;
                                                if (TextUtils.isEmpty(url)) {
                                        	            url = null;
                                                }
			Picasso.with(YXApplication.getAppContext()).load(url).
			placeholder(R.drawable.placeholder_jiaoshi).
			into(holder.iv_head);
			// The four text views take fn, buyer, mobile and time, in that order.
			holder.tv_course_name.setText(list.get(position).fn);
			holder.tv_student_num.setText(list.get(position).buyer);
			holder.tv_keshi.setText(list.get(position).mobile);
			holder.tv_time.setText(list.get(position).time);

			return view;
		}

	}

	/**
	 * Popup rows for the course case, under the same rule: list is taken from
	 * mCourseTanchuanBean.data when the adapter is built.
	 */
	class CourseTanChuanAdapter extends BaseAdapter {

		private List<CourseTanchuanBean.CourseDetail> list = mCourseTanchuanBean.data.list;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public CourseTanchuanBean.CourseDetail getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
               
			View view = convertView;
			TanChuangViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(YXApplication.getAppContext())
						.inflate(R.layout.item_tanchuang, null);

				holder = new TanChuangViewHolder();
				holder.iv_head = (ImageView) view.findViewById(R.id.iv_head);
				holder.tv_course_name = (TextView) view
						.findViewById(R.id.tv_course_name);
				holder.tv_student_num = (TextView) view
						.findViewById(R.id.tv_student_num);
				holder.tv_keshi = (TextView) view.findViewById(R.id.tv_keshi);
				holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
				view.setTag(holder);

			} else {

				holder = (TanChuangViewHolder) view.getTag();

			}

			// Same empty-to-null rule as the classroom rows, with the course placeholder.
			String url = list.get(position).img;
			if (TextUtils.isEmpty(url)) {
				url = null;
			}
			Picasso.with(YXApplication.getAppContext()).load(url).
			placeholder(R.drawable.placeholder_kecheng).
			into(holder.iv_head);
			holder.tv_course_name.setText(list.get(position).course_name);
			holder.tv_student_num.setText(list.get(position).student);
			// Shows total and remaining periods joined by a bar; for 20 and 5 it shows "20|5".
			holder.tv_keshi.setText(list.get(position).period_total + "|"
					+ list.get(position).period_remain);
			holder.tv_time.setText(list.get(position).stime);
			return view;
		}

	}
	/**
	 * Holder shared by both popup adapters, since both inflate item_tanchuang.
	 */
	class TanChuangViewHolder {
		ImageView iv_head;
		TextView tv_course_name;
		TextView tv_student_num;
		TextView tv_keshi;
		TextView tv_time;
	}
 
	
	/**
	 * Fills the two evening slot views of one row. A null or empty list hides both, one entry
	 * shows only the first, and the second slot shows only when the list holds exactly two
	 * entries, so with three or more only the first is shown. Both branches set visibility because
	 * recycled rows may still carry the state of an earlier day.
	 */
	private void setEveningDataView(int position, TextView tv_time_1_1,
                                                        TextView tv_state_1_1, TextView tv_time_1_2, TextView tv_state_1_2) {
		List<CourseSheetBean.Times> evening = mData.get(position).evening;
		if (evening != null && evening.size() != 0) {
			tv_time_1_1.setVisibility(View.VISIBLE);
			tv_state_1_1.setVisibility(View.VISIBLE);
			tv_time_1_1.setText(evening.get(0).time);
			tv_state_1_1.setText(evening.get(0).item);
			setBackground(evening.get(0).state, tv_state_1_1);
			if (evening.size() == 2) {
				tv_time_1_2.setVisibility(View.VISIBLE);
				tv_state_1_2.setVisibility(View.VISIBLE);
				tv_time_1_2.setText(evening.get(1).time);
				tv_state_1_2.setText(evening.get(1).item);
				setBackground(evening.get(1).state, tv_state_1_2);
			} else {
				tv_time_1_2.setVisibility(View.GONE);
				tv_state_1_2.setVisibility(View.GONE);
			}

		} else {
			tv_time_1_1.setVisibility(View.GONE);
			tv_state_1_1.setVisibility(View.GONE);
			tv_time_1_2.setVisibility(View.GONE);
			tv_state_1_2.setVisibility(View.GONE);
		}

	}
	/**
	 * Holds one day row's views. A suffix x_y names part x (1 am, 2 pm, 3 evening) and slot y,
	 * matching how Adapter passes them to the setters.
	 */
	class ViewHolder {
		public TextView tv_date;
		public TextView tv_week;
		public LinearLayout ll_am;
		public TextView tv_time_1_1;
		public TextView tv_state_1_1;
		public TextView tv_time_1_2;
		public TextView tv_state_1_2;
		public LinearLayout ll_pm;
		public TextView tv_time_2_1;
		public TextView tv_state_2_1;
		public TextView tv_time_2_2;
		public TextView tv_state_2_2;
		public LinearLayout ll_evening;
		public TextView tv_time_3_1;
		public TextView tv_state_3_1;
		public TextView tv_time_3_2;
		public TextView tv_state_3_2;
	}
	
	/**
	 * Same rules as setEveningDataView, applied to the pm list and the second pair of slot views.
	 */
	private void setPmDataView(int position, TextView tv_time_1_1,
                                                      TextView tv_state_1_1, TextView tv_time_1_2, TextView tv_state_1_2) {
		List<CourseSheetBean.Times> pm = mData.get(position).pm;
		if (pm != null && pm.size() != 0) {
			tv_time_1_1.setVisibility(View.VISIBLE);
			tv_state_1_1.setVisibility(View.VISIBLE);
			tv_time_1_1.setText(pm.get(0).time);
			tv_state_1_1.setText(pm.get(0).item);
			setBackground(pm.get(0).state, tv_state_1_1);
			if (pm.size() == 2) {
				tv_time_1_2.setVisibility(View.VISIBLE);
				tv_state_1_2.setVisibility(View.VISIBLE);
				tv_time_1_2.setText(pm.get(1).time);
				tv_state_1_2.setText(pm.get(1).item);
				setBackground(pm.get(1).state, tv_state_1_2);
			} else {
				tv_time_1_2.setVisibility(View.GONE);
				tv_state_1_2.setVisibility(View.GONE);
			}

		} else {
			tv_time_1_1.setVisibility(View.GONE);
			tv_state_1_1.setVisibility(View.GONE);
			tv_time_1_2.setVisibility(View.GONE);
			tv_state_1_2.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Same rules as setEveningDataView, applied to the am list and the first pair of slot views.
	 */
	private void setAmDataView(int position, TextView tv_time_1_1,
                                                      TextView tv_state_1_1, TextView tv_time_1_2, TextView tv_state_1_2) {
		List<CourseSheetBean.Times> am = mData.get(position).am;
		if (am != null && am.size() != 0) {
			tv_time_1_1.setVisibility(View.VISIBLE);
			tv_state_1_1.setVisibility(View.VISIBLE);
			tv_time_1_1.setText(am.get(0).time);
			tv_state_1_1.setText(am.get(0).item);

			setBackground(am.get(0).state, tv_state_1_1);

			if (am.size() == 2) {
				tv_time_1_2.setVisibility(View.VISIBLE);
				tv_state_1_2.setVisibility(View.VISIBLE);
				tv_time_1_2.setText(am.get(1).time);
				tv_state_1_2.setText(am.get(1).item);
				setBackground(am.get(1).state, tv_state_1_2);
			} else {
				tv_time_1_2.setVisibility(View.GONE);
				tv_state_1_2.setVisibility(View.GONE);
			}

		} else {
			tv_time_1_1.setVisibility(View.GONE);
			tv_state_1_1.setVisibility(View.GONE);
			tv_time_1_2.setVisibility(View.GONE);
			tv_state_1_2.setVisibility(View.GONE);
		}

	}

	/**
	 * Maps a slot state to a background colour: 1 blue, 2 green, 3 orange and 4 grey. type must
	 * parse as an int, since parseInt throws NumberFormatException on null or non-numeric text.
	 * Any other number leaves the background unchanged.
	 */
	private void setBackground(String type, TextView tv) {

		int value = Integer.parseInt(type);
		switch (value) {
		case 1:
			tv.setBackgroundColor(Color.rgb(93, 159, 244));
			break;

		case 2:
			tv.setBackgroundColor(Color.GREEN);
			break;

		case 3:
			tv.setBackgroundColor(Color.rgb(226, 158, 89));
			break;

		case 4:
			tv.setBackgroundColor(Color.rgb(164, 165, 164));
			break;

		default:
			break;
		}

	}

	/**
	 * Looks up views in the inflated layout, so it must run after inflation in onCreateView; a
	 * pull in either direction reloads the schedule.
	 */
	private void initView() {
		list_view = (ListView) view.findViewById(R.id.list_view);
		show_content = (LinearLayout) view.findViewById(R.id.show_content);
		mSwipeLayout = (SwipyRefreshLayout) view
                                                       .findViewById(R.id.sr_refresh);
		mSwipeLayout
                                                       .setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {

				getData();

			}
		});

		mSwipeLayout.setColorScheme(android.R.color.holo_green_dark,
                                                    android.R.color.holo_green_light,
                                                    android.R.color.holo_orange_light, android.R.color.holo_red_light);
		mSwipeLayout.setHorizontalScrollBarEnabled(true);
	}

	/**
	 * The schedule is reloaded every time the fragment resumes, including when it first appears.
	 */
	@Override
	public void onResume() {

		getData();
		super.onResume();

	}

	/**
	 * When NetWorkHelper.breakRequest() returns true, no request is sent and only the spinner is
	 * stopped. Otherwise the reply is parsed and sent as message 0, and a network error stops the
	 * spinner.
	 */
	public void getData() {
		if (NetWorkHelper.breakRequest()) {

			mSwipeLayout.setRefreshing(false);

		} else {

			RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
			StringRequest stringRequest = new StringRequest(Request.Method.POST,
                                                                                ScheduleUrl, new Response.Listener<String>() {

                     			@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
                                                                                 try {
                                                                                                         mCourseSheetBean = gson.fromJson(response,CourseSheetBean.class);
                                                                                 } catch (Exception e) {
                                                                                               mCourseSheetBean = new CourseSheetBean(); 
                                                                                 }
						
						mHandler.sendEmptyMessage(0);
						L.i(response + "");
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						mSwipeLayout.setRefreshing(false);
						T.showShort(YXApplication.getAppContext(), "网络异常，请检查网络");
					}
				}) {

                                            @Override
                                            protected Map<String, String> getParams() {

                                                                                // Same credentials as the popup request, without
                                                                                // time_ids.
                                                                                Map<String, String> params = new HashMap<String, String>();
                                                                                params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
                                                                                params.put("token", CompressUrl.getToken());
                                                                                params.put("os", "android");
                                                                                return params;
                                                }
					};

                     		requestQueue.add(stringRequest);
		}
	}


	/**
	 * Click handler for one slot, holding the id string of that slot's whole part, built when the
	 * row was bound.
	 */
	private class YXClick implements View.OnClickListener{
             
                           String ids;
                           
                           public YXClick(String ids) {
                                                 this.ids = ids;
                           }
                           @Override
                           public void onClick(View v) {
                                                 // The keyboard is closed first; the popup request
                                                 // goes out only when NetWorkHelper.breakViewClick
                                                 // returns false for this view.
                                                 KeyBoardUtils.dismissSoftKeyboard(getActivity());
                                                 if(!NetWorkHelper.breakViewClick(v)){
                                                        getTanChuangData(ids);
                                                 }
                                                 
                           }

                }

            
            
	/**
	 * Day rows from mData. Each row shows three parts and wires every slot view to a popup
	 * request.
	 */
	private class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// a response that failed to parse leaves no data
			return mData == null ? 0 : mData.size();
		}

		@Override
		public CourseSheetBean.Data getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_courseclass_detail, null);
				holder = new ViewHolder();
				holder.tv_date = (TextView) view.findViewById(R.id.tv_date);
				holder.tv_week = (TextView) view.findViewById(R.id.tv_week);
				holder.tv_time_1_1 = (TextView) view
						.findViewById(R.id.tv_time_1_1);
				holder.tv_state_1_1 = (TextView) view
						.findViewById(R.id.tv_state_1_1);
				holder.tv_time_1_2 = (TextView) view
						.findViewById(R.id.tv_time_1_2);
				holder.tv_state_1_2 = (TextView) view
						.findViewById(R.id.tv_state_1_2);
				holder.tv_time_2_1 = (TextView) view
						.findViewById(R.id.tv_time_2_1);
				holder.tv_state_2_1 = (TextView) view
						.findViewById(R.id.tv_state_2_1);
				holder.tv_time_2_2 = (TextView) view
						.findViewById(R.id.tv_time_2_2);
				holder.tv_state_2_2 = (TextView) view
						.findViewById(R.id.tv_state_2_2);
				holder.tv_time_3_1 = (TextView) view
						.findViewById(R.id.tv_time_3_1);
				holder.tv_state_3_1 = (TextView) view
						.findViewById(R.id.tv_state_3_1);
				holder.tv_time_3_2 = (TextView) view
						.findViewById(R.id.tv_time_3_2);
				holder.tv_state_3_2 = (TextView) view
						.findViewById(R.id.tv_state_3_2);
				holder.ll_am = (LinearLayout) view.findViewById(R.id.ll_am);
				holder.ll_pm = (LinearLayout) view.findViewById(R.id.ll_pm);
				holder.ll_evening = (LinearLayout) view
						.findViewById(R.id.ll_evening);
				holder.ll_am = (LinearLayout) view.findViewById(R.id.ll_am);
				holder.ll_pm = (LinearLayout) view.findViewById(R.id.ll_pm);
				holder.ll_evening = (LinearLayout) view
						.findViewById(R.id.ll_evening);

				view.setTag(holder);

			} else {

				holder = (ViewHolder) view.getTag();

			}

			// Rows alternate in colour: even positions are light grey and odd ones white, so row 0
			// is grey and row 1 white.
			if ((position % 2) == 1) {

				view.setBackgroundColor(Color.WHITE);

			} else {

				view.setBackgroundColor(Color.rgb(241, 242, 244));

			}
			holder.tv_date.setText(mData.get(position).date);
			holder.tv_week.setText(mData.get(position).weekday);

			setAmDataView(position, holder.tv_time_1_1, holder.tv_state_1_1,
					holder.tv_time_1_2, holder.tv_state_1_2);
			setPmDataView(position, holder.tv_time_2_1, holder.tv_state_2_1,
					holder.tv_time_2_2, holder.tv_state_2_2);
			setEveningDataView(position, holder.tv_time_3_1,
					holder.tv_state_3_1, holder.tv_time_3_2,
					holder.tv_state_3_2);
			// Every slot view in a part sends all of that part's ids, so both slots of a part open
			// the same popup. Listeners are replaced on each bind, so a recycled row never keeps
			// the ids of an earlier day.
			holder.tv_time_1_1.setOnClickListener(new YXClick(getStringIds(mData.get(position).am)));
			holder.tv_time_1_2.setOnClickListener(new YXClick(getStringIds(mData.get(position).am)));
			holder.tv_state_1_1.setOnClickListener(new YXClick(getStringIds(mData.get(position).am)));
			holder.tv_state_1_2.setOnClickListener(new YXClick(getStringIds(mData.get(position).am)));
			holder.tv_time_2_1.setOnClickListener(new YXClick(getStringIds(mData.get(position).pm)));
			holder.tv_time_2_2.setOnClickListener(new YXClick(getStringIds(mData.get(position).pm)));
			holder.tv_state_2_1.setOnClickListener(new YXClick(getStringIds(mData.get(position).pm)));
			holder.tv_state_2_2.setOnClickListener(new YXClick(getStringIds(mData.get(position).pm)));
			holder.tv_time_3_1.setOnClickListener(new YXClick(getStringIds(mData.get(position).evening)));
			holder.tv_time_3_2.setOnClickListener(new YXClick(getStringIds(mData.get(position).evening)));
			holder.tv_state_3_1.setOnClickListener(new YXClick(getStringIds(mData.get(position).evening)));
			holder.tv_state_3_2.setOnClickListener(new YXClick(getStringIds(mData.get(position).evening)));
			
			return view;
			

		}

		/**
		 * Rows are never enabled as a whole, so taps act only through the slot views' own
		 * listeners.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

}
