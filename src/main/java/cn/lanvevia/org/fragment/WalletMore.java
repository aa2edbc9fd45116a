/*
 * Shows the user's withdrawal account and two paged lists of fund records, loading each from the
 * server with OkHttp form posts and applying the replies on YXHelper.HANDLER. initView wires the
 * views, builds both adapters, checks the detail tab so onCheckedChanged can pick its adapter and
 * fetch page 0, then requests the account info. The tabs swap which adapter and FundsFlow are
 * current. Pull-to-refresh reloads page 0 from the top or asks for the next page from the bottom,
 * and each reply is kept in the field for its type. The account buttons open a type chooser that
 * adds a WalletMoreAddAccount fragment, whose success callback redraws the account row.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.FundsFlow;
import cn.lanvevia.org.bean.FundsInfo;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.IOException;
import java.lang.reflect.Type;

import org.json.JSONObject;

/**
 * 钱包、账目、账户详情主界面。
 * <ul>
 * <li>账户管理
 * <ul>
 * <li>已解冻金额：已解冻的金额
 * <li>冻结中金额：正在冻结中
 * <li>动作: 添加账户、修改账户、删除账户
 * </ul>
 * <li>资金流水
 * <ul>
 * <li>类型：明细
 * <ul>
 * <li>数据：资金流水、预定费用（流水）
 * <li>等待解冻金额：等待解冻金额
 * <li>已解冻金额：已解冻金额
 * </ul>
 * <li>类型：到账
 * <ul>
 * <li>数据：课程名称、消耗费用、时间
 * </ul>
 * </ul>
 * </ul>
 */
public class WalletMore extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

    private static final String TAG = WalletMore.class.getSimpleName();
    /**
     * Rows of type "1" (明细): sn, node, money and a state label.
     */
    private QuickAdapter<FundsFlow.InfoEntity> zijinAdapter;
    /**
     * Rows of type "2" (到账): date and hour, goods name, money and a state label.
     */
    private QuickAdapter<FundsFlow.InfoEntity> daozhangAdapter;
    private TextView btn_add_account;
    private ListView listView;
    private View vg_with_Account;
    private View vg_without_Account;
    private WalletMoreAddAccount walletMoreAddAccount;
    private SwipyRefreshLayout swipyRefreshLayout;
    private TextView fundsWaitingReleaseTextView;
    private TextView fundsReleasedTextView;
    /**
     * Reply last kept for the shown tab. The refresh listener reads its totalPage and currPage,
     * and tests which per-type field it is identical to in order to choose the type. It stays null
     * until a reply for the shown tab arrives, and while null a pull only stops the spinner.
     */
    private FundsFlow currentFundsFlow;
    /**
     * Last successful reply for type "1". Each reply replaces it, so its currPage is the newest
     * page loaded.
     */
    private FundsFlow fundsFlowZijin;
    /**
     * Last successful reply for type "2", replaced the same way as the type "1" field.
     */
    private FundsFlow fundsFlowDaozhang;
    private View vg_wallet_hide_enable;
    /**
     * getFundsFlowFromNet returns at once while this is true, and its response handler sets it
     * back to false.
     */
    private boolean inProgress;
    /**
     * Adapter the tabs last put on the list. The response handler compares against it to decide
     * whether a reply belongs to the shown tab.
     */
    QuickAdapter<FundsFlow.InfoEntity> currentAdapter = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wallet_more;
    }

    @Override
    protected boolean showActionBar() {
    	return true;
    }
    
    @Override
    protected String getActionBarTitle() {
        return "钱包";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        btn_add_account = (TextView) rootView.findViewById(R.id.btn_add_account);
        btn_add_account.setOnClickListener(this);
        swipyRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyRefreshLayout);
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Both exits stop the spinner first; otherwise it would keep turning with no
                // request behind it. With no reply yet there is no page number to continue from.
                if (NetWorkHelper.breakRequest()) {
                    swipyRefreshLayout.setRefreshing(false);
                    return;
                } else if (currentFundsFlow == null) {
                    swipyRefreshLayout.setRefreshing(false);
                    return;
                }

                // A pull from the top reloads page 0, which replaces the list rows.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    if (currentFundsFlow != fundsFlowDaozhang) {
                        getFundsFlowFromNet("1", 0);
                    } else {
                        getFundsFlowFromNet("2", 0);
                    }
                } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                    // Missing page values count as 0. For example, totalPage "3" and currPage "3"
                    // end the pull, while currPage "1" requests page 2, which is appended to the
                    // list.
                    int totalPage = Integer.parseInt((currentFundsFlow.totalPage==null?"0":currentFundsFlow.totalPage));
                    int currPage = Integer.parseInt((currentFundsFlow.currPage==null?"0":currentFundsFlow.currPage));
                    if (totalPage == currPage) {
                        swipyRefreshLayout.setRefreshing(false);
                        return;
                    }
                    if (currentFundsFlow == fundsFlowZijin) {
                        getFundsFlowFromNet("1", Integer.parseInt(currentFundsFlow.currPage) + 1);
                    } else {
                        getFundsFlowFromNet("2", Integer.parseInt(currentFundsFlow.currPage) + 1);
                    }
                }
            }
        });
        listView = (ListView) rootView.findViewById(R.id.listview);
        vg_with_Account = rootView.findViewById(R.id.vg_with_wallet_count);
        vg_without_Account = rootView.findViewById(R.id.vg_without_wallet_count);
        rootView.findViewById(R.id.tv_btn_update).setOnClickListener(this);
        rootView.findViewById(R.id.tv_btn_delete).setOnClickListener(this);

        fundsWaitingReleaseTextView = (TextView) rootView.findViewById(R.id.tv_zijin_dengdai);
        fundsReleasedTextView = (TextView) rootView.findViewById(R.id.tv_zijin_leiji);
        // Both adapters must exist before the tab is checked below, since onCheckedChanged hands
        // one of them to the list.
        initAdapter();

        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.rg_wallet_zijin);
        radioGroup.setOnCheckedChangeListener(this);
        radioGroup.check(R.id.rb_mingxi_zijin);
        // The account info request runs separately from the list requests, and its reply updates
        // only the account area.
        getFundsInfo();
        
        //给客服电话设置点击监听器
        rootView.findViewById(R.id.tv_phone).setOnClickListener(this);
    }

    /**
     * Both adapters use the same row layout and map daybookState "1", "2" and "3" to 已完成, 待处理 and
     * 处理中. Any other value leaves the state cell empty.
     */
    private void initAdapter() {
        zijinAdapter = new QuickAdapter<FundsFlow.InfoEntity>(getActivity(), R.layout.item_wallet_detail) {

            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, FundsFlow.InfoEntity infoEntity) {
                baseAdapterHelper.setText(R.id.textView9, infoEntity.sn);
                baseAdapterHelper.setText(R.id.textView10, infoEntity.node);
                baseAdapterHelper.setText(R.id.textView11, infoEntity.money);

                String state = "";
                if ("1".equals(infoEntity.daybookState)) {
                    state = "已完成";
                } else if ("2".equals(infoEntity.daybookState)) {
                    state = "待处理";
                } else if ("3".equals(infoEntity.daybookState)) {
                    state = "处理中";
                }

                baseAdapterHelper.setText(R.id.textView12, state);
            }
        };

        daozhangAdapter = new QuickAdapter<FundsFlow.InfoEntity>(getActivity(), R.layout.item_wallet_detail) {

            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, FundsFlow.InfoEntity infoEntity) {
                // The first column holds two lines here: the day above the hour.
                baseAdapterHelper.setText(R.id.textView9, infoEntity.timeDay + "\n" + infoEntity.timeHour);
                baseAdapterHelper.setText(R.id.textView10, infoEntity.goodsName);
                baseAdapterHelper.setText(R.id.textView11, infoEntity.money);

                String state = "";
                if ("1".equals(infoEntity.daybookState)) {
                    state = "已完成";
                } else if ("2".equals(infoEntity.daybookState)) {
                    state = "待处理";
                } else if ("3".equals(infoEntity.daybookState)) {
                    state = "处理中";
                }

                baseAdapterHelper.setText(R.id.textView12, state);
            }
        };
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id leaves type null, so the header is not changed and the previous adapter
        // stays selected.
        String type = null;
        switch (checkedId) {
            case R.id.rb_mingxi_zijin:
                type = "1";
                currentAdapter = zijinAdapter;
                currentFundsFlow = fundsFlowZijin;
                listView.setAdapter(currentAdapter);
                break;
            case R.id.rb_mingxi_daozhang:
                currentAdapter = daozhangAdapter;
                currentFundsFlow = fundsFlowDaozhang;
                type = "2";
                listView.setAdapter(currentAdapter);
                break;
            default:
                break;
        }
        setListViewHeader(type);
        // A fetch happens only when the chosen adapter is empty, so switching back to a tab keeps
        // its rows and paging instead of reloading.
        if (currentAdapter != null && currentAdapter.getCount() == 0) {
            getFundsFlowFromNet(type, 0);
        }
    }
    
    /**
     * Relabels the first two header columns to match the rows of the given type. Any other type
     * leaves the labels as they were.
     */
    private void setListViewHeader(String type) {
        TextView textView9 = (TextView) rootView.findViewById(R.id.textView9);
        TextView textView10 = (TextView) rootView.findViewById(R.id.textView10);
        if ("1".equals(type)) {
            textView9.setText("资金流水");
            textView10.setText("事项");
        } else if ("2".equals(type)) {
            textView9.setText("日期");
            textView10.setText("课程");
        }
    }

    /**
     * page: 大于 0 时追加到列表，否则替换列表
     * @param dataType 1, 明细； 2，到账
     * @param page
     */
    private void getFundsFlowFromNet(final String dataType, final int page) {
        if (inProgress) {
            return;
        }
        // Only "1" and "2" select an endpoint.
        String url = null;
        if ("1".equals(dataType)) {
            url = CompressUrl.getWalletFundsFlowMingXiUrl();
        } else if ("2".equals(dataType)) {
            url = CompressUrl.getWalletFundsFlowDaozhangUrl();
        }
        String uid = SPUtils.getUid(YXApplication.getAppContext());
        // Posts the token, the stored uid and the page. Page 0 asks for the first page and
        // replaces the list; larger numbers are appended.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken())
                .add("id", uid)
                .add("page", String.valueOf(page))
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // The OkHttp callbacks run off the UI thread, so every view change below is posted to
        // YXHelper.HANDLER.
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // On failure the spinner stops and a network toast appears; the list and the
                // stored replies are left as they were.
                e.printStackTrace();
                YXHelper.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        swipyRefreshLayout.setRefreshing(false);
                        Toast.makeText(YXApplication.getAppContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Gson fills DataResp<FundsFlow> through the TypeToken, because a plain class
                // literal would lose the generic argument.
                String respString = response.body().string();
                Gson gson = new Gson();
                Type type = new TypeToken<DataResp<FundsFlow>>(){}.getType();
                DataResp<FundsFlow> parsed = null;
                try {
                    parsed = gson.fromJson(respString, type);
                } catch (JsonSyntaxException e) {
                    // an answer that is not JSON only stops the spinner, as an empty one does
                }
                final DataResp<FundsFlow> resp = parsed;
                // The flag is cleared and the spinner stopped for every parsed or unparsed answer,
                // before the code is checked, so a failed answer does not block later pulls.
                inProgress = false;
                YXHelper.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        swipyRefreshLayout.setRefreshing(false);
                    }
                });

                QuickAdapter<FundsFlow.InfoEntity> adapter = null;
                // Only code "0" counts as success. The reply is stored for its own type even when
                // that tab is not the one shown.
                if (resp != null && "0".equals(resp.code)) {
                    if ("1".equals(dataType)) {
                        fundsFlowZijin = resp.data;
                        adapter = zijinAdapter;
                    } else if ("2".equals(dataType)) {
                        fundsFlowDaozhang = resp.data;
                        adapter = daozhangAdapter;
                    }
                    // the tab shown may have changed while this page was on its way
                    if (adapter == currentAdapter) currentFundsFlow = resp.data;
                    if (adapter != null) {
                        final QuickAdapter<FundsFlow.InfoEntity> adapter1 = adapter;
                        YXHelper.HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a reply for page 2 adds its info entries after the
                                // rows of page 1, while a page 0 reply discards the old rows.
                                if (page <= 0) {
                                    adapter1.replaceAll(resp.data.info);
                                } else {
                                    adapter1.addAll(resp.data.info);
                                }

                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    	// The keyboard is hidden before NetWorkHelper.breakViewClick can stop the click, so it is
    	// hidden even for clicks that are then ignored.
    	KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if(NetWorkHelper.breakViewClick(v))
            return;
        switch (v.getId()) {
            case R.id.btn_add_account:
                onClickAddAccount(false);
                break;
            case R.id.tv_btn_update:
                onClickAddAccount(true);
                break;
            case R.id.tv_btn_delete:
                onDeleteAccount();
                break;
            case R.id.tv_phone:
            	// Dials CompressUrl.phoneNum directly with ACTION_CALL, not through the dialer.
            	Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse(CompressUrl.phoneNum));  
            	startActivity(intent);
            	break;
        }
    }

    /**
     * Asks the server to remove the bound account for the stored uid. Code "0" switches to the
     * no-account view and shows a toast. Any other code shows the server's msg, while network
     * errors and bodies that are not JSON are only printed.
     */
    private void onDeleteAccount() {
        String uid = SPUtils.getUid(YXApplication.getAppContext());
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken())
                .add("id", uid)
                .build();
        Request request = new Request.Builder()
                .url(CompressUrl.getWalletDelaccountUrl())
                .post(requestBody)
                .build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    final String resp = response.body().string();
                    // The JSON is parsed here on the callback thread, so a parse error lands in
                    // the catch below and no UI work is posted.
                    final JSONObject jo = new JSONObject(resp);
                    YXHelper.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            if ("0".equals(jo.optString("code"))) {
                            	hasAccount(false);
                                Toast.makeText(YXApplication.getAppContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(YXApplication.getAppContext(), jo.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a single-choice dialog with the first item preselected. Tapping an item builds the
     * add-account fragment, and isUpdate tells it whether it edits or adds.
     */
    private void onClickAddAccount(final boolean isUpdate) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("请选择账号类型")
                .setSingleChoiceItems(new String[]{"支付宝", "微信"}, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new fragment is created on every selection. Its success callback calls
                        // setAccount, so the account row changes without another server request.
                        walletMoreAddAccount = new WalletMoreAddAccount();
                        final Bundle arg = new Bundle();
                        arg.putBoolean("isUpdate", isUpdate);
                        walletMoreAddAccount.setArguments(arg);
                        walletMoreAddAccount.setAddAccountListener(new WalletMoreAddAccount.AddAccountListener() {
                            @Override
                            public void success(String cardType, String name, String account) {
                                setAccount(cardType, name, account);
                            }
                        });
                        // Index 0 gets card_type "2" and is shown at once. Index 1 gets card_type
                        // "1" and is shown only after WeChat authorisation. The keys go into the
                        // same Bundle already passed to setArguments.
                        if (which == 0) {
                            // 支付宝添加账号
                            arg.putString("card_type", "2");

                            KeyBoardUtils.dismissSoftKeyboard(getActivity());
                            getFragmentManager().beginTransaction().addToBackStack(TAG).add(android.R.id.content, walletMoreAddAccount).commit();
                        }else if (which == 1) {
                            // 微信添加账号
                            if (YXHelper.WX_API.isWXAppInstalled()) {
                                arg.putString("card_type", "1");
                                addWeiXinAccount(walletMoreAddAccount);
                            } else {
                                Toast.makeText(YXApplication.getAppContext(), "请先安装微信！", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                        	// The dialog offers two items, so only indexes 0 and 1 arrive here.
                        	throw new IllegalArgumentException("未知的账号类型");
                        }
                        // The dialog closes after either branch, including when WeChat is missing
                        // and nothing opens.
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * Sends a WeChat SendAuth request and waits for the ACTION_WEIXIN_BIND broadcast. The receiver
     * is registered on the application context and unregisters itself on its first broadcast, so
     * one result is handled per call. A missing error extra counts as EXTRA_ERROR_TYPE_EXCEPTION,
     * and any result other than success is dropped without a message.
     */
    public void addWeiXinAccount(final WalletMoreAddAccount walletMoreAddAccount) {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "yxwx";
        YXHelper.WX_API.sendReq(req);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                YXApplication.getAppContext().unregisterReceiver(this);
                int error = data.getIntExtra(WalletMoreAddAccount.EXTRA_ERROR, WalletMoreAddAccount.EXTRA_ERROR_TYPE_EXCEPTION);
                if (error == WalletMoreAddAccount.EXTRA_ERROR_TYPE_SUCCESS) { // 授权成功
                    // The open id is copied into the arguments the fragment already holds, so it
                    // can read the id when it is created.
                    Bundle bundle = walletMoreAddAccount.getArguments();
                    bundle.putString(WalletMoreAddAccount.EXTRA_OPEN_ID, data.getStringExtra(WalletMoreAddAccount.EXTRA_OPEN_ID));
                    // The transaction is begun now but committed 500 ms later on the handler.
                    final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // 延迟提交，打开添加账号界面
                    YXHelper.HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transaction.addToBackStack(TAG).add(android.R.id.content, walletMoreAddAccount).commit();
                        }
                    }, 500);
                }
            }
        };
        YXApplication.getAppContext().registerReceiver(receiver, new IntentFilter(WalletMoreAddAccount.ACTION_WEIXIN_BIND));
    }

    /**
     * INVISIBLE rather than GONE, so the hidden group keeps its space and the layout does not
     * shift when the two swap.
     */
    private void hasAccount(boolean hasAccount) {
        vg_with_Account.setVisibility(hasAccount ? View.VISIBLE : View.INVISIBLE);
        vg_without_Account.setVisibility(!hasAccount ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置查询到的账号
     * @param cardType 1，微信；2，支付宝
     * @param account_name 微信昵称
     * @param account_zhifubao 支付宝账号
     */
    private void setAccount(String cardType, String account_name, String account_zhifubao) {
        // Card type "1" shows the name and type "2" shows the account. Any other type still shows
        // the account group, with whatever icon and texts it had before.
        hasAccount(true);

        ImageView icon = (ImageView) vg_with_Account.findViewById(R.id.iv_account_icon);
        TextView tv_accountType = (TextView) vg_with_Account.findViewById(R.id.tv_account_type);
        TextView tv_account = (TextView) vg_with_Account.findViewById(R.id.tv_account_detail);
        if ("1".equals(cardType)) { // 微信
            icon.setImageResource(R.drawable.weixin);
            tv_accountType.setText("微信");
            tv_account.setText(account_name);
        } else if ("2".equals(cardType)) { // 支付宝
            icon.setImageResource(R.drawable.zhifubao);
            tv_accountType.setText("支付宝");
            tv_account.setText(account_zhifubao);
        }

    }

    /**
     * 获取账号详情
     */
    private void getFundsInfo() {
        String uid = SPUtils.getUid(YXApplication.getAppContext());
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken())
                .add("id", uid)
                .build();
        Request request = new Request.Builder()
                .url(CompressUrl.getWalletCashInfoUrl())
                .post(requestBody)
                .build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    String respString = response.body().string();
                    Gson gson = new Gson();
                    Type type = new TypeToken<DataResp<FundsInfo>>() {
                    }.getType();
                    final DataResp<FundsInfo> resp = gson.fromJson(respString, type);
                    // Gson gives null for an empty body, and the method then returns without
                    // touching the views.
                    if (resp == null) return;
                    YXHelper.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            if ("0".equals(resp.code)) {
                                FundsInfo fundsInfo = resp.data;
                                // setAccount runs before the name check below, so with an empty
                                // name the account group is shown and then hidden again in the
                                // same pass.
                                setAccount(fundsInfo.cashCard.cardType, fundsInfo.cashCard.name, fundsInfo.cashCard.cardSn);

                                fundsWaitingReleaseTextView.setText(fundsInfo.fundsWaitingRelease);
                                fundsReleasedTextView.setText(fundsInfo.fundsReleased);
                                //name为空时视为未绑定账号
                                if(TextUtils.isEmpty(resp.data.cashCard.name)){
                                	hasAccount(false);
                                }
                            } else if("21401".equals(resp.code)) {
                            	hasAccount(false);
                            }else {
                            	hasAccount(false);
                                Toast.makeText(YXApplication.getAppContext(), "账号信息：" + resp.msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
