/*
 * Edits the organisation address with a place-suggestion search restricted to the city "北京".
 * onCreateView reads title, hint and starting address from the arguments, and initdata fills the
 * search box, starts a first search for the starting address and searches again on every non-empty
 * edit. onGetSuggestionResult rebuilds citylist for MyListAdapter, and setLocal copies a chosen
 * CityInfoBean into the city and coordinate fields that update() posts along with the raw text of
 * the box. latestCityInfoBean is the shared state: the first result of each search, or the row
 * last tapped. Any response code other than 203006 counts as success and pops back.
 */
package cn.lanvevia.org.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.CityInfoBean;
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
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class OrgInfoUpDate_ADDR_Fragment extends YXBaseFragment implements View.OnClickListener,BackHandledInterface,OnGetSuggestionResultListener{
	private View view;
	private ImageView action_back;
	private TextView action_title;
	private TextView save_info;
	private String mHit;
	private String mTitle;
	private String mLocateAddr;
	private EditText autotv;
	/**
	 * Start at 0 and change only through setLocal; update() sends them as x and y.
	 */
	private double city_Lat = 0;
	private double city_Lon = 0;
	// Empty until a suggestion is applied, as in CityInfoBean: a null value fails the request.
	private String city_province = "";
	private String city_city = "";
	private String city_county = "";
	private String city_place = "";
	/**
	 * Backs MyListAdapter; each non-empty result replaces its contents instead of adding to them.
	 */
	private List<CityInfoBean>citylist = new ArrayList<CityInfoBean>();
	private ListView list_view;
	private MyListAdapter mAdaptet;
	/**
	 * Null until the first non-empty result; setLocal ignores null, so edits before then leave the
	 * city fields untouched.
	 */
	private CityInfoBean latestCityInfoBean;

	public static OrgInfoUpDate_ADDR_Fragment newInstance(String title, String hit, String teach_locate_addr) {
		OrgInfoUpDate_ADDR_Fragment fragment = new OrgInfoUpDate_ADDR_Fragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("hit", hit);
		bundle.putString("locate", teach_locate_addr);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_orginfo_update_addr, container, false);
		initTitleBar();
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
			mHit = getArguments().getString("hit");
			mLocateAddr = getArguments().getString("locate");
		}
		// initdata reads mTitle and mHit, so the arguments must be read first; a null hint would
		// make setSelection on its length throw.
		initdata();
		return view;
	}
	/**
	 * Message 0 attaches the adapter to the list, which is first needed when the first search
	 * result arrives.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				list_view.setAdapter(mAdaptet);
				break;
			default:
				break;
			}
		}
	};
	private void initdata() {
		save_info = (TextView)view.findViewById(R.id.save_info);
		autotv = (EditText) view.findViewById(R.id.searchkey);
		action_title.setText(mTitle);
		autotv.setText(mHit);
		autotv.setSelection(0,mHit.length());	//选中原有文字，点击就删去
		list_view = (ListView) view.findViewById(R.id.list_view);
		save_info.setOnClickListener(this);
		action_back.setOnClickListener(this);
		mAdaptet = new MyListAdapter();
		
		//搜索模块功能实现
		mSuggestionSearch = SuggestionSearch.newInstance();
		//设置搜索监听结果
        mSuggestionSearch.setOnGetSuggestionResultListener(this);
        //主动发起搜索
        mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(mLocateAddr).city("北京"));
        //当文本框文字改变后，会触发这个监听，进行增加删减搜索关键字
        autotv.addTextChangedListener(new TextWatcher() {
            // Reapplies latestCityInfoBean after every edit, so free typing keeps the last
            // suggestion's city and coordinates while "place" takes the typed text. The watcher is
            // added after the hint is set, so that first setText triggers nothing.
            public void afterTextChanged(Editable cs) {
            	//当文字改变后，更新当前的城市信息
            	setLocal(latestCityInfoBean, false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            public void onTextChanged(CharSequence cs, int start, int before,
                    int count) {
                // An emptied box starts no search, and the list keeps its previous rows.
                if (cs.length() <= 0) {
                    return;
                }
                // 使用建议搜索服务获取建议列表，结果在onGetSuggestionResult()中更新
                mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
                        .keyword(cs.toString()).city("北京"));
            }
        });
	}
	private SuggestionSearch mSuggestionSearch = null;
	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// On an empty or missing result the list shrinks to the last remembered place if there is
		// one; otherwise it keeps its old rows.
		if (res == null || res.getAllSuggestions() == null || res.getAllSuggestions().size()<= 0) {
			if(latestCityInfoBean!=null){
				citylist.clear();
				citylist.add(latestCityInfoBean);
			}
		}else{
			citylist.clear();
			for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
				CityInfoBean cb = new CityInfoBean();
				cb.keyname= info.key;
				// City and district are joined with no separator, e.g. "北京市" + "海淀区" shows as
				// "北京市海淀区".
				cb.descrip = info.city+info.district;
				cb.city_city = info.city;
				cb.city_county = info.district;
				cb.city_place = info.key;
				// A suggestion without a point keeps the bean's default coordinates.
				if (info.pt != null) {
					cb.latitude = info.pt.latitude;
					cb.longitude = info.pt.longitude;
				}
				citylist.add(cb);
			}
			// The first suggestion is remembered as the fallback for text edits and for empty
			// results, and copied into the fields that update() sends, so saving without a tap
			// sends it.
			latestCityInfoBean = citylist.get(0);
			setLocal(latestCityInfoBean, false);
		}
		// notifyDataSetChanged only refreshes a list that already has the adapter; the handler
		// message attaches it on the first result.
		mAdaptet.notifyDataSetChanged();
		mHandler.sendEmptyMessage(0);
	}
	class MyListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return citylist.size();
        }

        @Override
        public Object getItem(int position) {
            return citylist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	if (convertView == null) {
        		holder = new ViewHolder();
        		// Rows are inflated with the application context and no parent, and are reused
        		// through the ViewHolder tag.
        		convertView = View.inflate(YXApplication.getAppContext(), R.layout.item_city_suggestpoi, null);
                holder.tv_key = (TextView) convertView.findViewById(R.id.tv_key);
                holder.tx_descrip = (TextView) convertView.findViewById(R.id.tx_descrip);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            // final so the click listener keeps this row's bean; a recycled view gets a new
            // listener on every bind, so a tap never picks a stale row.
            final CityInfoBean cityInfoBean = citylist.get(position);
            holder.tv_key.setText(cityInfoBean.keyname);
            holder.tx_descrip.setText(cityInfoBean.descrip);

			// A tapped row also writes its key into the text box. That edit triggers
			// afterTextChanged, which applies the tapped row as the latest, and a new search.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					latestCityInfoBean = cityInfoBean;
					setLocal(cityInfoBean, true);
				}
			});
            return convertView;
        }
    }
	/**
	 * 搜索建议列表项
	 */
	public class ViewHolder {
		public TextView tv_key;
		public TextView tx_descrip;
	}
	@Override
	public void onClick(View v) {
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
		// As in the other edit screen, the keyboard is hidden even when breakViewClick stops the
		// click.
		if (NetWorkHelper.breakViewClick(v)) {
			return;
		}
		switch (v.getId()) {
		case R.id.action_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.save_info:
			//保存修改过的信息
			update();
			break;

		default:
			break;
		}

	}


	private void update() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
		map.put("token", CompressUrl.getToken());
		map.put("api_version",	"1");

		map.put("province", city_province);	//上传修改后的省市信息
		map.put("city",	city_city);
		map.put("county", city_county);
		map.put("locateAddr", city_place);
		// "place" is the box's current text, which differs from "locateAddr" (the applied
		// suggestion's key) if the user typed after choosing a row.
		map.put("place", autotv.getText().toString());
		// Latitude goes as x and longitude as y, e.g. 39.9 and 116.4 are sent as "39.9" and
		// "116.4".
		map.put("x", String.valueOf(city_Lat));
		map.put("y", String.valueOf(city_Lon));

		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		NormalPostRequest normalPostRequest = new NormalPostRequest(
				CompressUrl.getUpdataArea(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						int code;
						try {
							code = response.getInt("code");
							switch (code) {
								// Only 203006 is handled as failure; every other code takes the
								// success path.
								case 203006:
									T.showShort(YXApplication.getAppContext(), "修改失败");
									break;
								default:
									//网络修改成功，返回上一层
									T.showShort(YXApplication.getAppContext(), "修改成功");
									// A screen the user already left has no manager and nothing to pop.
									if (isAdded()) getFragmentManager().popBackStack();
									break;
							}
						} catch (JSONException e) {
							// A response without an integer "code" is only printed, and the screen
							// stays open.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						L.i(error.toString() + "");
						T.showShort(YXApplication.getAppContext(), "修改失败");
					}
				}, map);
		requestQueue.add(normalPostRequest);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void setSelectedFragment(YXBaseFragment selectedFragment) {

	}

	@Override
	public void initTitleBar() {
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
	}

	/**
	 * 本地化该城市的数据
	 */
	private void setLocal(CityInfoBean cityInfoBean, boolean setText){
		// A null bean, as before any search result, leaves every field unchanged.
		if (cityInfoBean != null) {
			city_province = cityInfoBean.city_province;
			city_city = cityInfoBean.city_city;
			city_county = cityInfoBean.city_county;
			city_place = cityInfoBean.city_place;
			city_Lat = cityInfoBean.latitude;
			city_Lon = cityInfoBean.longitude;
			if (setText) {
				autotv.setText(cityInfoBean.keyname);
				// The cursor moves to the end of the inserted key, replacing the select-all set in
				// initdata, so more typing appends to the key.
				autotv.setSelection(autotv.getText().length());
			}
		}
	}
}
