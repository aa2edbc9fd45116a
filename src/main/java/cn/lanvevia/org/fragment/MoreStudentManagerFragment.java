/*
 * Shows an organisation's students in two lists, chosen by a two-button radio group. Checking a
 * button restyles both buttons and posts a request of type "ing" or "over". The reply is parsed
 * into a StudentInfo and stored in the field for that type. A Handler message, 0 or 1, then sets a
 * new IngAdapter or OverAdapter on the list, and that adapter reads the stored field. The root
 * view is built only once per fragment instance; later onCreateView calls detach it from its old
 * parent and return it again.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.joanzapata.android.QuickAdapter;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreStudentManagerFragment extends YXBaseFragment implements View.OnClickListener , RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener{
	/**
	 * Kept across onCreateView calls so that returning from the back stack reuses the same view
	 * tree and list instead of rebuilding them.
	 */
	private View viewRoot ;
	private QuickAdapter<StudentInfo.Data> adapter ;
	
	private ListView listView ;
	/**
	 * Holds the last successful "ing" reply; it is read by IngAdapter and replaced wholesale by
	 * each new reply.
	 */
	private StudentInfo mIngStudentInfo;
	/**
	 * Holds the last successful "over" reply; it is read by OverAdapter in the same way.
	 */
	private StudentInfo mOverStudentInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view that still has a parent cannot be added to another container, so on reuse it is
		// first removed from the parent it had before.
		if (viewRoot == null) {
			viewRoot = inflater.inflate(R.layout.fragment_student_manager, container, false);
			initTitleBar();
			RadioGroup rb = (RadioGroup) viewRoot.findViewById(R.id.rg_tab);
			rb.setOnCheckedChangeListener(this);
			listView = (ListView) viewRoot.findViewById(R.id.listview);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			// Checking the button fires onCheckedChanged and so loads the "ing" list. It must come
			// after the listener is registered, or no request is sent. It must also come after
			// listView is assigned, because the Handler later uses listView.
			rb.check(R.id.rb_more_student_not_graduation);
			
			
			
		}else{
			ViewGroup vg = (ViewGroup) viewRoot.getParent();
			if (vg != null) {
				vg.removeView(viewRoot);
			}
		}
		return viewRoot;
	}



	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void initTitleBar() {
		
		// Back pops this fragment off the fragment back stack.
		viewRoot.findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		((TextView)viewRoot.findViewById(R.id.action_title)).setText("学生管理");
		
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both buttons are restyled on every change. The checked one gets a blue background with
		// white text and the other a white background with gray text, so only one ever looks
		// selected.
		RadioButton not_graduation = (RadioButton) group.findViewById(R.id.rb_more_student_not_graduation);
		RadioButton graduation = (RadioButton) group.findViewById(R.id.rb_more_student_graduation);
		if (checkedId== R.id.rb_more_student_not_graduation) {//未结业
			not_graduation.setBackgroundColor(getResources().getColor(R.color.text_blue));
			not_graduation.setTextColor(getResources().getColor(R.color.white));
			graduation.setBackgroundColor(getResources().getColor(R.color.white));
			graduation.setTextColor(getResources().getColor(R.color.gray));
			ininData(1,"ing");
		}else{
			graduation.setBackgroundColor(getResources().getColor(R.color.text_blue));
			graduation.setTextColor(getResources().getColor(R.color.white));
			not_graduation.setBackgroundColor(getResources().getColor(R.color.white));
			not_graduation.setTextColor(getResources().getColor(R.color.gray));
			ininData(1,"over");
		}
	}
	


	/**
	 * Queues one POST for the given tab type. Nothing is returned; the result arrives through
	 * onResponse, which stores the parsed reply and signals mHandler.
	 */
	private void  ininData(int page,final String type){
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE ;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, CompressUrl.getOrgStudent(),
				new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						L.d("response>A>A>A>A>"+response);
						Gson gson = new Gson();
						// Each type is parsed into its own field and signalled with its own
						// message, so the two tabs' data never overwrite each other, though a late
						// reply for the other tab still switches the visible adapter. A reply
						// with an error code only shows its msg; one that is not JSON is ignored.
						StudentInfo info;
						try {
							info = gson.fromJson(response, StudentInfo.class);
						} catch (JsonSyntaxException e) {
							return;
						}
						if (!"0".equals(info.code)) {
							T.showShort(YXApplication.getAppContext(), info.msg);
						} else if (type.equals("ing")) {
							// The field is assigned before the message is sent, so the Handler's
							// new adapter finds data to read.
							mIngStudentInfo = info;
							mHandler.sendEmptyMessage(0);
						}else{
							mOverStudentInfo = info;
							mHandler.sendEmptyMessage(1);
						}
					}

				}, new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError error) {



					}
				}){
			// Sent as the POST form body. type is the final argument of ininData, so each request
			// carries the tab that issued it even if the user has switched tabs since.
			@Override protected Map<String,String> getParams(){
				Map<String,String> params = new HashMap<String, String>();
	    		params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
	    		params.put("token",CompressUrl.getToken());
	    		params.put("type", type);//over:结业
	    		return params;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Message 0 shows the "ing" list and 1 the "over" list. A new adapter is built each time
	 * rather than refreshing the current one.
	 */
	private Handler mHandler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				listView.setAdapter(new IngAdapter());
				break;
			case 1:
				listView.setAdapter(new OverAdapter());
				break;
			}
		};
	};
	

	
	/**
	 * Count and rows are read from mIngStudentInfo.data when the list asks for them, so this
	 * adapter is only created after that field has been set.
	 */
	class IngAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mIngStudentInfo.data.size();
		}

		@Override
		public Object getItem(int position) {
			return  mIngStudentInfo.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. The head image is
			// always the logo drawable, whatever headimg holds.
			View view = View.inflate(YXApplication.getAppContext(),R.layout.item_student_not_graduation, null);
			ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
			Picasso.with(YXApplication.getAppContext()).load(R.drawable.logo).into(iv_head);
			((TextView)view.findViewById(R.id.tv_student_name)).setText(mIngStudentInfo.data.get(position).student);
			((TextView)view.findViewById(R.id.tv_course_type)).setText(mIngStudentInfo.data.get(position).course);
			((TextView)view.findViewById(R.id.tv_course_detail)).setText(mIngStudentInfo.data.get(position).major);
			((TextView)view.findViewById(R.id.tv_course_sum_finished)).setText(mIngStudentInfo.data.get(position).total+"|"+mIngStudentInfo.data.get(position).remain);
			return view;
		}
		
	}
	
	/**
	 * Same as IngAdapter, with the same row layout, but it reads mOverStudentInfo.
	 */
	class OverAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mOverStudentInfo.data.size();
		}

		@Override
		public Object getItem(int position) {
			return  mOverStudentInfo.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(YXApplication.getAppContext(),R.layout.item_student_not_graduation, null);
			ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
			Picasso.with(YXApplication.getAppContext()).load(R.drawable.logo).into(iv_head);
			((TextView)view.findViewById(R.id.tv_student_name)).setText(mOverStudentInfo.data.get(position).student);
			((TextView)view.findViewById(R.id.tv_course_type)).setText(mOverStudentInfo.data.get(position).course);
			((TextView)view.findViewById(R.id.tv_course_detail)).setText(mOverStudentInfo.data.get(position).major);
			((TextView)view.findViewById(R.id.tv_course_sum_finished)).setText(mOverStudentInfo.data.get(position).total+"|"+mOverStudentInfo.data.get(position).remain);
			return view;
		}
		
	}

	/**
	 * Filled by Gson from the reply JSON by matching field names. code is a string, and only "0"
	 * counts as success.
	 */
	public class StudentInfo {

		public String code;
		public String msg;

		public List<Data> data;

		/**
		 * One student row. Every field is a String, including the counts total and remain, which
		 * are shown as text without parsing.
		 */
		public class Data {
			public String student;
			public String course;
			public String major;
			public String student_id;
			public String headimg;
			public String student_role;
			public String remain;
			public String total;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(NetWorkHelper.breakViewClick(view))return;
	}

}
