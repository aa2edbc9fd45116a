/*
 * Shows a floating panel with a title, a message and the refusal cause of an order, all passed in
 * as fragment arguments. newInstance packs the three strings into a Bundle, and initView reads
 * them back when the layout is built and binds them to three text views. A tap on the close icon
 * or the commit button pops this fragment off the back stack without saving anything. The root
 * view is a click target too, so any other tap on the panel only hides the keyboard.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Order;

/**
 * 查看订单原因
 */

public class OrderMoreShowReasonFloatFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bundle keys shared by newInstance and initView; a key renamed on one side only makes
     * getString return null and leaves that text view empty.
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_REASON = "EXTRA_REASON";
    private String title;
    private String message;
    private String reason;
    public static String TAG = OrderMoreShowReasonFloatFragment.class.getSimpleName();

    private TextView reasonTextView;


    @Deprecated
    public OrderMoreShowReasonFloatFragment() {
    }

    public static OrderMoreShowReasonFloatFragment newInstance(String title, String message, Order orderObj) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_MESSAGE, message);
        // Only the order's refusal cause is kept; orderObj must be non-null or this throws
        // NullPointerException.
        args.putString(EXTRA_REASON, orderObj.getConfirmRefuseCause());
        OrderMoreShowReasonFloatFragment fragment = new OrderMoreShowReasonFloatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_float_order_more_show_reason;
    }

    @Override
    protected boolean showActionBar() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return null;
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        // getArguments() returns null unless the fragment was built through newInstance, and these
        // reads would then throw.
        Bundle args = getArguments();
        title = args.getString(EXTRA_TITLE);
        message = args.getString(EXTRA_MESSAGE);
        reason = args.getString(EXTRA_REASON);
        // Because the root has a listener, taps between the buttons reach onClick's default branch
        // instead of passing through to views beneath.
        rootView.setOnClickListener(this);
        rootView.findViewById(R.id.btn_commit).setOnClickListener(this);
        rootView.findViewById(R.id.iv_close).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_title)).setText(title);
        ((TextView) rootView.findViewById(R.id.tv_message)).setText(message);
        reasonTextView = (TextView) rootView.findViewById(R.id.tv_order_reason);
        reasonTextView.setText(reason);
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.btn_commit:
                getFragmentManager().popBackStack();
                break;
            default:
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                break;
        }
    }
}
