/*
 * Lists visitors to the organisation's home page. On each onCreateView the layout is inflated, the
 * title bar is wired and a POST asks for page 1 with 20 visitors. A reply with code "0" and at
 * least one visitor is kept in mMoreVisitorsBean. A Handler message then copies its list into data
 * and sets a new Adapter. Each row shows a role label and a placeholder image chosen by the
 * visitor's role code. Tapping a row replaces the content with that visitor's home fragment on the
 * back stack.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.MoreVisitorsBean;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 机构主页-我的访客-更多访客
 */
public class MoreVisitorsFragment extends YXBaseFragment {
	private View view;
	private ListView id_listview;
	/**
	 * The rows the Adapter reads; it is assigned only in the Handler, from the latest successful
	 * reply.
	 */
	private List<MoreVisitorsBean.VisitorsData> data;
	private MoreVisitorsBean mMoreVisitorsBean;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.more_visitors, container, false);
		initView();
		initData();
		return view;
	}
	/**
	 * The list appears only when the code is "0" and data is not empty. An empty list or a
	 * non-zero code sends no message, so no adapter is set.
	 */
	private void initData() {
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, CompressUrl.getVisitorsList(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Gson gson = new Gson();
						mMoreVisitorsBean = gson.fromJson(response, MoreVisitorsBean.class);
						if ("0".equals(mMoreVisitorsBean.code) && mMoreVisitorsBean.data.size() > 0) {
							mHandler.sendEmptyMessage(0);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
				params.put("token", CompressUrl.getToken());
				// Always the first page of 20; this screen asks for no further pages.
				params.put("page", "1");// 第几页
				params.put("per_page", "20");// 每页访客数
				params.put("os","android");
				return params;
			}
		};
		requestQueue.add(stringRequest);
	}

	/**
	 * Copies the reply's list into data before the adapter is created, since every Adapter method
	 * reads that field.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				data = mMoreVisitorsBean.data;
				Adapter mAdapter = new Adapter();
				mAdapter.notifyDataSetChanged();
				id_listview.setAdapter(mAdapter);
			}
		};
	};
	/**
	 * Must run after view is inflated, because both the title bar and the list are looked up
	 * through it.
	 */
	private void initView() {
		initTitleBar();
		
		id_listview = ((ListView)view.findViewById(R.id.id_listview));
	}

	@Override
	public void initTitleBar() {
		ImageView  back= (ImageView) view.findViewById(R.id.action_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The soft keyboard is dismissed before the fragment is popped, so it does not
				// stay open over the previous screen.
				KeyBoardUtils.dismissSoftKeyboard(getActivity());
				getFragmentManager().popBackStack();
			}
		});
		((TextView)view.findViewById(R.id.action_title)).setText("更多访问");
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	class Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public MoreVisitorsBean.VisitorsData getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their ViewHolder through the view tag, and only new rows inflate
			// and look up child views.
			View view = convertView ;
			ViewHolder holder ;
			if (view == null) {
				view = LayoutInflater.from(YXApplication.getAppContext()).inflate(R.layout.item_more_visitors, null);
				holder = new ViewHolder();
				holder.cv_headimg = (ImageView) view.findViewById(R.id.cv_headimg);
				holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				holder.tv_sex = (TextView) view.findViewById(R.id.tv_sex);
				holder.tv_vistime = (TextView) view.findViewById(R.id.tv_vistime);
				view.setTag(holder);
			}
			holder = (ViewHolder) view.getTag();
			
			holder.tv_name.setText(data.get(position).name);
			holder.tv_vistime.setText(data.get(position).vctime);
			final String roleName;
			
			//用户角色（1为学生，2为老师，其他为机构）
			int headimg ;
			// A role that is null or any value other than "1" or "2" falls to the organisation
			// branch. For example, role "3" shows 机构 with the logo placeholder.
			if ("1".equals(data.get(position).role)) {//来访客是学生
				roleName = "学生" ;
				headimg  = R.drawable.placeholder_stu_unlogin;
			}else if ("2".equals(data.get(position).role)) {//来访客是老师
				roleName = "教师" ;
				headimg  = R.drawable.placeholder_tea_man;
			}
			else {//来访客是机构
				roleName = "机构" ;
				headimg  = R.drawable.logo;
			}
			holder.tv_sex.setText(roleName);
			String src = data.get(position).headimg;
			// An empty URL is turned into null because Picasso rejects an empty path, while a null
			// path just shows the placeholder.
			if(TextUtils.isEmpty(src)){
				src = null ;
			}
			Picasso.with(YXApplication.getAppContext()).load(src).placeholder(headimg).into(holder.cv_headimg);
			// The listener is set again on each bind, so a recycled row opens the visitor at its
			// current position.
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(NetWorkHelper.breakViewClick(v))return;
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					// The title is the role label plus 主页, for example 教师主页.
					// commitAllowingStateLoss lets the commit go through even after the activity's
					// state has been saved.
					fragmentManager.beginTransaction().replace(android.R.id.content, FragmentMoreStudentHome.newInstance(data.get(position).id, data.get(position).role,roleName+"主页")).addToBackStack("MoreVisitorsFragment").commitAllowingStateLoss();
				}
			});
			return view;
		}
	}
	/**
	 * Caches a row's child views in its tag so that rebinding skips findViewById.
	 */
	class ViewHolder{
		public ImageView cv_headimg;
		public TextView tv_name;
		public TextView tv_sex;
		public TextView tv_vistime;
	}

}
