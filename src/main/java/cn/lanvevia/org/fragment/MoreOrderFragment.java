/*
 * Lists orders in five tabs picked by a RadioGroup, each tab owning an OrderPageInfo that pairs
 * the server's summary with its own QuickAdapter of rows. Switching tabs swaps the ListView
 * adapter and loads only tabs that are still empty. getOrders posts token, uid, the tab type and
 * optional page and keyword, parses a DataResp<OrderResp> with Gson, and hands UI work to
 * YXHelper.HANDLER, which replaces or appends rows and updates the count and swipe direction. Row
 * buttons open detail screens or floating dialog fragments, and confirm or price callbacks reload
 * the current tab. A RefreshEvent from EventBus also reloads it, with registration in onCreateView
 * and removal in onDestroy.
 */
package cn.lanvevia.org.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.Order;
import cn.lanvevia.org.bean.OrderResp;
import cn.lanvevia.org.bean.OrderSummary;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.T;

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
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Fragment that acts as its own listener for clicks, tab changes, row clicks and swipe refreshes,
 * so every handler below reads the same shared per-tab state.
 */
public class MoreOrderFragment
        extends YXBaseFragment
        implements View.OnClickListener,
                   RadioGroup.OnCheckedChangeListener,
                   AdapterView.OnItemClickListener,
                   SwipyRefreshLayout.OnRefreshListener {
    /**
     * Used as the back stack name for every transaction this fragment commits, and as the tag of
     * the refusal-reason fragment.
     */
    public static final String TAG = MoreOrderFragment.class.getSimpleName();
    /**
     * Kept across onCreateView calls, so the adapters, the loaded rows and the selected tab
     * survive when the fragment returns from the back stack.
     */
    private View viewRoot;

    @Override
    public void initTitleBar() {
        // Must run after viewRoot is inflated, because it looks views up in it; the back button is
        // handled in onClick, which pops the back stack.
        viewRoot.findViewById(R.id.action_back).setOnClickListener(this);
        ((TextView) viewRoot.findViewById(R.id.action_title)).setText("订单管理");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Only the first call inflates and wires the views; later calls reuse the cached view and
        // skip all listener setup and the first load.
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_more_order, container, false);
            initTitleBar();
            inputEditText = (EditText) viewRoot.findViewById(R.id
                    .tv_search);

            swipyRefreshLayout = (SwipyRefreshLayout) viewRoot.findViewById(R.id.swipyRefreshLayout);
            listview = (ListView) swipyRefreshLayout.findViewById(R.id.listview);
            swipyRefreshLayout.setOnRefreshListener(this);
            orderCountTextView = (TextView) viewRoot.findViewById(R.id.tv_orders_count);

            listview.setOnItemClickListener(this);
            RadioGroup group = (RadioGroup) viewRoot.findViewById(R.id.rg_group);
            // Adapters must exist before the tab is checked, because check fires onCheckedChanged,
            // which reads currentOrderPageInfo.adapter; the empty first tab then starts the first
            // load.
            initAdapter();
            group.setOnCheckedChangeListener(this);
            group.check(R.id.rb_order_not_pay);
            viewRoot.findViewById(R.id.bt_phone).setOnClickListener(this);
            viewRoot.findViewById(R.id.iv_search).setOnClickListener(this);
            // Registered once with the cached view and unregistered in onDestroy rather than
            // onDestroyView, matching a view that outlives view destruction.
            EventBus.getDefault().register(this);
        } else {
            //remove  from parent view .
            ViewGroup vg = (ViewGroup) viewRoot.getParent();
            if (vg != null) {
                vg.removeView(viewRoot);
            }
        }
        return viewRoot;
    }

    /**
     * Builds one OrderPageInfo for each of the five tabs; each stores the type code, "1" to "5",
     * that getOrders sends as the type field.
     */
    private void initAdapter() {
        initNotPayOrderAdapter();
        initNotStartOrderAdapter();
        initStartedOrderAdapter();
        initFinishedOrderAdapter();
        initCanceledOrderAdapter();
    }

    /**
     * Cancelled tab, type "5". The time line depends on the orders state: "5" shows the cancel
     * time, "6" or "7" the close time, and "10" the refund time. Any other state throws
     * IllegalArgumentException while the row is bound.
     */
    private void initCanceledOrderAdapter() {
        canceledOrderPageInfo = new OrderPageInfo();
        canceledOrderPageInfo.summary.setType("5");
        canceledOrderPageInfo.adapter = new QuickAdapter<Order>(getActivity(), R.layout
                .item_order_list_canceled) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, Order order) {
                String tv_order_one_time;
                String actionState;
                if ("5".equals(order.getOrdersState())) {
                    tv_order_one_time = "取消时间:" + order.getCancelTime();
                    actionState = "已取消";
                } else if ("6".equals(order.getOrdersState()) || "7".equals(order.getOrdersState())) {
                    tv_order_one_time = "关闭时间:" + order.getCloseTime();
                    actionState = "已取消";
                } else if ("10".equals(order.getOrdersState())) {
                    tv_order_one_time = "退款时间:" + order.getRefundTime();
                    actionState = "已取消";
                } else {
                    throw new IllegalArgumentException("order_state error not in [5,6,7,10]");
                }
                initOrderItemPublic(tv_order_one_time, baseAdapterHelper, order);
                // The action text is disabled, so on this tab it only shows the status.
                TextView view = baseAdapterHelper.getView(R.id.tv_action);
                view.setEnabled(false);
                view.setText(actionState);
            }
        };
    }

    private void initFinishedOrderAdapter() {
        // One listener serves every row; it finds its order through the view tag, so convert must
        // set that tag whenever it attaches this listener.
        final View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Order tag = (Order) v.getTag();
                Fragment fragment = CommentEditFragment.newInstance(tag, false);
                // Replaces the whole content area and adds to the back stack, so pressing back
                // restores this list with its cached view.
                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(TAG)
                        .replace(android.R.id.content,
                                fragment)
                        .commit();
            }
        };

        // Finished tab, type "4"; the action shows whether the order still needs a comment.
        finishedOrderPageInfo = new OrderPageInfo();
        finishedOrderPageInfo.summary.setType("4");
        finishedOrderPageInfo.adapter = new QuickAdapter<Order>(getActivity(), R.layout
                .item_order_list_finished) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, Order order) {
                String tv_order_one_time = "完成时间:" + order.getCompleteTime();
                initOrderItemPublic(tv_order_one_time, baseAdapterHelper, order);
                // Rows are recycled, so each branch sets the enabled state, tag and listener
                // together; the "1" branch clears the tag and listener so a reused row does not
                // keep an earlier order's comment action. Values other than "0" and "1" throw.
                if ("0".equals(order.getIsComment())) {
                    TextView tv_action = baseAdapterHelper.getView(R.id.tv_action);
                    tv_action.setEnabled(true);
                    tv_action.setText("待评价");
                    tv_action.setTag(order);
                    tv_action.setOnClickListener(commentClickListener);
                } else if ("1".equals(order.getIsComment())) {
                    TextView tv_action = baseAdapterHelper.getView(R.id.tv_action);
                    tv_action.setEnabled(false);
                    tv_action.setText("已评价");
                    tv_action.setTag(null);
                    tv_action.setOnClickListener(null);
                } else {
                    throw new IllegalArgumentException("is_Comment error not between \"0\" and \"1\"");
                }
            }
        };
    }

    private void initStartedOrderAdapter() {
        // Started tab, type "3". The two action buttons are set in a fixed order, and later steps
        // may override what earlier steps chose.
        startedOrderPageInfo = new OrderPageInfo();
        startedOrderPageInfo.summary.setType("3");
        startedOrderPageInfo.adapter = new QuickAdapter<Order>(getActivity(), R.layout
                .item_order_list_course_started) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, final Order order) {
                // The whole row opens the classroom detail for goods type "3" and the course
                // detail otherwise, the same choice onItemClick makes.
                baseAdapterHelper.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment;
                        if ("3".equals(order.getGoodsType())) {
                            fragment = ClassroomOrderFragment.newInstance(order);
                        } else {
                            fragment = CourseOrderFragment.newInstance(order);
                        }
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .addToBackStack(
                                        TAG).replace(android.R.id.content, fragment).commit();
                    }
                });
                String tv_order_one_time = "开课时间:" + order.getBeginTime();
                initOrderItemPublic(tv_order_one_time, baseAdapterHelper, order);
                // Rows that are not classrooms show a class count. The completed part uses the
                // confirmed number when the refuse-confirm flag is "1", and the number being
                // confirmed otherwise. Example: goodsNum "10", flag "1", confirmedNum "4" gives "共
                // 10 个课时|已上 4 个课时".
                if (!"3".equals(order.getGoodsType())) {

                    baseAdapterHelper.setVisible(R.id.tv_order_keshi, true);
                    String kecheng;
                    if ("1".equals(order.getIsRefuseConfirm())) {
                        kecheng = order.getConfirmedNum();
                    } else {
                        kecheng = order.getConfirmingNum();
                    }

                    baseAdapterHelper.setText(R.id.tv_order_keshi,
                            String.format("共 %s 个课时|已上 %s 个课时",
                                    order.getGoodsNum(),
                                    kecheng));
                } else {
                    baseAdapterHelper.setVisible(R.id.tv_order_keshi, false);
                }

                // This is only a first choice for the second button: the refusal and refund steps
                // below can show or hide it again.
                if ("1".equals(order.getGoodsType())) {
                    baseAdapterHelper.setVisible(R.id.btn_order_action2, true);
                } else {
                    baseAdapterHelper.setVisible(R.id.btn_order_action2, false);
                }

                // When the buyer refused a confirmation, the first button opens the reason and the
                // second button is forced visible, whatever the goods type.
                if ("1".equals(order.getIsRefuseConfirm())) {
                    baseAdapterHelper.setText(R.id.btn_order_action1, "查看拒绝理由");
                    baseAdapterHelper.setVisible(R.id.btn_order_action1, true);
                    baseAdapterHelper.setVisible(R.id.btn_order_action2, true);
                    if(!"1".equals(order.getRefundState())){

                    }
                    baseAdapterHelper.setOnClickListener(R.id.btn_order_action1, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment = OrderMoreShowReasonFloatFragment.newInstance(
                                    "拒绝理由", "买家拒绝详细理由", order);
                            // Uses add, not replace, so the list stays underneath the floating
                            // fragment, and adds to the back stack so back removes the fragment.
                            getFragmentManager().beginTransaction().addToBackStack(TAG)
                                    .add(android.R.id.content,
                                            fragment, OrderMoreShowReasonFloatFragment.TAG)
                                    .commit();
                        }
                    });
                } else {
                    baseAdapterHelper.setVisible(R.id.btn_order_action1, false);
                }

                // A pending refund runs last and wins. It hides the second button and reuses the
                // first for the refund request, replacing its text and listener. Example: goods
                // type "1" with refund state "1" shows only the refund button.
                if ("1".equals(order.getRefundState())) {
                    baseAdapterHelper.setVisible(R.id.btn_order_action2, false);
                    baseAdapterHelper.setVisible(R.id.btn_order_action1, true);
                    baseAdapterHelper.setText(R.id.btn_order_action1, "处理买家退款请求");
                    baseAdapterHelper.setOnClickListener(R.id.btn_order_action1, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment = OrderMoreShenqingTuikuanFloatFragment.newInstance
                                    (order);
                            getFragmentManager().beginTransaction().addToBackStack(TAG).add(android.R.id
                                    .content,
                                    fragment)
                                    .commit();
                        }
                    });
                }

                // Reads the visibility left by the steps above, so the confirm listener is
                // attached only when that button is actually shown.
                if (baseAdapterHelper.getView(R.id.btn_order_action2).getVisibility() == View.VISIBLE) {
                    baseAdapterHelper.setOnClickListener(R.id.btn_order_action2, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OrderMoreQuerenShangkeFloatFragment fragment =
                                    OrderMoreQuerenShangkeFloatFragment.newInstance(order);
                            fragment.setOnConfirmListener(new OrderMoreQuerenShangkeFloatFragment
                                    .OnConfirmListener() {
                                @Override
                                public void successed() {
                                    // After a confirmed class, the current tab reloads from its
                                    // first page, which replaces its rows.
                                    getOrders(currentOrderPageInfo, 0, null);
                                }
                            });
                            getFragmentManager().beginTransaction().addToBackStack(TAG).add(android.R.id
                                    .content,
                                    fragment)
                                    .commit();
                        }
                    });
                }
            }
        };
    }

    private void initNotStartOrderAdapter() {
        // Not-started tab, type "2".
        notStartOrderPageInfo = new OrderPageInfo();
        notStartOrderPageInfo.summary.setType("2");
        notStartOrderPageInfo.adapter = new QuickAdapter<Order>(getActivity(), R.layout
                .item_order_list_course_not_started) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, final Order order) {
                String tv_order_one_time;
                // A pending refund shows when it was requested; otherwise the row shows when the
                // order was paid.
                if (("1".equals(order.getRefundState()))) {
                    tv_order_one_time = "申请退款时间:" + order.getRefundApplyTime();
                } else {
                    tv_order_one_time = "付款时间:" + order.getPayTime();
                }
                initOrderItemPublic(tv_order_one_time, baseAdapterHelper, order);
                baseAdapterHelper.setVisible(R.id.textView14, false);
                // With a refund pending, the single action opens the refund request handling and
                // the class count is hidden.
                if ("1".equals(order.getRefundState())) {
                    baseAdapterHelper.setVisible(R.id.tv_action, true);
                    baseAdapterHelper.setText(R.id.tv_action, "处理买家退款请求");
                    baseAdapterHelper.setOnClickListener(R.id.tv_action, new View
                            .OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment = OrderMoreShenqingTuikuanFloatFragment.newInstance
                                    (order);
                            getFragmentManager().beginTransaction().addToBackStack(TAG).add(
                                    android.R.id
                                            .content, fragment)
                                    .commit();
                        }
                    });
                    baseAdapterHelper.setVisible(R.id.tv_order_keshi, false);
                } else {
                    // No refund pending (none, or a refused one). Only goods type "1" can be
                    // confirmed from this tab; other types hide the action and the class count.
                    if ("1".equals(order.getGoodsType())) {
                        baseAdapterHelper.setVisible(R.id.tv_action, true);
                        baseAdapterHelper.setVisible(R.id.tv_order_keshi, true);
                        // Unlike the started tab, this count always uses the confirmed number and
                        // ignores the refuse-confirm flag.
                        baseAdapterHelper
                                .setText(R.id.tv_order_keshi,
                                        String.format("共 %s 个课时|已上 %s 个课时",
                                                order.getGoodsNum(), order
                                                        .getConfirmedNum()));
                        baseAdapterHelper.setText(R.id.tv_action, "确认上课");

                        baseAdapterHelper.setOnClickListener(R.id.tv_action, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OrderMoreQuerenShangkeFloatFragment fragment = OrderMoreQuerenShangkeFloatFragment.newInstance(order);
                                fragment.setOnConfirmListener(new OrderMoreQuerenShangkeFloatFragment.OnConfirmListener() {
                                    @Override
                                    public void successed() {
                                        getOrders(currentOrderPageInfo, 0, null);
                                    }
                                });
                                getFragmentManager().beginTransaction().addToBackStack(TAG).add(android.R.id.content,
                                        fragment).commit();
                            }
                        });
                    } else {
                        baseAdapterHelper.setVisible(R.id.tv_action, false);
                        baseAdapterHelper.setVisible(R.id.tv_order_keshi, false);
                    }
                }
            }
        };
    }

    private void initNotPayOrderAdapter() {
        // Not-paid tab, type "1". Each row shows the minutes left and has actions to close the
        // order or change its price.
        notPayOrderPageInfo = new OrderPageInfo();
        notPayOrderPageInfo.summary.setType("1");
        notPayOrderPageInfo.adapter = new QuickAdapter<Order>(getActivity(), R.layout
                .item_order_list_not_pay) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, final Order order) {
                String tv_order_one_time = "下单时间:" + order.getCtime();
                initOrderItemPublic(tv_order_one_time, baseAdapterHelper, order);
                baseAdapterHelper.setText(R.id.tv_order_time_left,
                        "剩余时间: " + order.getTimeLeft() + "分钟");
                baseAdapterHelper.setOnClickListener(R.id.tv_action_close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the order goes through a floating fragment stacked on the list.
                        // No reload callback is set here.
                        Fragment fragment = OrderMoreGuanbidindanFloatFragment.newInstance
                                (order);
                        getFragmentManager().beginTransaction().addToBackStack(TAG).add(android.R.id
                                .content,
                                fragment)
                                .commit();
                    }
                });
                baseAdapterHelper.setOnClickListener(R.id.tv_action_midify_price, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The price dialog is built with its constructor rather than a factory. On
                        // success it ignores the new price and reloads the current tab's first
                        // page from the server.
                        OrderMoreGaijiaFloatFragment fragment = new OrderMoreGaijiaFloatFragment(order);
                        fragment.setOnPriceChangeListener(new OrderMoreGaijiaFloatFragment.OnPriceChangeListener() {
                            @Override
                            public void onSuccess(String newPrice) {
                                getOrders(currentOrderPageInfo, 0, null);
                            }
                        });
                        getFragmentManager().beginTransaction().addToBackStack(TAG).add(android.R.id.content,
                                fragment).commit();
                    }
                });
            }
        };
    }

    /**
     * Fills the fields that all five row layouts share. The first argument is the per-tab time
     * line built by the caller.
     */
    private void initOrderItemPublic(String tv_order_one_time, BaseAdapterHelper baseAdapterHelper, Order order) {
        ImageView iv_order_img = baseAdapterHelper.getView(R.id.iv_order_img);
        Picasso.with(YXApplication.getAppContext()).load(order.getOrdersImg()).into(iv_order_img);
        if ("3".equals(order.getGoodsType())) {
            //教室订单使用教室占位图
            Picasso.with(YXApplication.getAppContext()).load(order.getOrdersImg())
                    .placeholder(R.drawable.placeholder_jiaoshi).into(iv_order_img);
        } else {
            // The placeholder depends on the goods type: the classroom image for "3" and the
            // course image for every other type.
            Picasso.with(YXApplication.getAppContext()).load(order.getOrdersImg())
                    .placeholder(R.drawable.placeholder_kecheng).into(iv_order_img);
        }
        baseAdapterHelper.setText(R.id.tv_order_name, order.getOrdersName());
        baseAdapterHelper.setText(R.id.tv_order_sn, order.getOrdersSn());

        baseAdapterHelper.setText(R.id.tv_order_create_time, tv_order_one_time);
        baseAdapterHelper.setText(R.id.tv_buyer_name, order.getBuyerName());

        // Goods type "3" shows area in ㎡ and the start time, "2" shows the type label and the
        // start time, and "1" shows only the type label. Other types leave this field as it was.
        if ("3".equals(order.getGoodsType())) {
            baseAdapterHelper.setText(R.id.tv_begin_time, order.getClassroomArea() + "㎡" + "|" +
                    order.getBeginTime());
        } else if ("2".equals(order.getGoodsType())) {
            baseAdapterHelper.setText(R.id.tv_begin_time, order.getGoodsTypeStr() + "|" + order.getBeginTime());
        } else if ("1".equals(order.getGoodsType())) {
            baseAdapterHelper.setText(R.id.tv_begin_time, order.getGoodsTypeStr());
        }

        baseAdapterHelper.setText(R.id.tv_total_pay, order.getTotalPay());
        // Classrooms are priced per hour and other goods per class. Example: goodsNum "2" gives
        // "元/2小时" for a classroom and "元/2课时" otherwise.
        if ("3".equals(order.getGoodsType())) {
            baseAdapterHelper.setText(R.id.tv_keshi, "元/" + order.getGoodsNum() + "小时");
        } else {
            baseAdapterHelper.setText(R.id.tv_keshi, "元/" + order.getGoodsNum() + "课时");
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is dismissed on every click, before the network guard can drop the click.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());

        // When NetWorkHelper.breakViewClick returns true, the click is ignored.
        if(NetWorkHelper.breakViewClick(v)){
            return;
        }

        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.iv_search:
                search();
                break;
            case R.id.bt_phone:
                // ACTION_CALL dials the number directly instead of opening the dialer, so it needs
                // the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(CompressUrl
                        .phoneNum));
                startActivity(intent);
                break;
        }
    }

    /**
     * A blank keyword sends nothing. Otherwise the current tab reloads page 1 filtered by the
     * keyword, and the returned rows replace the list.
     */
    private void search() {
        String keyword = inputEditText.getText().toString();
        if (!TextUtils.isEmpty(keyword)) {
            getOrders(currentOrderPageInfo, 1, keyword);
        }
    }

    /**
     * Points currentOrderPageInfo at the chosen tab and restores that tab's count, keyword text
     * and swipe direction from its stored summary. An unknown button id throws.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_order_not_pay:
                currentOrderPageInfo = notPayOrderPageInfo;
                break;
            case R.id.rb_order_course_not_started:
                currentOrderPageInfo = notStartOrderPageInfo;
                break;
            case R.id.rb_order_course_started:
                currentOrderPageInfo = startedOrderPageInfo;
                break;
            case R.id.rb_order_finished:
                currentOrderPageInfo = finishedOrderPageInfo;
                break;
            case R.id.rb_order_cancled:
                currentOrderPageInfo = canceledOrderPageInfo;
                break;
            default:
                throw new UnsupportedOperationException("未知的RadioButton");
        }
        // Each tab keeps its own adapter, so switching back shows the rows already loaded without
        // a request.
        listview.setAdapter(currentOrderPageInfo.adapter);
        String tv_orders_count = currentOrderPageInfo.summary.getDataNum();
        inputEditText.setText(currentOrderPageInfo.summary.getKeyword());
        // A missing count becomes "0" so the parseInt below has a number. A non-numeric count
        // would still throw NumberFormatException.
        if (TextUtils.isEmpty(tv_orders_count)) {
            tv_orders_count = "0";
        }

        orderCountTextView.setText("订单数：" + (TextUtils.isEmpty(tv_orders_count) ? "0" :
                tv_orders_count) + "个");

        int data_num = Integer.parseInt(tv_orders_count);

        // Pull-up loading is allowed only while the server reports more orders than are loaded.
        // Example: 25 orders with 10 loaded gives BOTH, and 10 of 10 gives TOP only.
        if (data_num <= currentOrderPageInfo.adapter.getCount()) {
            swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        } else {
            swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        }
        // Only an empty tab fetches on selection; a tab with rows keeps them until it is
        // refreshed.
        if (currentOrderPageInfo.adapter.getCount() == 0) {
            getOrders(currentOrderPageInfo, 0, null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dropped when NetWorkHelper.breakViewClick returns true, the same guard onClick uses.
        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }
        Order order = currentOrderPageInfo.adapter.getItem(position);
        Fragment fragment;
        if ("3".equals(order.getGoodsType())) {
            fragment = ClassroomOrderFragment.newInstance(order);
        } else {
            fragment = CourseOrderFragment.newInstance(order);
        }
        getFragmentManager().beginTransaction().addToBackStack(TAG).replace(android.R.id.content,
                fragment).commit();
    }

    /**
     * One holder for each tab; currentOrderPageInfo always points at one of these five.
     */
    private OrderPageInfo notPayOrderPageInfo;
    private OrderPageInfo notStartOrderPageInfo;
    private OrderPageInfo startedOrderPageInfo;
    private OrderPageInfo finishedOrderPageInfo;
    private OrderPageInfo canceledOrderPageInfo;
    private ListView listview;
    private OrderPageInfo currentOrderPageInfo;
    /**
     * getOrders returns early while this is true; both network callbacks clear it.
     */
    private boolean inProgress;

    /**
     * paging 0 sends no page field, and any positive value is sent as page. Values 0 and 1 replace
     * the rows and higher values append them. A null or empty keyword is left out of the form.
     */
    private void getOrders(final OrderPageInfo pageInfo, final int paging, String keyWord) {
        if (inProgress) {
            return;
        }
        FormEncodingBuilder bodyBuilder = new FormEncodingBuilder();
        bodyBuilder.add("token", CompressUrl.getToken());
        String uid = SPUtils.getUid(YXApplication.getAppContext());
        bodyBuilder.add("uid", uid);
        // After a response this summary is the server's, so the type sent next comes from it and
        // not from the value set in the init methods.
        if (pageInfo.summary != null && !TextUtils.isEmpty(pageInfo.summary.getType())) {
            bodyBuilder.add("type", pageInfo.summary.getType());
        }
        if (paging > 0) {
            bodyBuilder.add("page", String.valueOf(paging));
        }

        if (!TextUtils.isEmpty(keyWord)) {
            bodyBuilder.add("keyword", keyWord);
        }

        Request request = new Request.Builder().get().url(CompressUrl.getOrderSelectUrl()).post
                (bodyBuilder.build()).build();
        // The OkHttp callbacks run off the main thread, so every view change below is posted
        // through YXHelper.HANDLER instead of being made in the callback.
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                e.printStackTrace();
                inProgress = false;
                YXHelper.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        swipyRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read into a string once, then parsed with a TypeToken so the generic
                // OrderResp type inside DataResp is kept.
                String str = response.body().string();
                Gson gson = new Gson();
                Type type = new TypeToken<DataResp<OrderResp>>() {
                }.getType();
                DataResp<OrderResp> parsed = null;
                try {
                    parsed = gson.fromJson(str, type);
                } catch (JsonSyntaxException e) {
                    // an answer that is not JSON only stops the spinner, as an empty one does
                }
                final DataResp<OrderResp> dataResp = parsed;
                // The flag is cleared before the code is checked, so a non-"0" response still lets
                // later requests through. A non-"0" response changes no list; it stops the spinner
                // and shows the server's msg.
                inProgress = false;
                if (dataResp != null && "0".equals(dataResp.code)) {
                    final OrderResp orderResp = dataResp.data;
                    // The summary is stored on the tab that made the request, which may no longer
                    // be the visible tab if the user switched while it was running.
                    pageInfo.summary = orderResp.summary;
                    YXHelper.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            String data_num = currentOrderPageInfo.summary.getDataNum();
                            if (TextUtils.isEmpty(data_num)) {
                                data_num = "0";
                            }
                            int data_num_int = Integer.parseInt(data_num);
                            // Page 0 or 1 is a fresh load, search or event refresh and replaces
                            // the rows. Example: with 10 rows loaded, a page 2 response of 10 rows
                            // leaves 20.
                            if (paging <= 1) {
                                pageInfo.adapter.replaceAll(orderResp.list);
                            } else {
                                pageInfo.adapter.addAll(orderResp.list);
                            }
                            // Same rule as in onCheckedChanged: pull-up stays enabled only while
                            // fewer rows are loaded than the server reports.
                            if (data_num_int <= pageInfo.adapter.getCount()) {
                                swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                            } else {
                                swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                            }

                            orderCountTextView.setText("订单数：" + (TextUtils.isEmpty(data_num) ? "0" :
                                    data_num) + "个");
                            swipyRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    YXHelper.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            swipyRefreshLayout.setRefreshing(false);
                            if (dataResp != null) T.showShort(YXApplication.getAppContext(), dataResp.msg);
                        }
                    });
                }
            }
        });
    }

    private SwipyRefreshLayout swipyRefreshLayout;
    private TextView orderCountTextView;
    private EditText inputEditText;

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // When NetWorkHelper.breakRequest returns true, the spinner stops and no request is sent.
        if (NetWorkHelper.breakRequest()) {
            swipyRefreshLayout.setRefreshing(false);
            return;
        }
        // A pull-down reloads the first page without a keyword, which drops any search filter.
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            getOrders(currentOrderPageInfo, 0, null);
        } else {
            // A pull-up asks for the page after the summary's current one, keeping its keyword,
            // and only up to the total page count. Example: page "2" of totalPage "3" requests 3,
            // while page "3" of "3" just stops the spinner.
            int next_page = Integer.parseInt(currentOrderPageInfo.summary.getPage()) + 1;
            if (next_page <= Integer.parseInt(currentOrderPageInfo.summary.getTotalPage())) {
                getOrders(currentOrderPageInfo, next_page, currentOrderPageInfo.summary
                        .getKeyword());
            } else {
                swipyRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * greenrobot EventBus calls this on the main thread because of its method name. Events whose
     * isReceivable rejects this fragment are ignored; the others reload page 1 of the current tab
     * without a keyword.
     */
    public void onEventMainThread(RefreshEvent event) {
        if (event != null && event.isReceivable(this)) {
            getOrders(currentOrderPageInfo, 1, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single register call in onCreateView's first pass.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Per-tab state: the latest summary, which holds the type, page, total page, count and
     * keyword, and the adapter that holds the rows loaded so far.
     */
    public static class OrderPageInfo {
        public OrderSummary summary;
        public QuickAdapter<Order> adapter;

        public OrderPageInfo() {
            // Starts with an empty summary, so its getters and setType can be called before the
            // first response replaces it.
            summary = new OrderSummary();
        }
    }
}
