/*
 * Shows a floating panel for confirming how many lessons of an order have been taken, and sends
 * that count to the server. newInstance copies the order id, the confirmed count and the goods
 * count into the arguments as strings. initView parses them and may prefill the next count.
 * onCommit accepts only a whole number above the confirmed count and at most the goods count, then
 * calls request. request disables the commit button, posts the count asynchronously and re-enables
 * the button when a reply, a failure or a parse error arrives. On success, any OnConfirmListener
 * is called and the panel pops.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import cn.lanvevia.org.core.YXHelper;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMoreQuerenShangkeFloatFragment extends BaseFragment
        implements View.OnClickListener {

  public static final String TAG = OrderMoreQuerenShangkeFloatFragment.class.getSimpleName();
  private EditText et_input_keshi;

  public static final String EXTRA_ORDER_GOODS_NUM = "EXTRA_ORDER_GOODS_NUM";
  public static final String EXTRA_ORDER_CONFIRMED_NUM = "EXTRA_ORDER_CONFIRMED_NUM";
  public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";
  /**
   * These three fields hold the argument strings. They are filled in initView, and both counts
   * must be integer text, or parseInt throws there or in onCommit.
   */
  public String order_goods_num;
  public String order_confirmed_num;
  public String order_id;
  private Button commitButton;

  @Override protected int getLayoutId() {
    return R.layout.fragment_float_order_more_queren_shangke;
  }

  public static OrderMoreQuerenShangkeFloatFragment newInstance(Order order) {
    Bundle args = new Bundle();
    args.putString(EXTRA_ORDER_ID, order.getOrdersId());
    args.putString(EXTRA_ORDER_CONFIRMED_NUM, order.getConfirmedNum());
    args.putString(EXTRA_ORDER_GOODS_NUM, order.getGoodsNum());
    OrderMoreQuerenShangkeFloatFragment fragment = new OrderMoreQuerenShangkeFloatFragment();
    fragment.setArguments(args);
    return fragment;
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
    order_id = args.getString(EXTRA_ORDER_ID);
    order_goods_num = args.getString(EXTRA_ORDER_GOODS_NUM);
    order_confirmed_num = args.getString(EXTRA_ORDER_CONFIRMED_NUM);
    rootView.setOnClickListener(this);
    rootView.findViewById(R.id.iv_close).setOnClickListener(this);
    commitButton = (Button) rootView.findViewById(R.id.btn_commit);
    commitButton.setOnClickListener(this);
    et_input_keshi = (EditText) rootView.findViewById(R.id.et_input_keshi);
    int number = Integer.parseInt(order_confirmed_num);
    int max = Integer.parseInt(order_goods_num);
    // The next count is prefilled only when it reaches or passes the goods count. For example, 9
    // confirmed of 10 prefills "10"; 3 of 10 leaves the field empty.
    if (max <= number + 1) {
      et_input_keshi.setText(number + 1 + "");
    }
  }

  @Override public void onClick(View v) {
    KeyBoardUtils.dismissSoftKeyboard(getActivity());
    switch (v.getId()) {
      case R.id.iv_close:
        getFragmentManager().popBackStack();
        break;
      case R.id.btn_commit:
        if (NetWorkHelper.breakViewClick(v))
          return;
        onCommit();
        break;
      default:
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        break;
    }
  }

  private void onCommit() {
    String keshi = et_input_keshi.getText().toString();
    // The regex allows only ASCII digits, so signs, spaces and decimals are rejected here. A digit
    // string beyond int range passes and makes parseInt below throw NumberFormatException.
    if (TextUtils.isEmpty(keshi) || !keshi.matches("\\d+")) {
      Toast.makeText(mContext, "格式不正确", Toast.LENGTH_SHORT).show();
      return;
    }
    int keshiInt = Integer.parseInt(keshi);
    int max = Integer.parseInt(order_goods_num);
    int min = Integer.parseInt(order_confirmed_num);
    // The valid range is confirmed+1 up to the goods count. For example, with 3 confirmed of 8,
    // the values 4 to 8 are sent, 9 is refused as too many, and 3 or less is refused as fewer than
    // already taken.
    if (keshiInt > max) {
      Toast.makeText(mContext, "超时最大课时数", Toast.LENGTH_SHORT).show();
      return;
    } else if (keshiInt <= min) {
      Toast.makeText(mContext, "不能少于已上的课时", Toast.LENGTH_SHORT).show();
      return;
    }
    request(keshi);
  }

  public void request(String keshi) {
    // Blocks repeat submits while the request is in flight. Every outcome below makes the button
    // clickable again.
    commitButton.setClickable(false);
    String uid = SPUtils.getUid(YXApplication.getAppContext());
    RequestBody body = new FormEncodingBuilder().add("token", CompressUrl.getToken())
            .add("uid", uid)
            .add("orders_id", order_id).add("confirm_num", keshi).build();
    Request request =
            new Request.Builder().post(body).url(CompressUrl.getOrderCourseConfirmUrl()).build();

    YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
      // On a transport failure, only a "网络异常" toast is shown; the panel stays open for another
      // try.
      @Override public void onFailure(Request request, IOException e) {
        commitButton.setClickable(true);
        YXHelper.HANDLER.post(new Runnable() {
          @Override public void run() {
            Toast.makeText(YXApplication.getAppContext(), "网络异常", Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override public void onResponse(Response response) throws IOException {
        String resp = response.body().string();
        try {
          final JSONObject jsonObject = new JSONObject(resp);
          YXHelper.HANDLER.post(new Runnable() {
            @Override public void run() {
              commitButton.setClickable(true);
              // A "code" of "0" means confirmed. Any other code shows the server's "msg" text and
              // keeps the panel open.
              if ("0".equals(jsonObject.optString("code"))) {
                Toast.makeText(mContext, "确认成功", Toast.LENGTH_SHORT).show();
                // The panel pops unless it was left already.
                if (listener != null){
                  // The listener runs before the panel pops, while the fragment may still be
                  // added.
                  listener.successed();
                }
                if (isAdded()) getFragmentManager().popBackStack();
              } else {
                Toast.makeText(mContext, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
              }
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
          YXHelper.HANDLER.post(new Runnable() {
            @Override public void run() {
              commitButton.setClickable(true);
              Toast.makeText(YXApplication.getAppContext(), "网络异常", Toast.LENGTH_SHORT).show();
            }
          });
        }
      }
    });
  }

  /**
   * Adds nothing beyond the superclass behaviour.
   */
  @Override public void onDestroy() {
    super.onDestroy();
  }

  private OnConfirmListener listener;

  /**
   * Receives no argument. The confirmed count is not passed to the listener, only the fact that
   * the server accepted it.
   */
  public interface OnConfirmListener {
    void successed();
  }

  public void setOnConfirmListener(OnConfirmListener listener) {
    this.listener = listener;
  }
}
