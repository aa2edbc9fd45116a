/*
 * Screen where the user writes text, optionally with a recorded video, and posts it as a trend.
 * initView plays the video named by the activity intent's "path" extra. The release button
 * disables itself, shows a HUD, and either posts the text alone through uploadVideo("") or first
 * sends the file through upload, whose success wraps the returned url in JSON and hands it to
 * uploadVideo. uploadVideo posts a multipart form; on success it posts a CircleEvent and finishes
 * the activity, and on failure it re-enables the button and clears inProgress.
 * BroadcastUpdateReceiver handles upload status broadcasts.
 */
package cn.lanvevia.android.comm.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.ArtHomePage;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.baidu.location.BDLocation;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ReleaseTrendVideoFragment extends BaseFragment implements View.OnClickListener {
    private final static String TAG = "ReleaseTrendVideoFragment";
    private EditText et_trends;
    private TextView tv_remainder;
    /**
     * Null or empty path means the post is made without a video.
     */
    private String path;
    private TextView tv_release_trends;
    VideoView videoview;

    @Override
    protected int getLayoutId() {
        return R.layout.release_trend_video_fragment;
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return "发布动态";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        et_trends = (EditText) rootView.findViewById(R.id.et_trends);
        tv_remainder = (TextView) rootView.findViewById(R.id.tv_remainder);

        tv_release_trends = (TextView) rootView.findViewById(R.id.tv_release_trends);
        tv_release_trends.setOnClickListener(this);
        et_trends.addTextChangedListener(new TrendsTextWatcher());

        videoview = (VideoView) rootView.findViewById(R.id.videoView);
        // Without extras path stays null, nothing plays, and a tap on release posts text only.
        if (getActivity().getIntent().getExtras() != null) {
            path = getActivity().getIntent().getExtras().getString("path");
            if (path != null && !"".equals(path)) {
                videoview.setVideoPath(path);
                videoview.requestFocus();
                videoview.start();
            }
        }

    }

    class TrendsTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows what is left of 100 characters: 30 typed characters give "还可以输入70字".
            ReleaseTrendVideoFragment.this.tv_remainder.setText("还可以输入" + (100 - s.length()) + "字");
        }
    }

    /**
     * Set by upload and cleared only on failure paths; on success the activity finishes instead.
     */
    private boolean inProgress = false;
    private String videoSource="";
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_release_trends) {
            // The button is disabled first so another tap can't start a second post; each failure
            // path turns it back on.
            tv_release_trends.setEnabled(false);
            // The HUD is posted through a Handler, so it shows after this click handler returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    SVProgressHUD.showWithStatus(mContext, "正在上传...");
                }
            });
            // Without a recorded clip (e.g. no path extra) the text is posted alone.
            if (TextUtils.isEmpty(path)) {
                uploadVideo("");
            } else {
                upload("stu", path);
            }
        }
    }

    private void uploadVideo(String video_source) {

        // Only a text-only post needs text; with an uploaded video, empty text is still sent. With
        // neither, no request is made and the button comes back.
        if ("".equals(video_source) && TextUtils.isEmpty(et_trends.getText().toString())) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    SVProgressHUD.showInfoWithStatus(mContext, "您还没有添加任何动态");
                }
            });
            tv_release_trends.setEnabled(true);
        } else {
            // addr stays empty when no location fix is available.
            BDLocation mLocation = Location.getInstance().getLocation();
            String address = "";
            if (mLocation != null) {
                address = mLocation.getAddrStr();
            }
            // uid falls back to "0" when none is stored.
            String uid = (String) SPUtils.get(mContext, "UID", "0");
            MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
            builder.addFormDataPart("uid", uid);
            builder.addFormDataPart("token", Constants.TOKEN);
            builder.addFormDataPart("trends", et_trends.getText().toString());
            builder.addFormDataPart("addr", address);
            builder.addFormDataPart("videoSource", video_source);
            RequestBody requestBody = builder.build();
            Request request = new Request.Builder()
                    .url(Constants.URL_SNS_TRENDS_ADD)
                    .post(requestBody)
                    .build();
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.newCall(request).enqueue(new GsonCallBack<DataResp<ArtHomePage>>() {

                @Override
                public void onSuccess(Headers headers, final DataResp<ArtHomePage> resp) {
                    // The HUD is closed before either result message replaces it. The answer may
                    // come after the screen was left, so mContext stands for the activity.
                    SVProgressHUD.dismiss(mContext);
                    // On a failed response the server's msg is shown and the button and inProgress
                    // are reset for another try.
                    if (!resp.success()) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                SVProgressHUD.showErrorWithStatus(mContext, resp.msg);
                            }
                        });
                        tv_release_trends.setEnabled(true);
                        inProgress = false;

                    } else {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                et_trends.setText("");
                                SVProgressHUD.showSuccessWithStatus(mContext, "发布成功");
                            }
                        });

                        //发布完成，通知动态列表刷新数据
                        CircleEvent circleEvent = new CircleEvent(4, TAG);
                        EventBus.getDefault().post(circleEvent);
                        // isAdded guards getActivity(), which is null once the fragment is
                        // detached.
                        if (isAdded()) getActivity().finish();

                    }
                }

                @Override
                public void onError(int code, Request request, Exception e) {
                    e.printStackTrace();
                    // The same message as a failed file upload, so the user can't tell which step
                    // failed.
                    SVProgressHUD.showErrorWithStatus(mContext, "上传失败,请稍后重试");
                    tv_release_trends.setEnabled(true);
                    inProgress = false;
                }

                @Override
                protected void afterAll(boolean successful) {
                }
            });
        }
    }

    /**
     * The method is synchronized and checks inProgress, so only one upload runs at a time; a failed
     * upload clears inProgress so that the button can try again.
     */
    private synchronized void upload(String appType, String filePath) {
        if (!inProgress) {
            inProgress = true;
            // The phone number stored under "MOBILE" is passed to the upload, with "" when none is
            // stored.
            String phoneNumber = SPUtils.get(getContext(), "MOBILE", "").toString();
            File file = new File(filePath);
            //普通文档上传
            UploadUtils.upload(appType, phoneNumber, file,
                    new GsonCallBack<UpYunResp>() {
                        @Override
                        public void onSuccess(Headers headers, final UpYunResp response) {
                            System.out.println("...............");
                            // For a url of a/b.mp4 this gives {"url":"a/b.mp4"}, sent as the
                            // videoSource form field.
                            String video_source = "{\"url\":\"" + response.url + "\"}";
                            // inProgress stays true here; uploadVideo clears it only if the post
                            // fails.
                            uploadVideo(video_source);
                        }

                        @Override
                        public void onError(int code, Request request, Exception e) {
                            SVProgressHUD.showErrorWithStatus(mContext, "上传失败,请稍后重试");
                            tv_release_trends.setEnabled(true);
                            inProgress = false;
                        }
                    }, new ProgressRequestBody.OnProgressChangeListener() {
                        @Override
                        public void onProgressChanged(float progress, boolean finish) {
                        }
                    });
        }

    }

    /**
     * Handles only statuses -1 and 3 and ignores any other. On -1 it toasts, starts a service
     * intent with ACTION_CANCEL and re-enables the button. On 3 it toasts the UpYunResp from
     * EXTRA_UPLOAD_RESP and finishes the activity.
     */
    class BroadcastUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int status = bundle.getInt("EXTRA_UPLOAD_STATUS");
            switch (status) {
                case -1:
                    Toast.makeText(ReleaseTrendVideoFragment.this.getContext(), "上传失败", Toast.LENGTH_LONG).show();
                    Intent cancelIntent = new Intent();
                    cancelIntent.setAction(UpYunUploadService.ACTION_CANCEL);
                    getActivity().startService(cancelIntent);
                    tv_release_trends.setEnabled(true);
                    break;
                case 3:
                    Toast.makeText(ReleaseTrendVideoFragment.this.getContext(), "上传完成", Toast.LENGTH_LONG).show();
                    UpYunResp resp = (UpYunResp) bundle.getSerializable("EXTRA_UPLOAD_RESP");
                    Toast.makeText(ReleaseTrendVideoFragment.this.getContext(), ("结果：" + resp), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                    break;
            }
        }
    }

    BroadcastUpdateReceiver brUpdateReceiver;

}
