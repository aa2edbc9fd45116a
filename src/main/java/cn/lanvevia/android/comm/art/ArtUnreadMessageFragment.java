package cn.lanvevia.android.comm.art;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataListResp;
import cn.lanvevia.android.comm.base.YXLibConf;
import cn.lanvevia.android.comm.bean.CircleEvent;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

/**
 * 新消息: the notices for the signed-in user (URL_SNS_TRENDS_UNREADMESSAGE): who liked or
 * commented on a trend of theirs, or followed them. The server counts them as read once sent, so
 * afterwards the art circle's unread dot is hidden (CircleEvent 12). A head image opens that
 * user's page.
 */
public class ArtUnreadMessageFragment extends BaseFragment {
    public static final String TAG = ArtUnreadMessageFragment.class.getSimpleName();

    private QuickAdapter<UnreadMessage> adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.art_fragment_unread_message;
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return "新消息";
    }

    @Override
    protected boolean showRightButton() {
        return false;
    }

    @Override
    protected void initView(View rootView) {
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        final View.OnClickListener headListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetWorkHelper.breakViewClick(v)) return;
                UnreadMessage message = (UnreadMessage) v.getTag();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(YXLibConf.FULL_SCREEN_ID, ArtUserHomeFragment.newInstance(message.uid, message.role),
                                ArtUserHomeFragment.TAG)
                        .addToBackStack(TAG)
                        .commit();
            }
        };
        adapter = new QuickAdapter<UnreadMessage>(mContext, R.layout.art_item_unread_message) {
            @Override
            protected void convert(BaseAdapterHelper helper, UnreadMessage item) {
                ImageView head = helper.getView(R.id.iv_head);
                int placeholder;
                if ("1".equals(item.role)) {
                    placeholder = R.drawable.placeholder_stu_man;
                } else if ("2".equals(item.role)) {
                    placeholder = R.drawable.placeholder_tea_man;
                } else {
                    placeholder = R.drawable.art_placeholder;
                }
                if (TextUtils.isEmpty(item.headimg)) {
                    Picasso.with(mContext).load(placeholder).into(head);
                } else {
                    Picasso.with(mContext)
                            .load(item.headimg)
                            .resizeDimen(R.dimen.head_img_unread_message, R.dimen.head_img_unread_message)
                            .centerCrop()
                            .placeholder(placeholder)
                            .error(placeholder)
                            .into(head);
                }
                helper.setText(R.id.tv_nickname, item.nickname);
                helper.setText(R.id.tv_time, item.ctime);
                helper.setText(R.id.tv_dev_content, describe(item));
                helper.setTag(R.id.iv_head, item);
                helper.setOnClickListener(R.id.iv_head, headListener);
            }
        };
        listView.setAdapter(adapter);
        getDataFromNet();
    }

    /** "1" like, "2" comment (with its text), "3" follow. */
    private static String describe(UnreadMessage message) {
        if ("1".equals(message.type)) {
            return "赞了你的动态";
        } else if ("2".equals(message.type)) {
            return "评论了你的动态：" + message.info;
        } else if ("3".equals(message.type)) {
            return "关注了你";
        }
        return message.info;
    }

    private void getDataFromNet() {
        if (NetWorkHelper.breakRequest()) {
            return;
        }
        RequestBody requestBody = new FormEncodingBuilder()
                .add("token", Constants.TOKEN)
                .add("uid", SPUtils.getUid(mContext))
                .build();
        Request request = new Request.Builder()
                .url(Constants.URL_SNS_TRENDS_UNREADMESSAGE)
                .post(requestBody)
                .build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataListResp<UnreadMessage>>() {
            @Override
            public void onSuccess(Headers headers, DataListResp<UnreadMessage> resp) {
                if (!resp.success()) {
                    Toast.makeText(mContext, resp.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                adapter.replaceAll(resp.data.list);
                if (resp.data.list.isEmpty()) {
                    Toast.makeText(mContext, "暂无新消息", Toast.LENGTH_SHORT).show();
                }
                // Read now: the art circle home hides its unread dot.
                EventBus.getDefault().post(new CircleEvent(12, TAG));
            }

            @Override
            public void onError(int code, Request request, Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * One notice: the user who acted (uid, role, headimg, nickname), when (ctime), what (type "1"
     * like, "2" comment, "3" follow) and the comment's text (info).
     */
    public static class UnreadMessage {
        public String uid;
        public String role;
        public String headimg;
        public String nickname;
        public String ctime;
        public String type;
        public String info;
    }
}
