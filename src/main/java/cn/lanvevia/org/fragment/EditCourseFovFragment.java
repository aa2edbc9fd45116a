/*
 * Lets the user edit a course's discount packages and writes the result back into the
 * EditOne2OneCourseBean it was created with. Each package pairs a lesson count with a package
 * price. newInstance stores the bean and its lesson total in the arguments; onCreateView reads
 * them, builds the views, then copies the bean's existing packages into mData. mData is the one
 * list shared by the add handler, the inner adapter and the save handler, so every add or delete
 * changes both what the list shows and what save stores. A radio group toggles whether discounts
 * are on and shows or hides the entry form, and nothing reaches the bean until save is tapped.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.CourseBaseBean;
import cn.lanvevia.org.bean.EditOne2OneCourseBean;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.util.ListViewAutoHight;
import cn.lanvevia.org.util.T;

import java.util.ArrayList;
import java.util.List;

public class EditCourseFovFragment extends YXBaseFragment implements BackHandledInterface, View.OnClickListener {

    public static final String TAG = EditCourseFovFragment.class.getSimpleName();
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_COURSE_LENGTH_COUNT = "EXTRA_COURSE_LENGTH_COUNT";

    private ImageView action_back;
    private TextView tv_tip;
    private LinearLayout ll_isfov;
    private EditText et_keshi;
    private EditText et_price;
    private Button btn_add;
    private Button bt_save;
    private ListView id_listview;
    private DeletableAdapter mAdapter;
    private List<CourseBaseBean.YouHuiEntity> mData;
    private EditOne2OneCourseBean mEditCourseBean;
    /**
     * Mirrors the radio group's current choice; save copies it into the bean.
     */
    private boolean isYouhui;
    /**
     * Lesson total taken from the arguments; it caps how many stored packages are loaded back into
     * mData.
     */
    private int courseLengthCount;

    private View view;

    /**
     * The bean goes in as a Serializable under EXTRA_DATA and its period_num as an int under
     * EXTRA_COURSE_LENGTH_COUNT. Integer.parseInt throws on non-numeric text here, before the
     * fragment exists.
     */
    public static EditCourseFovFragment newInstance(EditOne2OneCourseBean editOne2OneCourseBean) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_DATA, editOne2OneCourseBean);
        args.putInt(EXTRA_COURSE_LENGTH_COUNT, Integer.parseInt(editOne2OneCourseBean.data.period_num));
        EditCourseFovFragment fragment = new EditCourseFovFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mEditCourseBean = (EditOne2OneCourseBean) getArguments().getSerializable(EXTRA_DATA);
        courseLengthCount = getArguments().getInt(EXTRA_COURSE_LENGTH_COUNT);

        // initView must run before initmData because it creates mData and finds tv_tip, which
        // initmData uses. Its radio setup also reads mEditCourseBean, so the arguments are read
        // first.
        view = inflater.inflate(R.layout.activity_onetoone_youhui, container, false);
        initView();
        initmData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Copies only the first courseLengthCount stored packages. For example, with a total of 3 and
     * five stored packages, indexes 0 to 2 are kept and 3 and 4 are dropped. The tip is shown
     * whenever the bean has any package, even if none are copied.
     */
    private void initmData() {
        if (mEditCourseBean.data.discount.size() > 0) {
            tv_tip.setVisibility(View.VISIBLE);
            for (int i = 0; i < mEditCourseBean.data.discount.size(); i++) {

                if (i < courseLengthCount)
                    mData.add(mEditCourseBean.data.discount.get(i));
            }
        }
        // Same value the radio check in initView has already set through its listener.
        isYouhui = mEditCourseBean.data.isYouhui;
    }

    private void initView() {
        initTitleBar();
        mData = new ArrayList<CourseBaseBean.YouHuiEntity>();

        tv_tip = (TextView) view.findViewById(R.id.tv_tip);
        ll_isfov = (LinearLayout) view.findViewById(R.id.ll_isfov);
        et_keshi = (EditText) view.findViewById(R.id.et_keshi);
        et_price = (EditText) view.findViewById(R.id.et_price);
        btn_add = (Button) view.findViewById(R.id.btn_add);
        id_listview = (ListView) view.findViewById(R.id.id_listview);
        bt_save = (Button) view.findViewById(R.id.bt_save);


        btn_add.setOnClickListener(this);
        bt_save.setOnClickListener(this);

        RadioGroup youhui = (RadioGroup) view.findViewById(R.id.rg_group_youhui);
        // Registered before the check call below, so the initial selection also sets isYouhui and
        // the form's visibility.
        youhui.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.cb_isbotfov) {
                    isYouhui = false;
                    ll_isfov.setVisibility(View.GONE);
                } else {
                    isYouhui = true;
                    ll_isfov.setVisibility(View.VISIBLE);
                }
            }
        });

        youhui.check(mEditCourseBean.data.isYouhui ? R.id.cb_isfov : R.id.cb_isbotfov);

        // The adapter reads mData directly, so it must be created after mData exists; later
        // changes only need notifyDataSetChanged.
        mAdapter = new DeletableAdapter();
        id_listview.setAdapter(mAdapter);
    }

    private void initClick() {
        btn_add.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.action_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_add:
                String keshi = et_keshi.getText().toString().trim();
                String price = et_price.getText().toString().trim();

                // Both fields are required; whitespace-only input counts as empty because of the
                // trim.
                if (TextUtils.isEmpty(keshi) || TextUtils.isEmpty(price)) {
                    T.showShort(YXApplication.getAppContext(), "请补充完整信息再添加");
                    return;
                }

                //数据判断
                // 1.优惠课时数小于课程总节数   2.优惠价格小于单价与优惠课时数之积 3.优惠数量不能重复
                float coursePrice = Float.parseFloat(mEditCourseBean.data.price);
                // Any of these parses throws on non-numeric text, including the course's own price
                // and period_num; the two inputs are read as decimals, so a decimal price or an
                // oversized count reaches the checks below.
                int courseLength = Integer.parseInt(mEditCourseBean.data.period_num);
                float packagePrice = Float.parseFloat(price);
                float packageKeshi = Float.parseFloat(keshi);
                // Caps the number of packages at the lesson total. With period_num 10 and ten
                // packages already listed, an eleventh is refused.
                if (mData.size() >= courseLength) {
                    T.showShort(YXApplication.getAppContext(), "优惠课时数大于课程总节数（" + courseLength + ")");
                    return;
                }

                // A count equal to the total passes; only a larger one is refused.
                if (courseLength < packageKeshi) {
                    T.showShort(YXApplication.getAppContext(), "优惠数量不能打于课程总节数（" + courseLength + ")");
                    return;
                }

                // A package must cost strictly less than buying its lessons singly. At unit price
                // 50 and 4 lessons the limit is 200, so 199 is accepted and 200 is refused.
                if (packagePrice >= packageKeshi * coursePrice) {
                    T.showShort(YXApplication.getAppContext(), "价格应小于单价与数量之积");
                    return;
                }
                // Duplicates are found by exact text match of the trimmed input against the stored
                // period_num strings.
                for (int i = 0; i < mData.size(); i++) {
                    CourseBaseBean.YouHuiEntity entity = mData.get(i);
                    if (entity.period_num.equals(keshi)) {
                        T.showShort(YXApplication.getAppContext(), "该套餐已存在！");
                        return;
                    }
                }

                tv_tip.setVisibility(View.VISIBLE);
                // Stores the trimmed text as entered, not the parsed numbers.
                CourseBaseBean.YouHuiEntity entity = new CourseBaseBean.YouHuiEntity(keshi, price);
                mData.add(entity);
                et_keshi.setText("");
                et_price.setText("");
                mAdapter.notifyDataSetChanged();

                // Runs after notifyDataSetChanged, so the height helper sees the new row.
                ListViewAutoHight.setListViewHeightBasedOnChildren(id_listview);
                break;
            case R.id.bt_save:
                // Turning discounts on requires at least one package. Turning them off saves
                // without this check and keeps whatever is in mData.
                if (isYouhui && mData.size() == 0) {
                    T.showShort(YXApplication.getAppContext(), "请填写优惠信息");
                    return;
                }
                // Edits reach the bean only here, and mData itself becomes its discount list.
                // Leaving by the back button instead leaves the bean untouched.
                mEditCourseBean.data.isYouhui = isYouhui;
                mEditCourseBean.data.discount = mData;

                getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {

    }

    @Override
    public void initTitleBar() {
        action_back = (ImageView) view.findViewById(R.id.action_back);
        ((TextView) view.findViewById(R.id.action_title)).setText("优惠套餐");
        action_back.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {

        return false;
    }

    /**
     * Renders mData rows, each with a delete icon. It holds no copy of the data, so every count
     * and row it reads comes from the fragment's list.
     */
    public class DeletableAdapter extends BaseAdapter {
        LayoutInflater layoutInflater;

        @Override public int getCount() {
            return mData.size();
        }

        @Override public CourseBaseBean.YouHuiEntity getItem(int position) {
            return mData.get(position);
        }
        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(final int position, View convertView, ViewGroup parent) {
            // The inflater is created on the first bind, from the hosting activity.
            if (layoutInflater == null) {
                layoutInflater = LayoutInflater.from(getActivity());
            }
            final View view;
            final int index = position;
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.item_fov, parent, false);
            } else {
                view = convertView;
            }
           TextView tv_keshi = (TextView) view.findViewById(R.id.tv_keshi);
            TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
            CourseBaseBean.YouHuiEntity entity = mData.get(position);
           tv_keshi.setText(entity.period_num);
            tv_price.setText(entity.price);

            ImageView imageView = (ImageView) view.findViewById(R.id.iv_delete);
            imageView.setTag(position);
            // index is captured at bind time. After a removal, notifyDataSetChanged rebinds every
            // visible row, so the captured positions match the list again.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("删除提示框")
                            .setMessage("确认删除该数据？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mData.remove(index);
                                    // Hides the tip once the last package is deleted, matching
                                    // where it is shown on load and on add.
                                    if (mData.size() <=0){
                                        tv_tip.setVisibility(View.GONE);
                                    }
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            });
            return view;
        }
    }
}
