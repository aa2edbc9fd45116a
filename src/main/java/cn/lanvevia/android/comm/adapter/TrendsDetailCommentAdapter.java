/*
 * Shows the comments on a trend as list rows (avatar, nickname, time and text) and lets the
 * signed-in user delete their own. getView reuses rows through a ViewHolder kept as the row's tag,
 * and binds the item at the given position on every call. Tapping an avatar opens that commenter's
 * home page by replacing the activity's content view. Tapping delete posts a form to the server,
 * and only a successful reply removes the item from the list this adapter was built with and
 * refreshes the rows.
 */
package cn.lanvevia.android.comm.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.art.ArtUserHomeFragment;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.DataResp;
import cn.lanvevia.android.comm.bean.TrendsDetailData;
import cn.lanvevia.android.comm.utils.L;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TrendsDetailCommentAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Held by reference, so the removal in deleteComment changes the caller's list too, and
     * getCount follows it.
     */
    private List<TrendsDetailData.CommentItem> list;
    private Fragment fragment;

    public TrendsDetailCommentAdapter(Fragment fragment, Context context, List<TrendsDetailData.CommentItem> list) {
        super();
        this.context = context;
        this.fragment = fragment;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TrendsDetailData.CommentItem getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a delete every later row gets a new id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Captured as final so the delete listener can read it; the avatar listener, set when a row
        // is inflated, reads the comment the row shows from the avatar's tag.
        final TrendsDetailData.CommentItem commentItem = getItem(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_trends_detail_common, parent, false);
            viewHolder.cir_img_head_commoner = (ImageView) convertView.findViewById(R.id.cir_img_head_commoner);
            // Set once per inflated row, not on each bind, because a recycled row may show another
            // position later; that is why the listener reads its comment from the tag and not from
            // a captured variable.
            viewHolder.cir_img_head_commoner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrendsDetailData.CommentItem shown = (TrendsDetailData.CommentItem) v.getTag();
                    fragment.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(android.R.id.content, ArtUserHomeFragment.newInstance(shown.uid, shown.role)).addToBackStack("").commit();
                }
            });
            viewHolder.iv_trends_delete = (ImageView) convertView.findViewById(R.id.iv_trends_delete);
            viewHolder.tv_trends_nickname = (TextView) convertView.findViewById(R.id.tv_trends_nickname);
            viewHolder.tv_trends_time = (TextView) convertView.findViewById(R.id.tv_trends_time);
            viewHolder.tv_comment_info = (TextView) convertView.findViewById(R.id.tv_comment_info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Refreshed on every bind, recycled or not, so the avatar listener always sees the comment
        // the row shows now.
        viewHolder.cir_img_head_commoner.setTag(commentItem);
        // When headimg is empty no load is started and the view keeps whatever drawable it already
        // had.
        if (!TextUtils.isEmpty(commentItem.headimg))
            Picasso.with(context).load(commentItem.headimg).error(R.drawable.art_placeholder).into(viewHolder.cir_img_head_commoner);
        viewHolder.tv_trends_nickname.setText(commentItem.nickname);
        viewHolder.tv_trends_time.setText(commentItem.ctime);
        viewHolder.tv_comment_info.setText(commentItem.info);
        // The delete button is shown only on the signed-in user's own comments; a null uid
        // throws here.
        if (commentItem.uid.equals(SPUtils.getUid(context))) {
            viewHolder.iv_trends_delete.setVisibility(View.VISIBLE);
            // A new listener replaces the previous one on each bind, capturing this position's
            // comment; hidden rows need none because a GONE view takes no clicks.
            viewHolder.iv_trends_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteComment(commentItem);
                }
            });
        } else {
            viewHolder.iv_trends_delete.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Sends the shared token, the stored uid and the comment's id as a form POST; nothing changes
     * locally until a reply arrives.
     */
    private void deleteComment(final TrendsDetailData.CommentItem commentItem) {
        String uid = SPUtils.getUid(context);
        RequestBody formBody = new FormEncodingBuilder().add("token", Constants.TOKEN).add("uid", uid).add("commentId", commentItem.id).build();
        final Request request = new Request.Builder().url(Constants.URL_SNS_TRENDS_DELETECOMMENT).post(formBody).build();
        Constants.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<Boolean>>() {
            @Override
            public void onSuccess(Headers headers, final DataResp<Boolean> booleanDataResp) {
                // The UI work is posted through a Handler built on the looper of the thread that
                // runs this callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A refused delete shows the server's message and keeps the comment.
                        if (!booleanDataResp.success()) {
                            SVProgressHUD.showErrorWithStatus(context, booleanDataResp.msg);
                            return;
                        }
                        SVProgressHUD.showSuccessWithStatus(context, "删除成功");
                        // Removes the first element equal to commentItem; notifyDataSetChanged
                        // then rebinds, so each later comment moves up one position.
                        list.remove(commentItem);
                        notifyDataSetChanged();
                    }
                });
            }
            @Override
            protected void afterAll(boolean isSuccess) {
            }
            @Override
            public void onError(int i, Request request, final Exception e) {
                L.d("----->" + request.toString());
                L.d("----->" + e.getMessage());
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        SVProgressHUD.showErrorWithStatus(context, "删除失败");
                    }
                });
            }
        });
    }

    /**
     * Row views found once when a row is inflated, so binding needs no findViewById.
     */
    class ViewHolder {
        public ImageView cir_img_head_commoner;
        public ImageView iv_trends_delete;
        public TextView tv_trends_nickname;
        public TextView tv_trends_time;
        public TextView tv_comment_info;
    }

}
