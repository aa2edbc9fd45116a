/*
 * Shows the user's classrooms as a paged list, with pull-to-refresh at the top and load-more at
 * the bottom, plus a description line and an authentication banner. updateDate posts the page
 * number through OkHttp and parses the JSON with Gson. On the main thread via mHandler, it then
 * replaces or extends the QuickAdapter's rows. The page counter is advanced before a load-more and
 * rolled back by loadFailed on failure. Loading page 1 also requests the authentication state,
 * which toggles the vg_auth banner. Rows can be deleted after a FloatDialogFragment confirmation,
 * opened for editing or added, and a RefreshEvent from EventBus reloads page 1.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.AuthorStatePic;
import cn.lanvevia.org.bean.ClassRoomResponse;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.ResponseData;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.T;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassroomManageFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Back-stack name used when the delete dialog and the edit screen are pushed.
     */
    private static final String TAG = ClassroomManageFragment.class.getSimpleName();

    /*
       *教室管理
        */
    SwipyRefreshLayout mSwipyRefreshLayout;
    TextView tv_description;
    ListView listView;
    /**
     * Holds the rows shown in listView; page 1 replaces its contents and later pages append to it.
     */
    QuickAdapter<ClassRoomResponse> mAdapter;
    View view;
    /**
     * Created in onAttach on the main thread, so runnables posted from OkHttp callbacks run there
     * and may touch views and the adapter.
     */
    Handler mHandler;
    private boolean inProgress;
    private boolean needRefresh;

    // 当前已加载的页码，首次加载为第1页
    private int page = 1;


    @Override
    public void onAttach(Activity activity) {
        this.mHandler = new Handler();

        super.onAttach(activity);
    }

    /**
     * page is the page to request; it is sent as a string form field along with id, token and os.
     */
    private void updateDate(final int page) {
        // With no usable network the spinner is stopped and nothing is sent.
        if (NetWorkHelper.breakRequest()) {
            mSwipyRefreshLayout.setRefreshing(false);
            return;
        }
        if (!inProgress) {
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("id", SPUtils.getUid(YXApplication.getAppContext()))
                    .add("token", CompressUrl.getToken())
                    .add("os", "android")
                    .add("page", String.valueOf(page))
                    .build();


            Request request = new Request.Builder()
                    .url(CompressUrl.getClassRoomList())
                    .post(requestBody)
                    .build();
            YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                                                                 @Override
                                                                 public void onFailure(Request request, IOException e) {
                                                                     inProgress = false;
                                                                     loadFailed(page, "网络异常，请检查网络");
                                                                 }

                                                                 @Override
                                                                 public void onResponse(Response response) throws IOException {
                                                                     String result = response.body().string();
                                                                     Gson gson = new Gson();
                                                                     TypeToken<DataResp<ResponseData<ClassRoomResponse>>> tokenResp = new TypeToken<DataResp<ResponseData<ClassRoomResponse>>>() {
                                                                     };
                                                                     final DataResp<ResponseData<ClassRoomResponse>> resp;
                                                                     try {
                                                                         // A body that is not valid JSON for DataResp is
                                                                         // reported with the same network message as a failed
                                                                         // call.
                                                                         resp = gson.fromJson(result, tokenResp.getType());
                                                                     } catch (JsonSyntaxException e) {
                                                                         loadFailed(page, "网络异常，请检查网络");
                                                                         return;
                                                                     }
                                                                     // When code is anything other than "0", the spinner
                                                                     // is stopped and the server's message shown; an empty
                                                                     // body, which parses to nothing, is shown as a failure.
                                                                     if (resp == null) {
                                                                         loadFailed(page, "网络异常，请检查网络");
                                                                     } else if ("0".equals(resp.code)) {
                                                                         // Success updates views, so it is handed to the main
                                                                         // thread; the parsed object is final so the runnable
                                                                         // can capture it.
                                                                         mHandler.post(new Runnable() {
                                                                             @Override
                                                                             public void run() {
                                                                                 inProgress = false;
                                                                                 mSwipyRefreshLayout.setRefreshing(false);
                                                                                 tv_description.setText(resp.data.desc);
                                                                                 // Page 1 replaces the list, so a top refresh drops
                                                                                 // rows from earlier pages; page 2 and beyond append.
                                                                                 if (page <= 1) {
                                                                                     mAdapter.replaceAll(resp.data.list);
                                                                                 } else {
                                                                                     mAdapter.addAll(resp.data.list);
                                                                                 }

                                                                                 // An empty page turns off bottom pulling, since
                                                                                 // there is nothing further to load; a non-empty page
                                                                                 // enables both directions again.
                                                                                 if (resp.data.list.size() > 0) {
                                                                                     mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                                                                                 } else {
                                                                                     mSwipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                                                                                 }
                                                                             }
                                                                         });
                                                                     } else {
                                                                         loadFailed(page, resp.msg);
                                                                     }
                                                                 }
                                                             }
            );
            // The authentication state is refreshed only with page 1 loads, that is the first
            // load, top refreshes and RefreshEvent reloads. Its request is enqueued alongside the
            // list request rather than after it.
            if (page <= 1) updateStatus();
        }
    }


    /** Stops the spinner, shows the message and steps the page counter back to the last page loaded. */
    private void loadFailed(final int page, final String msg) {
        // Called from OkHttp's background thread, so all view work is posted to mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSwipyRefreshLayout.setRefreshing(false);
                T.showShort(YXApplication.getAppContext(), msg);
                // Example: a load-more for page 3 that fails sets the counter back to 2, so the
                // next bottom pull requests page 3 again; a failed page 1 leaves the counter at 1.
                if (page > 1) ClassroomManageFragment.this.page = page - 1;
            }
        });
    }

    @SuppressWarnings("rawtypes")
    private void updateStatus() {
        // Asks the audit endpoint for this user's state of type "11".
        RequestBody body = new FormEncodingBuilder().add("token", CompressUrl.getToken()).add("uid", SPUtils.getUid(YXApplication.getAppContext())).add("type", "11").build();
        Request request = new Request.Builder().post(body).url(CompressUrl.getAuthAuditUrl()).build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<AuthorStatePic>>() {

            @Override
            public void onSuccess(Headers headers, DataResp<AuthorStatePic> resp) {
                if (resp.success()) {
                    // State "3" counts as authenticated: true is stored under "FUZERENZHENG" and
                    // the banner is hidden. Any other state stores false and shows the banner.
                    // Unsuccessful responses change neither.
                    if ("3".equals(resp.data.state)) {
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

    private void showAuthorNotifyText(boolean notifyState) {
        view.findViewById(R.id.vg_auth).setVisibility(notifyState ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and kept; later calls only detach it from its old parent and
        // return it.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_jaoshiguanli, container, false);
            view.findViewById(R.id.vg_add_classroom).setOnClickListener(this);
            tv_description = (TextView) view.findViewById(R.id.tv_description);
            mSwipyRefreshLayout = (SwipyRefreshLayout) view.findViewById(R.id.sr_refresh);
            listView = (ListView) view.findViewById(R.id.lv_class_details);
            listView.setOnItemClickListener(this);
            view.findViewById(R.id.vg_auth).setOnClickListener(this);

            mSwipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh(SwipyRefreshLayoutDirection direction) {
                    // A top pull restarts from page 1; a bottom pull requests the page after the
                    // last one loaded.
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        page = 1;
                        updateDate(page);
                    } else {
                        // The page counter is incremented before the request and rolled back
                        // if the request fails.
                        updateDate(++page);
                    }
                }
            });
            // The request is asynchronous and its success path runs as a posted main-thread task,
            // which cannot run before this method returns, so mAdapter is assigned by the time the
            // rows arrive.
            updateDate(1);

            initAdapter();

            listView.setAdapter(mAdapter);
        } else {
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup vg = (ViewGroup) vp;
                vg.removeView(view);
            }

        }
        return view;
    }

    private void initAdapter() {
        // Binds one ClassRoomResponse per row. The delete icon gets this fragment as its listener
        // and the row object as its tag, which onClick reads back to know which classroom to
        // delete.
        mAdapter = new QuickAdapter<ClassRoomResponse>(getActivity(), R.layout.item_class_manager_detail) {
            @Override
            protected void convert(BaseAdapterHelper helper, ClassRoomResponse classResponse) {

                helper.setText(R.id.tv_endtime, classResponse.end);
                helper.setText(R.id.tv_type, classResponse.fn);
                helper.setText(R.id.tv_rent_type, classResponse.rent_type);
                helper.setText(R.id.tv_area, classResponse.area);
                helper.setText(R.id.tv_status, classResponse.publish_state_str);
                helper.setText(R.id.tv_price, classResponse.price);
                helper.setOnClickListener(R.id.iv_delete, ClassroomManageFragment.this);
                helper.setTag(R.id.iv_delete, classResponse);

                String url = classResponse.imgs;

                // An empty image path is turned into null, for which Picasso shows the
                // placeholder; Picasso rejects an empty path.
                if (TextUtils.isEmpty(url)) {
                    url = null;
                }

                ImageView classroom_image = helper.getView(R.id.iv_icon);
                Picasso.with(context).load(url).placeholder(R.drawable.placeholder_jiaoshi).into(classroom_image);
            }
        };
    }

    private void onclickAddClassRoom() {
        AddClassRoomFragment addClassRoomFragment = new AddClassRoomFragment();

        // The add screen replaces the whole activity content and is put on the back stack, so back
        // returns here.
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack("tag").replace(android.R.id.content, addClassRoomFragment).commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(View v) {

        KeyBoardUtils.dismissSoftKeyboard(getActivity());

        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }

        KeyBoardUtils.dismissSoftKeyboard(getActivity());

        // This listener serves the banner, the add button and every row's delete icon.
        switch (v.getId()) {

            case R.id.vg_auth:// 点击去认证
                onclickAuthNotify();
                break;

            case R.id.vg_add_classroom:
                onclickAddClassRoom();
                break;
            case R.id.iv_delete:
                final ClassRoomResponse classResponse = (ClassRoomResponse) v.getTag();
                delete(classResponse);
                break;
        }

    }

    private void delete(final ClassRoomResponse classResponse) {

        // Nothing is sent until the user confirms in the dialog; the confirm listener sends the
        // delete request.
        FloatDialogFragment fragment = new FloatDialogFragment("确认删除", "确认要删除么?", new View.OnClickListener() {
            private boolean inProgress;

            @Override
            public void onClick(View v) {
                if (!inProgress) {

                    // The server identifies the classroom to delete by classroom_id.
                    RequestBody body = new FormEncodingBuilder()
                            .add("id", classResponse.classroom_id)
                            .add("token", CompressUrl.getToken())
                            .build();

                    Request request = new Request.Builder()
                            .url(CompressUrl.getClassRoomDeleteUrl())
                            .post(body)
                            .build();

                    YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onResponse(Response response) throws IOException {
                            inProgress = false;
                            final String result = response.body().string();

                            YXHelper.HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        String code = jsonObject.optString("code");
                                        // On code "0" the row is removed from the adapter without
                                        // reloading the list; otherwise the server's msg is shown.
                                        if ("0".equals(code)) {
                                            mAdapter.remove(classResponse);
                                        } else {
                                            Toast.makeText(YXApplication.getAppContext(), jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Request request, IOException e) {
                            inProgress = false;
                            YXHelper.HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    T.showShort(YXApplication.getAppContext(), "删除失败！");
                                }
                            });
                        }
                    });
                }
            }
        });
        // The dialog is added to R.id.content of the manager this fragment belongs to and pushed
        // on the back stack under TAG.
        getFragmentManager().beginTransaction().add(R.id.content, fragment).addToBackStack(TAG).commit();

    }

    /**
     * 点击"去认证"
     */
    private void onclickAuthNotify() {
        // Opens FuzerenFragment over the activity content; back returns here.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new FuzerenFragment()).addToBackStack("CourseManagerFragment").commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(view)) {
            return;
        } else if (position >= mAdapter.getCount()) {
            return;
        }

        ClassRoomResponse classRoomResponse = mAdapter.getItem(position);
        // The selected row's classroom_id is handed to AddClassRoomFragment, which is pushed under
        // its own TAG.
        AddClassRoomFragment addClassRoomFragment = new AddClassRoomFragment(classRoomResponse.classroom_id);
        getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(TAG).replace(android.R.id.content, addClassRoomFragment, AddClassRoomFragment.TAG).commit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events arrive for the whole
        // fragment lifetime, including while its view is gone.
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus calls methods with this name on the main thread, so the reload it starts may touch
     * views directly.
     */
    public void onEventMainThread(RefreshEvent refreshEvent) {
        if (refreshEvent == null) {
            return;
        }
        // Only events that this fragment accepts trigger a reload of page 1, which the page
        // counter then starts from again.
        if (refreshEvent.isReceivable(this)) {
            updateDate(page = 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
