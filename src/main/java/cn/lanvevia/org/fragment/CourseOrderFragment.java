/*
 * Shows the details of one Order passed in as a serialized argument, and offers closing the order
 * or changing its price through overlay fragments. newInstance packs the order, and onCreateView
 * inflates the layout once and caches it. It then binds the widgets and fills them through
 * initData, which works out the discount and calls setTimes to reveal the time rows that match the
 * order's type. onClick handles the back arrow and both buttons. The price-change path registers a
 * one-shot back-stack listener, so when that overlay closes, this page posts a refresh event and
 * pops itself.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Order;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.YXBaseFragment;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;

public class CourseOrderFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {
    /**
     * Used as the back-stack name for both overlay transactions this page adds.
     */
    public static final String TAG = CourseOrderFragment.class.getSimpleName();
    public static final String EXTRA_DATA = "EXTRA_DATA";

    /**
     * Kept in a field so the listener can find and remove itself.
     */
    private FragmentManager.OnBackStackChangedListener onBackStackChangedListener;
    private View view;
    private TextView mOrderStateTextView;
    private TextView mOrderSnTextView;
    private TextView mOrderNameTextView;
    private TextView mOrderDaikefangTextView;
    private TextView mOrderCourseTypeTextView;
    private TextView mOrderTeachWayTextView;
    private TextView mOrderKeshiTextView;
    private TextView mOrderBuyerTextView;
    private TextView mOrderBuyerPhoneTextView;
    private TextView mOrderTotalpayTextView;
    private TextView mOrderCreateTimeTextView;
    private TextView mOrderOldpayTextView;
    private TextView mOrderYouhuiTextView;
    private Order mOrder;
    private Button mOrderCloseButton;
    private Button mOrderModifyPriceButton;

    public static CourseOrderFragment newInstance(Order order) {
        Bundle args = new Bundle();
        // The order travels in the arguments Bundle, so it must be Serializable, and it is read
        // back in onCreateView.
        args.putSerializable(EXTRA_DATA, order);
        CourseOrderFragment fragment = new CourseOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mOrder is read and the views are filled only on this first pass. Later calls reuse the
        // cached view as it stands.
        if (view == null) {
            mOrder = (Order) getArguments().getSerializable(EXTRA_DATA);
            // 避免view被重复创建
            view = inflater.inflate(R.layout.fragment_course_order, container, false);
            // Called after view is inflated, because it looks up the title bar inside view.
            initTitleBar();

            mOrderStateTextView = (TextView) view.findViewById(R.id.tv_order_state);
            mOrderSnTextView = (TextView) view.findViewById(R.id.tv_order_sn);
            mOrderNameTextView = (TextView) view.findViewById(R.id.tv_order_name);
            mOrderDaikefangTextView = (TextView) view.findViewById(R.id.tv_order_daikefang);
            mOrderCourseTypeTextView = (TextView) view.findViewById(R.id.tv_order_course_type);
            mOrderTeachWayTextView = (TextView) view.findViewById(R.id.tv_order_teach_way);
            mOrderKeshiTextView = (TextView) view.findViewById(R.id.tv_order_keshi);
            mOrderBuyerTextView = (TextView) view.findViewById(R.id.tv_order_buyer);
            mOrderOldpayTextView = (TextView) view.findViewById(R.id.tv_order_old_pay);
            mOrderBuyerPhoneTextView = (TextView) view.findViewById(R.id.tv_order_buyer_phone);
            mOrderTotalpayTextView = (TextView) view.findViewById(R.id.tv_order_total_pay);
            mOrderYouhuiTextView = (TextView) view.findViewById(R.id.tv_order_youhui);
            mOrderCreateTimeTextView = (TextView) view.findViewById(R.id.tv_order_create_time);

            mOrderCloseButton = (Button) view.findViewById(R.id.btn_order_close);
            mOrderModifyPriceButton = (Button) view.findViewById(R.id.btn_order_modify_price);
            mOrderCloseButton.setOnClickListener(this);
            mOrderModifyPriceButton.setOnClickListener(this);

            // Runs last, because it writes into the TextView fields found above.
            initData();
        } else {
            // 缓存的view需要判断是否已经被加过parent
            // 如果有parent需要从parent删除
            // 要不然会发生这个view已经有parent的错误
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) {
                vg.removeView(view);
            }
        }

        return view;
    }

    private void initData() {
        mOrderStateTextView.setText(mOrder.getOrdersStateStr());
        mOrderSnTextView.setText(mOrder.getOrdersSn());
        mOrderNameTextView.setText(mOrder.getOrdersName());
        mOrderDaikefangTextView.setText(mOrder.getSellerName());
        mOrderCourseTypeTextView.setText(mOrder.getGoodsTypeStr());
        mOrderTeachWayTextView.setText(mOrder.getTeachWay());
        mOrderKeshiTextView.setText(mOrder.getGoodsNum());
        mOrderBuyerTextView.setText(mOrder.getBuyerName());
        mOrderBuyerPhoneTextView.setText(mOrder.getBuyerMobile());
        mOrderTotalpayTextView.setText(mOrder.getTotalPay());
        mOrderOldpayTextView.setText(mOrder.getOldPay());
        // The discount is the original price minus the paid price, subtracted exactly as decimals.
        // Both strings must be numeric, or BigDecimal throws.
        String youhuiStr = String.valueOf(new BigDecimal(mOrder.getOldPay()).subtract(new BigDecimal(mOrder.getTotalPay())).doubleValue());
        // Trims a ".00" ending that the formatted string may carry. For example, a difference of
        // 10.0 prints as "10.0", which has no ".00" and so stays as it is.
        int i = youhuiStr.indexOf(".00");
        // A value of -1 means ".00" was not found, so only a match after the first character trims
        // the string.
        if (i > 0) {
            youhuiStr = youhuiStr.substring(0, i);
        }
        mOrderYouhuiTextView.setText(youhuiStr);
        mOrderCreateTimeTextView.setText(mOrder.getCtime());

        setTimes();
    }

    public void setTimes() {
        // A non-numeric ordersType throws NumberFormatException here.
        int type = Integer.parseInt(mOrder.getOrdersType());
        // Worked by type. 0 or 1 reveals no rows. 2 reveals the pay time. 3 adds the start time. 4
        // adds the completion time. 5 skips the first two and is handled by state below.
        if (type > 1 && type != 5) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.vg_order_time1);
            linearLayout.setVisibility(View.VISIBLE);
            TextView label = (TextView) linearLayout.findViewById(R.id.tv_order_label_time1);
            label.setText("付款时间");
            TextView time = (TextView) linearLayout.findViewById(R.id.tv_order_time1);
            time.setText(mOrder.getPayTime());
        }
        if (type > 2 && type != 5) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.vg_order_time2);
            linearLayout.setVisibility(View.VISIBLE);
            TextView label = (TextView) linearLayout.findViewById(R.id.tv_order_label_time2);
            label.setText("开课时间");
            TextView time = (TextView) linearLayout.findViewById(R.id.tv_order_time2);
            time.setText(mOrder.getBeginTime());
        }
        if (type == 4) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.vg_order_time3);
            linearLayout.setVisibility(View.VISIBLE);
            TextView label = (TextView) linearLayout.findViewById(R.id.tv_order_label_time3);
            label.setText("完成时间");
            TextView time = (TextView) linearLayout.findViewById(R.id.tv_order_time3);
            time.setText(mOrder.getCompleteTime());
        } else if (type == 5) {
            if ("5".equals(mOrder.getOrdersState())) {
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.vg_order_time3);
                linearLayout.setVisibility(View.VISIBLE);
                TextView label = (TextView) linearLayout.findViewById(R.id.tv_order_label_time3);
                label.setText("取消时间");
                TextView time = (TextView) linearLayout.findViewById(R.id.tv_order_time3);
                time.setText(mOrder.getCancelTime());

                LinearLayout reasonLayout = (LinearLayout) view.findViewById(R.id.vg_order_reason);
                TextView reasonLabel = (TextView) reasonLayout.findViewById(R.id.tv_order_label_reason);
                reasonLayout.setVisibility(View.VISIBLE);
                reasonLabel.setText("取消原因");
                TextView reason = (TextView) reasonLayout.findViewById(R.id.tv_order_reason);
                // Both the cancel and the close branch take their text from getOverReason and
                // differ only in the label.
                reason.setText(mOrder.getOverReason());
            } else if ("7".equals(mOrder.getOrdersState())) {
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.vg_order_time3);
                linearLayout.setVisibility(View.VISIBLE);
                TextView label = (TextView) linearLayout.findViewById(R.id.tv_order_label_time3);
                label.setText("关闭时间");
                TextView time = (TextView) linearLayout.findViewById(R.id.tv_order_time3);
                time.setText(mOrder.getCloseTime());

                LinearLayout reasonLayout = (LinearLayout) view.findViewById(R.id.vg_order_reason);
                reasonLayout.setVisibility(View.VISIBLE);
                TextView reasonLabel = (TextView) reasonLayout.findViewById(R.id.tv_order_label_reason);
                reasonLabel.setText("关闭原因");
                TextView reason = (TextView) reasonLayout.findViewById(R.id.tv_order_reason);
                reason.setText(mOrder.getOverReason());
            }
        }
    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {

    }

    @Override
    public void initTitleBar() {
        // The title and back arrow belong to this fragment's own layout. The back arrow is routed
        // through onClick.
        TextView mTitleTextView = (TextView) view.findViewById(R.id.action_title);
        mTitleTextView.setText("订单详情");
        View mBackButton = view.findViewById(R.id.action_back);
        mBackButton.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        // The keyboard is dismissed first. If NetWorkHelper.breakViewClick returns true, the click
        // is dropped.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) return;
        switch (v.getId()) {
            case R.id.btn_order_modify_price:
                // This listener removes itself the first time the back stack changes and then
                // pops. It dismisses this page, and reloads the order list, once the
                // price-change overlay pops itself.
                onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // It unregisters before calling popBackStack, so the back-stack change
                        // caused by its own pop does not run it again.
                        getFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
                        onBackStackChangedListener = null;
                        // Posts on the default EventBus a RefreshEvent built from
                        // MoreOrderFragment.class, so the order list can reload after the price
                        // change.
                        EventBus.getDefault().post(RefreshEvent.newInstance(MoreOrderFragment.class));
                        getFragmentManager().popBackStack();
                    }
                };

                // The overlay is added over the whole content area on the back stack; the
                // listener is registered once it is there, so only the overlay's pop fires it.
                getFragmentManager().beginTransaction().add(android.R.id.content, new OrderMoreGaijiaFloatFragment(mOrder), OrderMoreGaijiaFloatFragment.TAG).addToBackStack(TAG).commit();
                getFragmentManager().executePendingTransactions();
                getFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
                break;
            case R.id.btn_order_close:
                // The close overlay gets no back-stack listener, so dismissing it simply returns
                // to this page unchanged.
                getFragmentManager().beginTransaction().add(android.R.id.content, OrderMoreGuanbidindanFloatFragment.newInstance(mOrder), OrderMoreGuanbidindanFloatFragment.TAG).addToBackStack(TAG).commit();
                break;
            case R.id.action_back:
                // Pops the top back-stack entry, which removes this page when nothing has been
                // stacked over it.
                getFragmentManager().popBackStack();
                break;
        }
    }
}
