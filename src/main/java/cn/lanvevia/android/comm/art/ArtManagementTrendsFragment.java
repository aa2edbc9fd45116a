/*
 * Shows a pull-to-refresh list of trends for one uid, fetched page by page from the
 * neighbour-trends endpoint along with the device's latitude and longitude. initView wires the
 * list and loads page 1, pull-down reloads page 1, and pull-up asks for mPage + 1; getDataFromNet
 * first waits for a location fix when none is cached. Each successful response replaces or extends
 * listItems and the parallel trendsList of ids, updates the unread-message badge and reports the
 * total count to an optional listener. CircleEvents from EventBus patch the like, forward, comment
 * and follow state in place by looking up an id in trendsList.
 */
package cn.lanvevia.android.comm.art;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.TrendsAdapter;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.base.YXLibConf;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.ArtTrendsResp;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.refreash.PullToRefreshBase;
import cn.lanvevia.android.comm.refreash.PullToRefreshListView;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ArtManagementTrendsFragment extends BaseFragment implements ScrollTabHolder {
    /**
     * TAG serves as the adapter's tag and the back-stack name, and it is the marker that
     * onEventMainThread uses to skip events carrying this tag.
     */
    public static String TAG = ArtManagementTrendsFragment.class.getSimpleName();
    private String uid;
    private List<ArtTrends> listItems;//listview数据
    private PullToRefreshListView listView;
    private TrendsAdapter adapter;
    private Location mLocation;
    ScrollTabHolder scrollTabHolder;
    private TrendsNumberUpdateInterface trendsNumberUpdateInterface;
    /**
     * Holds ids in the same order as listItems; onEventMainThread turns an id's index here into a
     * position in listItems, so both lists must always change together.
     */
    private List<String> trendsList = new ArrayList<>();
    private TextView tv_notify_number;
    /**
     * Total count parsed from dataNum in the last successful response, passed on to
     * trendsNumberUpdateInterface.
     */
    private int dataNumber;
    private Handler handler;


    /**
     * The framework recreates fragments through a public no-argument constructor; callers use
     * newInstance so the uid travels in the arguments Bundle and survives recreation.
     */
    @Deprecated
    public ArtManagementTrendsFragment() {
    }


    public static ArtManagementTrendsFragment newInstance(String uid) {
        Bundle args = new Bundle();
        args.putString("UID", uid);
        ArtManagementTrendsFragment fragment = new ArtManagementTrendsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.art_fragment_management_trends;
    }

    /**
     * Last page that loaded successfully; it only advances in onSuccess, so a page that failed is
     * asked for again on the next pull-up.
     */
    private int mPage = 1;


    @Override
    protected void initView(View rootView) {
        // The uid comes from the "UID" argument set by newInstance, with the stored user's uid
        // from SPUtils as the fallback when it is absent.
        Bundle args = getArguments();
        if (args != null) {
            uid = getArguments().getString("UID");
        }
        if (uid == null) {
            uid = SPUtils.getUid(mContext);
        }


        tv_notify_number = (TextView) rootView.findViewById(R.id.tv_notify_number);
        tv_notify_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetWorkHelper.breakViewClick(v)) return;
                // Opening the unread-message screen hides the badge at once; the next successful
                // load shows it again if the server still reports unread messages.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(Constants.FULL_SCREEN_ID, new ArtUnreadMessageFragment())
                        .addToBackStack(TAG)
                        .commit();
                tv_notify_number.setVisibility(View.GONE);
            }
        });

        // Response handling posts its adapter updates through this main-looper handler.
        handler = new Handler(Looper.getMainLooper());
        listView = (PullToRefreshListView) rootView.findViewById(R.id.content_list);
        initEvents();

        adapter = new TrendsAdapter(getActivity(), TAG);
        adapter.setCurrentPage("");
        listItems = new ArrayList<>();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (NetWorkHelper.breakViewClick(view)) return;
                ArtTrends artTrends = adapter.getItem(position);
                showTrendsDetail(artTrends);
            }
        });

        mLocation = Location.getInstance();
        // The first load is started before EventBus registration, so CircleEvents posted earlier
        // are not received.
        getDataFromNet(1);
        EventBus.getDefault().register(this);
    }

    /**
     * Public so that a host can redirect the scroll callbacks; initEvents sets it to this
     * fragment, whose own onScroll and onHeaderScroll are empty.
     */
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.scrollTabHolder = scrollTabHolder;
    }

    private void initEvents() {
        setScrollTabHolder(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getDataFromNet(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, after pages 1 and 2 have loaded, mPage is 2 and page 3 is
                // requested.
                getDataFromNet(mPage + 1);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollTabHolder != null) {
                    scrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 0);
                }
            }
        });
        listView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
                // Header movement is forwarded only while istop is true, with pagePosition 0.
                if (scrollTabHolder != null && istop) {
                    scrollTabHolder.onHeaderScroll(isRefreashing, value, 0);
                }
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            // Closes any dialog the adapter is showing when the screen leaves the foreground.
            adapter.dismissDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made at the end of initView.
        EventBus.getDefault().unregister(this);
    }

    private void showTrendsDetail(ArtTrends artTrends) {
        // Opens the detail screen for the tapped item's uid, role and id in the full-screen
        // container, on the back stack so that Back returns here.
        ArtTrendsDetailFragment fragment = ArtTrendsDetailFragment.newInstance(artTrends.uid, artTrends.role, artTrends.id);
        getFragmentManager().beginTransaction().replace(YXLibConf.FULL_SCREEN_ID, fragment, TAG).addToBackStack(TAG).commit();
    }

    private void dealFrom(ArtTrends artTrends) {
    }


    /**
     * 获取动态数据
     *
     * @param page 页码，小于1时按1处理
     */
    private void getDataFromNet(int page) {
        // When breakRequest refuses, no callback will run, so the spinner is stopped here.
        if (NetWorkHelper.breakRequest()) {
            listView.onRefreshComplete();
            return;
        }
        // The clamp lets callers pass 0; the reload in onEventMainThread sets mPage to 0 and so
        // fetches page 1.
        if (page < 1) {
            page = 1;
        }
        final int nextPage = page;

        String uid = this.uid;
        // Without a fix yet, the page loads once the location callback delivers one.
        BDLocation bdLocation = Location.getInstance().getLocation();
        if (bdLocation == null) {
            // The listener retries with the same page, and the refresh indicator keeps spinning
            // until that retried request ends.
            Location.getInstance().getLocation(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    getDataFromNet(nextPage);
                }
            });
            return;
        }


        // The form sends the page being requested, not mPage, because mPage only moves once this
        // page arrives.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("isType", "2")
                .add("page", String.valueOf(nextPage))
                .add("x", String.valueOf(bdLocation.getLatitude()))//纬度
                .add("y", String.valueOf(bdLocation.getLongitude()))//经度
                .build();
        Request request = new Request.Builder()
                .post(requestBody)
                .url(Constants.URL_SNS_NEIGHBOUR_TRENDS)
                .build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<ArtTrendsResp>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<ArtTrendsResp> resp) {
                // On failure the server message is toasted, and the list, the page and the badge
                // stay as they were.
                if (!resp.success()) {
                    Toast.makeText(mContext, resp.msg, Toast.LENGTH_SHORT).show();
                } else {
                    // For example, "3" shows the badge with that count and the new-message suffix,
                    // while null or "0" hides it.
                    if (resp.data.unreadMessageNum != null && Integer.parseInt(resp.data.unreadMessageNum) > 0) {
                        tv_notify_number.setText(resp.data.unreadMessageNum + "条新消息");
                        tv_notify_number.setVisibility(View.VISIBLE);
                    } else {
                        tv_notify_number.setVisibility(View.GONE);
                    }
                    // dataNum has to be a numeric string, since Integer.parseInt throws on
                    // anything else.
                    dataNumber = Integer.parseInt(resp.data.dataNum);
                    if (trendsNumberUpdateInterface != null) {
                        trendsNumberUpdateInterface.updateTrendsNumber(dataNumber);
                    }
                    mPage = nextPage;
                    // Page 1 replaces both lists and any later page appends to both, which keeps
                    // trendsList index-aligned with listItems; reloading after three pages drops
                    // pages 2 and 3.
                    if (nextPage > 1) {
                        listItems.addAll(resp.data.list);
                        trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(resp.data.list));
                    } else {
                        listItems.clear();
                        adapter.notifyDataSetChanged();
                        listItems.addAll(resp.data.list);
                        trendsList.clear();
                        trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(resp.data.list));
                    }

                    String msg = resp.msg;
                    // The adapter gets the list and redraws in a task posted to the main looper,
                    // not directly in the callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setData(listItems);
                            adapter.notifyDataSetChanged();
                        }
                    }, 0);

                }
            }

            @Override
            public void onError(int errorCode, Request request, Exception e) {
                e.printStackTrace();
            }

            @Override
            protected void afterAll(boolean successful) {
                // Stops the pull-to-refresh indicator once the call is over.
                listView.onRefreshComplete();
            }
        });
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

    public interface TrendsNumberUpdateInterface {
        public void updateTrendsNumber(int num);
    }

    public void setTrendsNumberUpdateInterface(TrendsNumberUpdateInterface trendsNumberUpdateInterface) {
        this.trendsNumberUpdateInterface = trendsNumberUpdateInterface;
    }

    @Override
    public void adjustScroll(int scrollHeight) {

        // Puts list row 2 scrollHeight pixels below the top, except that a zero height is ignored
        // once row 2 or a later row is first visible; scrollHeight 0 with row 5 first leaves the
        // list alone, while 150 places row 2 150 pixels down.
        if (scrollHeight == 0 && listView.getRefreshableView().getFirstVisiblePosition() >= 2) {
            return;
        }
        listView.getRefreshableView().setSelectionFromTop(2, scrollHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {

    }


    @Override
    public void onHeaderScroll(boolean isRefreashing, int value, int pagePosition) {

    }

    public void onEventMainThread(CircleEvent event) {
        if (TAG.equals(event.getTag())) {
            return;
        }
        // Each case finds the trend's index in trendsList and uses that same index in listItems;
        // an id that is not in the list is ignored, except that the forward case still inserts the
        // new trend.
        switch (event.getEventStatus()) {
            case 1: //点赞
                String trendsId1 = event.getTrendsID();
                if (trendsList.contains(trendsId1)) {
                    int pos = trendsList.indexOf(trendsId1);
                    listItems.get(pos).zanNum = event.getZanNum();
                    listItems.get(pos).zanState = event.getZanState();
                    adapter.notifyDataSetChanged();
                }
                break;
            case 2: //转发
                // A forward needs the new trend itself; without it nothing changes, not even the
                // original's count.
                ArtTrends artTrends = event.getData();
                if (artTrends == null) {
                    return;
                }
                String trendsId2 = event.getTrendsID();
                if (trendsList.contains(trendsId2)) {
                    int pos = trendsList.indexOf(trendsId2);
                    listItems.get(pos).assignNum = event.getAssignNum();
                }
                // The forwarded trend goes to the top of both lists even when the original is
                // absent, which keeps their indexes aligned.
                listItems.add(0, artTrends);
                trendsList.add(0, artTrends.id);
                adapter.notifyDataSetChanged();
                break;
            case 3: //评论
                String trendsId3 = event.getTrendsID();
                if (trendsList.contains(trendsId3)) {
                    int pos = trendsList.indexOf(trendsId3);
                    listItems.get(pos).commentNum = event.getCommentNum();
                    adapter.notifyDataSetChanged();
                }
                break;
            case 4: //重新加载第一页
                // getDataFromNet clamps 0 to page 1, so this is a full reload that replaces both
                // lists on success.
                mPage = 0;
                getDataFromNet(mPage);

                break;
            case 5: //关注
                String trendsId = event.getTrendsID();
                if (trendsList.contains(trendsId)) {
                    int pos = trendsList.indexOf(trendsId);
                    listItems.get(pos).focusState = event.getFocusState();
                    adapter.notifyDataSetChanged();
                }
            default:
                break;
        }

    }
}
