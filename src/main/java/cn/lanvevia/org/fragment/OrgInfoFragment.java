/*
 * Shows an organisation's profile and routes each row to its editor. Every onCreateView posts the
 * user id and token through Volley, parses the reply with Gson into an OrgInfo held in orgInfo,
 * and sends message 0 to mHandler, which fills the text rows, colours the three authentication
 * labels and loads the logo and video thumbnail with Picasso. Row clicks replace
 * android.R.id.content with an editor fragment on the back stack, while the logo, album and video
 * rows upload over OkHttp themselves. Video progress comes as broadcasts from UpYunUploadService
 * into a receiver that redraws the video controls and hands a finished upload to uploadVideoInfo.
 * Until orgInfo is set, only the back arrow reacts to clicks.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.dalnozo.okcallback.JSONObjectCallBack;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.android.comm.video.PlayVideoActivity;
import cn.lanvevia.android.comm.video.UpYunResp;
import cn.lanvevia.android.comm.video.UpYunUploadService;
import cn.lanvevia.android.comm.video.VideoUploadActivity;
import cn.lanvevia.org.R;
import cn.lanvevia.org.adapter.GalleryAdapter;
import cn.lanvevia.org.adapter.ImageViewPagerAdapter;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.OrgInfo;
import cn.lanvevia.org.bean.Photo;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.upload.Bimp;
import cn.lanvevia.org.util.T;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.muzhi.camerasdk.CamerSDKActivity;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a BackHandledInterface it always consumes the back key: onBackPressed runs dealBack and
 * returns true, so leaving goes through the same path as the title-bar arrow.
 */
public class OrgInfoFragment extends YXBaseFragment implements View.OnClickListener, BackHandledInterface {

    /**
     * Request code passed to startActivityForResult in modifyLogo; onActivityResult never compares
     * against it, so any OK result that carries the camera parameter extra is handled as a new
     * logo.
     */
    private static final int TAKE_PICTURE = 0x000000;
    /**
     * Also the back-stack name used when the album gallery is opened.
     */
    public static final String TAG = OrgInfoFragment.class.getSimpleName();
    private TextView action_title;
    private Fragment fuzerenFragment;
    /**
     * Replaced by a fresh transaction on every click; only the navigation cases commit it, and the
     * logo, album, video and back cases leave it uncommitted.
     */
    private FragmentTransaction beginTransaction;
    private ImageView action_back;

    /**
     * Kept across onCreateView calls, so coming back from an editor on the back stack reuses the
     * inflated layout and every field bound in initView.
     */
    private View view;
    private TextView org_name;
    private TextView org_foune_time;
    private TextView org_campus_num;
    private TextView org_linkman;
    private TextView org_mobile;
    private TextView org_addr;
    private TextView org_exper;
    private TextView org_album;
    private TextView org_major;
    private TextView org_teach_time;
    private TextView org_teach_num;
    private RelativeLayout click_logo;
    private RelativeLayout click_name;
    private RelativeLayout click_foune_time;
    private RelativeLayout click_campus_num;
    private RelativeLayout click_linkman;
    private RelativeLayout click_mobile;
    private RelativeLayout click_addr;
    private RelativeLayout click_exper;
    private RelativeLayout click_album;
    private RelativeLayout click_major;
    private RelativeLayout click_teach_time;
    private RelativeLayout click_teach_num;
    private ImageView org_logo;
    private RelativeLayout click_fuze_renzheng;
    private RelativeLayout click_jigou_renzheng;
    private RelativeLayout click_changdi_renzheng;
    private Fragment jiGouFragment;
    private TextView org_auth_boss;
    /**
     * Colours for an authentication label's state string: "0" gray, "1" yellow, "2" red, any other
     * value (including null) green.
     */
    private int GRAY = Color.GRAY;
    private int GREEN = Color.rgb(0x53,0xac,0x22);
    private int RED = Color.rgb(0xdd,0x26,0x26);
    private int YELLOW = Color.rgb(0xe5,0xbb,0x16);
    private Fragment changDiFragment;
    private TextView org_auth_org;
    private TextView org_auth_site;
    /**
     * Null until the first successful load; afterwards replaced by each reload, and its
     * videoSource replaced by uploadVideoInfo when the server accepts a change.
     */
    private OrgInfo orgInfo;
    private TextView tv_video_progress;
    private Fragment guowangjingliFragment;
    /**
     * Null whenever no receiver is registered; initUploadReceiver creates and registers one, and
     * the error status clears it again.
     */
    private BroadcastReceiver videoUploadReceiver;
    private ImageView iv_video_play;
    private Button btn_video_cancel;
    private ImageView iv_video_thumbnail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A null view means the first creation, so inflate once and bind all fields.
        if(view == null) {
            view = inflater.inflate(R.layout.activity_org_info, container,
            false);
            initView();
        } else {
            // A reused view may still be attached to the previous container, and Android rejects
            // adding a child that already has a parent, so it is detached first.
            ViewGroup vg = (ViewGroup) view.getParent();
            if (vg != null) {
                vg.removeView(view);
            }
        }
        // Runs on every creation, including a return from an editor, so edited values are
        // refetched and redrawn rather than kept from the old orgInfo.
        initNetData();
        return view;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the fragment. Message 0 is the only one acted on and redraws the screen from orgInfo; any
     * other value is ignored.
     */
    Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                initNetData2View();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Needs orgInfo and its auth_boss, auth_org and auth_site objects non-null; each label's
     * colour is chosen from its state, for example auth_org.state "1" gives YELLOW and "3" falls
     * through to GREEN.
     */
    public void initNetData2View() {
        org_name.setText(orgInfo.org_name);
        org_foune_time.setText(orgInfo.found_time);
        org_campus_num.setText(orgInfo.campus_num);
        org_linkman.setText(orgInfo.linkman);
        org_mobile.setText(orgInfo.mobile);
        org_addr.setText(orgInfo.teach_addr);
        org_exper.setText(orgInfo.exper);
        org_album.setText(orgInfo.album_num);
        org_major.setText(orgInfo.teach_major);
        org_teach_time.setText(orgInfo.teach_time);
        org_teach_num.setText(orgInfo.teacher_num);
        org_auth_boss.setText(orgInfo.auth_boss.str);
        if("0".equals(orgInfo.auth_boss.state)){
            org_auth_boss.setTextColor(GRAY);
        }
        else if("1".equals(orgInfo.auth_boss.state)){
            org_auth_boss.setTextColor(YELLOW);
        }else if("2".equals(orgInfo.auth_boss.state)){
            org_auth_boss.setTextColor(RED);
        } else {
            org_auth_boss.setTextColor(GREEN);
        }
        org_auth_org.setText(orgInfo.auth_org.str);
        if("0".equals(orgInfo.auth_org.state)){
            org_auth_org.setTextColor(GRAY);
        }
        else if("1".equals(orgInfo.auth_org.state)){
            org_auth_org.setTextColor(YELLOW);
        }else if("2".equals(orgInfo.auth_org.state)){
            org_auth_org.setTextColor(RED);
        } else {
            org_auth_org.setTextColor(GREEN);
        }
        org_auth_site.setText(orgInfo.auth_site.str);
        if("0".equals(orgInfo.auth_site.state)){
            org_auth_site.setTextColor(GRAY);
        }
        else if("1".equals(orgInfo.auth_site.state)){
            org_auth_site.setTextColor(YELLOW);
        }else if("2".equals(orgInfo.auth_site.state)){
            org_auth_site.setTextColor(RED);
        } else {
            org_auth_site.setTextColor(GREEN);
        }
        // The play icon and thumbnail are only turned on here, never off; without a video they
        // keep whatever visibility the layout or the upload receiver last gave them.
        if (hasVideo()) {
            iv_video_play.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(orgInfo.videoSource.thumb)) {
                Picasso.with(YXApplication.getAppContext()).load(orgInfo.videoSource.thumb).into(iv_video_thumbnail);
            }
        }
        loadHeadimg();
    }

    /**
     * A null or empty headimg shows the bundled icon_logo drawable instead of leaving the previous
     * image.
     */
    private void loadHeadimg() {
        if (!TextUtils.isEmpty(orgInfo.headimg)) {
            Picasso.with(YXApplication.getAppContext()).load(orgInfo.headimg).into(org_logo);
        } else {
            org_logo.setImageResource(R.drawable.icon_logo);
        }
    }

    /**
     * Posts id, token and os to the edit URL through the shared Volley queue; the response
     * listener fills orgInfo and triggers the redraw, while the error listener only reports and
     * may leave.
     */
    private void initNetData() {
        String httpurl = CompressUrl.orgEditUrl();
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        StringRequest stringRequest = new StringRequest(Method.POST, httpurl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic argument at runtime,
                        // so Gson builds an OrgInfo for the data field instead of a generic map.
                        Type type = new TypeToken<DataResp<OrgInfo>>() {}.getType();
                        DataResp<OrgInfo> resp;
                        try {
                            resp = gson.fromJson(response, type);
                        } catch (JsonSyntaxException e) {
                            resp = null;
                        }
                        // A refusal carries no data, and an answer that is not JSON (an error page, an empty
                        // body) nothing at all; either is shown and handled as a failed load.
                        if (resp == null || resp.data == null) {
                            // A null resp came from an unparseable body, so the network-error text
                            // is shown; otherwise the server's own msg explains the refusal.
                            T.showShort(YXApplication.getAppContext(), resp == null ? "网络异常，请检查网络" : resp.msg);
                            // Leaving happens only when nothing has ever loaded and the fragment
                            // is still added, because dealBack needs getFragmentManager; a failed
                            // reload keeps the earlier values on screen.
                            if (orgInfo == null && isAdded()) dealBack();
                            return;
                        }
                        orgInfo = resp.data;
                        // The redraw goes through mHandler rather than being called directly, so
                        // the view updates run on the handler's thread.
                        mHandler.sendEmptyMessage(0);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // With nothing loaded the rows have no values to edit, so the screen is left.
                        T.showShort(YXApplication.getAppContext(), "网络异常，请检查网络");
                        if (orgInfo == null && isAdded()) dealBack();
                    }
                }) {
            // Volley form-encodes this map as the POST body; the same id and token pair is sent by
            // every request in this fragment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
                params.put("token", CompressUrl.getToken());
                params.put("os","android");
                return params;
            }

        };
        requestQueue.add(stringRequest);
    }

    /**
     * initTitleBar must run first because it binds action_back, which gets its click listener
     * below; reversing the order would throw a NullPointerException.
     */
    private void initView() {
        initTitleBar();
        click_logo = (RelativeLayout) view.findViewById(R.id.click_logo);
        click_name = (RelativeLayout) view.findViewById(R.id.click_name);
        click_foune_time = (RelativeLayout) view.findViewById(R.id.click_foune_time);
        click_campus_num = (RelativeLayout) view.findViewById(R.id.click_campus_num);
        click_linkman = (RelativeLayout) view.findViewById(R.id.click_linkman);
        click_mobile = (RelativeLayout) view.findViewById(R.id.click_mobile);
        click_addr = (RelativeLayout) view.findViewById(R.id.click_addr);
        click_exper = (RelativeLayout) view.findViewById(R.id.click_exper);
        click_album = (RelativeLayout) view.findViewById(R.id.click_album);
        click_major = (RelativeLayout) view.findViewById(R.id.click_major);
        click_teach_time = (RelativeLayout) view.findViewById(R.id.click_teach_time);
        click_teach_num = (RelativeLayout) view.findViewById(R.id.click_teach_num);
        click_fuze_renzheng = (RelativeLayout) view.findViewById(R.id.click_fuze_renzheng);
        click_jigou_renzheng = (RelativeLayout) view.findViewById(R.id.click_jigou_renzheng);
        click_changdi_renzheng = (RelativeLayout) view.findViewById(R.id.click_changdi_renzheng);
        tv_video_progress = (TextView) view.findViewById(R.id.tv_video_progress);
        btn_video_cancel = (Button) view.findViewById(R.id.btn_video_cancel);
        iv_video_play = (ImageView) view.findViewById(R.id.iv_video_play);
        iv_video_thumbnail = (ImageView) view.findViewById(R.id.iv_video_thumbnail);

        tv_video_progress.setOnClickListener(this);
        btn_video_cancel.setOnClickListener(this);
        iv_video_play.setOnClickListener(this);
        action_back.setOnClickListener(this);

        click_logo.setOnClickListener(this);
        click_name.setOnClickListener(this);
        click_foune_time.setOnClickListener(this);
        click_campus_num.setOnClickListener(this);
        click_linkman.setOnClickListener(this);
        click_mobile.setOnClickListener(this);
        click_addr.setOnClickListener(this);
        click_exper.setOnClickListener(this);
        click_album.setOnClickListener(this);
        click_major.setOnClickListener(this);
        click_teach_time.setOnClickListener(this);
        click_teach_num.setOnClickListener(this);
        click_fuze_renzheng.setOnClickListener(this);
        click_jigou_renzheng.setOnClickListener(this);
        click_changdi_renzheng.setOnClickListener(this);
        
        
        action_title = (TextView) view.findViewById(R.id.action_title);
        org_name = (TextView) view.findViewById(R.id.org_name);
        org_foune_time = (TextView) view.findViewById(R.id.org_foune_time);
        org_campus_num = (TextView) view.findViewById(R.id.org_campus_num);
        org_linkman = (TextView) view.findViewById(R.id.org_linkman);
        org_mobile = (TextView) view.findViewById(R.id.org_mobile);
        org_addr = (TextView) view.findViewById(R.id.org_addr);
        org_exper = (TextView) view.findViewById(R.id.org_exper);
        org_album = (TextView) view.findViewById(R.id.org_album);
        org_major = (TextView) view.findViewById(R.id.org_major);
        org_teach_time = (TextView) view.findViewById(R.id.org_teach_time);
        org_teach_num = (TextView) view.findViewById(R.id.org_teach_num);

        org_auth_boss = (TextView) view.findViewById(R.id.org_auth_boss);
        org_auth_org = (TextView) view.findViewById(R.id.org_auth_org);
        org_auth_site = (TextView) view.findViewById(R.id.org_auth_site);
        org_logo = (ImageView) view.findViewById(R.id.org_logo);
        // Registering at view creation lets an upload started before this view existed keep
        // updating the video controls.
        initUploadReceiver();
    }

    @Override
    public void onClick(View arg0) {
        // The keyboard left open by an editor is closed before the click is handled.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // When NetWorkHelper.breakViewClick returns true the click is dropped before any
        // transaction is begun.
        if(NetWorkHelper.breakViewClick(arg0)) return;
        // Until the info has arrived the rows have no values to edit; back still leaves.
        if (orgInfo == null && arg0.getId() != R.id.action_back) return;
        // Begun for every click, but committed only by the cases that navigate; the animations
        // must be set before replace to apply.
        beginTransaction = getFragmentManager().beginTransaction();
        beginTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
        switch (arg0.getId()) {
        case R.id.click_logo:
            modifyLogo();
            break;
        case R.id.click_name:
            OrgInfoUpDateFragment orgInfoUpDateFragment_name = OrgInfoUpDateFragment.newInstance("机构名称", orgInfo.org_name);
            // Each editor replaces the whole content area and is pushed under "orginfo", so
            // popping returns here and onCreateView reuses the cached view and refetches.
            beginTransaction.replace(android.R.id.content, orgInfoUpDateFragment_name).addToBackStack("orginfo").commit();
            break;
        case R.id.click_foune_time:
            String time;
            // A missing founding date is passed as an empty string so the date editor never
            // receives null.
            if (orgInfo.found_time !=null) {
                time = orgInfo.found_time.toString();
            } else {
                time = "";
            }
            OrginfoUpdateFoundTimeFragment mOrginfoUpdateFoundTimeFragment = OrginfoUpdateFoundTimeFragment.newInstance("办学日期", time);
            beginTransaction.replace(android.R.id.content, mOrginfoUpdateFoundTimeFragment).addToBackStack("orginfo").commit();
            break;
        case R.id.click_campus_num:
            OrgInfoUpDateFragment orgInfoUpDateFragment_campus_num = OrgInfoUpDateFragment.newInstance("校区数量", orgInfo.campus_num, 2, 3);
            beginTransaction.replace(android.R.id.content, orgInfoUpDateFragment_campus_num).addToBackStack("orginfo").commit();
            break;
        case R.id.click_linkman:
            OrgInfoUpDateFragment orgInfoUpDateFragment_linkname = OrgInfoUpDateFragment.newInstance("注册人名称", orgInfo.linkman);
            beginTransaction.replace(android.R.id.content, orgInfoUpDateFragment_linkname).addToBackStack("orginfo").commit();
            break;
        case R.id.click_mobile:
            beginTransaction.replace(android.R.id.content, new ChangePhoneNumFragment()).addToBackStack("orginfo").commit();
            break;
        case R.id.click_addr:
            // The address editor gets both the free-text address and teachLocateAddr, so both can
            // be edited together.
            OrgInfoUpDate_ADDR_Fragment orgInfoUpDate_ADDR_Fragment = OrgInfoUpDate_ADDR_Fragment.newInstance("机构地址", orgInfo.teach_addr, orgInfo.teachLocateAddr);
            // This transition is set in addition to the custom slide animations applied above.
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            beginTransaction.replace(android.R.id.content, orgInfoUpDate_ADDR_Fragment)
                    .addToBackStack("orginfo").commit();
            break;
        case R.id.click_exper:
            guowangjingliFragment = new GuowangjingliFragment();
            beginTransaction.replace(android.R.id.content, guowangjingliFragment,GuowangjingliFragment.TAG)
                    .addToBackStack("orginfo").commit();
            break;
        case R.id.tv_video_progress:
            showVideoChooseDialog();
            break;
        case R.id.iv_video_play:
            playVideo();
            break;
        case R.id.btn_video_cancel:
            cancelUpload();
            break;
        case R.id.click_album:
            onClickAlbum();
            break;
        case R.id.click_major:
            SubjectFragment fragment = SubjectFragment.newInstance();
            beginTransaction.replace(android.R.id.content, fragment).addToBackStack("orginfo").commit();
            break;
        case R.id.click_teach_time:
            ShouKeTimeFragment mShouKeTimeFragment = new ShouKeTimeFragment();
            beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            beginTransaction.replace(android.R.id.content,mShouKeTimeFragment).addToBackStack("orginfo")
                    .commit();
            break;
        case R.id.click_teach_num:
            beginTransaction.replace(android.R.id.content, new TeacherResourceFragment()).addToBackStack("orginfo").commit();
            break;
        case R.id.click_fuze_renzheng:
            fuzerenFragment = new FuzerenFragment();
            beginTransaction.replace(android.R.id.content, fuzerenFragment).addToBackStack("orginfo").commit();
            break;
        case R.id.click_jigou_renzheng:
            jiGouFragment = new JiGouFragment();
            beginTransaction.replace(android.R.id.content, jiGouFragment).addToBackStack("orginfo").commit();
            break;
        case R.id.click_changdi_renzheng:
            changDiFragment = new ChangDiFragment();
            beginTransaction.replace(android.R.id.content, changDiFragment).addToBackStack("orginfo").commit();
            break;
        case R.id.action_back:
            dealBack();
            break;
        default:
            break;
        }
    }

    /**
     * With no video, goes straight to VideoUploadActivity; with one, a dialog offers item 0 to
     * upload a replacement and item 1 to delete, which sends uploadVideoInfo(null).
     */
    private void showVideoChooseDialog() {
        // A failed upload unregistered the receiver; the next upload's progress needs it again.
        initUploadReceiver();
        if (!hasVideo()) {
            Intent intent = new Intent(getActivity(), VideoUploadActivity.class);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true);
            builder.setTitle("您需要上传视频还是删除视频？");
            String[] items = new String[]{"上传视频","删除视频"};
            // A checked index of -1 preselects nothing; tapping an item acts at once and dismisses
            // the dialog.
            builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Intent intent = new Intent(getActivity(), VideoUploadActivity.class);
                        startActivity(intent);
                    } else {
                        uploadVideoInfo(null);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        }
    }

    /**
     * Sends the video record as the "videoSource" field: a null resp is serialised as "{}" to
     * clear the video, otherwise the UpYunResp is converted to JSON by Gson, e.g. a finished
     * upload's url and thumb.
     */
    public void uploadVideoInfo(final UpYunResp resp) {
        String data;
        if (resp == null) {
            data = "{}";
        } else {

            Gson gson = new Gson();
            data = gson.toJson(resp);
        }
        RequestBody body = new FormEncodingBuilder().add("token", CompressUrl.getToken())
                                                    .add("id", SPUtils.getUid(YXApplication.getAppContext()))
                                                    .add("type", "videoSource")
                                                    .add("value", data).build();
        Request request = new Request.Builder().url(CompressUrl.getUpDateOrg()).post(body).build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new JSONObjectCallBack() {

            @Override
            public void onSuccess(Headers headers, JSONObject jsonObject) {
                String message;
                // Only a change that the server stored is taken; a refused one leaves the video as it was.
                if (jsonObject.optInt("code") == 0) orgInfo.videoSource = resp;
                if (resp == null) {
                    message = "删除";
                    // After an accepted delete videoSource is null, so hasVideo() is false and the
                    // play icon is hidden; after a refused one it stays as it was.
                    iv_video_play.setVisibility(hasVideo() ? View.VISIBLE : View.INVISIBLE);
                } else {
                    message = "上传";
                    // A finished upload returns the upload button to its idle state and hides
                    // cancel, whatever the server answered.
                    tv_video_progress.setEnabled(true);
                    tv_video_progress.setText("点击上传");
                    btn_video_cancel.setVisibility(View.INVISIBLE);
                    iv_video_play.setVisibility(hasVideo() ? View.VISIBLE : View.INVISIBLE);
                    iv_video_thumbnail.setVisibility(hasVideo() ? View.VISIBLE : View.INVISIBLE);
                }
                if (jsonObject.optInt("code") == 0) {
                    Toast.makeText(YXApplication.getAppContext(), message + "成功", Toast.LENGTH_SHORT).show();
                    // The new video's thumbnail is shown, as on loading; a deleted video leaves none.
                    if (resp != null && !TextUtils.isEmpty(resp.thumb)) {
                        Picasso.with(YXApplication.getAppContext()).load(resp.thumb).into(iv_video_thumbnail);
                    } else {
                        iv_video_thumbnail.setImageDrawable(null);
                    }
                } else {
                    Toast.makeText(YXApplication.getAppContext(), message + "失败", Toast.LENGTH_SHORT).show();
                }
            }
            
            // A failed request resets the upload button and cancel, but leaves the play icon and
            // thumbnail visibility unchanged.
            @Override
            public void onError(int i, Request request, Exception e) {
                tv_video_progress.setEnabled(true);
                tv_video_progress.setText("点击上传");
                btn_video_cancel.setVisibility(View.INVISIBLE);
                Toast.makeText(YXApplication.getAppContext(), (resp == null ? "删除" : "上传") + "失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void playVideo() {
        Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
        if (orgInfo.videoSource.url.startsWith("/")) {
            intent.setData(Uri.parse("http://media.example" + orgInfo.videoSource.url));
        } else {
            intent.setData(Uri.parse(orgInfo.videoSource.url));
        }
        startActivity(intent);
    }

    /**
     * Only asks UpYunUploadService to cancel; the controls change when the service broadcasts its
     * next status to the receiver.
     */
    private void cancelUpload() {
        Intent intent = new Intent(getActivity(), UpYunUploadService.class);
        intent.setAction(UpYunUploadService.ACTION_CANCEL);
        getActivity().startService(intent);
    }

    /**
     * Pops the back stack at once; if nothing was there to pop, this screen was the root, so
     * FragmentMainFragment replaces it without a back-stack entry.
     */
    private void dealBack() {
        if (!getFragmentManager().popBackStackImmediate()) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, FragmentMainFragment.newInstence(), FragmentMainFragment.TAG)
            .commit();
        }
    }

    /**
     * Opens GalleryFragment with a listener that carries out the album operations: deleting one
     * photo, uploading selected files, and reloading the list.
     */
    private void onClickAlbum() {
        GalleryFragment.OnPhotoChangeListener listener = new GalleryFragment.OnPhotoChangeListener() {

            @Override
            public void onPhotoDelete(final ImageViewPagerAdapter adapter, int pos, List<Photo> photos, final Photo photo) {
                // The photo is removed from the pager before the server answers, so the view
                // updates immediately.
                adapter.remove(photo);
                adapter.notifyDataSetChanged();
                // "ids" carries just this photo's id.
                RequestBody body = new FormEncodingBuilder().add("ids", photo.id)
                        .add("token", CompressUrl.getToken()).build();
                Request request = new Request.Builder().url(CompressUrl.getAlbumDeleteUrl()).post(body).build();
                YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new JSONObjectCallBack() {

                    @Override
                    public void onSuccess(Headers headers, JSONObject json) {
                        if ("0".equals(json.optString("code"))) {
                            onToast("删除成功");
                            // The adapter is changed through YXHelper.HANDLER so the view update
                            // is posted rather than run on the callback's thread.
                            YXHelper.HANDLER.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    adapter.remove(photo);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            onToast("删除失败！" + json.optString("msg"));
                        }
                    }

                    @Override
                    public void onError(int i, Request request, Exception e) {
                        onToast("删除失败！");
                    }
                });
            }

            @Override
            public void onPhotoAdd(final GalleryAdapter adapter, final List<String> selectedPhoto) {
                T.showShort(YXApplication.getAppContext(), "正在上传请稍后");
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONArray array = new JSONArray();
                            for (String file : selectedPhoto) {
                                // Each path is resized by Bimp.revitionImageSize, compressed to
                                // JPEG at quality 100 and Base64-encoded into one JSON array sent
                                // as "pics".
                                Bitmap bm = Bimp.revitionImageSize(file);

                                // The initial capacity is one row of the bitmap; the stream grows
                                // as needed.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream(bm.getRowBytes());
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                array.put(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
                            }
                            
                            RequestBody body = new FormEncodingBuilder().add("id", SPUtils.getUid(YXApplication.getAppContext()))
                                                                        .add("token", CompressUrl.getToken())
                                                                        .add("pics", array.toString())
                                                                        .build();
                            Request request = new Request.Builder().post(body).url(CompressUrl.getAlbumAddUrl()).build();
                            String reader = YXHelper.OK_HTTP_CLIENT.newCall(request).execute().body().string();
                            Gson gson = new Gson();
                            Type type = new TypeToken<DataResp<List<Photo>>>(){}.getType();
                            DataResp<List<Photo>> response = gson.fromJson(reader, type);
                            // On code "0" the returned photos are appended, and onGetData then
                            // replaces the whole data set with the server's list.
                            if ("0".equals(response.code)) {
                                YXHelper.HANDLER.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        adapter.getDateSet().addAll(response.data);
                                        T.showShort(YXApplication.getAppContext(), "上传成功");
                                        onGetData(adapter);
                                    }
                                });
                            } else {
                                YXHelper.HANDLER.post(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        T.showShort(YXApplication.getAppContext(), "上传失败，请重试");
                                    }
                                });
                            }
                        } catch (final Exception e) {
                            YXHelper.HANDLER.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    T.showShort(YXApplication.getAppContext(), "上传失败，请重试");
                                }
                            });
                        }
                    }
                }).start();
                
            }
            
            @Override
            public void onSubmit(List<Photo> photos) {

            }

            @Override
            public void onGetData(final GalleryAdapter adapter) {
                RequestBody body = new FormEncodingBuilder().add("id", SPUtils.getUid(YXApplication.getAppContext()))
                        .add("token", CompressUrl.getToken()).build();
                Request request = new Request.Builder().url(CompressUrl.getAlbumSelectUrl()).post(body).build();
                YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<List<Photo>>>() {

                    @Override
                    public void onSuccess(Headers headers, DataResp<List<Photo>> responseDate) {
                        if(responseDate.success()){
                            adapter.setDateSet(responseDate.data);
                        }else{
                            T.showShort(YXApplication.getAppContext(), responseDate.msg);
                        }
                    }

                    @Override
                    public void onError(int i, Request request, Exception e) {
                    }
                });
            }
        };
        // Pushed under TAG so that popping the gallery returns to this screen.
        getFragmentManager().beginTransaction().addToBackStack(TAG)
                .replace(android.R.id.content, new GalleryFragment("相册", 9, false, listener))
                .commit();
    }

    /**
     * Starts the camera SDK in single-image, crop mode; the chosen file comes back to
     * onActivityResult.
     */
    private void modifyLogo() {
        Intent intent = new Intent(YXApplication.getAppContext(),
                CamerSDKActivity.class);

        CameraSdkParameterInfo info = new CameraSdkParameterInfo();
        info.setSingle_mode(true);
        info.setCroper_image(true);
        intent.putExtra("extra_camerasdk_parameter", info);
        intent.setAction("ACTION_PHOTO_PICK");
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
                if (data == null) return;
                CameraSdkParameterInfo info = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
                if (info != null) {
                final String path = info.getImage_list().get(0);
                try {
                    final Bitmap bm = Bimp.revitionImageSize(path);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            String pic = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                            JSONArray pics = new JSONArray();
                            pics.put(pic);
                            // The logo is sent as "headimg" with a JSON array holding one Base64
                            // string, the same shape as the album upload.
                            RequestBody body = new FormEncodingBuilder()
                            .add("id",SPUtils.getUid(YXApplication.getAppContext()))
                            .add("token", CompressUrl.getToken())
                            .add("type", "headimg")
                            .add("value"  , pics.toString())
                            .build();
                            Request request = new Request.Builder().post(body).url(CompressUrl.getUpDateOrg()).build();
                            try {
                                String resoponse = YXHelper.OK_HTTP_CLIENT.newCall(request).execute().body().string();
                                final String code = new JSONObject(resoponse).optString("code");                                
                                if(("0").equals(code)){
                                    // On success a RefreshEvent naming IndexFragment is posted on
                                    // the default EventBus before the local image changes.
                                    EventBus.getDefault().post(RefreshEvent.newInstance(IndexFragment.class));
                                    YXHelper.HANDLER.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            T.showShort(YXApplication.getAppContext(), "头像设置成功！");
                                            // The uploaded bitmap itself is shown, so no refetch
                                            // of headimg is needed.
                                            org_logo.setImageBitmap(bm);
                                        }
                                    });
                                }else{
                                    YXHelper.HANDLER.post(new Runnable() {
                                        
                                        @Override
                                        public void run() {
                                            T.showShort(YXApplication.getAppContext(), "头像设置失败！（code=" + code + "）");
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Network and parse failures are only printed; the user gets no
                                // message in that case.
                                e.printStackTrace();
                            } finally {
                                // Runs whether or not the upload worked: the picked file is
                                // deleted and its parent directory is passed to
                                // MediaScannerConnection.
                                File file = new File(path);
                                file.delete();
                                MediaScannerConnection.scanFile(YXApplication.getAppContext(),
                                        new String[] {
                                            file.getParent()
                                        },
                                null, null);
                            }
                        }
                        }).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
        }
        // The superclass sees every result, including ones this method ignored.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts through YXHelper.HANDLER, so it can be called from OkHttp callback threads.
     */
    public void onToast(final String message) {
        YXHelper.HANDLER.post(new Runnable() {

            @Override
            public void run() {
                T.showShort(YXApplication.getAppContext(), message);
            }
        });
    }

    @Override
    public void initTitleBar() {
        // Binds action_back, which initView then wires to onClick.
        action_back = (ImageView) view.findViewById(R.id.action_back);
        action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("机构信息");
    }

    @Override
    public boolean onBackPressed() {
        dealBack();
        return true;
    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {}

    /**
     * Creates and registers the receiver only while the field is null, so calls from initView and
     * from every showVideoChooseDialog never register twice.
     */
    private void initUploadReceiver() {
        if (videoUploadReceiver == null) {
            videoUploadReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without EXTRA_UPLOAD_STATUS reads as 0, matches no case and is
                    // ignored.
                    switch (intent.getIntExtra("EXTRA_UPLOAD_STATUS", 0)) {
                    case -1: //出错
                        // The receiver unregisters itself and clears the field, so the next
                        // initUploadReceiver call registers a new one before another upload.
                        getActivity().unregisterReceiver(this);
                        videoUploadReceiver = null;
                        Toast.makeText(context, "上传失败，请重试！", Toast.LENGTH_SHORT).show();
                        tv_video_progress.setEnabled(true);
                        tv_video_progress.setText("点击上传");
                        if (hasVideo()) {
                            iv_video_play.setVisibility(View.VISIBLE);
                            iv_video_thumbnail.setVisibility(View.VISIBLE);
                        } else {
                            iv_video_play.setVisibility(View.INVISIBLE);
                            iv_video_thumbnail.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 1: //初始化中
                        tv_video_progress.setText("正在初始化上传");
                        tv_video_progress.setEnabled(false);
                        btn_video_cancel.setVisibility(View.VISIBLE);
                        iv_video_play.setVisibility(View.INVISIBLE);
                        iv_video_thumbnail.setVisibility(View.INVISIBLE);
                        break;
                    case 2: //上传进度
                        // The float is cut to two decimals, then trailing zeros are trimmed:
                        // 33.333 becomes "33.33", and 12.301 becomes "12.30", then "12.3".
                        String progress = String.valueOf(intent.getFloatExtra("EXTRA_UPLOAD_PROGRESS", 0f));
                        int index = progress.indexOf('.');
                        // Strings with two or fewer decimals, such as "12.5", are left as they
                        // are.
                        if (index + 2 < progress.length()) {
                            progress = progress.substring(0, index + 3);
                        }
                        if (progress.endsWith(".00")) {
                            progress = progress.substring(0, progress.length() - 3);
                        } else if (progress.endsWith("0")) {
                            progress = progress.substring(0, progress.length() - 1);
                        }
                        tv_video_progress.setText("上传进度" + progress  + "%");
                        tv_video_progress.setEnabled(false);
                        btn_video_cancel.setVisibility(View.VISIBLE);
                        iv_video_play.setVisibility(View.INVISIBLE);
                        iv_video_thumbnail.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        btn_video_cancel.setVisibility(View.INVISIBLE);
                        // Status 3 carries the finished UpYunResp, which uploadVideoInfo saves to
                        // the server and uses to reset the controls.
                        UpYunResp resp = (UpYunResp) intent.getSerializableExtra("EXTRA_UPLOAD_RESP");
                        uploadVideoInfo(resp);
                        break;
                    case 4:
                        // Status 4 returns to the idle state, showing the play icon and thumbnail
                        // again only when a video is stored.
                        tv_video_progress.setText("点击上传(500M以内)");
                        tv_video_progress.setEnabled(true);
                        if (hasVideo()) {
                            iv_video_play.setVisibility(View.VISIBLE);
                            iv_video_thumbnail.setVisibility(View.VISIBLE);
                        } else {
                            iv_video_play.setVisibility(View.INVISIBLE);
                            iv_video_thumbnail.setVisibility(View.INVISIBLE);
                        }
                        btn_video_cancel.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            };
            getActivity().registerReceiver(videoUploadReceiver, new IntentFilter(UpYunUploadService.ACTION_BROADCAST));
        }
    }

    /**
     * True only when orgInfo, its videoSource and a non-empty url are all present, so it is safe
     * to call before the first load.
     */
    private boolean hasVideo() {
        return orgInfo != null 
                && orgInfo.videoSource != null 
                && !TextUtils.isEmpty(orgInfo.videoSource.url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when the error status has already unregistered the receiver and cleared the
        // field.
        if (videoUploadReceiver != null) {
            getActivity().unregisterReceiver(videoUploadReceiver);
        }
    }
}
