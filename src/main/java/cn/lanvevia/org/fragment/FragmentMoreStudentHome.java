/*
 * Shows a followed student's home page. The header holds an avatar, a blurred copy of it as
 * background, and the name, sex and major; below are a follow button, a chat button and a list of
 * posts. newInstance puts the visitor id, role and bar title into the arguments. onCreateView
 * inflates and wires the view once, then initData posts the id, role, token and uid to the
 * person-home endpoint. On a successful reply the header text, avatar, chat user, follow state and
 * post list are filled in; errors are ignored.
 */
package cn.lanvevia.org.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.utils.ArtApiUtil;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.DongTai;
import cn.lanvevia.org.bean.IndexBean;
import cn.lanvevia.org.bean.PersonHome;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.BoxBlur;

import com.easemob.chatuidemo.activity.ChatActivity;
import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * 关注的学生  主页
 */
public class FragmentMoreStudentHome extends YXBaseFragment implements View.OnClickListener {

    private ListView listView;
    private View viewRoot;
    private ImageView iv_head;
    private ImageView iv_head_bg;
    private IndexBean mVisitors;

    private TextView more_student_home_send_msg;
    private TextView tv_pserson_name;
    private TextView tv_pserson_sex;
    private TextView tv_pserson_zhuanye;
    private TextView next;
    private QuickAdapter<DongTai> adapter;
    /**
     * Chat id from the profile reply. It stays null until that reply succeeds, and the chat button
     * passes it as it is at tap time.
     */
    private String chatUser;

    private MoreStudentManagerFragment.StudentInfo stuinfo;

    public FragmentMoreStudentHome() {
    }

    public FragmentMoreStudentHome(MoreStudentManagerFragment.StudentInfo stu) {
        this.stuinfo = stu;
    }


    public FragmentMoreStudentHome(IndexBean mVisitors) {
        this.mVisitors = mVisitors;
    }

    /**
     * Stores the keys that initData and initTitleBar read back under the same names.
     */
    public static FragmentMoreStudentHome newInstance(String mVisitorsID, String role, String bar_title) {

        FragmentMoreStudentHome fragmentMoreStudentHome = new FragmentMoreStudentHome();
        Bundle bundle = new Bundle();
        bundle.putString("mVisitorsID", mVisitorsID);
        bundle.putString("mVisitorsRole", role);
        bundle.putString("title", bar_title);
        fragmentMoreStudentHome.setArguments(bundle);
        return fragmentMoreStudentHome;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across view recreation. On a later call it is detached from
        // its old parent instead, since a view with a parent cannot be added to another. In that
        // case no new request is made.
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.more_student_home, container, false);
            initTitleBar();
            more_student_home_send_msg = (TextView) viewRoot.findViewById(R.id.more_student_home_send_msg);
            more_student_home_send_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("userId", chatUser);
                    startActivity(intent);
                }
            });
            iv_head = (ImageView) viewRoot.findViewById(R.id.more_person_home);
            iv_head_bg = (ImageView) viewRoot.findViewById(R.id.more_person_home_bg);
            listView = (ListView) viewRoot.findViewById(R.id.listview);

            tv_pserson_name = (TextView) viewRoot.findViewById(R.id.more_person_name);
            tv_pserson_sex = (TextView) viewRoot.findViewById(R.id.more_person_sex);
            tv_pserson_zhuanye = (TextView) viewRoot.findViewById(R.id.more_person_zhuanye);

            // Binds one post. The share, comment and like labels get their count in parentheses
            // only when it is non-zero: a like count of 5 gives 赞(5), and 0 gives the bare label.
            adapter = new QuickAdapter<DongTai>(getActivity().getApplicationContext(), R.layout.item_more_person_home) {
                @Override
                protected void convert(BaseAdapterHelper helper, DongTai dongTai) {
                    helper.setText(R.id.item_more_person_home_dongtai_time, dongTai.time);
                    helper.setText(R.id.item_more_person_home_dongtai_content, dongTai.content);
                    helper.setText(R.id.item_more_person_home_dongtai_zhuanfa, "转发" + (dongTai.zhuangfaCount == 0 ? "" : "(" + dongTai.zhuangfaCount + ")"));
                    helper.setText(R.id.item_more_person_home_dongtai_pinglun, "评论" + (dongTai.pinglunCount == 0 ? "" : "(" + dongTai.pinglunCount + ")"));
                    helper.setText(R.id.item_more_person_home_dongtai_zan, "赞" + (dongTai.zanCount == 0 ? "" : "(" + dongTai.zanCount + ")"));
                    final LinearLayout item_more_person_pics = helper.getView(R.id.item_more_person_pics);
                    if (dongTai.pics == null || dongTai.pics.isEmpty()) {
                        item_more_person_pics.setVisibility(View.GONE);
                    } else {
                        item_more_person_pics.setVisibility(View.VISIBLE);
                        int[] viewRowIds = {
                                R.id.item_more_psersion_home_row1,
                                R.id.item_more_psersion_home_row2,
                                R.id.item_more_psersion_home_row3
                        };
                        int[] viewColIds = {
                                R.id.item_image_col1,
                                R.id.item_image_col2,
                                R.id.item_image_col3

                        };
                        int row;

                        // Rounds up to whole rows of three: 4 pictures give 2 rows, 6 give 2, and
                        // 7 give 3.
                        if (dongTai.pics.size() % 3 == 0) {
                            row = dongTai.pics.size() / 3;
                        } else {
                            row = dongTai.pics.size() / 3 + 1;
                        }
                        // The layout has only three rows of three cells, so at most nine pictures
                        // show. Cell position is i * 3 + j. For 4 pictures, row 0 shows cells 0 to
                        // 2, row 1 shows cell 3 and hides cells 4 and 5, and row 2 is hidden.
                        for (int i = 0; i < viewRowIds.length; i++) {

                            LinearLayout rowPics = (LinearLayout) item_more_person_pics.findViewById(viewRowIds[i]);
                            for (int j = 0; j < viewColIds.length; j++) {
                                if (i < row) {
                                    rowPics.setVisibility(View.VISIBLE);
                                    ImageView networkImageView = (ImageView) rowPics.findViewById(viewColIds[j]);
                                    int positem = i * 3 + j;
                                    if (positem < dongTai.pics.size()) {
                                        networkImageView.setVisibility(View.VISIBLE);
                                        String imgurl = dongTai.pics.get(positem);
                                        // Picasso rejects an empty path string but takes null as a
                                        // request that shows only the placeholder, hence the
                                        // conversion.
                                        if (TextUtils.isEmpty(imgurl)) {
                                            imgurl = null;
                                        }

                                        Picasso.with(context)
                                                .load(imgurl)
                                                .placeholder(R.drawable.placeholder_stu_man)
                                                .into(networkImageView);
                                    } else {
                                        // Clearing the bitmap keeps a reused row view from showing
                                        // a picture from an earlier post.
                                        networkImageView.setVisibility(View.GONE);
                                        networkImageView.setImageBitmap(null);
                                    }
                                } else {
                                    rowPics.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                }
            };
            // The request starts before the adapter is attached; replaceAll in the callback fills
            // the adapter either way.
            initData();
            listView.setAdapter(adapter);

        } else {
            ViewGroup vg = (ViewGroup) viewRoot.getParent();
            if (vg != null) {
                vg.removeView(viewRoot);
            }
        }
        return viewRoot;
    }

    private void initData() {
        // Needs the arguments set by newInstance, since the id and role are read from them with no
        // null check.
        RequestBody body = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken())
                .add("uid", SPUtils.getUid(YXApplication.getAppContext()))
                .add("id", getArguments().getString("mVisitorsID"))
                .add("role", getArguments().getString("mVisitorsRole"))
                .build();
        Request request = new Request.Builder().post(body).url(CompressUrl.getPersonHome()).build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<PersonHome>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<PersonHome> resp) {
                // Views change only when the reply reports success. A failed reply or a network
                // error leaves the layout's defaults in place.
                if (resp.success()) {
                    tv_pserson_name.setText(resp.data.name);
                    tv_pserson_sex.setText(resp.data.sex);
                    tv_pserson_zhuanye.setText(resp.data.major);
                    // An empty URL becomes null so Picasso shows the placeholder.
                    setHead(TextUtils.isEmpty(resp.data.headimg) ? null : resp.data.headimg);
                    chatUser = resp.data.chat_user;
                    // Only the exact string "1" switches the button to the followed label; any
                    // other value, including null, keeps the initial label.
                    if ("1".equals(resp.data.focusState)) {
                        next.setText("已关注");
                    }
                    // Replaces the whole post list rather than appending to it.
                    adapter.replaceAll(resp.data.dongtai);
                }
            }

            @Override
            public void onError(int i, Request request, Exception e) {
            }
        });
    }


    @Override
    public void initTitleBar() {
        TextView tv_title = (TextView) viewRoot.findViewById(R.id.action_title);
        // Without arguments, the title keeps whatever text the layout gives it.
        if (getArguments() != null) {
            String mTitle = getArguments().getString("title");
            tv_title.setText(mTitle);
        }

        ImageView iv_back = (ImageView) viewRoot.findViewById(R.id.action_back);
        iv_back.setOnClickListener(this);

        // next serves as the follow button; initData and the follow callback both relabel it.
        next = (TextView) viewRoot.findViewById(R.id.action_next);
        next.setVisibility(View.VISIBLE);
        next.setText("关注");
        next.setBackground(null);
        next.setTextColor(getResources().getColor(R.color.lightgray));
        next.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Loads the avatar into a Target rather than straight into the ImageView, so every bitmap
     * Picasso delivers goes through setHead(Bitmap) and also produces the blurred background. The
     * placeholder takes the same path in onPrepareLoad. On failure, only a BitmapDrawable error
     * image is used; since no error drawable is set, the placeholder stays.
     */
    private void setHead(String url) {
        Picasso.with(YXApplication.getAppContext())
                .load(url)
                .placeholder(R.drawable.placeholder_stu_man)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        setHead(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        if (errorDrawable instanceof BitmapDrawable) {
                            setHead(((BitmapDrawable) errorDrawable).getBitmap());
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        if (placeHolderDrawable instanceof BitmapDrawable) {
                            setHead(((BitmapDrawable) placeHolderDrawable).getBitmap());
                        }
                    }
                });
    }

    /**
     * Sets the sharp avatar and its BoxBlur result together, so the header and its background show
     * the same image.
     */
    private void setHead(Bitmap bitmap) {
        iv_head.setImageBitmap(bitmap);
        Drawable drawable = BoxBlur.BoxBlurFilter(bitmap);
        iv_head_bg.setImageDrawable(drawable);
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.action_next:
                // Sends the visitor id with the fixed value "1". The label changes only when the
                // call reports success, and nothing here resets it.
                ArtApiUtil.getInstance().follow(YXApplication.getAppContext(), getArguments().getString("mVisitorsID"), "1", new ArtApiUtil.InnerResultCallback() {
                    @Override
                    public void notify(boolean isSuccess, Object data) {
                        if (isSuccess) {
                            next.setText("已关注");
                        }
                    }
                });
                break;
            default:
                break;
        }
    }


}
