/*
 * A screen for editing a course's discount packages, each pairing a session count with a total
 * price. A radio group turns discounts on or off, and two fields add packages to a working list
 * shown in a ListView. Each row can be deleted after a confirmation dialog. The working list
 * starts as a copy of the course's saved packages. It and the toggle are written back to the
 * course only when save is pressed; the back icon pops without writing. initView must run before
 * initmData because it creates the list and finds the tip view that initmData uses.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Course;
import cn.lanvevia.org.bean.Course.YouHuiEntity;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.util.ListViewAutoHight;
import cn.lanvevia.org.util.T;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加优惠活动
 */

public class AddCourseFovFragment extends YXBaseFragment implements
        BackHandledInterface, OnClickListener {
    private View view;
    private Course mCourse;
    private ImageView action_back;
    private Button btn_add;
    private EditText et_keshi;
    private EditText et_price;
    private ListView id_listview;
    private DeletableAdapter mAdapter;
    /**
     * Working list that the adapter reads directly; on save it becomes the course's package list
     * by reference.
     */
    private List<YouHuiEntity> mData;
    private LinearLayout ll_isfov;
    private TextView tv_tip;
    private Button bt_save;
    /**
     * Current toggle state, kept in step with the radio group and copied to the course on save.
     */
    private boolean isYouhui;

    public AddCourseFovFragment() {
    }

    public AddCourseFovFragment(Course mCourse) {
        this.mCourse = mCourse;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater
                .inflate(R.layout.activity_onetoone_youhui, container, false);
        // initView creates mData and the adapter, so it has to run before initmData fills the
        // list.
        initView();
        initmData();
        return view;
    }

    @Override
    public void onResume() {
        // Resizes the list to its rows each time the screen resumes.
        ListViewAutoHight.setListViewHeightBasedOnChildren(id_listview);
        super.onResume();
    }

    private void initmData() {
        isYouhui = mCourse.isYouhui;
        // The tip is shown only when saved packages exist. They are copied one by one so that adds
        // and removals leave the course's own list untouched until save.
        if (mCourse.youhuiData.size() > 0) {
            tv_tip.setVisibility(View.VISIBLE);
            for (int i = 0; i < mCourse.youhuiData.size(); i++) {
                mData.add(mCourse.youhuiData.get(i));
            }
        }
    }

    private void initView() {
        initTitleBar();
        mData = new ArrayList<YouHuiEntity>();
        tv_tip = (TextView) view.findViewById(R.id.tv_tip);
        ll_isfov = (LinearLayout) view.findViewById(R.id.ll_isfov);
        et_keshi = (EditText) view.findViewById(R.id.et_keshi);
        et_price = (EditText) view.findViewById(R.id.et_price);
        btn_add = (Button) view.findViewById(R.id.btn_add);
        id_listview = (ListView) view.findViewById(R.id.id_listview);
        bt_save = (Button) view.findViewById(R.id.bt_save);

        btn_add.setOnClickListener(this);
        bt_save.setOnClickListener(this);

        RadioGroup youhui = (RadioGroup) view
                .findViewById(R.id.rg_group_youhui);
        youhui.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                // The "no discount" option hides the input area; any other checked id counts as
                // discounts on.
                case R.id.cb_isbotfov:
                    isYouhui = false;
                    ll_isfov.setVisibility(View.GONE);
                    break;
                default:
                    isYouhui = true;
                    ll_isfov.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });
        // Selects the saved choice so that the listener above drives isYouhui and the input area's
        // visibility.
        youhui.check(mCourse.isYouhui ? R.id.cb_isfov : R.id.cb_isbotfov);

        mAdapter = new DeletableAdapter();
        id_listview.setAdapter(mAdapter);
        ListViewAutoHight.setListViewHeightBasedOnChildren(id_listview);
    }

    private void initClick() {
        btn_add.setOnClickListener(this);
    }

    @Override
    public void onClick(View clicked) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(clicked)) {
            return;
        }

        // Dispatches by view id to back, add-package or save.
        switch (clicked.getId()) {
        case R.id.action_back:
            getFragmentManager().popBackStack();
            break;
        case R.id.btn_add:
            String keshi = et_keshi.getText().toString().trim();
            String price = et_price.getText().toString().trim();
            if (!TextUtils.isEmpty(keshi) && !TextUtils.isEmpty(price)) {
                // The course's old_price and period_num must be numeric strings. Non-integer input
                // in either field throws NumberFormatException, since nothing here catches it. The
                // two inputs are read as decimals, so a decimal price or an oversized count reaches
                // the checks below.
                float coursePrice = Float.parseFloat(mCourse.old_price);
                int courseLength = Integer.parseInt(mCourse.period_num);
                float packagePrice = Float.parseFloat(price);
                float packageKeshi = Float.parseFloat(keshi);
                // Caps the number of packages at the course's session count, e.g. a 10-session
                // course with 10 packages rejects an eleventh.
                if (mData.size() >= courseLength) {
                    T.showShort(
                            YXApplication.getAppContext(),
                            "优惠课时数大于课程总节数"
                                    + "(" + courseLength + ")");
                    break;
                }
                // A single package may not cover more sessions than the course has.
                if (courseLength < packageKeshi) {
                    T.showShort(
                            YXApplication.getAppContext(),
                            "优惠数量不能大于课程总节数"
                                    + "（" + courseLength + ")");
                    break;
                }
                // The package must cost less than buying its sessions at the unit price, e.g. 4
                // sessions at 50 gives 200, so 200 is rejected and 180 accepted.
                if (packagePrice >= packageKeshi * coursePrice) {
                    T.showShort(YXApplication.getAppContext(),
                            "价格应小于单价与数量之积");
                    break;
                }
                // Duplicates are found by comparing the trimmed text, so "4" and "04" both pass as
                // different packages.
                for (int i = 0; i < mData.size(); i++) {
                    YouHuiEntity entity = mData.get(i);
                    if (entity.keshi.equals(keshi)) {
                        T.showShort(YXApplication.getAppContext(), "该套餐已存在！");
                        return;
                    }
                }
                tv_tip.setVisibility(View.VISIBLE);
                // Both values are stored as the typed strings, not as the parsed numbers.
                YouHuiEntity entity = new YouHuiEntity(keshi, price);
                mData.add(entity);
                // The fields are cleared so the next package starts blank; the list is then
                // refreshed and resized to show the new row.
                et_keshi.setText("");
                et_price.setText("");
                mAdapter.notifyDataSetChanged();
                ListViewAutoHight.setListViewHeightBasedOnChildren(id_listview);
            } else {
                T.showShort(YXApplication.getAppContext(), "请补充完整信息再添加");
                break;
            }
            break;
        case R.id.bt_save:
            // With discounts on, at least one package is required; with them off, the list is
            // saved as it stands.
            if (isYouhui && mData.size() == 0) {
                T.showShort(YXApplication.getAppContext(), "请填写优惠信息");
                break;
            }
            mCourse.isYouhui = isYouhui;
            mCourse.youhuiData = mData;
            getFragmentManager().popBackStack();
            break;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setSelectedFragment(YXBaseFragment selectedFragment) {
    }

    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("优惠套餐");

        action_back.setOnClickListener(this);
    }

    /**
     * Builds list rows from mData; the inflater is created lazily on the first bind.
     */
    public class DeletableAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public YouHuiEntity getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Captures the row position at bind time, and the delete dialog later removes whatever
            // entry is at that index.
            final int index = position;
            if (layoutInflater == null)
                layoutInflater = LayoutInflater.from(getActivity());
            // Reuses a recycled row when one is given, and inflates only otherwise.
            View view = convertView;
            if (view == null)
                view = layoutInflater.inflate(R.layout.item_fov, parent, false);

            TextView tv_keshi = (TextView) view.findViewById(R.id.tv_keshi);
            TextView tv_price = (TextView) view.findViewById(R.id.tv_price);

            YouHuiEntity entity = mData.get(position);
            tv_keshi.setText(entity.keshi);
            tv_price.setText(entity.price);

            ImageView imageView = (ImageView) view.findViewById(R.id.iv_delete);
            imageView.setTag(position);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("删除提示框")
                            .setMessage("确认删除该数据？")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            // Removes the entry by index, hides the tip once the
                                            // list is empty, then refreshes the rows.
                                            mData.remove(index);
                                            if (mData.size() <= 0) {
                                                tv_tip
                                                        .setVisibility(View.GONE);
                                            }
                                            notifyDataSetChanged();
                                        }
                                    }).setNegativeButton("取消", null).show();
                }
            });

            return view;
        }
    }
}
