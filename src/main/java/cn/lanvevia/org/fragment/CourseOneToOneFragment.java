/*
 * Fetches the signed-in user's one-to-one course list with a Volley POST and shows it in a
 * ListView split into two sections, each led by a header row. initData sends the request, and a
 * parsed response with code "0" makes the listener post message 0 to mHandler. The handler copies
 * the two lists into validData and overData, attaches a scroll listener that switches the fixed
 * tv_title, and sets a new OneToOneAdapter. The adapter and the scroll listener both read
 * validData and overData, so those fields must be filled before the adapter is built. Tapping a
 * valid row's taken-hours text swaps it for an inline edit box through ItemOnclickLisenter.
 */
package cn.lanvevia.org.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.ListOne2OneBean;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.T;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseOneToOneFragment extends YXBaseFragment {
    private View view;
    private ListView list_view;
    private TextView tv_title;
    private ListOne2OneBean mListOne2OneBean;

    /**
     * Created without a Looper, so it runs on the looper of the thread that constructs the
     * fragment. Message 0 is the only one it acts on, and it stands for a successful load.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                // Each successful load replaces both lists and the whole adapter, so the list only
                // ever shows the newest response.
                CourseOneToOneFragment.this.validData = mListOne2OneBean.data.valid;
                CourseOneToOneFragment.this.overData = mListOne2OneBean.data.over;
                // 滚动时监听
                list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        // Example: with 3 valid items, the ended-section header sits at position
                        // 4. A firstVisibleItem of 3 (the last valid row at the top) keeps the
                        // valid title, and 4 or more shows the ended title.
                        if (validData != null && overData != null) {
                            if (firstVisibleItem > validData.size()) {
                                tv_title.setText("已结课");
                            } else {
                                tv_title.setText("有效课");
                            }
                        }
                    }
                });
                list_view.setAdapter(new OneToOneAdapter());
            }
        }
    };
    private List<ListOne2OneBean.ValidAndOver> validData;
    private List<ListOne2OneBean.ValidAndOver> overData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_course_onetoone, container, false);
        list_view = (ListView) view.findViewById(R.id.list_view);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        // Runs after list_view and tv_title are bound, because the handler writes to both.
        initData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display both onCreateView and onResume call initData, so two requests go out.
        // Each success rebuilds the adapter.
        initData();
    }

    private void initData() {
        // Uses the app-wide shared Volley queue, so this request is not tied to the fragment's
        // lifecycle.
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, CompressUrl.getList_one2one(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                L.i("" + response);
                Gson gson = new Gson();
                try {
                    // If the body is malformed, the assignment never happens and mListOne2OneBean
                    // keeps its previous value. The screen stays unchanged.
                    mListOne2OneBean = gson.fromJson(response, ListOne2OneBean.class);
                } catch (JsonSyntaxException e) {
                    return;
                }
                // Only code "0" counts as success. A null parse or any other code leaves the list
                // as it was.
                if(mListOne2OneBean!=null&&"0".equals(mListOne2OneBean.code)){
                    mHandler.sendEmptyMessage(0);
                }

            }
        }, new Response.ErrorListener() {
            // Network errors are ignored, with no message and no retry.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the stored user id and the current token as POST form fields.
                Map<String, String> params = new HashMap<>();
                params.put("id", SPUtils.getUid(YXApplication.getAppContext()));
                params.put("token", CompressUrl.getToken());
                return params;
            }
        };

        requestQueue.add(stringRequest);
    }


    @Override
    public void initTitleBar() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Caches the header row's TextView in the row's tag so recycled header rows skip findViewById.
     */
    class HeaderHolder {
        public TextView tv_title;
    }

    /**
     * 列表依次为：有效课标题、有效课条目、已结课标题、已结课条目
     */
    private class OneToOneAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Adds two header rows to all items. For example, 3 valid and 2 ended items give 7
            // rows.
            return validData.size() + overData.size() + 2;
        }

        @Override
        public ListOne2OneBean.ValidAndOver getItem(int position) {
            // Maps list positions to data. With 3 valid and 2 ended items, positions 0 and 4 are
            // headers and return null. Positions 1-3 return validData 0-2, and positions 5-6
            // return overData 0-1 (5-3-2=0).
            if (position != 0 && position != validData.size() + 1) {
                if (position < validData.size() + 1) {
                    return validData.get(position - 1);
                }
            } else {
                return null;
            }
            return overData.get(position - validData.size() - 2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep ListView from handing a header row to an item slot or the
            // reverse, which the tag casts in getView rely on.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 || position == validData.size() + 1) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            switch (type) {
                case 0:
                    HeaderHolder headerHolder;
                    if (convertView == null) {
                        // Inflated with the application context and no parent.
                        convertView = View.inflate(YXApplication.getAppContext(), R.layout.item_onetoone_head, null);
                        headerHolder = new HeaderHolder();
                        headerHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                        convertView.setTag(headerHolder);
                    } else {
                        headerHolder = (HeaderHolder) convertView.getTag();
                    }
                    // Position 0 is the valid-section header. The only other header position is
                    // the ended section's.
                    if (position == 0) {
                        headerHolder.tv_title.setText("有效课");
                    } else {
                        headerHolder.tv_title.setText("已结课");
                    }
                    break;
                case 1:
                    ViewHolder holder;
                    if (convertView == null) {
                        convertView = View.inflate(YXApplication.getAppContext(), R.layout.item_course_onetoone, null);
                        holder = new ViewHolder();
                        holder.tv_course_name = (TextView) convertView.findViewById(R.id.tv_course_name);
                        holder.tv_stu_name = (TextView) convertView.findViewById(R.id.tv_stu_name);
                        holder.tv_total = (TextView) convertView.findViewById(R.id.tv_total);
                        holder.tv_over_course = (TextView) convertView.findViewById(R.id.tv_over_course);
                        holder.tv_issure = (TextView) convertView.findViewById(R.id.tv_issure);
                        holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
                        holder.et_num = (EditText) convertView.findViewById(R.id.et_num);
                        holder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);
                        holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    // This is non-null here, because type 1 never covers header positions.
                    ListOne2OneBean.ValidAndOver item = getItem(position);
                    String url = item.img;
                    // Picasso rejects an empty path but treats a null one as no image and shows
                    // the placeholder.
                    if (TextUtils.isEmpty(url)) {
                        url = null;
                    }
                    Picasso.with(YXApplication.getAppContext())
                            .load(url)
                            .placeholder(R.drawable.placeholder_jiaoshi)
                            .into(holder.iv_head);
                    // Visibility is reset on every bind because a recycled row may still have its
                    // edit box open from an earlier tap.
                    if (position < validData.size() + 1) {
                        holder.tv_course_name.setText(item.goods_name);
                        holder.tv_stu_name.setText(item.buyer);
                        holder.tv_total.setText("共" + item.total + "课时 | ");
                        holder.tv_over_course.setVisibility(View.VISIBLE);
                        holder.ll_edit.setVisibility(View.GONE);
                        holder.tv_over_course.setText("已上" + item.passed + "课时");
                        // The listener receives this row's views and its passed count, so each
                        // bind gives the recycled TextView a listener for its new item.
                        holder.tv_over_course.setOnClickListener(new ItemOnclickLisenter(holder.tv_over_course, holder.ll_edit, item.passed));
                        // The fields are compared as strings. When the taken hours equal the
                        // total, an orange pending-evaluation badge appears. Otherwise the badge
                        // is hidden.
                        if (item.total.equals(item.passed)) {
                            holder.tv_state.setVisibility(View.VISIBLE);
                            holder.tv_state.setText("待评价");
                            holder.tv_state.setBackgroundColor(Color.rgb(245, 153, 66));
                        } else {
                            holder.tv_state.setVisibility(View.GONE);
                        }
                    } else {
                        holder.tv_over_course.setVisibility(View.VISIBLE);
                        holder.ll_edit.setVisibility(View.GONE);
                        holder.tv_course_name.setText(item.goods_name);
                        holder.tv_stu_name.setText(item.buyer);
                        holder.tv_total.setText("共" + item.total + "课时 | ");
                        holder.tv_over_course.setText("已上" + item.passed + "课时");
                        // Ended rows always show the grey evaluated badge.
                        holder.tv_state.setVisibility(View.VISIBLE);
                        holder.tv_state.setText("已评价");
                        holder.tv_state.setBackgroundColor(Color.rgb(231, 231, 231));
                    }
                    break;
            }
            return convertView;
        }
    }

    class ViewHolder {
        public TextView tv_course_name;
        public TextView tv_stu_name;
        public TextView tv_total;
        public TextView tv_over_course;
        public TextView tv_issure;
        public TextView tv_state;
        public EditText et_num;
        public LinearLayout ll_edit;
        public ImageView iv_head;
    }

    /**
     * Holds the row's taken-hours text, its edit container and the count to prefill, all captured
     * when getView binds the row.
     */
    public class ItemOnclickLisenter implements View.OnClickListener {
        private TextView tv;
        private LinearLayout ll_edit;
        private String num;

        public ItemOnclickLisenter(TextView tv, LinearLayout ll_edit, String num) {
            this.tv = tv;
            this.ll_edit = ll_edit;
            this.num = num;
        }

        @Override
        public void onClick(View v) {
            // The keyboard is dismissed first. If NetWorkHelper.breakViewClick returns true, the
            // click is dropped.
            KeyBoardUtils.dismissSoftKeyboard(getActivity());
            if (NetWorkHelper.breakViewClick(v)) return;
            switch (v.getId()) {
                case R.id.tv_over_course:
                    ll_edit.setVisibility(View.VISIBLE);
                    // Both lookups search inside ll_edit, so this row's container must hold et_num
                    // and tv_issure.
                    final EditText et_num = (EditText) ll_edit.findViewById(R.id.et_num);
                    et_num.setText(num);
                    TextView tv_issure = (TextView) ll_edit.findViewById(R.id.tv_issure);
                    // Confirming only shows the trimmed entry as a short toast. Nothing is sent or
                    // stored.
                    tv_issure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            KeyBoardUtils.dismissSoftKeyboard(getActivity());
                            if (NetWorkHelper.breakViewClick(arg0)) return;
                            String string = et_num.getText().toString().trim();
                            T.showShort(YXApplication.getAppContext(), string);
                        }
                    });
                    // Hides the taken-hours text while the edit box is open. The next getView bind
                    // of this row shows it again and hides the edit box.
                    tv.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
