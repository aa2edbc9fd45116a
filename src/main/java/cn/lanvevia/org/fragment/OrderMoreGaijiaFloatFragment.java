/*
 * Shows a floating panel for changing an order's total price and submits the new price to the
 * server. initView reads the Order from the arguments, shows the old price with a unit suffix, and
 * uses the current total as the input hint. onClick checks the typed price and passes it to
 * modifyPrice. modifyPrice shows a progress dialog, runs a blocking request on a new thread, then
 * posts back to the main thread through YXHelper.HANDLER, where the dialog closes, the panel pops
 * and any registered OnPriceChangeListener gets the price.
 */
package cn.lanvevia.org.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMoreGaijiaFloatFragment extends BaseFragment implements View.OnClickListener {

  public static final String TAG = OrderMoreGaijiaFloatFragment.class.getSimpleName();

  public OrderMoreGaijiaFloatFragment() {
  }

  public static OrderMoreGaijiaFloatFragment newInstance(Order order) {
    Bundle args = new Bundle();
    args.putSerializable(EXTRA_DATA, order);

    OrderMoreGaijiaFloatFragment fragment = new OrderMoreGaijiaFloatFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Sets the field and also writes the order into the arguments under EXTRA_DATA. initView
   * overwrites the field from the arguments, so the arguments are what count.
   */
  public OrderMoreGaijiaFloatFragment(Order order) {
    this.order = order;
    Bundle args = new Bundle();
    args.putSerializable(EXTRA_DATA, order);
    setArguments(args);
  }

  private EditText et_new_price;

  public static final String EXTRA_DATA = "EXTRA_DATA";
  private Order order;

  @Override protected int getLayoutId() {
    return R.layout.fragment_float_order_more_gaijia;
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
    // Both newInstance and the constructor store the order in the arguments.
    order = (Order) getArguments().getSerializable(EXTRA_DATA);
    rootView.setOnClickListener(this);
    rootView.findViewById(R.id.iv_close).setOnClickListener(this);
    rootView.findViewById(R.id.btn_commit).setOnClickListener(this);
    rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
    et_new_price = (EditText) rootView.findViewById(R.id.et_new_price);

    TextView tv_price = (TextView) rootView.findViewById(R.id.tv_price);
    // The suffix is "元/" plus the goods count plus a unit: "小时" when the goods type is exactly
    // "3", "课时" for any other value. For example, goods number "10" with type "3" gives "元/10小时".
    // The same suffix ends the original-price line and fills the unit label beside the input.
    String sufix = "元/" + order.getGoodsNum() + ("3".equals(order
            .getGoodsType
                    ()) ? "小时" : "课时");
    tv_price.setText("原价：" + order.getOldPay() + sufix);

    ((TextView) rootView.findViewById(R.id.tv_keshi)).setText(sufix);
    // The current total is only a hint. If the user leaves the field blank, the text is empty and
    // commit is refused with a toast.
    et_new_price.setHint(order.getTotalPay());
  }

  @Override public void onClick(View v) {
    KeyBoardUtils.dismissSoftKeyboard(getActivity());
    // When NetWorkHelper.breakViewClick reports true, the click is dropped before any branch runs,
    // including close and cancel.
    if (NetWorkHelper.breakViewClick(v))
      return;
    switch (v.getId()) {
      case R.id.iv_close:
      case R.id.btn_cancel:
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        getFragmentManager().popBackStack();
        break;
      case R.id.btn_commit:
        String price = et_new_price.getText().toString().trim();
        if (TextUtils.isEmpty(price)) {
          Toast.makeText(mContext, "价格未设置", Toast.LENGTH_SHORT).show();
          return;
        }
        // The trimmed text is compared as a string with the current total. A request is sent only
        // when the price differs; an unchanged price only shows a toast.
        if (!price.equals(order.getTotalPay()))
          modifyPrice(order.getOrdersId(), et_new_price.getText().toString());
        else {
          Toast.makeText(mContext, "价格并改变", Toast.LENGTH_SHORT).show();
        }
        break;
      default:
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        break;
    }
  }

  private void modifyPrice(String orderId, final String newPrice) {
    final ProgressDialog dialog = new ProgressDialog(getActivity());
    dialog.setTitle("正在加载");
    dialog.setMessage("正在修改");
    dialog.show();
    FormEncodingBuilder builder = new FormEncodingBuilder();
    builder.add("token", CompressUrl.getToken());
    String uid = SPUtils.getUid(YXApplication.getAppContext());
    builder.add("uid", uid).add("orders_id", orderId).add("total_pay", newPrice);
    final Request request = new Request.Builder().get().url(CompressUrl.getOrderMidifyPriceUrl())
            .post(builder.build()).build();
    // A one-element array lets the anonymous Runnables write and later read the result. It stays
    // false when the request or the parsing throws, so the listener is not called.
    final boolean[] taken = new boolean[1];
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          // execute() blocks until the response arrives, which is why this runs on its own thread
          // rather than on the main thread.
          Response response = YXHelper.OK_HTTP_CLIENT.newCall(request).execute();
          String reader = response.body().string();
          JSONObject object = new JSONObject(reader);
          // Only a "code" of "0" in the response JSON counts as success. A missing code gives an
          // empty string and counts as failure.
          taken[0] = "0".equals(object.optString("code"));
          final String msg = "修改" + (taken[0] ? "成功" : "失败");

          YXHelper.HANDLER.post(new Runnable() {
            @Override public void run() {
              Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
          });
        } catch (IOException e) {
          e.printStackTrace();
        } catch (JSONException e) {
          e.printStackTrace();
        }finally {
          // This runs after a success, a server failure, an IOException or a parse error alike. In
          // every case the dialog closes and the panel pops, unless it was left already; a set
          // listener receives the new price only when the server took it.
          YXHelper.HANDLER.post(new Runnable() {
            @Override public void run() {
              dialog.dismiss();
              if (isAdded()) getFragmentManager().popBackStack();
              if(listener != null && taken[0]) {
                listener.onSuccess(newPrice);
              }
            }
          });
        }
      }
    }).start();
  }

  /**
   * Set through setOnPriceChangeListener. It is read on the main thread after the request
   * finishes, so it must be set before commit to be called.
   */
  private OnPriceChangeListener listener;

  /**
   * Receives the price text that was submitted, once the server has taken it.
   */
  public interface OnPriceChangeListener {
    void onSuccess(String newPrice);
  }

  public void setOnPriceChangeListener(OnPriceChangeListener listener){
    this.listener = listener;
  }

}
