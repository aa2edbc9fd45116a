/*
 * Screen for submitting one site-verification photo and showing its review state. On first
 * creation it asks the server for the current state with type 13. initData then shows the state
 * text, shows the rejection reason for state 2, and for states 1 and 3 shows the stored photo and
 * disables picking. Picking goes through the camera SDK activity, and onActivityResult keeps the
 * chosen file path. upload turns that file into a Base64 JPEG on a worker thread and posts it,
 * also as type 13, returning to the main thread through YXHelper.HANDLER for toasts, closing and
 * dismissing the progress dialog.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.AuthorState;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.upload.Base64ArrayRequestBody;
import cn.lanvevia.org.upload.Bimp;

import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.muzhi.mtools.utils.T;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangDiFragment extends YXBaseFragment implements BackHandledInterface,View.OnClickListener {

    private static final String TAG = ChangDiFragment.class.getSimpleName();
    private ImageView action_back;
    private TextView action_title;
    /**
     * Links the startActivityForResult call in selectPhoto to the branch in onActivityResult;
     * results with other codes go to the superclass.
     */
    public static final int REQUESTCODE_CHANGDI = 107;
    private ImageView iv_add_changdi;
    /**
     * Path of the last single photo picked; it is null until then, and upload will not send while
     * it is null.
     */
    private String changdi_img_file;
    private View view;
    private TextView tv_state_str;
    /**
     * Starts as an empty AuthorState and is replaced only by a successful getStatus; its state
     * values are compared as strings.
     */
    private AuthorState authorState = new AuthorState();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and reused. On later calls it is removed from its old parent so
        // the new container can add it, and neither the title bar setup nor the status request
        // runs again.
        if(view==null){
            view = inflater.inflate(R.layout.activity_changdi_renzheng, container, false);
            iv_add_changdi = (ImageView) view.findViewById(R.id.iv_add_changdi);
            tv_state_str = (TextView) view.findViewById(R.id.tv_state_str);
            view.findViewById(R.id.bt_submit).setOnClickListener(this);
            //初始化标题栏
            initTitleBar();
            //获取条目的状态
            getStatus();
        }else {
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) vg.removeView(view);
        }
        return view;
    }

    /**
     * 加载数据
     */
    private void initData() {
        // Called only from a successful getStatus, so until then the photo has no click listener
        // at all. States 1 and 3 remove the listener; any other state sets this fragment as the
        // listener.
        if("1".equals(authorState.state) || "3".equals(authorState.state)){
            // 设置能不能点击(如果状态审核中或者成功就禁止点击)
            iv_add_changdi.setOnClickListener(null);
            // Only the first stored image is shown; a null or empty list leaves the layout's own
            // image.
            if(authorState.images!=null && authorState.images.size()>0){
                // 加载图片
                Picasso.with(YXApplication.getAppContext()).load(authorState.images.get(0)).into(iv_add_changdi);
            }
        }else{
            iv_add_changdi.setOnClickListener(this);
        }

        //设置失败的原因
        if("2".equals(authorState.state)){
            // Looked up only for state 2; in every other state the reason view keeps its layout
            // visibility.
            TextView textView = (TextView) view.findViewById(R.id.tv_auth_reason);
            textView.setText("失败原因："+authorState.comment);
            textView.setVisibility(View.VISIBLE);
        }

        // The display text comes from the server's stateStr, not from the state codes checked
        // above.
        tv_state_str.setText(authorState.stateStr);
    }


    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("场地认证");
        action_back.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {

    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        switch (v.getId()){
            // Reachable only after initData has set this fragment as the photo's listener.
            case R.id.iv_add_changdi:
                selectPhoto();
                break;
            case R.id.bt_submit:
                upload();
                break;
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for this screen's request code is handled here; anything else is
        // passed to the superclass.
        if (resultCode == Activity.RESULT_OK && REQUESTCODE_CHANGDI == requestCode) {
            if (data != null) {
                CameraSdkParameterInfo camera_parameter_info = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
                Bitmap bitmap = null;
                String filePath = null;
                // Only a result with exactly one image is used; zero or several leave the previous
                // choice in place. selectPhoto asks the picker for single mode.
                if (camera_parameter_info.getImage_list().size() == 1) {
                    filePath = camera_parameter_info.getImage_list().get(0);
                    try {
                        // The file is loaded for the preview. An IOException leaves bitmap null,
                        // so neither the preview nor the stored path changes.
                        bitmap = Bimp.revitionImageSize(filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bitmap != null && filePath != null) {
                    iv_add_changdi.setImageBitmap(bitmap);
                    changdi_img_file = filePath;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 提交数据
     */
    private void upload() {
        // When breakViewClick returns true the submit is dropped before any state check.
        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }

        // authorState is set only by a successful getStatus response; until then it has no state,
        // so a submit tapped before that point finds no photo picked.
        if("1".equals(authorState.state)){
            T.showShort(YXApplication.getAppContext(),"正在审核中，无需再次上传");
        }else if("3".equals(authorState.state)){
            T.showShort(YXApplication.getAppContext(),"审核中已通过，无需再次上传");
        }else {
            if (changdi_img_file == null) {
                T.showShort(YXApplication.getAppContext(), "照片不完整！");
                return;
            }
            // Not cancelable, so the user waits until the finally block posts the dismiss to the
            // main thread.
            final ProgressDialog progressDlg = new ProgressDialog(getActivity());
            progressDlg.setTitle("提示");
            progressDlg.setMessage("正在上传数据");
            progressDlg.setCancelable(false);
            progressDlg.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 和服务器断交互, 这是耗时操作,要放在子线程
                        JSONObject inner_jo = new JSONObject();
                        JSONArray image_array = new JSONArray();
                        // The file is read again on this thread instead of reusing the preview
                        // bitmap. It is compressed as JPEG at quality 100 and then encoded with
                        // Base64.DEFAULT, which breaks lines every 76 characters and ends with a
                        // newline.
                        Bitmap bitmap = Bimp.revitionImageSize(changdi_img_file);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bytes = Base64.encode(bos.toByteArray(), Base64.DEFAULT);
                        image_array.put(new String(bytes));
                        // The form's value field carries this object as a string, holding a
                        // one-element pics array such as {"pics":["..."]}.
                        inner_jo.put("pics", image_array);

                        // 拼凑读取 body 的参数
                        final RequestBody requestBody = new FormEncodingBuilder()
                                .add("id", SPUtils.getUid(YXApplication.getAppContext()))
                                .add("token", CompressUrl.getToken())
                                .add("os", "android")
                                .add("type", "13")
                                .add("value", inner_jo.toString())
                                .build();
                        // 发起网络请求并收取应答
                        Request request = new Request.Builder()
                                .post(requestBody)
                                .url(CompressUrl.getAuthorUrl())
                                .build();
                        Call call = YXHelper.OK_HTTP_CLIENT.newCall(request);
                        // execute blocks this worker thread until the reply arrives; IO and JSON
                        // errors fall through to the catch below.
                        Response response = call.execute();
                        String resoponse = response.body().string();
                        JSONObject root = new JSONObject(resoponse);
                        // optString returns an empty string when code is absent; that counts as a
                        // failure and shows as code= with nothing after it.
                        final String code = root.optString("code");
                        if ("0".equals(code)) {
                            // UI work is posted to the main thread; the popBackStack here runs
                            // before the dismiss that finally posts afterwards.
                            YXHelper.HANDLER.post(new Runnable() {
                                public void run() {
                                    T.showShort(YXApplication.getAppContext(), "上传成功！");
                                    //成功后关闭当前界面
                                    getFragmentManager().popBackStack();
                                }
                            });
                        } else {
                            YXHelper.HANDLER.post(new Runnable() {
                                public void run() {
                                    T.showShort(YXApplication.getAppContext(), "上传失败！（code=" + code + "）");
                                }
                            });
                        }
                    } catch (Exception e) {
                        // getMessage can be null, and the toast then shows null.
                        final String msg = e.getMessage();
                        YXHelper.HANDLER.post(new Runnable() {
                            public void run() {
                                T.showShort(YXApplication.getAppContext(), "上传失败！（" + msg + "）");
                            }
                        });
                    } finally {
                        // Posted after the success, failure or exception branch, so the dialog
                        // closes in every case.
                        YXHelper.HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDlg.dismiss();// 进度条对话框关掉之
                            }
                        });
                    }
                }
            }).start();// 开启新子线程

            MultipartBuilder multipartBuilder = new MultipartBuilder();
            multipartBuilder.type(MultipartBuilder.FORM);
            Base64ArrayRequestBody pic = Base64ArrayRequestBody.newInstance(changdi_img_file);
            multipartBuilder.addPart(pic);
            RequestBody params = multipartBuilder.build();


        }
    }

    /**
     * 选择照片
     */
    private void selectPhoto() {
        // Opens the camera SDK picker with ACTION_PHOTO_PICK and passes the parameter object under
        // the same extra key that onActivityResult reads back.
        Intent add_changdi_renzheng = new Intent(getActivity(), CamerSDKActivity.class);
        add_changdi_renzheng.setAction("ACTION_PHOTO_PICK");
        CameraSdkParameterInfo add_cdrz_info = new CameraSdkParameterInfo();
        // Single mode goes with the exactly-one-image check in onActivityResult.
        add_cdrz_info.setSingle_mode(true);
        add_changdi_renzheng.putExtra("extra_camerasdk_parameter", add_cdrz_info);
        startActivityForResult(add_changdi_renzheng, REQUESTCODE_CHANGDI);
    }

    /**
     * 获取场地的状态
     */
    private void getStatus(){
        // Uses the same type 13 as upload, but sends the user id under uid rather than id.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("uid",SPUtils.getUid(YXApplication.getAppContext()))
                .add("type","13")
                .add("os","android")
                .add("token",CompressUrl.getToken())
                .build();
        Request request = new Request.Builder()
                .url(CompressUrl.getAuthAuditUrl())
                .post(requestBody)
                .build();
        // GsonCallBack parses the reply into DataResp<AuthorState>; only when success() is true is
        // authorState replaced and the views filled.
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<AuthorState>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<AuthorState> response) {
                if(response.success()){
                    authorState = response.data;
                    initData();
                }else{
                    Toast.makeText(YXApplication.getAppContext(),"获取状态失败（"+response.msg+")", Toast.LENGTH_SHORT).show();
                }

            }

            // Errors are ignored: the screen keeps its default state, and the photo stays without
            // a click listener.
            @Override
            public void onError(int errorCode, Request request, Exception e) {

            }
        });
    }


}
