/*
 * Shows the organisation's teachers in a list backed by a single response bean. The constructor
 * gives that bean an empty TeacherInfo so the adapter can read it before any reply. onCreateView
 * wires the list, its empty view and the adapter, then posts the uid and token. A reply with code
 * "0" and data replaces the whole bean and refreshes the list. Any other reply, or an error,
 * leaves the empty text showing.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.TeacherResourceBean;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.SubjectUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;


/**
 * 教师资源 (OrgInfoFragment's teacher count row, OrgInfo.teacher_num): lists the org's teachers as
 * TeacherResourceBean describes them (avatar, name, teaching years, majors, honours), fetched from
 * CompressUrl.getTeacherResource(); until they arrive, or when there are none, the empty text shows.
 */
public class TeacherResourceFragment extends YXBaseFragment implements View.OnClickListener {

    private View view;
    /**
     * Replaced as a whole on success; the adapter reads through this field on every call, so it
     * sees the swap.
     */
    private TeacherResourceBean mTeacherResourceBean = new TeacherResourceBean();
    private TeacherAdapter adapter;

    public TeacherResourceFragment() {
        // data must be non-null before the adapter's first getCount.
        mTeacherResourceBean.data = new TeacherResourceBean.TeacherInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_teacher_resource, container, false);
        initTitleBar();
        ListView lv_teacher = (ListView) view.findViewById(R.id.lv_teacher);
        // Shown whenever the adapter's count is zero, which includes the time before the reply.
        lv_teacher.setEmptyView(view.findViewById(R.id.tv_teacher_empty));
        adapter = new TeacherAdapter();
        lv_teacher.setAdapter(adapter);
        loadTeachers();
        return view;
    }

    private void loadTeachers() {
        // Form fields: id is the stored uid and token comes from CompressUrl.
        Request request = new Request.Builder().url(CompressUrl.getTeacherResource())
                .post(new FormEncodingBuilder().add("id", SPUtils.getUid(YXApplication.getAppContext()))
                        .add("token", CompressUrl.getToken()).build()).build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<TeacherResourceBean>() {
            @Override
            public void onSuccess(Headers headers, TeacherResourceBean bean) {
                // The constant is compared first, so a null code counts as failure instead of
                // throwing.
                if ("0".equals(bean.code) && bean.data != null) {
                    mTeacherResourceBean = bean;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int code, Request request, Exception e) {
            }
        });
    }

    @Override
    public void initTitleBar() {
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("教师资源");
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is handled.
        if (v.getId() == R.id.action_back) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    class TeacherAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Relies on data.list being non-null in every bean stored here.
            return mTeacherResourceBean.data.list.size();
        }

        @Override
        public TeacherResourceBean.Teacher getItem(int position) {
            return mTeacherResourceBean.data.list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field is set again below to clear values from an earlier
            // teacher.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_teacher_resource, parent, false);
            }
            TeacherResourceBean.Teacher teacher = getItem(position);
            ImageView iv_head = (ImageView) convertView.findViewById(R.id.iv_teacher_head);
            // A null or empty URL gets the placeholder directly; it is set explicitly because a
            // recycled row may still hold another picture.
            if (TextUtils.isEmpty(teacher.headimg)) {
                iv_head.setImageResource(R.drawable.placeholder_tea_man);
            } else {
                Picasso.with(YXApplication.getAppContext()).load(teacher.headimg)
                        .placeholder(R.drawable.placeholder_tea_man).into(iv_head);
            }
            ((TextView) convertView.findViewById(R.id.tv_teacher_name)).setText(teacher.realname);
            ((TextView) convertView.findViewById(R.id.tv_teacher_work_age)).setText("教龄：" + teacher.work_age + "年");
            ((TextView) convertView.findViewById(R.id.tv_teacher_major)).setText(SubjectUtils.getString(teacher.fn_android));
            ((TextView) convertView.findViewById(R.id.tv_teacher_pride)).setText(teacher.pride);
            return convertView;
        }
    }
}
