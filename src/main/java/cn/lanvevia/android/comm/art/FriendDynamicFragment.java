/*
 * Shows a pull-to-refresh list of nearby trends, loaded page by page from the server using the
 * device's latitude and longitude. The view is built once and then reused. On that first build the
 * list gets listeners and a spacer header, a location is read or awaited, and page 1 is loaded.
 * listViewLoadData posts a form request, fills listItems and trendsList from the response, and
 * hands the rows to the adapter through a main-looper handler; afterAll then stops the refresh
 * indicator. Scroll and header-scroll events go to scrollTabHolder so a shared header can follow
 * the list, and EventBus CircleEvents from other screens patch row counts or trigger a reload.
 */
package cn.lanvevia.android.comm.art;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.PageAdapterTab;
import cn.lanvevia.android.comm.adapter.TrendsAdapter;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.ArtTrendsResp;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.refreash.PullToRefreshBase;
import cn.lanvevia.android.comm.refreash.PullToRefreshListView;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.L;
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

public class FriendDynamicFragment extends ScrollTabHolderFragment {

    /**
     * Passed to the adapter and set as the tag of every CircleEvent this fragment posts; incoming
     * events with this tag are skipped, so the fragment does not react to its own posts.
     */
    private static final String TAG = "FriendDynamicFragment";
    private View rootView;
    private View placeHolderView;
    private PullToRefreshListView listView;
    private TrendsAdapter adapter;
    /**
     * The event handler looks up a position in trendsList and uses it to pick the row in
     * listItems, so the two lists are filled and cleared together in listViewLoadData.
     */
    private List<ArtTrends> listItems;
    /**
     * Last page that loaded successfully. Pull-up asks for mPage + 1, and mPage changes only on a
     * successful response, so a failed load asks for the same page again next time.
     */
    protected int mPage = 1;
    private ArtTrendsResp artTrendsResp;
    private Handler handler;

    private List<String> trendsList = new ArrayList<>();

    /**
     * Last known coordinates, reused by pull-down, pull-up and event reloads; they stay 0.0 until
     * a location is read.
     */
    private Double Latitude = 0.0;
    private Double Longitude = 0.0;

    public FriendDynamicFragment() {
        // This id is passed with every scrollTabHolder callback so the holder can tell which tab
        // is scrolling.
        setFragmentId(PageAdapterTab.PAGE_TAB2.fragmentId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so events also arrive while the view is
        // detached.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view is inflated once per fragment instance. On later calls it is first
        // detached from its old parent, because Android lets a view have only one parent and
        // adding it again would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.page_tab_fragment_layout, container, false);
            findViews();
            initListView();
        } else {
            ViewGroup vg = (ViewGroup) rootView.getParent();
            if (vg != null) {
                vg.removeView(rootView);
            }
        }
        return rootView;
    }

    @SuppressLint("InflateParams")
    private void findViews() {
        // Bound to the main looper so that the network callback can post adapter updates onto the
        // UI thread.
        handler = new Handler(Looper.getMainLooper());
        listView = (PullToRefreshListView) rootView.findViewById(R.id.page_tab_listview);
        adapter = new TrendsAdapter(getActivity(), TAG);
        adapter.setCurrentPage("");
        // Starts empty; the adapter receives it through setData only after the first successful
        // load.
        listItems = new ArrayList<>();
        listView.setAdapter(adapter);
    }

    //获取数据
    private void initListView() {

        setListViewListener();
        listViewAddHeader();

        // A cached location lets page 1 load at once; otherwise the load waits until the location
        // listener fires.
        BDLocation location = Location.getInstance().getLocation();
        if (location == null) {
            Location.getInstance().getLocation(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    // Stored so that later refreshes reuse the same coordinates.
                    Latitude = bdLocation.getLatitude();
                    Longitude = bdLocation.getLongitude();
                    listViewLoadData(bdLocation.getLatitude(),
                            bdLocation.getLongitude(),
                            1);
                }
            });
        } else {
            Latitude = location.getLatitude();
            Longitude = location.getLongitude();
            listViewLoadData(location.getLatitude(), location.getLongitude(), 1);
        }
    }
    private void listViewAddHeader() {
        // A blank spacer row as tall as max_header_height, so the first trend begins below the
        // overlaid tab header; adjustScroll and getScrollY treat list positions 0 and 1 as rows
        // that are not trends.
        placeHolderView = new LinearLayout(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.max_header_height)
        );
        placeHolderView.setLayoutParams(params);
        listView.getRefreshableView().addHeaderView(placeHolderView);
    }

    private void setListViewListener() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // When breakRequest returns true, the refresh is ended at once and no request is
                // sent.
                if (NetWorkHelper.breakRequest()) {
                    listView.onRefreshComplete();
                } else {
                    // Reloads page 1, then posts two CircleEvents with statuses 12 and 6 under
                    // this fragment's tag; this fragment ignores them because of the tag check.
                    listViewLoadData(Latitude, Longitude, 1);
                    CircleEvent circleEvent = new CircleEvent(
                            6, FriendDynamicFragment.TAG);
                    CircleEvent flashhead = new CircleEvent(
                            12, FriendDynamicFragment.TAG);
                    EventBus.getDefault().post(flashhead);
                    EventBus.getDefault().post(circleEvent);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (NetWorkHelper.breakRequest()) {
                    listView.onRefreshComplete();
                } else {
                    // Requests the page after the last one that loaded, e.g. mPage 3 asks for page
                    // 4.
                    listViewLoadData(Latitude, Longitude, mPage + 1);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // scrollTabHolder may be null, and then scroll events are dropped.
                if (scrollTabHolder != null)
                    scrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentId());
            }
        });

        listView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {

            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
                // Header scroll is forwarded only while istop is true.
                if (scrollTabHolder != null && istop)
                    scrollTabHolder.onHeaderScroll(isRefreashing, value, getFragmentId());
            }
        });
    }

    /**
     * Page 1 replaces the current rows and any higher page is appended; mPage takes the new page
     * number only when the server reports success.
     */
    protected void listViewLoadData(Double latitude, Double longitude, final int page) {
        final String uid = SPUtils.getUid(getActivity());
        L.d("x---" + latitude);
        L.d("Y---" + longitude);
        // Latitude goes in field "x" and longitude in "y", written as Double strings such as
        // "0.0".
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("page", String.valueOf(page))
                .add("isType", "1")
                .add("x", "" + latitude)
                .add("y", "" + longitude)
                .build();
        Request request = new Request.Builder().url(Constants.URL_SNS_NEIGHBOUR_TRENDS)
                .post(requestBody)
                .build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<ArtTrendsResp>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<ArtTrendsResp> resp) {
                // Nothing to show once the home has been closed (e.g. its activity finished).
                if (getActivity() == null) return;
                // On a server-reported failure, resp.msg is shown as a toast and the lists and
                // mPage stay unchanged.
                if (!resp.success()) {
                    Toast.makeText(FriendDynamicFragment.this.getActivity(), resp.msg, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                mPage = page;
                // Page 2 and above are appended to both lists. Page 1 clears both first and
                // notifies the adapter while the list is empty, then refills it.
                if (page > 1) {
                    listItems.addAll(resp.data.list);
                    trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(resp.data.list));
                } else {
                    listItems.clear();
                    adapter.notifyDataSetChanged();
                    listItems.addAll(resp.data.list);
                    trendsList.clear();
                    trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(resp.data.list));
                }

                final String msg = resp.msg;

                // Zero delay still queues the Runnable on the main looper, so setData and
                // notifyDataSetChanged run on the UI thread.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        adapter.setData(listItems);
                        adapter.notifyDataSetChanged();
                    }
                }, 0);
            }

            // Errors are not reported to the user; afterAll still runs and ends the refresh.
            @Override
            public void onError(int code, Request request, Exception e) {
            }

            @Override
            protected void afterAll(boolean successful) {
                // Runs whether or not the request succeeded, so the pull indicator is cleared
                // either way.
                stopRefresh();
            }

        });
    }

    /**
     * Aligns this list with the shared header's scroll height by placing list position 2 that many
     * pixels from the top, e.g. 120 puts it 120 px down. A height of 0 leaves the list alone when
     * it is already scrolled to position 2 or further.
     */
    @Override
    public void adjustScroll(int scrollHeight) {
        if (scrollHeight == 0 && listView.getRefreshableView().getFirstVisiblePosition() >= 2) {
            return;
        }

        listView.getRefreshableView().setSelectionFromTop(2, scrollHeight);
    }

    /**
     * Estimates the list's vertical scroll offset. For first visible positions 0 or 1 it is minus
     * the first child's top. Beyond that, it adds (position − 2) × child height + 683; e.g.
     * position 4, top −30, height 200 gives 30 + 400 + 683 = 1113.
     */
    public int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        // An empty list has no first child, so 0 is returned.
        if (c == null) {
            return 0;
        } else {
            int firstVisiblePosition = view.getFirstVisiblePosition();
            int top = c.getTop();


            if (firstVisiblePosition == 0) {
                top = -top;
            } else if (firstVisiblePosition == 1) {
                top = -top;
            } else {
                top = -top + (firstVisiblePosition - 2) * c.getHeight() + 683;

            }
            return top;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Called only if the adapter exists, since onPause can run before findViews has
            // created it.
            adapter.dismissDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void updateListView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void stopRefresh() {
        listView.onRefreshComplete();
    }

    /**
     * Events from other screens update counts on the matching row, found by its index in
     * trendsList. Case 1 updates likes, case 2 updates assignNum when the event carries data, case
     * 3 updates comments, and case 5 reloads from page 1. Page 1 is not above 1, so it replaces
     * the list.
     */
    public void onEventMainThread(CircleEvent event) {
        // Events whose tag equals TAG came from this fragment and are skipped.
        if (!TAG.equals(event.getTag())) {
            int pos;
            String trend_id;
            switch (event.getEventStatus()) {
                case 1:
                    trend_id = event.getTrendsID();
                    // contains guards indexOf against −1; the resulting position is then used on
                    // listItems.
                    if (trendsList.contains(trend_id)) {
                        pos = trendsList.indexOf(trend_id);
                        listItems.get(pos).zanNum = event.getZanNum();
                        listItems.get(pos).zanState = event.getZanState();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if (event.getData() != null) {
                        trend_id = event.getTrendsID();
                        if (trendsList.contains(trend_id)) {
                            pos = trendsList.indexOf(trend_id);
                            listItems.get(pos).assignNum = event.getAssignNum();
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    trend_id = event.getTrendsID();
                    if (trendsList.contains(trend_id)) {
                        pos = trendsList.indexOf(trend_id);
                        listItems.get(pos).commentNum = event.getCommentNum();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 5:
                    // Resets mPage before reloading, so the next pull-up asks for page 2.
                    mPage = 1;
                    listViewLoadData(Latitude, Longitude, mPage);
                    break;
            }
        }
    }
}
