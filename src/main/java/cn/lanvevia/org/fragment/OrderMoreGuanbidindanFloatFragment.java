/*
 * Shows a floating panel where the user enters a reason and closes an order. initView reads the
 * Order from the arguments and wires the close, cancel and commit buttons. onClick checks that the
 * reason is not empty before calling closeOrder. closeOrder posts token, uid, order id and cause
 * asynchronously, then pops the panel at once without waiting for the reply. The reply's toast and
 * the RefreshEvent for MoreOrderFragment are posted to the main thread through YXHelper.HANDLER.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.event.RefreshEvent;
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
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMoreGuanbidindanFloatFragment extends BaseFragment implements View.OnClickListener{

  public static final String TAG = OrderMoreGuanbidindanFloatFragment.class.getSimpleName();

  private Order mOrder;

  public static final String EXTRA_DATA = "EXTRA_DATA";

  public static OrderMoreGuanbidindanFloatFragment newInstance(Order order) {
    Bundle args = new Bundle();
    args.putSerializable(EXTRA_DATA, order);

    OrderMoreGuanbidindanFloatFragment fragment = new OrderMoreGuanbidindanFloatFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private EditText causeEditText;

  @Override protected int getLayoutId() {
    return R.layout.fragment_float_order_more_guanbidindan;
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
    mOrder = (Order) getArguments().getSerializable(EXTRA_DATA);
    rootView.setOnClickListener(this);
    rootView.findViewById(R.id.iv_close).setOnClickListener(this);
    rootView.findViewById(R.id.btn_commit).setOnClickListener(this);
    rootView.findViewById(R.id.btn_cancel).setOnClickListener(this);
    causeEditText = (EditText) rootView.findViewById(R.id.et_input);
  }

  @Override public void onClick(View v) {
    // The keyboard is hidden for every click. Unlike commit, the close and cancel branches skip
    // the breakViewClick check.
    KeyBoardUtils.dismissSoftKeyboard(getActivity());
    switch (v.getId()){
      case R.id.iv_close:
      case R.id.btn_cancel:
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        getFragmentManager().popBackStack();
        break;
      case R.id.btn_commit:
        if(NetWorkHelper.breakViewClick(v))
          return;
        // The text is not trimmed, so a reason made only of spaces passes the emptiness check and
        // is sent as typed.
        String cause = causeEditText.getText().toString();
        if(TextUtils.isEmpty(cause)){
          Toast.makeText(mContext, "请输入关闭理由", Toast.LENGTH_SHORT).show();
          return;
        }
        closeOrder(mOrder, cause);
        break;
      default:
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        break;
    }
  }

  private void closeOrder(Order order, String cause){
    FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
    formEncodingBuilder.add("token", CompressUrl.getToken());
    String uid = SPUtils.getUid(YXApplication.getAppContext());
    formEncodingBuilder.add("uid", uid).add("orders_id", order.getOrdersId()).add("cause", cause);
    Request request = new Request.Builder().get().url(CompressUrl.getOrderCloseUrl()).post(
        formEncodingBuilder.build()).
        build();
    // enqueue returns at once, and its callbacks run off the main thread. UI work is therefore
    // posted to YXHelper.HANDLER, and toasts use the application context because the panel is
    // usually gone by then.
    YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
      // A network failure does nothing here: no toast and no refresh. The panel has already been
      // popped below.
      @Override public void onFailure(Request request, IOException e) {

      }

      @Override public void onResponse(Response response) throws IOException {
        // The body is read and parsed on the callback thread. If the body is not valid JSON, the
        // exception is only printed and the user sees nothing.
        String reader = response.body().string();
        try {
          final JSONObject object = new JSONObject(reader);
          YXHelper.HANDLER.post(new Runnable() {
            @Override public void run() {
              // Code "0" means the order was closed and the order list reloads. Otherwise the
              // server's "msg" text is shown.
              if("0".equals(object.optString("code"))){
                Toast.makeText(YXApplication.getAppContext(), "关闭成功", Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(RefreshEvent.newInstance(MoreOrderFragment.class));
              }else {
                Toast.makeText(YXApplication.getAppContext(), object.optString("msg"), Toast.LENGTH_SHORT).show();
              }
            }
          });
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });
    // This runs right after enqueue, so the panel leaves the back stack before any reply. The
    // result is shown only through toasts and the refresh event.
    getFragmentManager().popBackStack();
  }

}
