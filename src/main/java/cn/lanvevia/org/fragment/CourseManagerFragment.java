/*
 * Shows an organization's course list with pull-to-refresh paging, a description line and a banner
 * that leads to principal authentication. updateDate posts a page number to the course list URL
 * and either replaces the adapter data for page 1 or appends it for later pages. A page-1 load
 * also calls updateStatus, which shows the banner unless the audit state is "3". onResume starts
 * the first load while response is null, and a RefreshEvent either reloads at once or clears
 * response so the next onResume reloads. Clicks open the add-course or authentication screens in
 * place of the activity's content.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.AuthorStatePic;
import cn.lanvevia.org.bean.CourseResponse;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.ResponseData;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

/**
 * 机构课程列表
 */
public class CourseManagerFragment extends Fragment implements View.OnClickListener{
    ListView listView;
    TextView tv_description;
    /**
     * Last parsed list response; null means nothing has been loaded, and onResume uses that to
     * decide whether to load page 1.
     */
    DataResp<ResponseData<CourseResponse>> response;
    CourseResponseAdapter adapter;
    View view;
    private SwipyRefreshLayout mSwipeLayout;
    /**
     * Last page that returned items; a bottom pull requests page + 1, and an empty result resets
     * it to 1.
     */
    private int page = 1;
    Handler mHandler;
    /**
     * True while a list request is in flight; set in updateDate and cleared in afterAll.
     */
    private boolean flag = false;
    @Override
    public void onAttach(Activity activity) {
        mHandler = new Handler();
        // Built on attach, so it exists before onCreateView hands it to the list view.
        adapter = new CourseResponseAdapter(activity,getFragmentManager());
        super.onAttach(activity);
    }


    /**
     * A pages value of 1 or less replaces the list and also refreshes the auth status, and a
     * larger value appends.
     */
    private void updateDate(int pages){
        // When requests are blocked, the spinner is stopped and nothing is sent; flag is left
        // untouched.
        if (NetWorkHelper.breakRequest()){
            mSwipeLayout.setRefreshing(false);
            return;
        }
        // A second call while one request is pending is dropped, and its spinner is stopped only
        // when the pending request finishes.
        if (flag) return;
        flag = true;
        RequestBody requestBody = new FormEncodingBuilder().add("id",SPUtils.getUid(YXApplication.getAppContext())).add("token", CompressUrl.getToken()).add("page",pages+"").build();
        Request request = new Request.Builder().url(CompressUrl.getCourseListUrl()).post(requestBody).build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<ResponseData<CourseResponse>>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<ResponseData<CourseResponse>> responseDataDataResp) {
                // Stored even when success() is false, so a failed result still counts as loaded
                // and onResume will not retry it.
                response = responseDataDataResp;
                if (responseDataDataResp.success()){
                    tv_description.setText(response.data.desc);
                    if (response.data.list.size() > 0) {
                        // 翻页动作
                        if (pages > 1) adapter.addDataSet(response.data.list);
                        else adapter.setDataSet(response.data.list);
                        // For example, if page 2 returns items, they are appended, page becomes 2,
                        // and BOTH lets the next bottom pull ask for page 3.
                        page = pages;
                        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                    }
                    else {
                        // Also reached when page 1 itself is empty; only top pulls are then
                        // allowed, and the next load starts again from page 1.
                        cn.lanvevia.org.util.T.showShort(YXApplication.getAppContext(), "没有更多数据了");
                        mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                        page = 1;
                    }
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {

            }

            @Override
            protected void afterAll(boolean successful) {
                super.afterAll(successful);
                // Releasing flag here lets the next pull start a request, and the spinner stops
                // whatever the outcome.
                flag = false;
                mSwipeLayout.setRefreshing(false);
            }
        });

        // The first page's loads refresh the status.
        if (pages <= 1) updateStatus();
    }

    /**
     * A success with state "3" stores FUZERENZHENG true and hides the banner, while any other
     * state stores false and shows it; failed or errored responses change nothing.
     */
    private void updateStatus() {
        RequestBody body = new FormEncodingBuilder().add("token", CompressUrl.getToken())
                .add("uid", SPUtils.getUid(YXApplication.getAppContext())).add("type", "11").build();
        Request request = new Request.Builder().post(body).url(CompressUrl.getAuthAuditUrl()).build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<AuthorStatePic>>() {
            @Override
            public void onSuccess(Headers headers,DataResp<AuthorStatePic> authorStatePicDataResp) {
                if (authorStatePicDataResp.success()) {
                    if ("3".equals(authorStatePicDataResp.data.state)) {
                        SPUtils.put(YXApplication.getAppContext(), "FUZERENZHENG", true);
                        showAuthorNotifyText(false);
                    } else {
                        SPUtils.put(YXApplication.getAppContext(), "FUZERENZHENG", false);
                        showAuthorNotifyText(true);
                    }
                }
            }
            @Override
            public void onError(int i, Request request, Exception e) {

            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Any saved course_id is cleared on every resume.
        if (SPUtils.contains(YXApplication.getAppContext(), "course_id")) {
            SPUtils.remove(YXApplication.getAppContext(), "course_id");
        }
        // True on the first resume and after a RefreshEvent that arrived while not resumed; the
        // spinner is started here by hand and page 1 is loaded.
        if (response == null){
            mSwipeLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            mSwipeLayout.setRefreshing(true);
            updateDate(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_course_list, container, false);
            view.findViewById(R.id.vg_add_course).setOnClickListener(this);
            tv_description = (TextView) view.findViewById(R.id.tv_description);

            mSwipeLayout = (SwipyRefreshLayout) view.findViewById(R.id.sr_refresh);
            mSwipeLayout.setColorScheme(android.R.color.holo_green_dark,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            mSwipeLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh(SwipyRefreshLayoutDirection swipyRefreshLayoutDirection) {
                    // A top pull reloads page 1, and a bottom pull asks for the page after the
                    // last one that had items.
                    if (SwipyRefreshLayoutDirection.TOP == swipyRefreshLayoutDirection) updateDate(1);
                    else updateDate(page + 1);
                }
            });
            listView = (ListView) view.findViewById(R.id.lv_course_list);
            listView.setAdapter(adapter);
            // 设置列表项的点击事件
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                  // Opens editing for the tapped item unless breakViewClick reports true for the
                  // tapped row.
                  if (!NetWorkHelper.breakViewClick(arg1)) adapter.editInfo(adapter.getItem(arg2));
                }

            });
            // 跳转到负责人认证
            view.findViewById(R.id.vg_auth).setOnClickListener(this);
        } else {
            //从父视图中移除view
            ViewParent vp = view.getParent();
            if (null != vp) {
                ViewGroup vg = (ViewGroup) vp;
                vg.removeView(view);
            }
        }
        return view;
    }


    private void showAuthorNotifyText(boolean show) {
        // GONE rather than INVISIBLE, so the hidden banner takes no space.
        view.findViewById(R.id.vg_auth).setVisibility(show ? View.VISIBLE : View.GONE);
    }
    /**
     * 添加课程
     */
    private void onclickAddCourse() {
        Fragment fragment = AddCourseOneFragment.newInstance("CourseFragment");
        // Replaces the whole activity content and adds the change to the back stack, so Back
        // returns to this course screen.
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("CourseFragment").replace(android.R.id.content, fragment).commit();

    }

    /**
     * 认证机构负责人
     */
    private void onclickAuthNotify() {
        getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FuzerenFragment()).addToBackStack("CourseManagerFragment").commit();
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // When breakViewClick reports true, the click is dropped after the keyboard is dismissed.
        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }
        switch (v.getId()) {
            case R.id.vg_auth:
                onclickAuthNotify();
                break;
            case R.id.vg_add_course:
                onclickAddCourse();
                break;
            default:break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events arrive for the
        // fragment's whole life, even while its view is gone.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(RefreshEvent refreshEvent) {
        // Only events whose isReceivable accepts this fragment count: when resumed, page 1 reloads
        // at once; otherwise response is cleared so the next onResume reloads.
        if (refreshEvent != null && refreshEvent.isReceivable(this)) {
            if (isResumed()) updateDate(1);
            else response = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
