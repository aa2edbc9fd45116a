/*
 * Lets the user pick one photo, preview it and submit it as the only entry of a JSON "pics" array
 * in a form post with type "12". When the view is first built, the fragment asks the server for
 * the current audit status. The reply replaces authorState, and initData then decides whether the
 * image can still be tapped, and shows any stored image and failure reason. States "1" and "3"
 * lock the image and block upload. Any other state, including none before the status arrives,
 * allows choosing and sending a photo. yyzz_img_file carries the picker result through to the
 * upload.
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
import cn.lanvevia.org.upload.Bimp;

import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiGouFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {


    /**
     * Passed to startActivityForResult by addYyzz and matched in onActivityResult to route the
     * picker's result to the preview.
     */
    public static final int REQUESTCODE_ADD_YYZZ = 105;
    public static final int REQUESTCODE_ADD_ZZJG = 106;
    public static final String TAG = JiGouFragment.class.getSimpleName();

    private View view;
    private ImageView iv_yyzz, action_back;
    /**
     * Path of the chosen photo. It stays null until the picker returns exactly one image that
     * decodes, and upload refuses to send while it is null.
     */
    private String yyzz_img_file;
    private TextView action_title,tv_state_str;
    /**
     * Starts non-null so upload and initData can read its state before getStatus replies. A
     * successful reply replaces the whole object.
     */
    private AuthorState authorState = new AuthorState();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in the field. When the fragment's view is requested again,
        // the same view is detached from its old parent and returned, so view lookup, title bar
        // setup and the status request run only the first time.
        if (view == null) {
            view = inflater.inflate(R.layout.activity_jigou_renzheng, container, false);
            iv_yyzz = (ImageView) view.findViewById(R.id.iv_add_yyzz);
            view.findViewById(R.id.bt_submit).setOnClickListener(this);
            tv_state_str = (TextView) view.findViewById(R.id.tv_state_str);
            initTitleBar();
            getStatus();
        } else {
            ViewGroup vg = (ViewGroup) view.getParent();
            vg.removeView(view);
        }
        return view;
    }

    private void initData() {
        // Tapping the image is enabled for every state except "1" and "3". In those two states the
        // click listener is removed and the first server image, if any, is loaded into the
        // preview.
        if(!"1".equals(authorState.state)&&!"3".equals(authorState.state)){
            iv_yyzz.setOnClickListener(this);
        }else{
            iv_yyzz.setOnClickListener(null);
            if(authorState.images!=null && authorState.images.size()>0){
                Picasso.with(YXApplication.getAppContext()).load(authorState.images.get(0)).into(iv_yyzz);
            }
        }
        // Only state "2" reveals the reason row, filled with the server's comment.
        if("2".equals(authorState.state)){
            TextView textView =(TextView)view.findViewById(R.id.tv_auth_reason);
            textView.setText("失败原因："+authorState.comment);
            textView.setVisibility(View.VISIBLE);
        }
        tv_state_str.setText(authorState.stateStr);
    }

    private void getStatus(){
        // The status query sends uid, os, type "12" and token. The upload request uses the same
        // type value.
        RequestBody body = new FormEncodingBuilder().add("uid", SPUtils.getUid(YXApplication.getAppContext())).add("os","android")
                .add("type", "12").add("token", CompressUrl.getToken()).build();
        Request request = new Request.Builder().url(CompressUrl.getAuthAuditUrl()).post(body).build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<AuthorState>>() {
            @Override
            public void onSuccess(Headers headers, final DataResp<AuthorState> response) {
                // Only code "0" counts as success. The data replaces authorState, and initData is
                // handed to YXHelper.HANDLER, which this class uses for every view update made
                // from a network callback.
                if ("0".equals(response.code)) {
                    authorState = response.data;
                    YXHelper.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            initData();
                        }
                    });
                } else {
                    Toast.makeText(YXApplication.getAppContext(),"获取状态失败（"+response.msg+")",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(int i, Request request, Exception error) {

            }
        });
    }

    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("机构认证");
        action_back.setOnClickListener(this);
    }

    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Every click hides the soft keyboard first, and then NetWorkHelper.breakViewClick can
        // swallow the click before any action runs.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.bt_submit:
                upload();
                break;
            case R.id.iv_add_yyzz:
                addYyzz();
                break;
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    private void addYyzz(){
        Intent add_yyzz = new Intent(getActivity(), CamerSDKActivity.class);
        // The picker opens in photo-pick mode with single mode set. onActivityResult uses the
        // result only when exactly one path comes back.
        add_yyzz.setAction("ACTION_PHOTO_PICK");
        CameraSdkParameterInfo add_yyzz_info = new CameraSdkParameterInfo();
        add_yyzz_info.setSingle_mode(true);
        add_yyzz.putExtra("extra_camerasdk_parameter", add_yyzz_info);
        startActivityForResult(add_yyzz, REQUESTCODE_ADD_YYZZ);
    }

    private void upload(){
        // authorState has no state until the status request succeeds
        if("1".equals(authorState.state)){
            com.muzhi.mtools.utils.T.showShort(YXApplication.getAppContext(),"正在审核中，无需再次上传");
        }else if("3".equals(authorState.state)){
            com.muzhi.mtools.utils.T.showShort(YXApplication.getAppContext(),"审核中已通过，无需再次上传");
        }else{
            if (yyzz_img_file == null) {
                com.muzhi.mtools.utils.T.showShort(YXApplication.getAppContext(), "照片不完整！");
                return;
            }
            //提交营业执照
            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setTitle("提示");
            dialog.setMessage("正在上传数据");
            dialog.setCancelable(false);
            dialog.show();
            // The request uses the blocking execute call, so it runs on its own thread. Each UI
            // step afterwards goes back through YXHelper.HANDLER.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        JSONObject object=new JSONObject();
                        JSONArray pics=new JSONArray();
						// The stored file is reloaded through Bimp.revitionImageSize, compressed
						// to JPEG at quality 100 and Base64-encoded with DEFAULT flags, which
						// insert line breaks. The string becomes the sole element of "pics", so
						// value looks like {"pics":["..."]}.
						Bitmap bitmap = Bimp.revitionImageSize(yyzz_img_file);
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						byte[] bytes=Base64.encode(bos.toByteArray(),Base64.DEFAULT);
						pics.put(new String(bytes));
						object.put("pics",pics);
                        // This request sends the stored uid under the key "id", while the status
                        // query sends it as "uid".
                        RequestBody body = new FormEncodingBuilder().add("id", SPUtils.getUid(YXApplication.getAppContext())).add("token",CompressUrl.getToken())
                                .add("type", "12").add("value",object.toString()).build();
                        Request request = new Request.Builder().post(body).url(CompressUrl.getAuthorUrl()).build();
                        com.squareup.okhttp.Response response = YXHelper.OK_HTTP_CLIENT.newCall(request).execute();
                        final String resoponse = response.body().string();
                        JSONObject rsp = new JSONObject(resoponse);
                        // optString yields an empty string when "code" is absent, so such a reply
                        // takes the failure branch and shows "code=" with nothing after it.
                        final String code = rsp.optString("code");
                        if ("0".equals(code)) {
                            YXHelper.HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    com.muzhi.mtools.utils.T.showShort(YXApplication.getAppContext(), "上传成功！");
                                    // On success the fragment leaves itself by popping the back
                                    // stack, the same way the back button in the title bar does.
                                    getFragmentManager().popBackStack();
                                }
                            });

                        } else {
                            YXHelper.HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    com.muzhi.mtools.utils.T.showShort(YXApplication.getAppContext(), "上传失败！（code=" + code + "）");
                                }
                            });
                        }
                    }catch(final Exception e){
                        YXHelper.HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                com.muzhi.mtools.utils.T.showShort(YXApplication.getAppContext(), "上传失败！（"+e.getMessage()+"）");
                            }
                        });
                    }finally{
                        YXHelper.HANDLER.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }).start();
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with data is handled here. Other result codes, and request codes not
        // matched below, fall through to super.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            CameraSdkParameterInfo info = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
            Bitmap bitmap = null;
            String filePath = null;
            // Decoding happens only when exactly one path came back. An IOException leaves bitmap
            // null, so neither the preview nor the stored path changes.
            if(info.getImage_list().size()==1){
                filePath = info.getImage_list().get(0);
                try {
                    bitmap = Bimp.revitionImageSize(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            switch (requestCode) {
                case REQUESTCODE_ADD_YYZZ:
                    if (bitmap != null&&filePath!=null) {
                        iv_yyzz.setImageBitmap(bitmap);
                        yyzz_img_file = filePath;
                    }
                    // A handled picker result returns without calling super.
                    return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
