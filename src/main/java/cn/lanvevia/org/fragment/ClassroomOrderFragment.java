/*
 * Shows the details of one classroom order, passed in as a Serializable argument, and lets the
 * user close the order or change its price. The layout is inflated and filled only on the first
 * onCreateView; later calls return the same view after detaching it from its old parent. initData
 * writes the text fields, adds one row per pair of booked times, and then setTimes reveals extra
 * time rows chosen by the order type. Clicks pop the back stack or open an overlay fragment. The
 * price overlay calls back into setPay and posts a refresh event.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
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
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.List;

public class ClassroomOrderFragment extends YXBaseFragment implements BackHandledInterface,View.OnClickListener {
    /**
     * Order being shown. It is read from the arguments once, when the view is first built, and it
     * is changed in place when the price is edited.
     */
    private Order mOrder;
    public static final String EXTRA_DATA = "EXTRA_DATA";

    public static final String TAG = ClassroomOrderFragment.class.getSimpleName();

    /**
     * Root view cached across onCreateView calls, so the widgets and the added date rows are
     * created only once.
     */
    private View view;


    private TextView mOrderStateTextView,
        mOrderSnTextView,
        mOrderClassroomFnsTextView,
        mOrderClassroomAreaTextView,
        mOrderClassroomRentTypeTextView,
        mOrderClassroomDateTextView,
        mOrderRentTimeTextView,
        mOrderBuyerTextView,
        mOrderBuyerPhoneTextView,
        mOrderTotalpayTextView,
        mOrderYouhuiTextView,
        mOrderOldPayTextView,
        mOrderCreateTimeTextView;
    private Button mOrderCloseButton,mOrderModifyPriceButton;//关闭订单按钮  修改价格按钮
    /**
     * Container that initData fills with one inflated row for every two booked times.
     */
    private LinearLayout ll_order_date_time;



    /**
     * Stores the order under EXTRA_DATA so that onCreateView can read it back. Order must
     * therefore be Serializable.
     */
    public static ClassroomOrderFragment newInstance(Order order) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_DATA,order);

        ClassroomOrderFragment fragment = new ClassroomOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            // mOrder must be set here, before initData reads it.
            mOrder = (Order) getArguments().getSerializable(EXTRA_DATA);

            view = inflater.inflate(R.layout.fragment_classroom_order, container, false);

            // Must run after the inflate, because initTitleBar looks up widgets in view.
            initTitleBar();

            mOrderStateTextView = (TextView) view.findViewById(R.id.tv_order_state);
            mOrderSnTextView = (TextView) view.findViewById(R.id.tv_order_sn);
            mOrderClassroomFnsTextView = (TextView) view.findViewById(R.id.tv_order_classroom_fns);
            mOrderClassroomAreaTextView = (TextView) view.findViewById(R.id.tv_order_classroom_area);
            mOrderClassroomRentTypeTextView = (TextView) view.findViewById(R.id.tv_order_classroom_rent_type);
            mOrderClassroomDateTextView = (TextView) view.findViewById(R.id.tv_order_classroom_date);
            mOrderRentTimeTextView = (TextView) view.findViewById(R.id.tv_rent_time);
            mOrderBuyerTextView = (TextView) view.findViewById(R.id.tv_order_buyer);
            mOrderBuyerPhoneTextView = (TextView) view.findViewById(R.id.tv_order_buyer_phone);
            mOrderTotalpayTextView = (TextView) view.findViewById(R.id.tv_order_total_pay);
            mOrderYouhuiTextView = (TextView) view.findViewById(R.id.tv_order_youhui);
            mOrderOldPayTextView = (TextView) view.findViewById(R.id.tv_order_old_pay);
            mOrderCreateTimeTextView = (TextView) view.findViewById(R.id.tv_order_create_time);

            mOrderCloseButton = (Button) view.findViewById(R.id.btn_order_close);
            mOrderModifyPriceButton = (Button) view.findViewById(R.id.btn_order_modify_price);
            mOrderCloseButton.setOnClickListener(this);
            mOrderModifyPriceButton.setOnClickListener(this);


            ll_order_date_time = (LinearLayout) view.findViewById(R.id.ll_order_date_time);

            initData();
        } else {
            // The cached view may still be attached to the container it had last time. A View can
            // have only one parent, and adding it again while attached throws
            // IllegalStateException.
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) vg.removeView(view);
        }
        
        LinearLayout ll = new LinearLayout(YXApplication.getAppContext());

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return view;
    }

    private void initData() {
        mOrderStateTextView.setText(mOrder.getOrdersStateStr());
        mOrderSnTextView.setText(mOrder.getOrdersSn());
        mOrderClassroomAreaTextView.setText(String.format("%s㎡", mOrder.getClassroomArea()));
        mOrderClassroomRentTypeTextView.setText("按小时");
        mOrderClassroomFnsTextView.setText(mOrder.getOrdersName());
        mOrderClassroomDateTextView.setText(mOrder.getRentData());

        mOrderBuyerTextView.setText(mOrder.getBuyerName());
        mOrderBuyerPhoneTextView.setText(mOrder.getBuyerMobile());
        mOrderOldPayTextView.setText(mOrder.getOldPay());
        setPay();

        mOrderCreateTimeTextView.setText(mOrder.getCtime());
        mOrderRentTimeTextView.setText(mOrder.getRentHour());

        // A null or empty list skips the block, so the date text set earlier from getRentData
        // stays.
        if (mOrder.getRentTime() != null && mOrder.getRentTime().size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(YXApplication.getAppContext());
            LinearLayout ll;
            List<Order.DateTimeElement> rentTime = mOrder.getRentTime();
            StringBuilder rentDate = new StringBuilder();
            for (int j = 0; j < rentTime.size(); j++) {
                Order.DateTimeElement dateTimeElement = rentTime.get(j);
                rentDate.append(dateTimeElement.date + "、");
                int timeSize = dateTimeElement.times.size();
                // Two times fit in each row, so the row count rounds up. Example: 5 times give 5/2
                // + 5%2 = 2 + 1 = 3 rows, showing times 0–1, 2–3 and 4, with tv3 left empty on the
                // last row.
                int line = timeSize / 2 + timeSize % 2;
                for (int index = 0; index < line; index++) {
                    // The item is inflated with no parent, so the layout params set on its root in
                    // XML are not applied.
                    ll = (LinearLayout) inflater.inflate(R.layout.item_order_classroom_detail_datetime, null);
                    TextView tv1 = (TextView) ll.findViewById(R.id.tv_order_classroom_datetime1);
                    TextView tv2 = (TextView) ll.findViewById(R.id.tv_order_classroom_datetime2);
                    TextView tv3 = (TextView) ll.findViewById(R.id.tv_order_classroom_datetime3);

                    // The date is written only on the first row of its group, so the rows under it
                    // read as a continuation.
                    if (index == 0) {
                        tv1.setText(dateTimeElement.date);
                    }
                    tv2.setText(dateTimeElement.times.get(index * 2).time);
                    if (index * 2 + 1 < timeSize) {
                        tv3.setText(dateTimeElement.times.get(index * 2 + 1).time);
                    }

                    // Rows are only ever appended. They are not cleared because initData runs just
                    // once per cached view.
                    ll_order_date_time.addView(ll);
                }
            }
            rentDate.deleteCharAt(rentDate.length() - 1);
            mOrderClassroomDateTextView.setText(rentDate);
        }
        // Runs last, after all the text views are filled.
        setTimes();
    }

    /**
     * Called from initData and again from the price-change callback, so the total and the discount
     * are recomputed together from mOrder.
     */
    private void setPay() {
        mOrderTotalpayTextView.setText(mOrder.getTotalPay());
        // Discount shown is old pay minus total pay, subtracted exactly as decimals; both strings must
        // parse as numbers or this throws NumberFormatException. Example: "120.00" and "100.00" give 20.0.
        String youhuiStr = String.valueOf(new BigDecimal(mOrder.getOldPay()).subtract(new BigDecimal(mOrder.getTotalPay())).doubleValue());
        // Double.toString never yields ".00" (20.0 prints as "20.0"), so this trim only fires if
        // the text contains that sequence; a whole discount still shows its ".0".
        int i = youhuiStr.indexOf(".00");
        // The trim applies only when ".00" appears after the first character.
        if (i  > 0) {
            youhuiStr = youhuiStr.substring(0, i);
        }
        mOrderYouhuiTextView.setText(youhuiStr);
    }

    /**
     * Reveals time rows based on the numeric order type. It only sets rows to VISIBLE and never
     * hides one. Example: type 3 shows the payment and class-start rows. Type 5 shows nothing
     * extra unless the state string is "5" or "7".
     */
    public void setTimes() {
        // Throws NumberFormatException if the type string is null or not an integer.
        int type = Integer.parseInt(mOrder.getOrdersType());//当前订单状态
        LinearLayout ll;
        if (type > 1 && type != 5) {
            ll = (LinearLayout) view.findViewById(R.id.vg_order_time1);
            ll.setVisibility(View.VISIBLE);
            TextView label = (TextView) ll.findViewById(R.id.tv_order_label_time1);
            label.setText("付款时间");
            TextView time = (TextView) ll.findViewById(R.id.tv_order_time1);
            time.setText(mOrder.getPayTime());

        }

        if (type > 2 && type != 5) {
            ll = (LinearLayout) view.findViewById(R.id.vg_order_time2);
            ll.setVisibility(View.VISIBLE);
            TextView label = (TextView) ll.findViewById(R.id.tv_order_label_time2);
            label.setText("开课时间");
            TextView time = (TextView) ll.findViewById(R.id.tv_order_time2);
            time.setText(mOrder.getBeginTime());
        }

        // Types 4 and 5 share the third time row, each with its own label and value.
        if (type == 4) {
            ll = (LinearLayout) view.findViewById(R.id.vg_order_time3);
            ll.setVisibility(View.VISIBLE);
            TextView label = (TextView) ll.findViewById(R.id.tv_order_label_time3);
            label.setText("完成时间");
            TextView time = (TextView) ll.findViewById(R.id.tv_order_time3);
            time.setText(mOrder.getCompleteTime());
        } else if (type == 5) {
            // Both branches fill the same time row and reason row, differing only in labels and in
            // which time getter they read.
            if ("5".equals(mOrder.getOrdersState())) {
                ll = (LinearLayout) view.findViewById(R.id.vg_order_time3);
                ll.setVisibility(View.VISIBLE);
                TextView label = (TextView) ll.findViewById(R.id.tv_order_label_time3);
                label.setText("取消时间");
                TextView time = (TextView) ll.findViewById(R.id.tv_order_time3);
                time.setText(mOrder.getCancelTime());
                ll = (LinearLayout) view.findViewById(R.id.vg_order_reason);
                ll.setVisibility(View.VISIBLE);
                label = (TextView) ll.findViewById(R.id.tv_order_label_reason);
                label.setText("取消原因");
                TextView reason = (TextView) ll.findViewById(R.id.tv_order_reason);
                reason.setText(mOrder.getOverReason());
            } else if ("7".equals(mOrder.getOrdersState())) {
                ll = (LinearLayout) view.findViewById(R.id.vg_order_time3);
                ll.setVisibility(View.VISIBLE);
                TextView label = (TextView) ll.findViewById(R.id.tv_order_label_time3);
                label.setText("关闭时间");
                TextView time = (TextView) ll.findViewById(R.id.tv_order_time3);
                time.setText(mOrder.getCloseTime());
                ll = (LinearLayout) view.findViewById(R.id.vg_order_reason);
                ll.setVisibility(View.VISIBLE);
                label = (TextView) ll.findViewById(R.id.tv_order_label_reason);
                label.setText("关闭原因");
                TextView reason = (TextView) ll.findViewById(R.id.tv_order_reason);
                reason.setText(mOrder.getOverReason());
            }
        }
    }


    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {

    }

    @Override
    public void initTitleBar() {
        // Title and back widgets come from the fragment's own inflated layout, not from an
        // activity action bar.
        TextView actionBarTitle = (TextView) view.findViewById(R.id.action_title);
        actionBarTitle.setText("教室订单详情");

        View back = view.findViewById(R.id.action_back);
        back.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this fragment never consumes the back press.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is dismissed before any click is handled, including clicks that return
        // early on the next line.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(view)) return;
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_order_modify_price:
                // The callback updates the shared mOrder in place, so the total shown here and the
                // order held elsewhere stay in step.
                OrderMoreGaijiaFloatFragment fragment = new OrderMoreGaijiaFloatFragment(mOrder);
                fragment.setOnPriceChangeListener(new OrderMoreGaijiaFloatFragment.OnPriceChangeListener() {
                    @Override
                    public void onSuccess(String newPaiceStr) {
                        mOrder.setTotalPay(newPaiceStr);
                        setPay();
                        // Tells subscribers, by class, that MoreOrderFragment's data is stale
                        // after the price change.
                        EventBus.getDefault().post(RefreshEvent.newInstance(MoreOrderFragment.class));
                    }
                });
                // The overlay is added over the whole activity content and recorded on the back
                // stack under this fragment's TAG, so pressing back removes it.
                getFragmentManager().beginTransaction().add(android.R.id.content,fragment,OrderMoreGaijiaFloatFragment.TAG).addToBackStack(TAG).commit();
                break;
            case R.id.btn_order_close:
                getFragmentManager().beginTransaction().add(android.R.id.content,OrderMoreGuanbidindanFloatFragment.newInstance(mOrder),OrderMoreGuanbidindanFloatFragment.TAG).addToBackStack(TAG).commit();
                break;
        }
    }
}
