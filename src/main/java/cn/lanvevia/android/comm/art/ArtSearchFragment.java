/*
 * Searches trends by a typed query near the device's location and shows the hits in a
 * pull-to-refresh list. The search button and pull-down set the field curPage to 0 and request a
 * first page, pull-up requests curPage + 1, and getDataFromNet first waits for a location fix when
 * no latitude is known. Responses reach a Handler as LOAD_DATA messages, where the field curPage
 * decides between replacing the list, appending to it and showing an empty row, and where curPage
 * is advanced.
 */
package cn.lanvevia.android.comm.art;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.adapter.TrendsAdapter;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.ArtTrends;
import cn.lanvevia.android.comm.bean.ArtTrendsResp;
import cn.lanvevia.android.comm.refreash.PullToRefreshBase;
import cn.lanvevia.android.comm.refreash.PullToRefreshListView;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtSearchFragment extends BaseFragment implements ScrollTabHolder {
    private static final String TAG = ArtSearchFragment.class.getSimpleName();
    private Button searchBtn;
    private EditText conEditTxt;
    private PullToRefreshListView artListView;
    private List<ArtTrends> listItems;//listview数据
    private TrendsAdapter adapter;
    private List<String> trendsList = new ArrayList<>(); //列表中显示的动态id

    protected ScrollTabHolder scrollTabHolder;

    /**
     * Kept as strings for the form; both stay null until a fix is known, either in initView or in
     * getDataFromNet's location callback.
     */
    private String latitude, longitude;
    /**
     * Last non-empty query from the search button; pull-down and pull-up do nothing while it is
     * null or empty.
     */
    private String curCon;

    /**
     * Read by the handler: 0 means the next result replaces the list, and otherwise it is the last
     * page loaded.
     */
    private int curPage;
    private static final int LOAD_DATA = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_art_search;
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return "艺术圈";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }


    @Override
    protected void initView(View rootView) {
        searchBtn = (Button) rootView.findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭键盘
                KeyBoardUtils.closeKeyboard(conEditTxt);
                if (NetWorkHelper.breakViewClick(v)) return;
                curCon = conEditTxt.getText().toString().trim();
                // trim() never returns null, so only the empty check matters. The button loads
                // page 1 as a fresh result: the handler treats curPage 0 as one.
                if (curCon != null && !"".equals(curCon)) {
                    curPage = 0;
                    getDataFromNet(latitude, longitude, curCon, 1);
                }
            }
        });

        conEditTxt = (EditText) rootView.findViewById(R.id.edit_condition);
        artListView = (PullToRefreshListView) rootView.findViewById(R.id.content_list);
        adapter = new TrendsAdapter(getActivity(), TAG);
        adapter.setCurrentPage("");
        listItems = new ArrayList<>();
        artListView.setAdapter(adapter);

        // With no location fix yet, latitude and longitude stay null until getDataFromNet waits
        // for one.
        BDLocation bdLocation = Location.getInstance().getLocation();
        if (bdLocation != null) {
            latitude = "" + bdLocation.getLatitude();
            longitude = "" + bdLocation.getLongitude();
        }

        initListView();

        // Losing focus also hides the keyboard.
        conEditTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    KeyBoardUtils.closeKeyboard(conEditTxt);
                }
            }
        });
    }

    private void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.scrollTabHolder = scrollTabHolder;
    }

    private void initListView() {
        setScrollTabHolder(this);
        artListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (null != curCon && !"".equals(curCon)) {
                    // Pull-down asks for page 0 and resets curPage after the call; the response is
                    // handled later through the handler, so it still sees 0 and replaces the list.
                    getDataFromNet(latitude, longitude, curCon, 0);
                    curPage = 0;
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (null != curCon && !"".equals(curCon)) {
                    // With curPage at 2, page 3 is requested; curPage becomes 3 only once the
                    // handler appends a non-empty page, so an empty or failed page is asked for
                    // again.
                    getDataFromNet(latitude, longitude, curCon, curPage + 1);
                }
            }
        });
        artListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollTabHolder != null) {
                    // Forwards list scrolling to the holder with pagePosition 0.
                    scrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, 0);
                }
            }
        });
        artListView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
                if (scrollTabHolder != null && istop) {
                    scrollTabHolder.onHeaderScroll(isRefreashing, value, 0);
                }
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();

        if (adapter != null) {
            // Closes any dialog the adapter is showing when the screen is paused.
            adapter.dismissDialog();
        }
    }

    /**
     * 获取动态数据
     *
     * @param latStr  纬度坐标
     * @param logStr  经度坐标
     * @param con     查询条件
     * @param curPage 页码
     */
    protected void getDataFromNet(String latStr, String logStr, final String con, final int curPage) {

        // Within this method curPage is the parameter, the page to send, and it shadows the field
        // that the handler reads.
        if (NetWorkHelper.breakRequest()) {
            artListView.onRefreshComplete();
            return;
        }
        // Only latStr is checked; the location callback stores both coordinates in the fields and
        // then retries with the same query and page, so later calls reuse them.
        if (latStr == null) {
            Location.getInstance().getLocation(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    latitude = "" + bdLocation.getLatitude();
                    longitude = "" + bdLocation.getLongitude();
                    getDataFromNet(latitude, longitude, con, curPage);
                }
            });
            return;
        }
        // The uid is read from preferences under "UID", falling back to "0" when nothing is
        // stored.
        String uid = (String) SPUtils.get(getContext(), "UID", "0");

        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", uid)
                .add("page", String.valueOf(curPage))
                .add("isType", "0")
                .add("x", latStr)
                .add("y", logStr)
                .add("query", con)
                .build();
        Request request = new Request.Builder()
                .url(Constants.URL_SNS_NEIGHBOUR_TRENDS).post(requestBody)
                .build();
        Map<String, String> map = new HashMap<>();
        map.put("token", Constants.TOKEN);
        map.put("uid", uid);
        map.put("page", String.valueOf(curPage));
        map.put("isType", "0");
        map.put("x", latStr);
        map.put("y", logStr);
        map.put("query", con);

        // The response is not handled here but sent on as a LOAD_DATA message, so the list changes
        // run on the handler's thread.
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<ArtTrendsResp>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<ArtTrendsResp> resp) {
                Message msg = handler.obtainMessage();
                msg.what = LOAD_DATA;
                msg.obj = resp;
                msg.sendToTarget();
            }

            @Override
            public void onError(int errorCode, Request request, Exception e) {
            }

            @Override
            protected void afterAll(boolean successful) {
                // Stops the refresh indicator when the call is over, including after the empty
                // onError.
                artListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Places row 2 scrollHeight pixels from the top, unless the height is 0 and row 2 or a
        // later row is already first visible.
        if (scrollHeight == 0 && artListView.getRefreshableView().getFirstVisiblePosition() >= 2) {
            return;
        }
        artListView.getRefreshableView().setSelectionFromTop(2, scrollHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {

    }

    @Override
    public void onHeaderScroll(boolean isRefreashing, int value, int pagePosition) {

    }

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs this fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_DATA:
                    DataResp<ArtTrendsResp> result = (DataResp<ArtTrendsResp>) msg.obj;

                    // A failed response only matters for a fresh search: with curPage 0 the list
                    // shows a "暂无更多" empty row, while a failed later page changes nothing.
                    if (!result.success()) {
                        if (curPage == 0) {
                            //deal with empty data
                            ArtApiUtil.noEmptyRec(getContext(), artListView, "暂无更多");
                        }

                    } else if (curPage == 0) {//刷新操作
                        // A non-empty first page replaces listItems and trendsList together and
                        // sets curPage to 1, so the next pull-up asks for page 2.
                        if (result.data.list != null && result.data.list.size() > 0) {
                            listItems.clear();
                            listItems.addAll(result.data.list);
                            // back in place of a "暂无更多" row that an earlier search left
                            artListView.setAdapter(adapter);
                            adapter.setData(listItems);
                            trendsList.clear();
                            trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(result.data.list));
                            curPage = 1;
                        } else {
                            //deal with empty data
                            ArtApiUtil.noEmptyRec(getContext(), artListView, "暂无更多");
                        }
                    } else {
                        // A later page is appended only when it is non-empty; curPage 1 becomes 2
                        // after the second page arrives, while an empty page leaves curPage
                        // unchanged.
                        if (result.data.list != null && result.data.list.size() > 0) {
                            listItems.addAll(result.data.list);
                            trendsList.addAll(ArtApiUtil.getInstance().addTrendsIDList(result.data.list));
                            adapter.notifyDataSetChanged();
                            curPage++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
