/*
 * Shows either the users the signed-in user follows or that user's fans in a pull-to-refresh list,
 * chosen by the action type that newInstance stores in the arguments. initView registers with
 * EventBus and builds the matching adapter, then loads page 1 once a location callback arrives. A
 * pull from the top reloads page 1, and a pull from any other direction asks for the page after
 * mPage. getDataFromNet posts uid, page, action type and coordinates, replaces or appends the
 * rows, and reports the server's total through FansFollowNumberUpdateInterface. An unfollow in the
 * follow list posts a CircleEvent with status 5, and each other registered instance with a
 * different TAG reloads its list.
 */
package cn.lanvevia.android.comm.art;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataListResp;
import cn.lanvevia.android.comm.base.YXLibConf;
import cn.lanvevia.android.comm.bean.ArtUserEntity;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 艺术圈管理中的关注/粉丝列表,
 * 由 newInstance(String actionType) 决定显示哪一种
 */
public class ArtManagementContentBaseFragment extends BaseFragment {
    /**
     * Set in initView to "ArtFollowFragment" or "ArtFansFragment". It tags outgoing CircleEvents
     * so onEventMainThread can skip this fragment's own events, and it names the back stack entry
     * when a user's home page is opened.
     */
    public String TAG = "";

    /**
     * The values of ACTION_TYPE. The same string is sent to the server as the actionType field and
     * handed to the number listener.
     */
    public static final String ACTION_TYPE_FOLLOW = "1";
    public static final String ACTION_TYPE_FANS = "2";
    /**
     * Bundle key under which newInstance stores the action type for initView to read.
     */
    public static final String ACTION_TYPE = "ACTION_TYPE";

    protected SwipyRefreshLayout swipyRefreshLayout;
    protected ListView listView;
    protected QuickAdapter<ArtUserEntity> adapter;
    protected String actionType;

    /**
     * Page of the last response that arrived. It is set even when the server reports failure, and
     * a pull from the bottom asks for mPage + 1.
     */
    protected int mPage = 1;
    protected Handler handler = new Handler();
    /**
     * Request in flight. While it is non-null, getDataFromNet returns at once, so only one load
     * runs at a time; afterAll resets it.
     */
    protected Call call;

    /**
     * Only "1" or "2" give a working fragment. Any other value is accepted here but makes
     * getAdapter throw during initView.
     */
    public static ArtManagementContentBaseFragment newInstance(String actionType) {
        Bundle bundle = new Bundle();
        bundle.putString(ACTION_TYPE, actionType);
        ArtManagementContentBaseFragment fragment = new ArtManagementContentBaseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.listview_swipylayout;
    }

    @Override
    protected void initView(View rootView) {
        // Both branches register with EventBus; onDestroy unregisters in either case.
        actionType = getArguments().getString(ACTION_TYPE);
        if (ACTION_TYPE_FOLLOW.equals(actionType)) {
            TAG = "ArtFollowFragment";
            EventBus.getDefault().register(this);
        } else {
            TAG = "ArtFansFragment";
            EventBus.getDefault().register(this);
        }
        swipyRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyRefreshLayout);
        listView = (ListView) swipyRefreshLayout.findViewById(R.id.listView);

        // initEvent uses swipyRefreshLayout, so it must run after the view lookups above.
        initEvent();

        adapter = getAdapter();
        listView.setAdapter(adapter);

        swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
        // The spinner stays on until the first load's afterAll clears it.
        swipyRefreshLayout.setRefreshing(true);

        // The first load waits for a location callback because getDataFromNet reads the latest fix
        // for its x and y fields. Each callback asks for page 1, but while a request is running,
        // extra calls return without effect.
        Location.getInstance().getLocation(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                getDataFromNet(1);
            }
        });
    }

    /**
     * Picks the row layout and click handling from actionType. Any value other than "1" or "2"
     * throws IllegalArgumentException, which stops initView before the list gets an adapter.
     */
    protected QuickAdapter<ArtUserEntity> getAdapter() {
        QuickAdapter<ArtUserEntity> adapter;

        if (ACTION_TYPE_FOLLOW.equals(actionType)) {
            adapter = getFollowAdapter();
        } else if (ACTION_TYPE_FANS.equals(actionType)) {
            adapter = getFansAdapter();
        } else {
            throw new IllegalArgumentException("\"actionType\" not in \"1\" or \"2\" use newInstance(String actionType) to getInstance");
        }

        return adapter;

    }

    /**
     * 设置各种监听
     */
    private void initEvent() {
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // When NetWorkHelper.breakRequest() is true, the spinner is stopped and nothing is
                // loaded.
                if (NetWorkHelper.breakRequest()) {
                    swipyRefreshLayout.setRefreshing(false);
                    return;
                }
                // TOP reloads from page 1. Any other direction asks for the next page, e.g. after
                // page 2 has arrived, a bottom pull requests page 3.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    getDataFromNet(1);
                } else {
                    getDataFromNet(mPage + 1);
                }

            }
        });

    }

    /**
     * Filled from ArtApiUtil.addUidHiList on each successful load. It is reset when page 1 or
     * lower arrives and extended by later pages, so it tracks the rows in the adapter.
     */
    private List<String> uidHiList = new ArrayList<String>();

    /**
     * 两个Adapter公用数据和部分操作
     * <ol>
     * <li>头像(按角色选择占位图)</li>
     * <li>昵称</li>
     * <li>动态数量</li>
     * <li>加入时间</li>
     * <li>距离</li>
     * </ol>
     */
    protected void inflaterPublicData(final BaseAdapterHelper adapterHelper, ArtUserEntity user) {
        final ImageView imageView = adapterHelper.getView(R.id.iv_head);
        String role = user.role;
        // An empty head picture shows the placeholder, as in TrendsAdapter: Picasso refuses an empty path.
        String headimg = TextUtils.isEmpty(user.headimg) ? null : user.headimg;

        // Roles "1" and "2" each get their own placeholder and error drawable. Any other role,
        // null included, gets the generic art placeholder.
        if ("1".equals(role)) {
            Picasso.with(mContext)
                    .load(headimg)
                    .centerCrop()
                    .resizeDimen(R.dimen.head_img, R.dimen.head_img)
                    .placeholder(R.drawable.placeholder_stu_man)
                    .error(R.drawable.placeholder_stu_man)
                    .into(imageView);
        } else if ("2".equals(role)) {
            Picasso.with(mContext)
                    .load(headimg)
                    .centerCrop()
                    .resizeDimen(R.dimen.head_img, R.dimen.head_img)
                    .placeholder(R.drawable.placeholder_tea_man)
                    .error(R.drawable.placeholder_tea_man)
                    .into(imageView);
        } else {
            Picasso.with(mContext)
                    .load(headimg)
                    .centerCrop()
                    .resizeDimen(R.dimen.head_img, R.dimen.head_img)
                    .placeholder(R.drawable.art_placeholder)
                    .error(R.drawable.art_placeholder)
                    .into(imageView);
        }

        adapterHelper.setText(R.id.tv_user_name,user.nickname);
        // Values are inserted with %s, so a null trends count or distance prints as the text null.
        adapterHelper.setText(R.id.tv_trends_num,String.format("动态:%s条",user.trendsNum));
        adapterHelper.setText(R.id.tv_follow_time,user.ctime);
        adapterHelper.setText(R.id.tv_distance,String.format("距离%s",user.distInfo));


    }


    /**
     * 获取服务器数据
     */
    protected void getDataFromNet(final int page) {
        // A call made while a load is running is dropped, not queued. A pull during a load simply
        // ends when that load's afterAll stops the spinner.
        if (call != null) {
            return;
        }
        final FormEncodingBuilder postData = new FormEncodingBuilder();
        final String uid = SPUtils.getUid(mContext);
        // Uses the latest fix held by Location. x carries the latitude and y the longitude.
        final BDLocation location = Location.getInstance().getLocation();


        postData.add("token", Constants.TOKEN);
        postData.add("uid", uid);
        postData.add("page", String.valueOf(page));
        postData.add("actionType", actionType);
        postData.add("x", String.valueOf(location.getLatitude()));
        postData.add("y", String.valueOf(location.getLongitude()));

        Request request = new Request.Builder()
                .url(Constants.URL_SNS_FOCUS_LIST)
                .post(postData.build())
                .build();
        // call is stored before enqueue, so a second getDataFromNet made before the response
        // arrives sees it and returns.
        call = Constants.OK_HTTP_CLIENT.newCall(request);
        call.enqueue(new GsonCallBack<DataListResp<ArtUserEntity>>() {
            @Override
            public void onSuccess(Headers headers, DataListResp<ArtUserEntity> resp) {
                // mPage moves to the requested page even when resp.success() is false, so the next
                // bottom pull asks for the page after it.
                mPage = page;
                if (!resp.success()) {
                    Toast.makeText(mContext, resp.msg, Toast.LENGTH_SHORT).show();
                } else {
                    // dataNum is the server's total as a string, and parseInt throws on
                    // non-numeric text. The value is kept in number so that unfollow clicks can
                    // lower it locally.
                    number = Integer.parseInt(resp.data.dataNum);
                    if (fansFollowNumberUpdateInterface != null) {
                        fansFollowNumberUpdateInterface.updateNumber(actionType, number);
                    }
                    // Pages above 1 append. Page 1, and page 0 from the status 5 event, replace
                    // every row. E.g. page 3 adds its rows below those of pages 1 and 2.
                    if (page > 1) {
                        adapter.addAll(resp.data.list);
                        uidHiList.addAll(ArtApiUtil.addUidHiList(resp.data.list));
                    } else {
                        adapter.replaceAll(resp.data.list);
                        uidHiList.clear();
                        uidHiList.addAll(ArtApiUtil.addUidHiList(resp.data.list));
                    }

                }
            }

            @Override
            public void onError(int code, Request request, Exception e) {
                // Errors are only printed. The rows stay as they were, and afterAll still clears
                // the spinner.
                e.printStackTrace();
            }

            @Override
            protected void afterAll(boolean successful) {
                // Runs after both success and error, releasing the single-request guard.
                call = null;
                swipyRefreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Last known total. It is set from dataNum on each successful load and lowered by one for each
     * unfollow in the follow list.
     */
    int number = 0;
    /**
     * Optional; while it is null, totals are not reported.
     */
    private FansFollowNumberUpdateInterface fansFollowNumberUpdateInterface;

    /**
     * Receives the action type ("1" or "2") together with the current total.
     */
    public interface FansFollowNumberUpdateInterface {
        public void updateNumber(String actionType, int number);
    }

    public void setFansFollowNumberUpdateInterface(FansFollowNumberUpdateInterface fansFollowNumberUpdateInterface) {
        this.fansFollowNumberUpdateInterface = fansFollowNumberUpdateInterface;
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
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus on the main thread for each posted CircleEvent.
     */
    public void onEventMainThread(CircleEvent event) {
        //不是本界面自己发出来的事件
        if (!TAG.equals(event.getTag())) {
            // Status 5 is what an unfollow in the follow list posts. Another instance clears its
            // rows and reloads with page 0, which onSuccess handles like page 1.
            switch (event.getEventStatus()) {
                case 5:
                    mPage = 0;
                    adapter.clear();
                    getDataFromNet(mPage);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Builds the rows of followed users. The unfollow text and the head picture share one listener
     * that tells them apart by view id, and each view's tag holds the row's ArtUserEntity.
     */
    protected QuickAdapter<ArtUserEntity> getFollowAdapter() {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // When NetWorkHelper.breakViewClick(v) is true, the click is ignored.
                if (NetWorkHelper.breakViewClick(v)) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.tv_unFollow) {

                        // The callback removes the row only when result is true and the returned
                        // entity is non-null.
                        ArtApiUtil.getInstance().unFollow((TextView) v, (ArtUserEntity) (v.getTag()), new ArtApiUtil.ResultCallback() {


                            @Override
                            public void notify(boolean result, Object data) {
                                if (result && data != null) {
                                    ArtUserEntity artUserEntity = (ArtUserEntity) data;
                                    adapter.remove(artUserEntity);

                                    if (fansFollowNumberUpdateInterface != null) {
                                        // Pre-decrement, so the listener receives the new total,
                                        // e.g. 10 becomes 9. The next load overwrites it with
                                        // dataNum.
                                        fansFollowNumberUpdateInterface.updateNumber(actionType, --number);
                                    }

                                    //告诉其他Fragment,本Fragment取消关注了一个用户
                                    CircleEvent circleEvent = new CircleEvent(5, TAG);
                                    // The receivers in this file read only the status and the tag;
                                    // uid and focus state ride along for other subscribers.
                                    circleEvent.setUidHi(artUserEntity.uid);
                                    circleEvent.setFocusState(artUserEntity.focusState);

                                    EventBus.getDefault().post(circleEvent);
                                }
                            }
                        });

                } else if (id == R.id.iv_head) {

                        final ArtUserEntity tag = (ArtUserEntity) v.getTag();

                        // Returns when the tag is missing or the fragment is detached, because the
                        // transaction needs the activity's support FragmentManager.
                        if (tag == null) {
                            return;
                        }
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        // Opens the user's home page in the full-screen container. The back stack
                        // entry is named with TAG, so Back returns to this list.
                        activity.getSupportFragmentManager().beginTransaction()
                                .replace(YXLibConf.FULL_SCREEN_ID, ArtUserHomeFragment.newInstance(tag.uid,tag.role), ArtUserHomeFragment.TAG)
                                .addToBackStack(TAG)
                                .commit();

                }
            }
        };
        return new QuickAdapter<ArtUserEntity>(mContext, R.layout.art_item_management_follow) {
            @Override
            protected void convert(BaseAdapterHelper helper, ArtUserEntity item) {

                inflaterPublicData(helper, item);

                //特有的部分
                helper.setVisible(R.id.iv_follow_mutual, "2".equals(item.focusState));

                helper.setOnClickListener(R.id.tv_unFollow, listener);
                helper.setOnClickListener(R.id.iv_head, listener);

                // Tags are set on every bind because a recycled row view would otherwise keep the
                // previous item's entity.
                helper.setTag(R.id.tv_unFollow, item);
                helper.setTag(R.id.iv_head, item);
            }
        };
    }

    /**
     * Builds the rows of fans. The follow button and the head picture share one listener, in the
     * same pattern as the follow adapter.
     */
    protected QuickAdapter<ArtUserEntity> getFansAdapter() {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (NetWorkHelper.breakViewClick(v)) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.iv_follow) {
                        // ArtApiUtil.follow receives the clicked ImageView and the row entity
                        // taken from the view's tag.
                        ArtApiUtil.getInstance().follow((ImageView) v, (ArtUserEntity) (v.getTag()), new ArtApiUtil.ResultCallback() {
                            @Override
                            public void notify(boolean result, Object data) {
                                if (result) {
                                    // INVISIBLE hides the button after a successful follow but
                                    // keeps its space in the row.
                                    v.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                } else if (id == R.id.iv_head) {

                        final ArtUserEntity tag = (ArtUserEntity) v.getTag();

                        if (tag == null) {
                            return;
                        }
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        activity.getSupportFragmentManager().beginTransaction()
                                .replace(YXLibConf.FULL_SCREEN_ID, ArtUserHomeFragment.newInstance(tag.uid,tag.role), ArtUserHomeFragment.TAG)
                                .addToBackStack(TAG)
                                .commit();

                }
            }
        };
        return new QuickAdapter<ArtUserEntity>(mContext, R.layout.art_item_management_fans) {
            @Override
            protected void convert(BaseAdapterHelper helper, ArtUserEntity item) {

                inflaterPublicData(helper, item);

                //特有的部分
                helper.setVisible(R.id.iv_follow_mutual, false);
                // In fans rows the mutual icon is always hidden, and the follow button shows only
                // when focusState is "1".
                helper.setVisible(R.id.iv_follow, "1".equals(item.focusState));


                helper.setOnClickListener(R.id.iv_follow, listener);
                helper.setOnClickListener(R.id.iv_head, listener);

                helper.setTag(R.id.iv_head, item);
                // Set on every bind so that recycled views carry the current item.
                helper.setTag(R.id.iv_follow, item);

            }
        };

    }


}
