/*
 * Builds a rating form for writing a new comment or editing an existing one, and sends it to the
 * server. Each public newInstance wraps its source (an existing comment, a waiting entry or an
 * order) into a Serializable CommentEditEntity and stores it in the arguments under the class's
 * simple name, and onCreate reads it back. initView binds the views, then initEvent wires the
 * listeners before initData fills the form, so the programmatic checks and ratings pass through
 * those listeners. The commit button posts a form to the update or the add URL, chosen by
 * isUpdate. When the server accepts it, the handler notifies the listener, posts refresh events
 * and pops this fragment.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.JSONObjectCallBack;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.event.RefreshEvent;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.CommentResp;
import cn.lanvevia.org.bean.Order;
import cn.lanvevia.org.bean.WaitCommentEntity;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXHelper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 发表评价或更新评价
 */
public class CommentEditFragment extends BaseFragment {


    private ImageView headImageView;
    private RadioGroup rg_comment_type;
    /**
     * Set only by the radio group listener in initEvent; the check call in initData fills it
     * before the user can commit, unless an edited comment's all_comm is not "1", "2" or "3".
     */
    private String commentType;//全面评价 1-非常好，2-挺好，3-差
    private TextView nameTextView;
    private TextView orderSnTextView;
    private TextView timeTextView;

    private TextView comm1LabelTextView;
    private TextView comm2LabelTextView;
    private TextView comm3LabelTextView;
    private TextView comm1RatingTextView;
    private TextView comm2RatingTextView;
    private TextView comm3RatingTextView;
    private RatingBar comm1RatingBar;
    private RatingBar comm2RatingBar;
    private RatingBar comm3RatingBar;

    private EditText commentEditText;

    private Button commitButton;
    /**
     * Optional; called after a save the server answers with code "0", before the refresh events
     * are posted.
     */
    private OnCommentFinishedListener onCommentFinishedListener;

    /**
     * 根据评价内容创建评价fragment
     */
    public static CommentEditFragment newInstance(CommentResp.Comment comment) {

        // The wrapping constructor marks the entity as an update, so commit posts to the update
        // URL with this comment's id.
        CommentEditEntity commentEditEntity = new CommentEditEntity(comment);

        return newInstance(commentEditEntity);
    }

    /**
     * 根据待评价内容创建评价fragment
     */
    public static CommentEditFragment newInstance(WaitCommentEntity waitCommentEntity) {

        CommentEditEntity commentEditEntity = new CommentEditEntity(waitCommentEntity);

        return newInstance(commentEditEntity);
    }

    /**
     * 根据订单内容创建评价fragment
     */
    public static CommentEditFragment newInstance(Order order, boolean isBuyer) {

        CommentEditEntity commentEditEntity = new CommentEditEntity(order, isBuyer);

        return newInstance(commentEditEntity);
    }

    private static CommentEditFragment newInstance(CommentEditEntity commentEditEntity) {

        Bundle args = new Bundle();
        // Keys the entity by the simple class name, and onCreate reads it back with the same key,
        // so both must change together; keeping it in the arguments Bundle lets it survive the
        // fragment being recreated.
        args.putSerializable(CommentEditEntity.class.getSimpleName(), commentEditEntity);

        CommentEditFragment fragment = new CommentEditFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Null if the fragment was built without arguments; initData and the commit handler read it
     * without a check, so the fragment must come from one of the newInstance methods.
     */
    private CommentEditEntity commentEditEntity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            commentEditEntity = (CommentEditEntity) bundle.getSerializable(CommentEditEntity.class.getSimpleName());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_pingjia;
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

        headImageView = (ImageView) rootView.findViewById(R.id.iv_head);

        nameTextView = (TextView) rootView.findViewById(R.id.tv_name);

        orderSnTextView = (TextView) rootView.findViewById(R.id.tv_order_sn);

        timeTextView = (TextView) rootView.findViewById(R.id.tv_time);

        rg_comment_type = (RadioGroup) rootView.findViewById(R.id.rg_comment_type);

        comm1LabelTextView = (TextView) rootView.findViewById(R.id.tv_comm1_lable);
        comm2LabelTextView = (TextView) rootView.findViewById(R.id.tv_comm2_lable);
        comm3LabelTextView = (TextView) rootView.findViewById(R.id.tv_comm3_lable);

        comm1RatingTextView = (TextView) rootView.findViewById(R.id.tv_comm1_rating);
        comm2RatingTextView = (TextView) rootView.findViewById(R.id.tv_comm2_rating);
        comm3RatingTextView = (TextView) rootView.findViewById(R.id.tv_comm3_rating);

        comm1RatingBar = (RatingBar) rootView.findViewById(R.id.ratingbar_comm1);
        comm2RatingBar = (RatingBar) rootView.findViewById(R.id.ratingbar_comm2);
        comm3RatingBar = (RatingBar) rootView.findViewById(R.id.ratingbar_comm3);

        commentEditText = (EditText) rootView.findViewById(R.id.et_pingjia);

        commitButton = (Button) rootView.findViewById(R.id.bt_save);

        // initEvent must run before initData: initData's RadioGroup.check and setRating calls fire
        // the listeners, and those listeners set commentType and the score labels.
        initEvent();

        initData();
    }

    private void initEvent() {

        //分数改变事件
        RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // Snaps any rating below 1 back to 1, so the lowest score that can be saved is 1;
                // the setRating call fires this listener again with 1.0, and that second call
                // updates the label.
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);

                } else {

                    TextView textView = null;

                    // Picks the label that belongs to the bar by its view id; a bar with any other
                    // id leaves textView null, and no label changes.
                    switch (ratingBar.getId()) {

                        case R.id.ratingbar_comm1:
                            textView = comm1RatingTextView;
                            break;
                        case R.id.ratingbar_comm2:
                            textView = comm2RatingTextView;
                            break;
                        case R.id.ratingbar_comm3:
                            textView = comm3RatingTextView;
                            break;
                    }

                    if (textView != null) {
                        // Shows only the whole part of the score: a rating of 3.5 is cast to 3 and
                        // shown as "3分".
                        textView.setText(String.format("%s分", (int) rating));
                    }
                }
            }
        };
        comm1RatingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);
        comm2RatingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);
        comm3RatingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);

        //全面评价
        rg_comment_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked button to the code sent as all_com: best gives "1", well gives
                // "2", poor gives "3"; any other id leaves commentType unchanged.
                switch (checkedId) {

                    case R.id.rb_comm_best:
                        commentType = "1";
                        break;
                    case R.id.rb_comm_well:
                        commentType = "2";
                        break;
                    case R.id.rb_comm_poor:
                        commentType = "3";
                        break;
                }
            }
        });

        //评论保存事件
        commitButton.setOnClickListener(new View.OnClickListener() {

            // Belongs to this single listener instance and guards only this button: it is set
            // before the request is queued and cleared in afterAll, so taps are dropped while a
            // save is pending.
            private boolean inProgress = false;

            @Override
            public void onClick(View v) {
                KeyBoardUtils.dismissSoftKeyboard(getActivity());

                if (NetWorkHelper.breakViewClick(v) || inProgress) {
                    return;
                }

                String comment = commentEditText.getText().toString();

                // Empty text stops the save with a toast; text made only of spaces is not empty
                // and is sent.
                if (TextUtils.isEmpty(comment)) {
                    Toast.makeText(mContext, "请输入评论内容", Toast.LENGTH_SHORT).show();

                    return;
                }
                String uid = SPUtils.getUid(YXApplication.getAppContext());

                FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
                formEncodingBuilder.add("token", CompressUrl.getToken());

                // Scores are sent as whole numbers, so a bar at 4.5 sends "4"; all_com carries
                // commentType as it stands.
                formEncodingBuilder
                        .add("all_com", commentType)
                        .add("com_one", String.valueOf((int) comm1RatingBar.getRating()))
                        .add("com_two", String.valueOf((int) comm2RatingBar.getRating()))
                        .add("com_three", String.valueOf((int) comm3RatingBar.getRating()))
                        .add("info", comment);

                String url;

                // Update and add use different endpoints and ids. An update names the comment by
                // id and the user as uid. A new comment names the user as from_id and the
                // counterpart as to_id, along with its com_type and the goods and order it belongs
                // to.
                if (commentEditEntity.isUpdate) {
                    url = CompressUrl.getCommentUpdateUrl();

                    formEncodingBuilder.add("uid", uid);
                    formEncodingBuilder.add("id", commentEditEntity.comment_id);

                } else {
                    url = CompressUrl.getCommentAddUrl();

                    formEncodingBuilder.add("from_id", uid);
                    formEncodingBuilder.add("to_id", commentEditEntity.to_id);
                    formEncodingBuilder.add("com_type", commentEditEntity.com_type);
                    formEncodingBuilder.add("pid", commentEditEntity.goods_id);
                    formEncodingBuilder.add("orders_id", commentEditEntity.order_id);
                }

                Request request = new Request.Builder()
                        .post(formEncodingBuilder.build())
                        .url(url)
                        .build();

                // Set only once the request is fully built, so an early return above never leaves
                // the button locked.
                inProgress = true;

                YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new JSONObjectCallBack() {
                    @Override
                    public void onSuccess(Headers headers, JSONObject jsonObject) {

                        // Only code "0" counts as saved; any other code shows the server's msg and
                        // leaves the form open for another try.
                        if ("0".equals(jsonObject.optString("code"))) {

                            Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();

                            if (onCommentFinishedListener != null) {

                                onCommentFinishedListener.finished();
                            }

                            KeyBoardUtils.dismissSoftKeyboard(getActivity());

                            //发送评论完成事件，通知 评价列表刷新数据
                            EventBus.getDefault().post(RefreshEvent.newInstance(CommentWaitingFragment.class));
                            EventBus.getDefault().post(RefreshEvent.newInstance(CommentBaseFragment.class));
                            EventBus.getDefault().post(RefreshEvent.newInstance(MoreOrderFragment.class));

                            // Pops this fragment after the listener and refresh events, so callers
                            // see completion before the screen closes; one the user already left
                            // (back pressed while saving) has no manager and nothing to pop.
                            if (isAdded()) getFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(mContext, jsonObject.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(int i, Request request, Exception e) {

                        // The form keeps the typed text and the scores, so the user can send the
                        // same content again.
                        Toast.makeText(mContext, "保存失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void afterAll(boolean successful) {
                        // Unlocks the button so the next tap can send again.
                        inProgress = false;
                    }
                });
            }
        });

    }

    //提供给 评价列表 设置的 评价完成回调
    public void setOnCommentFinishedListener(OnCommentFinishedListener onCommentFinishedListener) {
        // Holds a single listener: a later call replaces the earlier one, and passing null turns
        // the callback off.
        this.onCommentFinishedListener = onCommentFinishedListener;
    }


    private void initData() {

        nameTextView.setText(commentEditEntity.nickName);

        orderSnTextView.setText(commentEditEntity.goods_name);

        timeTextView.setText(commentEditEntity.time);

        String imgUrl = commentEditEntity.img;

        // Picasso rejects an empty path but treats null as no image and shows the placeholder, so
        // an empty URL is turned into null.
        if (TextUtils.isEmpty(imgUrl)) {
            imgUrl = null;
        }

        int placeHolder;

        // goods_type "3" picks the first placeholder; any other value, null included, picks the
        // second. The constructor that wraps an existing comment sets "3" when isRoom is "1".
        if ("3".equals(commentEditEntity.goods_type)) {
            placeHolder = R.drawable.placeholder_jiaoshi;
        } else {
            placeHolder = R.drawable.placeholder_kecheng;
        }

        Picasso.with(YXApplication.getAppContext()).load(imgUrl).placeholder(placeHolder).into(headImageView);

        //如果是来编辑评价
        if (commentEditEntity.isUpdate) {

            // Only "1", "2" or "3" check a button; any other value leaves the group unchecked and
            // commentType null.
            if ("1".equals(commentEditEntity.all_comm)) {
                rg_comment_type.check(R.id.rb_comm_best);


            } else if ("2".equals(commentEditEntity.all_comm)) {
                rg_comment_type.check(R.id.rb_comm_well);

            } else if ("3".equals(commentEditEntity.all_comm)) {
                rg_comment_type.check(R.id.rb_comm_poor);

            }

            // The stored scores must parse as numbers, since a null or non-numeric value makes
            // Float.parseFloat throw here. Each call also fires the rating listener, which fills
            // the score label and lifts a 0 to 1.
            comm1RatingBar.setRating(Float.parseFloat(commentEditEntity.com_one));
            comm2RatingBar.setRating(Float.parseFloat(commentEditEntity.com_two));
            comm3RatingBar.setRating(Float.parseFloat(commentEditEntity.com_three));

            commentEditText.setText(commentEditEntity.info);

        } else { //来写评论
            // A new comment starts at the best overall rating, which sets commentType to "1"
            // through the listener; the entity's all_comm is not read on this path.
            rg_comment_type.check(R.id.rb_comm_best);
        }

    }

    /**
     * 提供评论完成回调
     */
    public interface OnCommentFinishedListener {

        //评论完成
        void finished();
    }

    //包装类
    public static class CommentEditEntity implements Serializable {

        /**
         * Only the constructor that wraps an existing comment sets this to true. It decides both
         * the endpoint used on commit and whether initData pre-fills the form.
         */
        public boolean isUpdate;//是更新评论内容还是发表评论

        /**
         * Filled only from an existing comment and sent as id on update.
         */
        public String comment_id;

        public String nickName;
        public String goods_type;
        public String goods_name;
        public String time;
        public String img;
        /**
         * all_comm, com_one, com_two, com_three and info are loaded into the form only when
         * isUpdate is true.
         */
        public String all_comm;
        public String com_one;
        public String com_two;
        public String com_three;
        public String info;

        /*
         * 以下字段用于发表评论
         */
        public String to_id;
        /**
         * These four fields are sent only when posting a new comment, as com_type, pid and
         * orders_id together with to_id.
         */
        public String com_type;
        public String goods_id;
        public String order_id;

        /**
         * 包装已有评论
         */
        public CommentEditEntity(CommentResp.Comment comment) {

            isUpdate = true;

            nickName = comment.toUserName;
            comment_id = comment.id;
            // Translates isRoom into the goods_type codes that initData uses to choose the
            // placeholder: "1" becomes "3", and anything else, null included, becomes "2".
            goods_type = "1".equals(comment.isRoom) ? "3" : "2";
            goods_name = comment.forName;
            time = comment.time;
            img = comment.headImage;
            all_comm = comment.overAll;

            com_one = comment.comOne;
            com_two = comment.comTwo;
            com_three = comment.comThree;
            info = comment.info;
        }

        /**
         * 包装待评价内容
         */
        public CommentEditEntity(WaitCommentEntity waitCommentEntity) {

            isUpdate = false;

            // A null seller makes the buyer the counterpart for both the shown name and to_id;
            // otherwise the seller is used, even when a buyer is also set.
            if (waitCommentEntity.seller == null) {
                nickName = waitCommentEntity.buyer;
                to_id = waitCommentEntity.buyer_uid;
            } else {
                nickName = waitCommentEntity.seller;
                to_id = waitCommentEntity.seller_uid;
            }

            order_id = waitCommentEntity.id;
            goods_id = waitCommentEntity.goods_id;

            goods_type = waitCommentEntity.goods_type;
            goods_name = waitCommentEntity.goods_name;
            time = waitCommentEntity.last_confirm_time;
            img = waitCommentEntity.img;

            //默认 非常好
            all_comm = "1";

            com_type = waitCommentEntity.com_type;
        }

        /**
         * 包装订单
         *
         * @param isBuyer 是否是买家
         */
        public CommentEditEntity(Order order, boolean isBuyer) {

            isUpdate = false;

            // A buyer comments on the seller, and a seller comments on the buyer; the chosen side
            // supplies both the shown name and to_id.
            if (isBuyer) {
                nickName = order.getSellerName();
                to_id = order.getSellerId();
            } else {
                nickName = order.getBuyerName();
                to_id = order.getBuyerId();
            }

            order_id = order.getOrdersId();
            goods_id = order.getGoodsId();

            goods_type = order.getGoodsType();
            goods_name = order.getOrdersName();
            time = order.getCompleteTime();
            img = order.getOrdersImg();

            //默认 非常好
            all_comm = "1";

            com_type = order.getCommentType();
        }
    }

}
