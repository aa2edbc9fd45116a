/*
 * Lists past-experience entries loaded from the server and lets the user add, edit or delete them.
 * Each onCreateView call posts a request, Gson parses the reply into mPreviouslyBean, and message
 * 0 to mHandler then attaches the adapter and the row-click handler. The adapter reads straight
 * from mPreviouslyBean.data, so it must not be attached before the first reply has been parsed.
 * Tapping a row opens AddGuoWang in edit mode with that entry's fields, and the add button opens
 * it empty. Deleting asks for confirmation, posts the entry id, and on success removes the row
 * locally and refreshes the list.
 */
package cn.lanvevia.org.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.PreviouslyBean;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: GuowangjingliFragment
 * @Description: 过往经历
 * 
 */
public class GuowangjingliFragment extends YXBaseFragment implements View.OnClickListener,BackHandledInterface {
	public static final String TAG = GuowangjingliFragment.class.getSimpleName();
	private View view;
	private ListView listview_jingli;
	private FrameLayout add_guowangjingli;
	private YXAdapter mYXAdapter;
	private ImageView action_back;
	private TextView action_title;
	private PreviouslyBean mPreviouslyBean;
	/**
	 * Only assigned when the add button is pressed, and used just for that one transaction.
	 */
	private FragmentTransaction beginTransaction;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is inflated once and reused. A second call only detaches it from its previous
		// parent, since a view can have just one parent.
		if (view == null) {
			view = inflater.inflate(R.layout.activity_guowang, container, false);
			
			initView();
		} else {
			ViewGroup vg = (ViewGroup) view.getParent();
			if (vg != null) {
				vg.removeView(view);
			}
		}

		// Runs on every onCreateView call, not only the first one. A recreated view therefore
		// reloads the list from the server.
		initNetData();
		
		return view;
	}
	/**
	 * id is the entry's server id and position is its index in mPreviouslyBean.data. The request
	 * sends the user's uid as "id", the entry id as "ids", and the token.
	 */
	private void delete(final String id, final int position){
		String url = CompressUrl.getDeleteExper();
        Map<String, String> map = new HashMap<>();
        map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
        map.put("ids", id);
        map.put("token", CompressUrl.getToken());
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        Request<JSONObject> request = new NormalPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            switch (code) {
                                // Only 112001 counts as a failure. Any other code is treated as
                                // success, and the entry at the captured position is removed
                                // locally instead of reloading the list.
                                case 112001:
                                    T.showShort(YXApplication.getAppContext(), "删除失败");
                                    break;
                                default:
                                    T.showShort(YXApplication.getAppContext(), "删除成功");
                                    mPreviouslyBean.data.remove(position);
                                    mYXAdapter.notifyDataSetChanged();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.i("" + e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or server error only shows the failure toast, and the local list is
                // kept as it is.
                T.showShort(YXApplication.getAppContext(), "删除失败");
            }
        }, map);
        requestQueue.add(request);
	}
	void initNetData(){
			// Posts form parameters id (the stored uid), token and os, then parses the string
			// body.
			String httpurl = CompressUrl.getExper();
	
			RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
			/**
			 * POST网络请求开始
			 */
			StringRequest stringRequest = new StringRequest(Request.Method.POST,httpurl, new Response.Listener<String>() {
	
				@Override
				public void onResponse(String arg0) {
					Gson gson = new Gson();
					// Replaces the whole bean on each load, so the adapter sees the new data the
					// next time it reads.
					mPreviouslyBean = gson.fromJson(arg0, PreviouslyBean.class);
					// The UI work is done in mHandler under message 0 rather than inline.
					mHandler.sendEmptyMessage(0);
				}
			}, new Response.ErrorListener() {
	
				// A failed load does nothing at all. On the first load the adapter is then never
				// attached, so the list stays blank.
				@Override
				public void onErrorResponse(VolleyError arg0) {
					
				}
			}){
				@Override
				protected Map<String, String> getParams()
						throws com.android.volley.AuthFailureError {
					Map<String, String> params = new HashMap<String,String>();
					params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
					params.put("token", CompressUrl.getToken());
					params.put("os", "android");
					return params;
				};
			};
	
			requestQueue.add(stringRequest);
		}
	@SuppressLint("HandlerLeak")
	Handler mHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				 // The adapter is set again on each reply. It holds no copy of the data and
				 // re-reads the current bean.
				 listview_jingli.setAdapter(mYXAdapter);
				 //点击跳转
				 listview_jingli.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// When breakViewClick returns true the tap is ignored, which is the same
						// guard used in onClick.
						if (!NetWorkHelper.breakViewClick(view)) {
							// Edit mode (true) gets the entry's id, stime, etime and info. The
							// editor is added over android.R.id.content and pushed on the back
							// stack, so back returns to this list.
							getFragmentManager().beginTransaction().add(android.R.id.content, new AddGuoWang(true, mPreviouslyBean.data.get(position).id,
									mPreviouslyBean.data.get(position).stime,
									mPreviouslyBean.data.get(position).etime,
									mPreviouslyBean.data.get(position).info)).addToBackStack("GuowangjingliFragment").commit();
						}
					}
				});
				break;

			default:
				break;
			}
		}
		
	};
	private void initView() {
		// Must run before the listener is set below, because initTitleBar is what assigns
		// action_back.
		initTitleBar();
		
		mYXAdapter = new YXAdapter();
		listview_jingli = (ListView) view.findViewById(R.id.listview_jingli);
		add_guowangjingli = (FrameLayout) view.findViewById(R.id.add_guowangjingli);
		add_guowangjingli.setOnClickListener(this);
		action_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before the click guard, so it is dismissed even for taps that are
		// then ignored.
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		if (NetWorkHelper.breakViewClick(v)) {
			return;
		}
		switch (v.getId()) {
		case R.id.action_back:
			
			getFragmentManager().popBackStack();
			break;
		case R.id.add_guowangjingli:
			beginTransaction = getFragmentManager().beginTransaction();
			// Add mode passes false and null for every field, and the transaction goes on the back
			// stack without a name.
			beginTransaction.add(android.R.id.content, new AddGuoWang(false,null,null,null,null)).addToBackStack(null).commit();
			break;

		default:
			break;
		}

	}
	@Override
	public boolean onBackPressed() {
		return false;
	}
	@Override
	public void setSelectedFragment(YXBaseFragment selectedFragment) {
	}
	/**
	 * getCount and getView dereference mPreviouslyBean directly. This is why the adapter is only
	 * attached in mHandler, after a reply has been parsed.
	 */
	class YXAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mPreviouslyBean.data.size();
		}

		@Override
		public Object getItem(int position) {

			return mPreviouslyBean.data.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The row id is simply its index, so it changes when an earlier row is deleted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Row views are recycled. The looked-up children are kept in a ViewHolder tag so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(YXApplication.getAppContext(), R.layout.item_timeline, null);
				holder.tv_setime = (TextView) convertView.findViewById(R.id.tv_setime);
				holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
				holder.jingli_dele = (ImageView) convertView.findViewById(R.id.jingli_dele);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tv_setime.setText(mPreviouslyBean.data.get(position).time);
			holder.tv_info.setText(mPreviouslyBean.data.get(position).info);
			// The delete listener is replaced on every bind because recycled rows are reused. Each
			// bind captures the position it is currently showing.
			holder.jingli_dele.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(getActivity())
						.setTitle("提示")
						.setMessage("确认删除该条数据?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
		                		// Reads the entry id at confirmation time from the same index that
		                		// is later removed on success.
		                		delete(mPreviouslyBean.data.get(position).id, position);
							}
						})
						.setNegativeButton("取消", null)
						.show();
				}
			});
			return convertView;
		}
	}
	class ViewHolder{
		public TextView tv_setime;
		public TextView tv_info;
		public ImageView  jingli_dele;
	}
	@Override
	public void initTitleBar() {
		// Also sets the fixed title text. The back button's click listener is attached separately
		// in initView.
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
		action_title.setText("过往经历");
	}
}
