package cn.lanvevia.android.comm.art;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.FragmentPageAdp;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.ArtHomePage;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.android.comm.video.VideoNewActivity;
import cn.lanvevia.android.comm.widget.ArtCirclePopupWindow;

import com.muzhi.mtools.utils.ScreenUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ArtCircleFragment extends BaseFragment implements View.OnClickListener{
    private final String TAG = "ArtCircleFragment";
    private ImageView iv_top_camera, iv_messages, iv_unread_msg;
    private LinearLayout iv_top_search;
    private LinearLayout header;
    private ViewPager viewPager;
    private ImageView cursor;
    ArrayList<Fragment> fragmentsList;
    private TextView tab_nearby, tab_friend;
    private int offset = 0;
    private int currIndex = 0;
    NeighborhoodDynamicFragment neighborFragment;
    FriendDynamicFragment friendFragment;
    private ArtHomePage mArtHomePage;
    private RelativeLayout mailLayout;
    ArtCirclePopupWindow menuWindow;
    private static final int LOADDATA_FAIL = -1;
    private static final int LOADDATA_SUCCESS = 0;
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_FAIL = 2;
    private static final int LOADDATA_PULLUP = 6;
    private ImageView unReadImgView;

    /**
     * Created on the thread that builds the fragment, so initUIInfo runs on that thread's looper
     * and can touch views. Only LOADDATA_SUCCESS (sent by initInfo) triggers it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADDATA_SUCCESS:
                    initUIInfo();
                    break;
            }
        }
    };

    private void initTabView(View rootView) {
        mailLayout = (RelativeLayout) rootView.findViewById(R.id.art_email_layout);
        tab_nearby = (TextView) rootView.findViewById(R.id.tv_tab_nearby);
        tab_friend = (TextView) rootView.findViewById(R.id.tv_tab_friend);
        tab_nearby.setTextColor(getResources().getColor(R.color.main_color));
        tab_friend.setTextColor(getResources().getColor(R.color.black));
        cursor = (ImageView) rootView.findViewById(R.id.iv_bottom_line);
        // The cursor spans half of what is left after one third of the screen width, e.g. 1080 px
        // gives 360 off and (1080 - 360) / 2 = 360 px, the same step used to slide it between
        // tabs.
        int other_width = ScreenUtils.getScreenWidth(getActivity()) / 3;
        cursor.getLayoutParams().width = (ScreenUtils.getScreenWidth(getActivity()) - other_width) / 2;
        // These indexes must match the order of fragmentsList in setupPager.
        tab_nearby.setOnClickListener(new MyOnClickListener(0));
        tab_friend.setOnClickListener(new MyOnClickListener(1));
    }

    private void initUIInfo() {
        // The badge is shown only for a count that is neither "0" nor empty. Event 12 (all notices
        // read) hides it again.
        if (!"0".equals(mArtHomePage.getUnreadMessagesNum())
                              && !TextUtils.isEmpty(mArtHomePage.getUnreadMessagesNum())) {
            iv_unread_msg.setVisibility(View.VISIBLE);
        }

    }


    @Override
    protected int getLayoutId() {
        return R.layout.artcircles_fragment;
    }

    @Override
    protected void initView(View rootView) {
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        header = (LinearLayout) rootView.findViewById(R.id.header);
        iv_top_camera = (ImageView) rootView.findViewById(R.id.iv_top_camera);

        iv_top_camera.setOnClickListener(this);
        iv_messages = (ImageView) rootView.findViewById(R.id.iv_messages);
        iv_messages.setOnClickListener(this);
        iv_unread_msg = (ImageView) rootView.findViewById(R.id.iv_unread_msg);
        iv_top_search = (LinearLayout) rootView.findViewById(R.id.iv_top_search);
        iv_top_search.setOnClickListener(this);
        unReadImgView = (ImageView) rootView.findViewById(R.id.arg_msg_notify);
        initTabView(rootView);
        setupPager();
        EventBus.getDefault().register(this);
        initInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the EventBus registration so the bus drops its reference to this fragment
        // once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that NetWorkHelper.breakViewClick rejects are dropped before any branch runs.
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        if (v.getId() == R.id.iv_top_camera) {
            // A new popup is built on each camera click with this fragment as its listener. The
            // layout_words, layout_videos and layout_cancel branches below handle its buttons and
            // dismiss this same menuWindow.
            menuWindow = new ArtCirclePopupWindow(getActivity(), this);
            menuWindow.showAtLocation((View) getActivity().findViewById(R.id.circle_layout),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else if (v.getId() == R.id.iv_messages) {
            // Adding to the back stack lets Back return to this screen. The same applies to the
            // search and release screens.
            getActivity().getSupportFragmentManager()
                         .beginTransaction()
                         .replace(Constants.FULL_SCREEN_ID, new ArtUnreadMessageFragment())
                         .addToBackStack("ArtCircleFragment")
                         .commit();
        } else if (v.getId() == R.id.layout_words) {
            getActivity().getSupportFragmentManager()
                         .beginTransaction()
                         .replace(Constants.FULL_SCREEN_ID, new ReleaseTrendsFragment())
                         .addToBackStack("ArtCircleFragment")
                         .commit();
            menuWindow.dismiss();
        } else if (v.getId() == R.id.layout_videos) {
            Intent intent = new Intent(getActivity(), VideoNewActivity.class);
            startActivity(intent);
            menuWindow.dismiss();
        } else if (v.getId() == R.id.layout_cancel) {
            menuWindow.dismiss();
        } else if (v.getId() == R.id.iv_top_search) {
            getActivity().getSupportFragmentManager()
                         .beginTransaction()
                         .replace(Constants.FULL_SCREEN_ID, new ArtSearchFragment())
                         .addToBackStack("ArtCircleFragment")
                         .commit();
        }
    }

    private void setupPager() {
        fragmentsList = new ArrayList<Fragment>();
        neighborFragment = new NeighborhoodDynamicFragment();
        friendFragment = new FriendDynamicFragment();
        // The order here sets the page indexes: 0 is nearby and 1 is friends. MyOnClickListener
        // and onPageSelected rely on this.
        fragmentsList.add(neighborFragment);
        fragmentsList.add(friendFragment);

        viewPager.setAdapter(new FragmentPageAdp(getChildFragmentManager(),
                                                fragmentsList));
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    public class MyOnPageChangeListener implements  ViewPager.OnPageChangeListener {
        /**
         * Same width formula as in initTabView. Both must stay in step or the cursor will drift
         * from the tab it marks.
         */
        int other_width = ScreenUtils.getScreenWidth(getActivity()) / 3;
        int with = (ScreenUtils.getScreenWidth(getActivity()) - other_width) / 2;

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Only indexes 0 and 1 change tab colours, matching the two pages.
            switch (arg0) {
                case 0:
                    tab_nearby.setTextColor(getResources().getColor(R.color.main_color));
                    tab_friend.setTextColor(getResources().getColor(R.color.black));
                    break;
                case 1:
                    tab_nearby.setTextColor(getResources().getColor(R.color.black));
                    tab_friend.setTextColor(getResources().getColor(R.color.main_color));
                    break;
            }
            // slide the cursor from the previous tab to the selected one
            Animation animation = new TranslateAnimation(with * currIndex, with * arg0, 0f, 0f);
            currIndex = arg0;
            // The view's real layout position never changes, so every later animation has to start
            // from with * currIndex rather than from 0.
            animation.setFillAfter(true);//True：动画结束后停留在最后一帧
            animation.setDuration(100);
            cursor.startAnimation(animation);
        }
    }

    class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int position) {
            index = position;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(index);
        }
    }

    public void initInfo() {
        // Only one homepage request runs at a time. afterAll clears the flag on both success and
        // error, so a later call can send again.
        if (!inProgress) {
            inProgress = true;
            String uid = SPUtils.getUid(mContext);
            RequestBody requestBody = new FormEncodingBuilder()
                                                  .add("token", Constants.TOKEN)
                                                  .add("uid", uid)
                                                  .build();
            Request request = new Request.Builder()
                                         .url(Constants.URL_SNS_TRENDS_HOMEPAGE)
                                         .post(requestBody)
                                         .build();
            Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<ArtHomePage>>() {
                @Override
                public void onSuccess(Headers headers, DataResp<ArtHomePage> resp) {
                    if (!resp.success()) {
                        Toast.makeText(mContext, resp.msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mArtHomePage = resp.data;

                    mHandler.sendEmptyMessage(LOADDATA_SUCCESS);

                }

                @Override
                public void onError(int code, Request request, Exception t) {
                    t.printStackTrace();
                }

                @Override
                protected void afterAll(boolean successful) {
                    inProgress = false;
                }
            });
        }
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
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * This is true only below API level 11.
     */
    public static final boolean NEED_RELAYOUT = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    private boolean inProgress;
    private int headerHeight;
    private boolean reLocation = false;
    private int headerTranslationDis;

    @SuppressWarnings("unused")
    public void onEventMainThread(CircleEvent event) {
        switch (event.getEventStatus()) {
            case 2:
            case 4:
                // An empty or missing count counts as "0". A non-numeric string makes
                // Integer.parseInt throw.
                String dongtai = mArtHomePage.trendsNum;
                if (dongtai == null || "".equals(dongtai)) {
                    dongtai = "0";
                }
                int count = 0;
                // A status of 1 removes one trend; any other status adds one.
                if (event.getDongtaiStatus() == 1) {
                    count = Integer.parseInt(dongtai) - 1;
                } else {
                    count = Integer.parseInt(dongtai) + 1;
                }
                mArtHomePage.trendsNum = "" + count;
                break;
            case 5:
                String focus_num = mArtHomePage.focusNum;
                if (focus_num == null || "".equals(focus_num)) {
                    focus_num = "0";
                }
                // The follow count only ever goes up here.
                int focusCount = Integer.parseInt(focus_num) + 1;
                mArtHomePage.focusNum = "" + focusCount;
                break;
            case 6:
                initInfo();
                break;
            case 12:
                iv_unread_msg.setVisibility(View.GONE);
                break;
        }
    }

    private int headerScrollSize = 0;
    private int headerTop = 0;

}
