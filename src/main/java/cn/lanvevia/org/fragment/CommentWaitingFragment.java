/*
 * Shows the list of entries still waiting for a comment, loaded from the server, and opens the
 * comment form for a chosen entry. initView registers with EventBus, builds the adapter and
 * fetches the list. Each row's button carries its entry as a tag, and the click handler turns that
 * entry into a CommentEditFragment shown in place of the screen content. The list is fetched again
 * when the form's finished callback runs, when a RefreshEvent this fragment accepts arrives while
 * it is resumed, or on resume after such an event arrived while it was hidden. onDestroy asks the
 * comment lists to refresh and then unregisters.
 */
package cn.lanvevia.org.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.WaitCommentEntity;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 待评价列表
 */
public class CommentWaitingFragment extends BaseFragment {


    /**
     * Also used as the back-stack name of the transaction that opens the form.
     */
    public static final String TAG = CommentWaitingFragment.class.getSimpleName();
    private ListView listView;
    private QuickAdapter<WaitCommentEntity> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_daipingjia;
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return "评价";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {

        // Registered here and unregistered in onDestroy, so events still arrive while the form
        // covers this list; onEventMainThread uses needRefresh to defer them.
        EventBus.getDefault().register(this);

        listView = (ListView) rootView.findViewById(R.id.pingjia_list);

        initAdapter();

        listView.setAdapter(adapter);

        getDataFromNet();
    }

    private void initAdapter() {

        /*
         * 去评价事件
         */
        final View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetWorkHelper.breakViewClick(v)) {
                    return;
                }

                // convert sets this tag on the same button, so it holds the row's entry.
                WaitCommentEntity waitCommentEntity = (WaitCommentEntity) v.getTag();

                CommentEditFragment commentEditFragment = CommentEditFragment.newInstance(waitCommentEntity);

                //该回调被 评价完成后 调用
                commentEditFragment.setOnCommentFinishedListener(new CommentEditFragment.OnCommentFinishedListener() {
                    @Override
                    public void finished() {
                        //去评价成功
                        getDataFromNet();
                    }
                });

                KeyBoardUtils.dismissSoftKeyboard(getActivity());

                // Replaces the whole content view rather than a container inside this fragment;
                // the back-stack entry lets the back key, or the form's own pop after a save,
                // bring this list back.
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, commentEditFragment)
                        .addToBackStack(TAG)
                        .commit();
            }
        };

        adapter = new QuickAdapter<WaitCommentEntity>(mContext, R.layout.item_daipingjia_list) {
            @Override
            protected void convert(BaseAdapterHelper helper, WaitCommentEntity item) {
                helper.setText(R.id.tv_name, item.buyer);
                helper.setText(R.id.tv_order_sn, item.goods_name);
                helper.setText(R.id.tv_time, item.last_confirm_time);
                // Listener and tag go on the same button, so one shared listener finds the row's
                // entry without looking up its position.
                helper.setOnClickListener(R.id.btn_comment, listener);
                helper.setTag(R.id.btn_comment, item);


                ImageView imageView = helper.getView(R.id.iv_head);

                String imgUrl = item.img;

                // An empty URL becomes null so Picasso shows the placeholder instead of rejecting
                // the path; goods_type "3" picks the first placeholder and any other value picks
                // the second.
                if (TextUtils.isEmpty(imgUrl)) {
                    imgUrl = null;
                }

                int placeHolder;

                if ("3".equals(item.goods_type)) {
                    placeHolder = R.drawable.placeholder_jiaoshi;
                } else {
                    placeHolder = R.drawable.placeholder_kecheng;
                }


                Picasso.with(YXApplication.getAppContext()).load(imgUrl).placeholder(placeHolder).into(imageView);

            }
        };

    }

    private void getDataFromNet() {

        String uid = SPUtils.getUid(YXApplication.getAppContext());

        // The user's uid is sent under the key id.
        RequestBody formBody = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken())
                .add("id", uid).build();

        Request request = new Request.Builder().url(CompressUrl.getCommentPeddingUrl()).post(formBody).build();

        Call call = YXHelper.OK_HTTP_CLIENT.newCall(request);
        call.enqueue(new GsonCallBack<DataResp<List<WaitCommentEntity>>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<List<WaitCommentEntity>> listDataResp) {

                if (listDataResp.success()) {
                    // A successful reply replaces every row with the new data rather than
                    // appending to it.
                    adapter.replaceAll(listDataResp.data);
                } else {
                    Toast.makeText(mContext, listDataResp.msg, Toast.LENGTH_SHORT).show();

                }

            }

            @Override
            public void onError(int i, Request request, Exception e) {

                Toast.makeText(mContext, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Set when a refresh event arrives while this fragment is not resumed, for example while it is
     * hidden behind the form; onResume then fetches the list.
     */
    private boolean needRefresh;

    @Override
    public void onResume() {
        super.onResume();

        if (needRefresh) {

            getDataFromNet();
        }
    }

    /**
     * 评价完成 事件
     */
    public void onEventMainThread(RefreshEvent event) {
        // Acts only on events for which isReceivable(this) is true, such as the event the form
        // posts for this class after a save.
        if (event.isReceivable(this)) {

            if (isResumed()) {
                //评价完成后 刷新数据
                getDataFromNet();

                needRefresh = false;
            } else {
                needRefresh = true;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //发送事件 通知 所有评论的列表 去刷新
        EventBus.getDefault().post(RefreshEvent.newInstance(CommentBaseFragment.class));

        EventBus.getDefault().unregister(this);
    }
}
