/*
 * Shows a floating panel for handling a refund request on an order: the user either agrees, or
 * refuses and gives a reason. newInstance stores the order id and the order's confirm-refuse cause
 * in the arguments, and initView shows that cause as a hint in the reason field. onClick sends an
 * agreement straight away, but a refusal needs typed text. Both go through tuikuan, which posts to
 * the refund endpoint with a JSONObjectCallBack and, when the reply code is "0", posts a
 * RefreshEvent for MoreOrderFragment and pops the panel.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Order;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;

import cn.dalnozo.okcallback.JSONObjectCallBack;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.org.core.YXHelper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class OrderMoreShenqingTuikuanFloatFragment extends BaseFragment
        implements View.OnClickListener{

  public static final String TAG = OrderMoreShenqingTuikuanFloatFragment.class.getSimpleName();
  private String orderId;
  private String reason;

  /**
   * Only newInstance fills the arguments. A fragment built with this constructor alone has no
   * arguments, and initView would fail when it reads them.
   */
  @Deprecated
  public OrderMoreShenqingTuikuanFloatFragment() {
  }

  public static OrderMoreShenqingTuikuanFloatFragment newInstance(Order order) {
    Bundle args = new Bundle();
    args.putString(EXTRA_ORDER_ID, order.getOrdersId());
    // The stored cause is used only as the hint text, never as the value. A refusal with an empty
    // field is refused even when a hint is shown.
    args.putString(EXTRA_REASON, order.getConfirmRefuseCause());
    OrderMoreShenqingTuikuanFloatFragment fragment = new OrderMoreShenqingTuikuanFloatFragment();
    fragment.setArguments(args);
    return fragment;
  }

  public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";
  public static final String EXTRA_REASON = "EXTRA_REASON";

  private EditText reasonEdittext;

  @Override protected int getLayoutId() {
    return R.layout.fragment_float_order_more_shenqing_tuikuan;
  }

  @Override protected boolean showActionBar() {
    return false;
  }

  @Override protected String getActionBarTitle() {
    return null;
  }

  @Override protected boolean showRightButton() {
    return false;
  }

  @Override protected void initView(View rootView) {
    Bundle args = getArguments();
    orderId = args.getString(EXTRA_ORDER_ID);
    reason = args.getString(EXTRA_REASON);
    rootView.setOnClickListener(this);
    rootView.findViewById(R.id.btn_jujue).setOnClickListener(this);
    rootView.findViewById(R.id.btn_agree).setOnClickListener(this);
    reasonEdittext = (EditText) rootView.findViewById(R.id.et_reason);
    if(!TextUtils.isEmpty(reason)) {
      reasonEdittext.setHint(reason);
    }
  }

  @Override public void onClick(View v) {
    KeyBoardUtils.dismissSoftKeyboard(getActivity());
    // When NetWorkHelper.breakViewClick reports true, every branch is skipped, agree and refuse
    // alike.
    if(NetWorkHelper.breakViewClick(v))
      return;
    switch (v.getId()){
      case R.id.iv_close:
        getFragmentManager().popBackStack();
        break;
      case R.id.btn_jujue:{
        // This local reason comes from the typed text and hides the field holding the prefilled
        // cause. The text is not trimmed, so spaces alone pass the check.
        String reason = reasonEdittext.getText().toString();
        if(TextUtils.isEmpty(reason)){
          Toast.makeText(YXApplication.getAppContext(), "拒绝理由不能空", Toast.LENGTH_SHORT).show();
          return;
        }
        tuikuan(false, orderId, reason);
      }
        break;
      case R.id.btn_agree:
        // Agreeing sends no reason. tuikuan then leaves the "refuse" field out, and the endpoint
        // tells the two choices apart by whether that field is present.
        tuikuan(true, orderId, null);
        break;
      default:
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        break;
    }
  }

  /**
   * The request form carries token, uid and order id. The "refuse" field is added only when
   * refusing. On success the order list reloads and the panel closes.
   */
  private void tuikuan(boolean confirm, String orderId, String reason){
    FormEncodingBuilder builder = new FormEncodingBuilder()
            .add("token", CompressUrl.getToken())
            .add("uid", SPUtils.getUid(YXApplication.getAppContext()))
            .add("orders_id", orderId);
    if(! confirm)
      builder.add("refuse", reason);
    Request request = new Request.Builder().post(builder.build()).url(CompressUrl.getOrderRefundUrl()).build();
    YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new JSONObjectCallBack() {
      @Override public void onSuccess(Headers headers, JSONObject object) {
        // Only code "0" counts as success. Any other code shows the server's "msg", and the panel
        // stays open so the user can try again.
        if ("0".equals(object.optString("code"))) {
          Toast.makeText(YXApplication.getAppContext(), "处理成功", Toast.LENGTH_SHORT).show();
          EventBus.getDefault().post(RefreshEvent.newInstance(MoreOrderFragment.class));
          getFragmentManager().popBackStack();
        } else {
          Toast.makeText(YXApplication.getAppContext(), object.optString("msg"), Toast.LENGTH_SHORT).show();
        }
      }

      // Any error reported by the callback shows the same generic network toast, and the panel
      // stays open.
      @Override public void onError(int code, Request request, Exception e) {
        Toast.makeText(YXApplication.getAppContext(), "网络异常", Toast.LENGTH_SHORT).show();
      }
    });
  }
}
