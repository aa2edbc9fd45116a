package cn.lanvevia.android.comm.art;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.TrendsAdapter;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.ArtHomePage;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.ArtTrendsResp;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户主页: the header of one user (URL_SNS_TRENDS_HOMEPAGE for that uid: head image, nickname,
 * trend / follow / fans counts) above that user's trends (URL_SNS_NEIGHBOUR_TRENDS, isType "2"),
 * pulled down for page 1 and up for the next page. Rows are TrendsAdapter rows with this TAG, so
 * they show the distance and no follow or delete button.
 */
public class ArtUserHomeFragment extends BaseFragment {
    public static String TAG = ArtUserHomeFragment.class.getSimpleName();

    private String uid;
    private String role;

    private ImageView iv_art_user_head;
    private TextView tv_trends_number;
    private TextView tv_info_line1;
    private TextView tv_info_line2;
    private TextView tv_info_line3;
    private SwipyRefreshLayout swipyRefreshLayout;
    private ListView listView;
    private TrendsAdapter adapter;
    private List<ArtTrends> listItems = new ArrayList<>();

    /** Last page that loaded; a pull up asks for the one after it. */
    private int mPage = 1;
    private Double latitude = 0.0;
    private Double longitude = 0.0;

    /**
     * @param uid  the user whose page this is
     * @param role the user's role ("1" student, "2" teacher, else organisation), for the head image
     *             placeholder
     */
    public static ArtUserHomeFragment newInstance(String uid, String role) {
        Bundle args = new Bundle();
        args.putString("UID", uid);
        args.putString("ROLE", role);
        ArtUserHomeFragment fragment = new ArtUserHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.art_fragment_user_home;
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return "个人主页";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        uid = getArguments().getString("UID");
        role = getArguments().getString("ROLE");

        iv_art_user_head = (ImageView) rootView.findViewById(R.id.iv_art_user_head);
        tv_trends_number = (TextView) rootView.findViewById(R.id.tv_art_user_home_artends_number);
        tv_info_line1 = (TextView) rootView.findViewById(R.id.tv_art_user_home_info_line1);
        tv_info_line2 = (TextView) rootView.findViewById(R.id.tv_art_user_home_info_line2);
        tv_info_line3 = (TextView) rootView.findViewById(R.id.tv_art_user_home_info_line3);
        showHeadImage(null);

        swipyRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyRefreshLayout);
        listView = (ListView) rootView.findViewById(R.id.listview);
        adapter = new TrendsAdapter(getActivity(), TAG);
        adapter.setCurrentPage("");
        adapter.setData(listItems);
        listView.setAdapter(adapter);

        swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if (NetWorkHelper.breakRequest()) {
                    swipyRefreshLayout.setRefreshing(false);
                    return;
                }
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    getHomePage();
                    getTrends(1);
                } else {
                    getTrends(mPage + 1);
                }
            }
        });

        getHomePage();
        // The trends request sends the position, so the first page waits for a fix when there is
        // none yet.
        BDLocation location = Location.getInstance().getLocation();
        if (location == null) {
            Location.getInstance().getLocation(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    latitude = bdLocation.getLatitude();
                    longitude = bdLocation.getLongitude();
                    getTrends(1);
                }
            });
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            getTrends(1);
        }
        swipyRefreshLayout.setRefreshing(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.dismissDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /** The header: URL_SNS_TRENDS_HOMEPAGE for this user. */
    private void getHomePage() {
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .build();
        Request request = new Request.Builder()
                .url(Constants.URL_SNS_TRENDS_HOMEPAGE)
                .post(requestBody)
                .build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<UserHomePage>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<UserHomePage> resp) {
                if (!resp.success()) {
                    Toast.makeText(mContext, resp.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                UserHomePage page = resp.data;
                showHeadImage(page.headimg);
                tv_info_line1.setText(page.nickname);
                tv_trends_number.setText("动态 " + count(page.trendsNum));
                tv_info_line2.setText("关注 " + count(page.focusNum));
                tv_info_line3.setText("粉丝 " + count(page.fansNum));
            }

            @Override
            public void onError(int code, Request request, Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static String count(String num) {
        return TextUtils.isEmpty(num) ? "0" : num;
    }

    /** The head image, or the placeholder of the user's role while there is none. */
    private void showHeadImage(String headimg) {
        int placeholder;
        if ("1".equals(role)) {
            placeholder = R.drawable.placeholder_stu_man;
        } else if ("2".equals(role)) {
            placeholder = R.drawable.placeholder_tea_man;
        } else {
            placeholder = R.drawable.art_placeholder;
        }
        if (TextUtils.isEmpty(headimg)) {
            Picasso.with(mContext).load(placeholder).into(iv_art_user_head);
        } else {
            Picasso.with(mContext)
                    .load(headimg)
                    .resizeDimen(R.dimen.art_user_home_head_size, R.dimen.art_user_home_head_size)
                    .centerCrop()
                    .placeholder(placeholder)
                    .error(placeholder)
                    .into(iv_art_user_head);
        }
    }

    /**
     * The user's trends (isType "2" with this uid), seen by the signed-in user (myUid). Page 1
     * replaces the list, later pages append; mPage moves only on success.
     */
    private void getTrends(final int page) {
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("myUid", SPUtils.getUid(mContext))
                .add("page", String.valueOf(page))
                .add("isType", "2")
                .add("x", "" + latitude)
                .add("y", "" + longitude)
                .build();
        Request request = new Request.Builder()
                .url(Constants.URL_SNS_NEIGHBOUR_TRENDS)
                .post(requestBody)
                .build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<ArtTrendsResp>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<ArtTrendsResp> resp) {
                if (!resp.success()) {
                    Toast.makeText(mContext, resp.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                mPage = page;
                if (page <= 1) {
                    listItems.clear();
                }
                listItems.addAll(resp.data.list);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, Request request, Exception e) {
                e.printStackTrace();
            }

            @Override
            protected void afterAll(boolean successful) {
                swipyRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Likes (1) and comment counts (3) changed on other screens, e.g. the detail page of a row,
     * are copied into the matching rows.
     */
    public void onEventMainThread(CircleEvent event) {
        if (TAG.equals(event.getTag())) {
            return;
        }
        for (ArtTrends trends : listItems) {
            if (trends.id == null || !trends.id.equals(event.getTrendsID())) {
                continue;
            }
            if (event.getEventStatus() == 1) {
                trends.zanNum = event.getZanNum();
                trends.zanState = event.getZanState();
            } else if (event.getEventStatus() == 3) {
                trends.commentNum = event.getCommentNum();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /** The home page of one user: the counts of ArtHomePage and who the user is. */
    public static class UserHomePage extends ArtHomePage {
        public String nickname;
        public String headimg;
        public String fansNum;
    }
}
