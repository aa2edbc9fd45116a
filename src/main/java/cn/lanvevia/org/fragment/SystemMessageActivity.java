/*
 * Shows a paged list of system messages fetched by POST through a shared Volley queue, where
 * pulling down reloads page 1 and pulling up loads the next page. Each response is parsed with
 * Gson into SystemMessage. On code "0", page 1 replaces the shared data list and later pages are
 * appended to it, with currentPage recording the last page loaded. Pulling up is allowed only
 * after a page returns exactly 10 items. Tapping a row reports it as read to the server, greys its
 * title in place and opens MessageVisitedActivity with the title, time and info as extras.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.SystemMessage;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 这个是系统消息
 *
 */
public class SystemMessageActivity extends Activity {

	private ListView message_listview; // 显示消息的listview
	private MessageAdapter mMessageAdapter; // MessageAdapter
	public List<SystemMessage.Message> data = new ArrayList<SystemMessage.Message>(); // 数据源
	private SwipyRefreshLayout swipyRefreshLayout; //下拉刷新控件
	/**
	 * Last page loaded, set only by a response with code "0", so a failed request leaves it
	 * unchanged; an upward pull asks for currentPage + 1.
	 */
	private int currentPage;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_system_message);

		message_listview = (ListView) findViewById(R.id.message_listview);
		swipyRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipyRefreshLayout);

		mMessageAdapter = new MessageAdapter();
		// listview点击事件
		message_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When breakViewClick returns true the tap is dropped whole: no read request is
				// sent, the row is not restyled and no screen opens.
				if (NetWorkHelper.breakViewClick(view))
					return;
				// 将对应id的message状态改为已读
				ReadMessage(view.getTag().toString());
				// 点完进入已读状态
				TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
				// Only the row on screen is restyled; the item in data keeps its visited value,
				// which getView reads whenever it builds that row again.
				tv_title.getPaint().setFakeBoldText(false);// 设置非粗体
				tv_title.setTextColor(getResources().getColor(R.color.lightgray));// 设置题目为灰色
				// 将标题，时间，内容传到下个页面
				Intent intent = new Intent(SystemMessageActivity.this,
						MessageVisitedActivity.class);
				// position indexes data through the adapter, so the extras come from the same item
				// whose id is in the tapped row's tag.
				intent.putExtra("title",
						mMessageAdapter.getItem(position).title);
				intent.putExtra("time", mMessageAdapter.getItem(position).time);
				intent.putExtra("info", mMessageAdapter.getItem(position).info);
				startActivity(intent);
			}
		});

		//Listview与下拉刷新绑定,获取数据
		swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// A downward pull reloads from page 1; an upward pull asks for the page after the
				// last one loaded, e.g. currentPage 2 requests page 3.
				if(direction == SwipyRefreshLayoutDirection.TOP){
					getSystemMessage(1);
				}else{
					getSystemMessage(currentPage + 1);
				}
			}
		});

		//进入页面自动刷新数据
		message_listview.setAdapter(mMessageAdapter);
		// The adapter is attached before the first fetch, so the notifyDataSetChanged in the
		// response reaches the list.
		getSystemMessage(1);

		initTitleBar();
	}

	/**--获取系统消息--**/
	private void getSystemMessage(final int page) {
		// 判断是否有网络,没网络根本不需要往下走,直接终止
		if (NetWorkHelper.breakRequest()){
			// No request is made, so no callback will stop the spinner that a pull started; it
			// must be stopped here.
			swipyRefreshLayout.setRefreshing(false);
			return;
		}
		// Volley delivers these listeners on the main thread by default, so they change views and
		// data directly.
		RequestQueue requestQueue= YXHelper.VOLLEY_REQUEST_QUEUE;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, CompressUrl.getSystemMessage(),
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Gson gson = new Gson();
					// A non-"0" code or an unparsable body leaves the list and currentPage
					// unchanged; both stop the refresh spinner, and a non-"0" code shows its msg.
					SystemMessage mSystemMessage;
					try {
						mSystemMessage = gson.fromJson(response, SystemMessage.class);
					} catch (JsonSyntaxException e) {
						swipyRefreshLayout.setRefreshing(false);
						return;
					}
					if ("0".equals(mSystemMessage.code)) {
						// Page 1 (or lower) clears the list first, so a downward pull replaces its
						// contents while any later page is appended.
						if(page<=1){
							data.clear();
							currentPage=1;
						}else{
							currentPage=page;
						}
						// A full page of exactly 10 is taken to mean more may follow and enables
						// pulling up; e.g. 7 items, or null data, limits the next pull to the top.
						if(mSystemMessage.data!=null && mSystemMessage.data.size()==10){
							swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
						}else{
							swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
						}
						swipyRefreshLayout.setRefreshing(false);
						// Null data with code "0" adds nothing, so a page 1 reply like this leaves
						// an empty list.
						if(mSystemMessage.data!=null){
							data.addAll(mSystemMessage.data);
						}
						mMessageAdapter.notifyDataSetChanged();
					} else {
						swipyRefreshLayout.setRefreshing(false);
						T.showShort(YXApplication.getAppContext(), mSystemMessage.msg);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					swipyRefreshLayout.setRefreshing(false);
					// After a network error pulling up is disabled until a later successful full
					// page enables it again.
					swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
				}
			}) {
				@Override
				protected Map<String, String> getParams(){
					Map<String, String> params = new HashMap<String, String>();
					params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
					params.put("token", CompressUrl.getToken());
					params.put("page",String.valueOf(page));
					return params;
			}
		};
		requestQueue.add(stringRequest);
	}

	public void initTitleBar(){
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.action_title)).setText("系统消息");
	}


	/**
	 * 消息的Adapter
	 *
	 */
	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter reads the activity's data list directly, so every change to data must be
			// followed by notifyDataSetChanged.
			return data.size();
		}

		@Override
		public SystemMessage.Message getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(SystemMessageActivity.this,R.layout.item_system_message, null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(data.get(position).title);
			// 判断该消息是否已经阅读，未阅读需要加粗title
			if ("2".equals(data.get(position).visited)) {
				tv_title.setTextColor(getResources().getColor(R.color.lightgray));
			} else {
				// 粗体
				tv_title.getPaint().setFakeBoldText(true);
			}
			TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
			tv_time.setText(data.get(position).time); // 消息时间填充器
			TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
			tv_info.setText(data.get(position).info);// 消息内容填充器
			// The item click reads this tag back as the msg_id sent by ReadMessage.
			view.setTag(data.get(position).id);// 塞入此消息的ID
			return view;
		}
	}

	/* 读消息更改标记：已读，未读 */
	private void ReadMessage(final String msg_id){
		// Neither the reply nor an error is acted on, so the row stays greyed on screen whether or
		// not the server records it.
		RequestQueue requestQueue= YXHelper.VOLLEY_REQUEST_QUEUE;
		StringRequest stringRequest = new StringRequest(Request.Method.POST, CompressUrl.getSystemMessageVisited(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}
		}) {
			@Override
			protected Map<String, String> getParams(){
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", CompressUrl.getToken());
				params.put("msg_id",msg_id);
				return params;
			}
		};
		requestQueue.add(stringRequest);
	}
}
