/*
 * Shows one set of ratings and comments, chosen by a CommentTag, as a summary header (percentage
 * of best, total, average stars, count per grade) over a list split into best, well and poor
 * grades. onCreate reads the tag and works out isReceive. initView wires the views and builds
 * three adapters, then checks the first radio button, which sets the list adapter and starts the
 * first load. getDataFromNet posts id, token, tag and page as JSON, and setUIData replaces all
 * three lists on page 1 or appends to them on later pages. A RefreshEvent reloads page 1 at once,
 * or at the next onResume if the fragment is not resumed.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.CommentResp;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 评论base类
 */
public class CommentBaseFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Used as the back-stack name for the edit and waiting fragments pushed from this one.
     */
    public static final String TAG=CommentBaseFragment.class.getSimpleName();

    /**
     * Serializable so it can travel in the arguments Bundle; each constant's string is sent as the
     * "tag" field of the request.
     */
    public static enum CommentTag implements Serializable {
        ORG_REC("org_receive"),//机构:收到的评价
        ORG_SEND("org_send"),//机构:发出去的评价
        TEA_REC("teacher_receive"),//老师:收到的评价
        TEA_SEND("teacher_send"),//老师:发出去的评价
        STU_REC("zone_student"),//学生:专区评价
        STU_SEND("student_send");//学生:发出去的评价

        private final String tag;

        private CommentTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }


    /**
     * @param commentTag 评论类别
     * @return 评论对象实例
     */
    public static CommentBaseFragment newInstance(CommentTag commentTag) {
        CommentBaseFragment baseFragment = new CommentBaseFragment();
        // This works only because the constructor already set an empty Bundle; the key is the
        // enum's simple name, which onCreate reads back.
        baseFragment.getArguments().putSerializable(CommentTag.class.getSimpleName(), commentTag);
        return baseFragment;
    }

    /**
     * 标示此comment是否是收到的（如果是收到的，就不能编辑）
     */
    private boolean isReceive;
    private CommentTag commentTag;


    private TextView tipsTextView;
    private TextView bestRatingTextView;
    private TextView commentPeopleNumber;
    private RatingBar rating;

    protected View tipsLayout;
    protected RadioButton bestRadioButton;
    protected RadioButton wellRadioButton;
    protected RadioButton poorRadioButton;
    protected ListView listView;

    protected QuickAdapter<CommentResp.Comment> bestAdapter;
    protected QuickAdapter<CommentResp.Comment> wellAdapter;
    protected QuickAdapter<CommentResp.Comment> poorAdapter;

    protected QuickAdapter<CommentResp.Comment> currentAdapter;

    private SwipyRefreshLayout swipyRefreshLayout;
    
    /**
     * Last page loaded; it is set only by setUIData and is used by pull-from-bottom to ask for the
     * next page.
     */
    private int currentPage;

    public CommentBaseFragment() {
        // Gives newInstance a Bundle to write into, since getArguments would otherwise be null.
        this.setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentTag = (CommentTag) getArguments().getSerializable(CommentTag.class.getSimpleName());
        if(commentTag==null){
            // A fragment built without newInstance has no tag and fails here instead of failing
            // later when the request is built.
            throw new NullPointerException("args commentTag is null");
        }
        // The three *_REC tags are received lists, which cannot be edited; the *_SEND tags may
        // show the edit button and the pending tip.
        isReceive=(commentTag == CommentTag.ORG_REC || commentTag == CommentTag.STU_REC || commentTag == CommentTag.TEA_REC)? true:false;
        // Needed for onEventMainThread to receive events, and paired with the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pingjia_head;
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
    protected void initView(View rootView) {
        swipyRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyRefreshLayout);

        tipsLayout = rootView.findViewById(R.id.ll_tips);
        // Shown up front only for sent lists; setUIData later hides it again when stayNum is "0".
        if(!isReceive){
            tipsLayout.setVisibility(View.VISIBLE);
        }
        tipsLayout.setOnClickListener(this);
        tipsTextView = (TextView) tipsLayout.findViewById(R.id.tv_tip);
        bestRatingTextView = (TextView) rootView.findViewById(R.id.tv_comm_);
        commentPeopleNumber = (TextView) rootView.findViewById(R.id.tv_comm_people_number);
        rating = (RatingBar) rootView.findViewById(R.id.ratingbar1);
        RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.rg_group);
        bestRadioButton = (RadioButton) rg.findViewById(R.id.rb_comm_positive);
        wellRadioButton = (RadioButton) rg.findViewById(R.id.rb_comm_neutral);
        poorRadioButton = (RadioButton) rg.findViewById(R.id.rb_comm_negative);


        listView = (ListView) rootView.findViewById(R.id.pingjia_list);
        // The listener is set before initAdapter and check, so the check below fires
        // onCheckedChanged with the adapters already built, which sets the list adapter and loads
        // the first page.
        rg.setOnCheckedChangeListener(this);
        initAdapter();
        rg.check(R.id.rb_comm_positive);

        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A pull from the top reloads page 1 and replaces the lists; a pull from the
                // bottom asks for the next page, e.g. with currentPage 2 it requests page 3.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    getDataFromNet(1);
                } else {
                    getDataFromNet(currentPage + 1);
                }
            }
        });

    }

    private void initAdapter() {

        // Null for received lists, where convertPublic hides the edit button anyway.
        View.OnClickListener listener= isReceive ? null:new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The comment was stored as the button's tag in convertPublic.
                        CommentResp.Comment comment = (CommentResp.Comment) v.getTag();
                        if (comment != null) {
                            CommentEditFragment fragment = CommentEditFragment.newInstance(comment);
                            fragment.setOnCommentFinishedListener(new CommentEditFragment.OnCommentFinishedListener() {
                                @Override
                                public void finished() {
                                    // 0 is treated as page 1, so finishing an edit reloads the
                                    // first page and replaces all three lists.
                                    getDataFromNet(0);
                                }
                            });
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .addToBackStack(TAG).replace(android.R.id.content, fragment).commit();

                        }
                    }
                };

        // The three adapters share one item layout and one binding, but each keeps its own list,
        // so switching grade keeps the pages already loaded.
        bestAdapter = new QuickAdapter<CommentResp.Comment>(getActivity(), R.layout.item_yipingjia_list) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, CommentResp.Comment comment) {
                convertPublic(baseAdapterHelper, comment, listener);
            }
        };
        wellAdapter = new QuickAdapter<CommentResp.Comment>(getActivity(), R.layout.item_yipingjia_list) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, CommentResp.Comment comment) {
                convertPublic(baseAdapterHelper, comment, listener);
            }
        };
        poorAdapter = new QuickAdapter<CommentResp.Comment>(getActivity(), R.layout.item_yipingjia_list) {
            @Override
            protected void convert(BaseAdapterHelper baseAdapterHelper, CommentResp.Comment comment) {
                convertPublic(baseAdapterHelper, comment, listener);
            }
        };
    }

    private void convertPublic(BaseAdapterHelper baseAdapterHelper, CommentResp.Comment comment, View.OnClickListener listener) {
        // Received items show the sender; sent items join the receiver's role, name and level.
        // Concatenation turns null fields into "null", which replaceAll strips, e.g. role "A",
        // name "B", level null gives "AB".
        baseAdapterHelper.setText(R.id.tv_user,  isReceive ? comment.fromUser : (comment.toUserRole + comment.toUserName + comment.toUserLeve).replaceAll("null",""));
        baseAdapterHelper.setText(R.id.tv_commet_outline, comment.com);
        baseAdapterHelper.setText(R.id.tv_commet_content, comment.info);
        baseAdapterHelper.setText(R.id.tv_for, (comment.forX + comment.forName).replaceAll("null",""));
        baseAdapterHelper.setText(R.id.tv_time, comment.time);

        // The edit button appears only on sent comments whose isEdited is "0"; any other value,
        // null included, hides it. The else branch must hide it explicitly because list rows are
        // recycled.
        if (!isReceive && "0".equals(comment.isEdited)) {
            baseAdapterHelper.setOnClickListener(R.id.ib_edit, listener);
            baseAdapterHelper.setVisible(R.id.ib_edit, true);
            baseAdapterHelper.setTag(R.id.ib_edit,comment);
        } else {
            baseAdapterHelper.setVisible(R.id.ib_edit, false);
        }
    }


    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_tips:
                CommentWaitingFragment fragment = new CommentWaitingFragment();
                // The waiting list replaces the whole activity content and goes on the back stack,
                // so Back returns here.
                getActivity().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(TAG).commit();
                break;
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id leaves currentAdapter as it was.
        switch (checkedId) {
            case R.id.rb_comm_positive:
                currentAdapter = bestAdapter;
                break;
            case R.id.rb_comm_neutral:
                currentAdapter = wellAdapter;
                break;
            case R.id.rb_comm_negative:
                currentAdapter = poorAdapter;
                break;
        }
        if (currentAdapter != null) {
            listView.setAdapter(currentAdapter);
            // Only an empty grade triggers a load. One response fills all three adapters, so
            // switching grades after the first load fetches again only if that grade came back
            // empty, and that fetch of page 1 replaces every list.
            if(currentAdapter.getCount()==0){
                getDataFromNet(0);
            }
        }
    }


    /**
     获取评价
     id : 用户标志
     token
     tag : 评论类别 (见 CommentTag)
     page : 页码, 小于等于0时按1处理
     */
    private void getDataFromNet(final int commPage) {
        // When breakRequest reports true, the spinner is stopped and nothing is sent.
        if (NetWorkHelper.breakRequest()) {
            swipyRefreshLayout.setRefreshing(false);
            return;
        }
        // A page of 0 or less becomes 1, e.g. getDataFromNet(0) requests page 1 and setUIData
        // takes the replace path.
        final int page=commPage<=0?1:commPage;
        final String uid = SPUtils.getUid(YXApplication.getAppContext());
        final Map<String,String > map=new HashMap<>();
        map.put("id",uid);
        map.put("token",CompressUrl.getToken());
        map.put("tag",commentTag.getTag());
        map.put("page",String.valueOf(page));

        // The body is a flat JSON object of four string values, such as "tag":"org_send" and
        // "page":"2".
        JSONObject jsonObject = new JSONObject(map);
        RequestBody body =
                RequestBody.create(MediaType.parse("application/json"),
                        jsonObject.toString());
        final Request request = new Request.Builder()
                .url(CompressUrl.getCommentSelectUrl())
                .post(body)
                .build();
        final Call call = YXHelper.OK_HTTP_CLIENT.newCall(request);
        call.enqueue(new GsonCallBack<DataResp<CommentResp>>() {

            @Override
            public void onSuccess(Headers headers, DataResp<CommentResp> result) {
                // Passes the adjusted page, so the page==1 check in setUIData also covers calls
                // made with 0.
                setUIData(result,page);
            }

            // Failures show no message; afterAll still stops the spinner.
            @Override
            public void onError(int code, Request request, Exception e) {
            }

            @Override
            protected void afterAll(boolean successful) {
                super.afterAll(successful);
                // Runs after both success and failure, so the spinner never stays on after a
                // request.
                swipyRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void setUIData(DataResp<CommentResp> result,int commPage) {

        if(result.success()){
            CommentResp.CommentPool commentPool=result.data.comment;

            // Page 1 replaces the lists and refreshes the whole header; any other page only
            // appends items.
            if(commPage==1){
                bestAdapter.replaceAll(commentPool.best);
                wellAdapter.replaceAll(commentPool.well);
                poorAdapter.replaceAll(commentPool.poor);

                // The tip gives the number of items still waiting for a rating, e.g. stayNum "3"
                // gives "您有3个待评价"; received lists and a count of "0" hide it.
                if(!isReceive && !"0".equals(result.data.stayNum)){
                    tipsLayout.setVisibility(View.VISIBLE);
                    tipsTextView.setText(String.format("您有%s个待评价",result.data.stayNum));
                }else{
                    tipsLayout.setVisibility(View.GONE);
                }

                bestRatingTextView.setText(result.data.rateBest + "%好评");
                commentPeopleNumber.setText(String.format("共%s个评论",result.data.total));

                // whole_avg arrives as a string; a null or non-numeric value makes parseFloat
                // throw here.
                rating.setRating(Float.parseFloat(result.data.whole_avg));
                bestRadioButton.setText(String.format("%s\n好评",result.data.bestNum));
                wellRadioButton.setText(String.format("%s\n中评",result.data.wellNum));
                poorRadioButton.setText(String.format("%s\n差评",result.data.poorNum));
                // Turns load-more back on after a reload, since an empty page limits pulling to
                // TOP.
                swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);

            } else{
                bestAdapter.addAll(commentPool.best);
                wellAdapter.addAll(commentPool.well);
                poorAdapter.addAll(commentPool.poor);

                // When a page brings nothing in all three grades, pulling from the bottom stays
                // off until the next page-1 reload.
                if(commentPool.best.size()==0&&commentPool.well.size()==0&&commentPool.poor.size()==0){
                    Toast.makeText(mContext,"没有更多数据了",Toast.LENGTH_SHORT).show();
                    swipyRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                }
            }
            // Recorded even for an empty page; the next bottom pull asks for the page after it.
            currentPage=commPage;
        }else{
            // On a failed result the server's msg is shown and the lists and currentPage stay as
            // they were.
            Toast.makeText(mContext, result.msg, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * 标示是否在接受到消息的时候需要刷新
     */
    private boolean needRefresh;

    @Override
    public void onResume() {
        super.onResume();
        // Consumes a refresh that arrived while the fragment was not resumed.
        if(needRefresh){
            needRefresh=false;
            getDataFromNet(1);
        }
    }

    public void onEventMainThread(RefreshEvent event) {
        // Only sent lists react, and only to events whose isReceivable accepts this fragment; a
        // resumed fragment reloads now, otherwise the reload waits for onResume.
        if (!isReceive && event!=null && event.isReceivable(this)) {

            if(isResumed()){
                getDataFromNet(1);
                needRefresh = false;
            }else{
                needRefresh = true;
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
