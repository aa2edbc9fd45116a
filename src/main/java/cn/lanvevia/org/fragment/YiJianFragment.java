/*
 * Lets the user pick a feedback type and enter text, then posts both, with the user id and token,
 * through the shared Volley queue. The type comes from the tag of the checked radio button and
 * stays empty until one is checked, which submit rejects. onCreateView stores the inflated layout
 * before calling initView, because every view lookup goes through that stored root. The reply is
 * judged only by its numeric code field.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YiJianFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {
    /**
     * Root view stored by onCreateView; initView, initTitleBar and the radio listener find their
     * children through it.
     */
    private View view;
    private EditText et_opinion;
    private ImageView action_back;
    private TextView tv_tip_number;
    private Button bt_submit;
    private RadioGroup rg_group;
    /**
     * Empty until a radio button is checked, then the string form of that button's tag.
     */
    private String type = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_yijian, container, false);
        initView();
        return view;
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // The keyboard is already hidden when breakViewClick is checked, so even a dropped click
        // hides it.
        if(NetWorkHelper.breakViewClick(v)){
            return;
        }
        switch (v.getId()) {
            case R.id.bt_submit:
                submit();
                break;
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Validates the type first, then the trimmed text; each failure shows a toast and returns
     * without sending. The text is sent trimmed, so leading and trailing spaces are not posted.
     */
    private void submit() {
        if (TextUtils.isEmpty(type)) {
            T.showShort(YXApplication.getAppContext(),"请选择反馈类型");
            return;
        }
        if (TextUtils.isEmpty(et_opinion.getText().toString().trim())) {
            T.showShort(YXApplication.getAppContext(),"请输入反馈内容");
            return;
        }
        String url = CompressUrl.getYIJian();
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
        map.put("info", et_opinion.getText().toString().trim());
        map.put("type", type);
        map.put("token", CompressUrl.getToken());
        // The request goes on the shared application-wide queue rather than one owned by this
        // fragment.
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        Request<JSONObject> request = new NormalPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt throws when code is missing or not numeric; that case is only logged,
                    // with no toast.
                    int code = response.getInt("code");
                    switch (code) {
                        // Only 201003 is treated as failure. Any other numeric code shows the
                        // success toast and clears the input.
                        case 201003:
                            T.showShort(YXApplication.getAppContext(),
                                    "添加失败,请重试");
                            break;
                        default:
                            T.showShort(YXApplication.getAppContext(),
                                    "添加成功,谢谢您的反馈");
                            et_opinion.setText("");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    L.i("" + e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors leave the typed text in place, so the same feedback can
                // be submitted again.
                T.showShort(YXApplication.getAppContext(), "添加失败,请重试");
            }
        }, map);
        requestQueue.add(request);

    }

    private void initView() {
        initTitleBar();
        rg_group = (RadioGroup) view.findViewById(R.id.rg_group);
        et_opinion = (EditText) view.findViewById(R.id.et_opinion);
        tv_tip_number = (TextView) view.findViewById(R.id.tv_tip_number);
        bt_submit = (Button) view.findViewById(R.id.bt_submit);
        bt_submit.setOnClickListener(this);
        et_opinion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The remaining count is 200 minus the current length, so 15 characters give
                // 还可以输入185个字. Only the label changes here; no limit is enforced.
                tv_tip_number.setText("还可以输入" + (200 - s.length()) + "个字");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        rg_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radiobutton = (RadioButton) view.findViewById(rg_group
                        .getCheckedRadioButtonId());
                // The tag becomes a string through + "", so a button with no tag gives the
                // non-empty value "null", which passes the check in submit.
                type = radiobutton.getTag() + "";
            }
        });

    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {
    }

    @Override
    public void initTitleBar() {
        // Reads from view, so it works only after onCreateView has stored it; initView calls it
        // first.
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.action_title)).setText("意见反馈");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}
