package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改机构信息，机构名称
 *
 */
public class OrgInfoUpDateFragment extends YXBaseFragment implements View.OnClickListener, BackHandledInterface {
	private EditText et_orginfo;
	private View view;
	private ImageView action_back;
	private TextView action_title;
	private TextView save_info;
	private FragmentTransaction beginTransaction;
	private String mTitle;
	private String mHit;
	@Deprecated
	public OrgInfoUpDateFragment() {
	}

	public static OrgInfoUpDateFragment newInstance(String title, String hit) {
		// Defaults to plain text and a max length of -1, which onCreateView reads as no limit.
		return newInstance(title, hit, InputType.TYPE_CLASS_TEXT, -1);
	}

	public static OrgInfoUpDateFragment newInstance(String title, String hit, int inputType, int maxLength) {
		OrgInfoUpDateFragment fragment = new OrgInfoUpDateFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("hit", hit);
		bundle.putInt("inputType", inputType);
		bundle.putInt("maxLength", maxLength);
		fragment.setArguments(bundle);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_orginfo_update, null);
		// initTitleBar reads from view, so view must be inflated first, and it must run before
		// action_title is set below.
		initTitleBar();
		et_orginfo = (EditText) view.findViewById(R.id.et_orginfo);
		save_info = (TextView)view.findViewById(R.id.save_info);
		if (getArguments() != null) {
			et_orginfo.setInputType(getArguments().getInt("inputType", InputType.TYPE_CLASS_TEXT));
			int max = getArguments().getInt("maxLength", -1);
			// Zero or a negative value, including the default -1, leaves the box's existing
			// filters as they are.
			if (max > 0) {
				et_orginfo.setFilters(getInputFilters(max));
			}
			mTitle = getArguments().getString("title");
			// mTitle also drives getType on save, so the title passed to newInstance must be one
			// of the four that getType knows.
			action_title.setText("修改" + mTitle);
			mHit = getArguments().getString("hit");
			et_orginfo.setHint(mHit);
		}
		//设置点击监听
		action_back.setOnClickListener(this);
		save_info.setOnClickListener(this);
		return view;
	}

	// 保留原有的非长度过滤器，并以新的长度限制替换旧的长度过滤器
	private InputFilter[] getInputFilters(int max) {
		InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(max);
		InputFilter[] filters = et_orginfo.getFilters();
		if (filters == null) {
			filters = new InputFilter[]{lengthFilter};
		} else {
			// For example, [caps filter, LengthFilter(10)] with max 20 becomes [caps filter,
			// LengthFilter(20)]; an empty array gives just [LengthFilter(20)].
			List<InputFilter> inputFilters = new ArrayList<>(filters.length + 1);
			for (  InputFilter filter : filters) {
				// Null entries are dropped as well as old length filters, so only one limit stays
				// in force.
				if (filter !=null && !(filter instanceof InputFilter.LengthFilter)) {
					inputFilters.add(filter);
				}
			}
			inputFilters.add(lengthFilter);
			filters = inputFilters.toArray(new InputFilter[inputFilters.size()]);
		}
		return filters;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before breakViewClick is checked, so even a click it rejects
		// still hides the keyboard.
		KeyBoardUtils.dismissSoftKeyboard(getActivity());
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

	/**
	 * 修改机构资料接口需要传参数，所以根据title去获取type，提交给网络
	 */
	public String getType(String mTitle) {
		// A title outside the four listed returns null, and update() then sends "type" with a null
		// value. "教师资源" maps to teacher_num, its field in OrgInfo.
		String type = null;
		if ("机构名称".equals(mTitle)) {
			type = "org_name";
		}else if ("教师资源".equals(mTitle)) {
			type = "teacher_num";
		}else if ("注册人名称".equals(mTitle)) {
			type = "linkman";
		}else if ("校区数量".equals(mTitle)) {
			type = "campus_num";
		}
		return type;
	}

	private void update() {
		beginTransaction = getFragmentManager().beginTransaction();
		String url = CompressUrl.getUpDateOrg();
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
		map.put("type", getType(mTitle));	//根据修改Title种类，进行上传type参数
		// Trimmed, so a value of only spaces is sent as an empty string.
		map.put("value", et_orginfo.getText().toString().trim());
		map.put("token", CompressUrl.getToken());
		RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
		Request<JSONObject> request = new NormalPostRequest(
				url,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						int code;
						try {
							// A response without an integer "code" throws JSONException, which is
							// only printed: no message is shown and the screen stays open.
							code = response.getInt("code");
							switch (code) {
								// Only 203002 is handled as failure; every other code, including
								// unknown ones, takes the success path.
								case 203002:
									T.showShort(YXApplication.getAppContext(), "修改失败");
									break;
								default:
									//网络修改成功，返回上一层
									T.showShort(YXApplication.getAppContext(), "修改成功");
									// Runs in the Volley callback; a fragment the user already left
									// has no manager and nothing to pop.
									if (isAdded()) getFragmentManager().popBackStack();
									break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP errors land here; the screen stays open with its text,
						// so the user can save again.
						L.i(error.toString() + "");
						T.showShort(YXApplication.getAppContext(), "修改失败");
					}
				}, map);
		requestQueue.add(request);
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
		// Both views come from the inflated root, so view must be assigned before this runs.
		action_back = (ImageView) view.findViewById(R.id.action_back);
		action_title = (TextView) view.findViewById(R.id.action_title);
	}

}
