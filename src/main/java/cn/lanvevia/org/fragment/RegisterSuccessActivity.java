/*
 * After registration, this fragment logs the new account in and then opens one of two next pages.
 * newInstance packs the mobile and password into the fragment arguments, and onCreateView reads
 * them back into name and pwd. Both buttons save name under the MOBILE preference and call
 * loginSubmit with a different target fragment. loginSubmit posts the credentials through the
 * shared Volley queue. On a success code, the response handler stores the UID, starts the chat
 * login, clears the back stack and swaps the target into the activity content.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import cn.lanvevia.org.util.EMChatUtil;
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

/**
 * 注册成功
 */
public class RegisterSuccessActivity extends YXBaseFragment implements BackHandledInterface {

    /**
     * Root of the inflated layout; initView and initTitleBar find their child views through it, so
     * it must be assigned before either runs.
     */
    private View view;
    /**
     * 标题栏
     */
    private ImageView action_back;
    private TextView action_title;

    private Button bt_wanshan;
    private TextView tv_suibian;

    /**
     * Argument keys shared by newInstance (writes) and onCreateView (reads); changing one side
     * alone leaves name and pwd null.
     */
    private static final String ARG_PARAM1 = "name";
    private static final String ARG_PARAM2 = "pwd";

    /**
     * Sent as the login mobile and saved under MOBILE; stays null if the fragment was created
     * without arguments.
     */
    private String name;
    private String pwd;
    public static final String TAG = RegisterSuccessActivity.class
            .getSimpleName();

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param name Parameter 1.
     * @param pwd  Parameter 2.
     * @return A new instance of fragment RegisterSuccess.
     */
    public static RegisterSuccessActivity newInstance(String name, String pwd) {
        // Values go through setArguments rather than fields so that the framework can restore them
        // when it re-creates the fragment.
        RegisterSuccessActivity fragment = new RegisterSuccessActivity();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, name);
        args.putString(ARG_PARAM2, pwd);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to re-create fragments, so it must stay
     * even though callers should use newInstance.
     */
    @Deprecated
    public RegisterSuccessActivity() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_register_success,
                container, false);
        // Views are wired before name and pwd are read; this is harmless because the click
        // listeners read name only when clicked.
        initView();
        if (getArguments() != null) {
            name = getArguments().getString(ARG_PARAM1);
            pwd = getArguments().getString(ARG_PARAM2);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 页面处理逻辑
     */
    private void initView() {
        initTitleBar();
        bt_wanshan = (Button) view.findViewById(R.id.bt_wanshan);
        tv_suibian = (TextView) view.findViewById(R.id.tv_suibian);
        bt_wanshan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                if (!NetWorkHelper.breakViewClick(v)) {
                    // MOBILE must be written before loginSubmit, because the success handler reads
                    // it back to build the chat login id.
                    SPUtils.put(YXApplication.getAppContext(), "MOBILE", name);
                    loginSubmit(new OrgInfoFragment());
                }
            }
        });
        tv_suibian.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                if (!NetWorkHelper.breakViewClick(v)) {
                    SPUtils.put(YXApplication.getAppContext(), "MOBILE", name);
                    loginSubmit(new FragmentMainFragment());
                }
            }
        });
    }

    /**
     * 标题栏处理逻辑
     */
    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        // The back arrow is hidden, so this page offers no title-bar way back into the
        // registration steps.
        action_back.setVisibility(View.GONE);
        action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("注册成功");
    }

    /**
     * Does nothing with the selected fragment.
     */
    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {

    }

    /**
     * 页面登录请求
     * @param fragment 登录成功后显示的页面
     */
    private void loginSubmit(final Fragment fragment) {
        // 请求参数设置
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", name);
        map.put("password", pwd);
        // Every login from this page is sent with the fixed role value "3".
        map.put("role", "3");
        //Token机制
        String token = CompressUrl.getToken();
        map.put("token", token);

        // Uses the app-wide queue, so the response arrives asynchronously, possibly after the user
        // has left this page.
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            // 登录请求响应监听
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    int code = jsonObject.getInt("code");
                    String msg = "";
                    // Only 1201 to 1204 are treated as failures; each shows a toast and leaves the
                    // user here. Any other code, including unlisted ones, falls to default and is
                    // handled as success.
                    switch (code){
                        case 1201://用户名或密码错误
                            msg = "用户名或密码错误";
                            T.showShort(YXApplication.getAppContext(),msg);
                            break;
                        case 1202://用户已被删除
                            msg = "用户已被删除";
                            T.showShort(YXApplication.getAppContext(),msg);
                            break;
                        case 1203://用户已被冻结
                            msg = "用户已被冻结";
                            T.showShort(YXApplication.getAppContext(),msg);
                            break;
                        case 1204://用户状态异常
                            msg = "用户状态异常";
                            T.showShort(YXApplication.getAppContext(),msg);
                            break;
                        default:
                            // If the reply has no data object or no id, getJSONObject or getString
                            // throws; the catch below takes over, and no navigation happens.
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            SPUtils.put(YXApplication.getAppContext(), "UID", dataObject.getString("id"));
                            // 环信登陆
                            EMChatUtil.login(getActivity(), SPUtils.get(YXApplication.getAppContext(), "MOBILE", "") + "3" );
                            /**
                             * 跳转到下一页面
                             * */
                            FragmentManager fragmentManager = getFragmentManager();
                            // a page the user already left has no manager: nothing to show then
                            if (fragmentManager == null) break;
                            // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the
                            // whole back stack, so Back cannot return to the registration pages.
                            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            // The target is tagged by its simple class name, for example
                            // "FragmentMainFragment" when tv_suibian was tapped.
                            // commitAllowingStateLoss lets the late asynchronous callback commit
                            // even after the activity state has been saved.
                            fragmentManager.beginTransaction().replace(android.R.id.content, fragment,fragment.getClass().getSimpleName()).commitAllowingStateLoss();
                            break;
                    }

                } catch (JSONException e) {
                    // A parse failure is only logged; the user sees no message and stays on this
                    // page.
                    e.printStackTrace();
                    L.i("" + e);
                }
            }
        };

        // 注册错误方法监听
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every Volley error shows the same network message, whatever its actual cause.
                T.showShort(YXApplication.getAppContext(), "网络异常，请检查网络");
            }
        };
        // 注册一个登陆请求
        Request<JSONObject> request = new NormalPostRequest(CompressUrl.Login(), listener,
                errorListener, map);
        requestQueue.add(request);

    }
    /**
     * Returning false means this fragment does not consume the back press and leaves it to the
     * host.
     */
    @Override
    public boolean onBackPressed() {
        // 返回键时判断
        return false;
    }

}
