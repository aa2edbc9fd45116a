/*
 * Shows one post's detail screen. It reads ids from the arguments, gets a location, then posts the
 * id and coordinates to the trends-detail endpoint. A successful response is stored in
 * mTrendsDetailData, and handler message 0 renders the header, text, counters, images, video and
 * comment list on the UI thread. Taps on the avatar, follow, forward, like and send-comment
 * controls go through onClick. A successful follow, like or comment reload posts a CircleEvent on
 * the EventBus, with codes 5, 1 and 3, tagged with TAG. A successful comment reloads the detail
 * with isUpdate set to true.
 */
package cn.lanvevia.android.comm.art;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.TrendsDetailCommentAdapter;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.base.YXLibConf;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.bean.TrendsDetailData;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.L;
import cn.lanvevia.android.comm.utils.ListViewAutoHight;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.android.comm.utils.T;
import cn.lanvevia.android.comm.widget.DrawableCenterTextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.ninegridlayout.NineGridlayout;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ArtTrendsDetailFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "ArtTrendsDetailFragment";


    /**
     * The argument keys "trendsId", "role" and "u_id" are read back by initView, so the two sets
     * of strings must match. initView calls getArguments() without a null check, so the fragment
     * needs to be built through this factory.
     */
    public static ArtTrendsDetailFragment newInstance(String u_id, String role, String trends_id) {
        Bundle args = new Bundle();
        args.putString("trendsId", trends_id);
        args.putString("role", role);
        args.putString("u_id", u_id);
        ArtTrendsDetailFragment fragment = new ArtTrendsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * These view fields are looked up in initView and filled in by initTrendsDetail, so they stay
     * null until the view has been created.
     */
    public ImageView iv_follow;
    public ImageView cir_img_head;
    public TextView tv_name;
    public TextView tv_position;
    public TextView tv_time;
    public TextView tv_followed_name;
    public DrawableCenterTextView tv_favour;
    public DrawableCenterTextView tv_comment;
    public DrawableCenterTextView tv_transmit;
    public LinearLayout ll_is_transmit;
    public TextView tv_dev_content;
    public NineGridlayout vg_photos_layout;
    public ImageView videoThumbImgView;
    public FrameLayout videoLayout;
    public ImageView videoPlayer;

    /**
     * trendsId, curUid and curRole come from the arguments, not from the loaded post. The avatar
     * tap opens the user given by curUid and curRole, while the forwarded-name span opens
     * info.uid.
     */
    private String trendsId;
    private String curUid;
    private String curRole;
    private ListView lv_commons;
    private EditText et_comment;
    private TextView tv_send_comment;

    private ScrollView sv_scroll;
    /**
     * This field is written on the network callback in onSuccess and read on the UI thread once
     * message 0 arrives. It is null until the first successful response, and each reload replaces
     * it as a whole.
     */
    private TrendsDetailData mTrendsDetailData;

    /**
     * LoX is given the latitude and LoY the longitude, as strings, in initView. They are sent as
     * form fields "x" and "y" and are reused by the reload after a comment is posted.
     */
    String LoX;

    String LoY;

    /**
     * The handler is built with the no-argument constructor while the fragment is being created,
     * so work posted from network or location callbacks runs on that thread's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is sent only after mTrendsDetailData has been set from a successful
            // response. Rendering, the comment list and the scroll all read that field, so the
            // order is fixed.
            // Skipped once the user has left the screen: the views need the activity.
            if (msg.what == 0 && getActivity() != null) {
                initTrendsDetail();
                lv_commons.setAdapter(new TrendsDetailCommentAdapter(ArtTrendsDetailFragment.this, getContext(), mTrendsDetailData.comment.list));
                ListViewAutoHight.setListViewHeightBasedOnChildren(lv_commons);
                sv_scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }
    };

    /**
     * This method must run on the UI thread with mTrendsDetailData already loaded; it dereferences
     * info and its nested objects without null checks. Counters and the like and follow controls
     * each carry info as their tag, so onClick can recover the ArtTrends.
     */
    private void initTrendsDetail() {
        cir_img_head.setOnClickListener(this);
        String role = mTrendsDetailData.info.role;
        // The role picks the avatar fallback: "1" uses placeholder_stu_man, "2" uses
        // placeholder_tea_man, and anything else uses art_placeholder. The fallback is shown both
        // as Picasso's error image and directly when headimg is empty.
        if ("1".equals(role)) {
            if (!TextUtils.isEmpty(mTrendsDetailData.info.headimg)) {
                Picasso.with(getContext())
                        .load(mTrendsDetailData.info.headimg)
                        .error(R.drawable.placeholder_stu_man)
                        .into(cir_img_head);
            } else {
                cir_img_head.setImageResource(R.drawable.placeholder_stu_man);
            }
        } else if ("2".equals(role)) {
            if (!TextUtils.isEmpty(mTrendsDetailData.info.headimg)) {
                Picasso.with(getContext())
                        .load(mTrendsDetailData.info.headimg)
                        .error(R.drawable.placeholder_tea_man)
                        .into(cir_img_head);
            } else {
                cir_img_head.setImageResource(R.drawable.placeholder_tea_man);
            }
        } else {
            if (!TextUtils.isEmpty(mTrendsDetailData.info.headimg)) {
                Picasso.with(getContext())
                        .load(mTrendsDetailData.info.headimg)
                        .error(R.drawable.art_placeholder)
                        .into(cir_img_head);
            } else {
                cir_img_head.setImageResource(R.drawable.art_placeholder);
            }
        }
        tv_name.setText(mTrendsDetailData.info.nickname);
        tv_time.setText(mTrendsDetailData.info.ctime);
        // An isAssign of "0" marks an original post, so the forward block is hidden and the text
        // is plain. Any other value treats the post as a forward: parentInfo and fanartInfo must
        // then be present, and the text gets a tappable "@name" prefix.
        if ("0".equals(mTrendsDetailData.info.isAssign)) {
            ll_is_transmit.setVisibility(View.GONE);
            tv_dev_content.setText(mTrendsDetailData.info.trends);
        } else {
            tv_followed_name.setText(mTrendsDetailData.info.parentInfo.name);
            SpannableStringBuilder style = new SpannableStringBuilder();
            int nStart, nEnd;
            String fannartInfoName = mTrendsDetailData.info.fanartInfo.name;
            style.append("@" + fannartInfoName);
            // The span covers only the "@name" part. For example, the name "Li" gives "@Li", so
            // nStart is 0 and nEnd is 3. The " : text" appended later starts at index 3 and,
            // because the span is SPAN_EXCLUSIVE_EXCLUSIVE, stays outside it.
            nStart = 0;
            nEnd = style.length();
            style.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ds.linkColor); //设置文字颜色
                    ds.setUnderlineText(false);  //不显示下划线
                }
                @Override
                public void onClick(View widget) {
                    // A click that NetWorkHelper.breakViewClick reports true for is dropped.
                    // Otherwise the span opens the home of info.uid and info.role in the
                    // FULL_SCREEN_ID container.
                    if (NetWorkHelper.breakViewClick(widget)){
                        return;
                    }
                    // 跳转到指定用户
                    getActivity().getSupportFragmentManager().beginTransaction().replace(
                            Constants.FULL_SCREEN_ID,
                            ArtUserHomeFragment.newInstance(mTrendsDetailData.info.uid, mTrendsDetailData.info.role)
                    ).addToBackStack("").commit();
                }
            }, nStart, nEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            style.append(" : " + mTrendsDetailData.info.trends);
            // The main_color foreground span is laid over the same 0..nEnd range as the clickable
            // span, so only the "@name" prefix is recoloured.
            style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), nStart, nEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_dev_content.setText(style);
            // ClickableSpan only receives taps when the TextView has LinkMovementMethod; without
            // this line the "@name" prefix would not respond.
            tv_dev_content.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The follow icon is hidden on the viewer's own post. INVISIBLE keeps its space in the
        // layout. info.uid must be non-null here, since equals is called on it.
        String uid = SPUtils.getUid(getContext());
        if (mTrendsDetailData.info.uid.equals(uid)) {
            iv_follow.setVisibility(View.INVISIBLE);
        } else {
            // A focusState of "0" shows the follow icon; any other value hides it. The tag and
            // listener are still set in both cases.
            if ("0".equals(mTrendsDetailData.info.focusState)) {
                iv_follow.setImageResource(R.drawable.follow);
            } else {
                iv_follow.setVisibility(View.INVISIBLE);
            }
            iv_follow.setTag(mTrendsDetailData.info);
            iv_follow.setOnClickListener(this);
        }
        tv_position.setText(mTrendsDetailData.info.distInfo);

        // A count of "0" shows a label instead of a number: "转发" (forward), "评论" (comment) or "赞"
        // (like). Any other string is shown as it is.
        if ("0".equals(mTrendsDetailData.info.assignNum)) {
            tv_transmit.setText("转发");
        } else {
            tv_transmit.setText(mTrendsDetailData.info.assignNum);
        }
        tv_transmit.setTag(mTrendsDetailData.info);
        tv_transmit.setOnClickListener(this);

        if ("0".equals(mTrendsDetailData.info.commentNum)) {
            tv_comment.setText("评论");
        } else {
            tv_comment.setText(mTrendsDetailData.info.commentNum);
        }

        if ("0".equals(mTrendsDetailData.info.zanNum)) {
            tv_favour.setText("赞");
        } else {
            tv_favour.setText(mTrendsDetailData.info.zanNum);
        }
        tv_favour.setTag(mTrendsDetailData.info);
        tv_favour.setOnClickListener(this);
        Drawable favourDrawable;
        // A zanState of "1" selects the filled like icon. The bounds are set because
        // setCompoundDrawables uses the drawable's existing bounds; without them the icon would
        // have no size.
        if ("1".equals(mTrendsDetailData.info.zanState)) {
            favourDrawable = getResources().getDrawable(R.drawable.art_favour_foucs);
        } else {
            favourDrawable = getResources().getDrawable(R.drawable.art_favour_nofoucs);
        }
        favourDrawable.setBounds(0, 0, favourDrawable.getMinimumWidth(), favourDrawable.getMinimumHeight());
        tv_favour.setCompoundDrawables(favourDrawable, null, null, null);

        // Only thumbnails go to the grid. When imgs is null or empty the grid is left untouched,
        // so a reload keeps whatever it already shows.
        if (mTrendsDetailData.info.imgs != null && mTrendsDetailData.info.imgs.size() > 0) {
            List<String> imgList = new ArrayList<>();
            for (int i = 0; i < mTrendsDetailData.info.imgs.size(); i++) {
                imgList.add(mTrendsDetailData.info.imgs.get(i).thumb);
            }
            vg_photos_layout.setImagesPathData(imgList);
        }

        // The video block is shown only for a non-null, non-empty videoThumb. Otherwise it is set
        // to GONE, which also clears it after a reload that no longer has a video.
        if (mTrendsDetailData.info.videoThumb != null && !"".equals(mTrendsDetailData.info.videoThumb)) {
            videoLayout.setVisibility(View.VISIBLE);
            Picasso.with(getContext())
                    .load(mTrendsDetailData.info.videoThumb)
                    .fit().centerCrop()
                    .error(R.drawable.art_circle_video_placeholder)
                    .placeholder(R.drawable.art_circle_video_placeholder)
                    .into(videoThumbImgView);
            videoPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The thumb and path are read when the tap happens, not when the listener is
                    // set, so they reflect the most recent load.
                    final String thumb = mTrendsDetailData.info.videoThumb;
                    final String video_url = mTrendsDetailData.info.videoPath;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack("ArtCircleFragment")
                            .replace(YXLibConf.FULL_SCREEN_ID, AdvertPlayFragment.newInstance(thumb, video_url)).commit();
                }
            });
        } else {
            videoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every tap on these controls first passes through NetWorkHelper.breakViewClick; when it
        // returns true the tap is ignored.
        if (NetWorkHelper.breakViewClick(v)){
            return;
        }
        // R.id values are not constant in a library module, so no switch here
        int id = v.getId();
        if (id == R.id.cir_img_head || id == R.id.tv_name || id == R.id.tv_followed_name) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    ArtUserHomeFragment.newInstance(curUid, curRole)).addToBackStack("").commit();
        } else if (id == R.id.iv_follow) {
            final ImageView imageView = (ImageView) v;
            // The follow control's tag is the ArtTrends set in initTrendsDetail. On success the
            // tag is read again, and the event with code 5 carries its id, uid and focusState as
            // they stand after the follow call.
            ArtApiUtil.getInstance().follow(imageView, (ArtTrends) imageView.getTag(), new ArtApiUtil.ResultCallback() {
                @Override
                public void notify(boolean success, Object data) {
                    if (success) {
                        ArtTrends treand = (ArtTrends) imageView.getTag();
                        T.show(getContext(), "关注成功", Toast.LENGTH_LONG);
                        CircleEvent event = new CircleEvent(5, TAG);
                        event.setTrendsID(treand.id);
                        event.setUidHi(treand.uid);
                        event.setFocusState(treand.focusState);
                        EventBus.getDefault().post(event);
                    }
                }
            });
        } else if (id == R.id.tv_transmit) {
            ArtTrends artTrends = (ArtTrends) v.getTag();
            // add is used rather than replace, so this fragment's views stay in place under the
            // forward screen. The TextView is passed in along with the post.
            Fragment fowardFragment = new ArtCircleFowardFragment((TextView) v, artTrends, TAG);
            getFragmentManager().beginTransaction().addToBackStack(TAG).add(YXLibConf.FULL_SCREEN_ID, fowardFragment, TAG).commit();
        } else if (id == R.id.tv_favour) {
            final TextView tv = (TextView) v;
            final ArtTrends trends = (ArtTrends) tv.getTag();
            ArtApiUtil.getInstance().like(tv, trends, new ArtApiUtil.ResultCallback() {
                @Override
                public void notify(boolean success, Object data) {
                    if (success) {
                        // afterLike runs before the event is built, so the event with code 1
                        // carries trends.zanNum and zanState as they stand after that call.
                        ArtApiUtil.afterLike(tv, trends);
                        CircleEvent event = new CircleEvent(1, TAG);
                        event.setTrendsID(trends.id);
                        event.setZanNum(trends.zanNum);
                        event.setZanState(trends.zanState);
                        EventBus.getDefault().post(event);
                    }
                }
            });
        } else if (id == R.id.tv_send_comment) {
            // The emptiness check uses the raw length. Text made only of spaces therefore passes
            // this check, and is trimmed to an empty string before sendComment receives it.
            KeyBoardUtils.dismissSoftKeyboard(getActivity());
            if (et_comment.getText().length() == 0) {
                // The hint is posted to a new Handler instead of shown at once, so it appears on a
                // later pass of the looper, after the keyboard dismissal call.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        SVProgressHUD.showInfoWithStatus(getContext(), "您还没有填写任何评论内容");
                    }
                });
            } else {
                ArtApiUtil.getInstance().sendComment(getContext(), trendsId, et_comment.getText().toString().trim(), new ArtApiUtil.ResultCallback() {
                    @Override
                    public void notify(boolean success, Object data) {
                        if (success) {
                            // After a successful send, the box is cleared and the whole detail is
                            // reloaded with the stored coordinates. isUpdate is true, so the new
                            // comment count is broadcast.
                            et_comment.setText("");
                            getData(LoX, LoY, true);
                        }
                    }
                });
            }
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.trends_detail_fragment;
    }

    @Override
    protected void initView(View rootView) {
        // The keys match newInstance. trendsId is used by every request and comment, and curUid
        // and curRole only by the avatar tap.
        trendsId = getArguments().getString("trendsId");
        curUid = getArguments().getString("u_id");
        curRole = getArguments().getString("role");
        cir_img_head = (ImageView) rootView.findViewById(R.id.cir_img_head);
        tv_name = (TextView) rootView.findViewById(R.id.tv_name);
        tv_time = (TextView) rootView.findViewById(R.id.tv_time);
        ll_is_transmit = (LinearLayout) rootView.findViewById(R.id.ll_is_transmit);
        tv_followed_name = (TextView) rootView.findViewById(R.id.tv_followed_name);
        iv_follow = (ImageView) rootView.findViewById(R.id.iv_follow);
        tv_position = (TextView) rootView.findViewById(R.id.tv_position);
        tv_dev_content = (TextView) rootView.findViewById(R.id.tv_dev_content);
        vg_photos_layout = (NineGridlayout) rootView.findViewById(R.id.vg_photos_layout);
        tv_transmit = (DrawableCenterTextView) rootView.findViewById(R.id.tv_transmit);
        tv_comment = (DrawableCenterTextView) rootView.findViewById(R.id.tv_comment);
        tv_favour = (DrawableCenterTextView) rootView.findViewById(R.id.tv_favour);
        videoThumbImgView = (ImageView) rootView.findViewById(R.id.video_thumb);
        videoLayout = (FrameLayout) rootView.findViewById(R.id.videoLayout);
        videoPlayer = (ImageView) rootView.findViewById(R.id.playBtn);
        lv_commons = (ListView) rootView.findViewById(R.id.lv_commons);
        et_comment = (EditText) rootView.findViewById(R.id.et_comment);
        tv_send_comment = (TextView) rootView.findViewById(R.id.tv_send_comment);
        sv_scroll = (ScrollView) rootView.findViewById(R.id.sv_scroll);
        tv_send_comment.setOnClickListener(this);
        // A cached fix is used at once. Otherwise the first load waits until the location listener
        // fires, so nothing is shown before a fix arrives.
        BDLocation bdLoocation = Location.getInstance().getLocation();
        if (bdLoocation == null) {
            Location.getInstance().getLocation(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    LoX = String.valueOf(bdLocation.getLatitude());
                    LoY = String.valueOf(bdLocation.getLongitude());
                    getData(LoX, LoY, false);
                }
            });
        } else {
            LoX = String.valueOf(bdLoocation.getLatitude());
            LoY = String.valueOf(bdLoocation.getLongitude());
            getData(LoX, LoY, false);
        }
    }

    /**
     * The loading HUD is posted through mHandler so it is shown on the handler's thread even when
     * the call comes from the location callback. The request always asks for page "1", so only the
     * first page of comments is loaded. It is a form POST carrying the token, the stored uid, the
     * post id and the x and y coordinates.
     */
    private void getData(String x, String y, final boolean isUpdate) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SVProgressHUD.showWithStatus(getContext(), "加载中...", SVProgressHUD.SVProgressHUDMaskType.None);
            }
        });
        String uid = SPUtils.getUid(mContext);
        RequestBody requestBody = new FormEncodingBuilder().add("token", Constants.TOKEN).add("uid", uid).add("trendsId", trendsId).add("x", x).add("y", y).add("page", "1").build();
        Request request = new Request.Builder().url(Constants.URL_SNS_TRENDS_TRENDSDETA).post(requestBody).build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<TrendsDetailData>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<TrendsDetailData> resp) {
                // A response whose success() is false and a transport error both end in the same
                // error HUD. mTrendsDetailData keeps its previous value in those cases.
                if (resp.success()) {
                    mTrendsDetailData = resp.data;
                    // Message 0 is queued on the same handler as the HUD posts, so rendering is
                    // ordered with them on one queue.
                    mHandler.sendEmptyMessage(0);
                    // Only reloads after a comment post this event: code 3, with comment.dataNum,
                    // lets other screens update their comment count for trendsId.
                    if (isUpdate) {
                        CircleEvent event = new CircleEvent(3, TAG);
                        event.setTrendsID(trendsId);
                        String comment_num = mTrendsDetailData.comment.dataNum;
                        event.setCommentNum(comment_num);
                        EventBus.getDefault().post(event);
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SVProgressHUD.showErrorWithStatus(mContext, "动态详情加载失败,请稍后再试", SVProgressHUD.SVProgressHUDMaskType.None);
                        }
                    });
                }
            }

            @Override
            public void onError(int code, Request request, Exception e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SVProgressHUD.showErrorWithStatus(mContext, "动态详情加载失败,请稍后再试", SVProgressHUD.SVProgressHUDMaskType.None);
                    }
                });
            }

            @Override
            protected void afterAll(boolean successful) {
                // afterAll logs the callback thread's name and then posts the HUD dismissal back
                // to mHandler.
                L.d("---->", Thread.currentThread().getName());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SVProgressHUD.dismiss(getContext());
                    }
                });
            }
        });
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }


    @Override
    protected String getActionBarTitle() {
        return "详情";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }
}
