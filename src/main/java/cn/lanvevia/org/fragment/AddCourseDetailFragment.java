/*
 * A full-screen editor for a course's long description. It seeds a text box with the text given to
 * the constructor and keeps a live count of characters left out of 500. On save it writes the
 * trimmed text into whichever target object it was handed, then pops the back stack. Each argument
 * constructor sets one of two targets, and onClick prefers the one-to-one bean when it is
 * non-null. initTitleBar reads from the inflated root view, so onCreateView must inflate before
 * calling it.
 */
package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Course;
import cn.lanvevia.org.bean.EditOne2OneCourseBean;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.util.T;

public class AddCourseDetailFragment extends YXBaseFragment implements OnClickListener {
    /**
     * Root view inflated in onCreateView; every findViewById in this class goes through it.
     */
    private View view;

    private Course mCourse;
    private EditOne2OneCourseBean mEditOne2OneCourseBean;

    private Button bt_save;
    private EditText et_detail;
    /**
     * Initial description; both argument constructors store it, and onCreateView decides whether
     * to show it.
     */
    private String text;

    private TextView tv_action_title;
    private ImageView iv_action_back;
    private TextView tv_notify;// 剩余可输入个数,
    private TextView description;

    /**
     * Leaves both target objects and the initial text null.
     */
    public AddCourseDetailFragment() {
    }

    public AddCourseDetailFragment(Course mCourse, String text) {
        this.mCourse = mCourse;
        // text must be non-null because isEmpty is called on it; an empty string is stored as "".
        if (!text.isEmpty()) {
            this.text = text;
        } else {
            this.text = "";
        }
    }

    public AddCourseDetailFragment(EditOne2OneCourseBean mEditOne2OneCourseBean,
            String text) {
        this.mEditOne2OneCourseBean = mEditOne2OneCourseBean;
        if (!text.isEmpty()) {
            this.text = text;
        } else {
            this.text = "";
        }
    }

    @Override
    public void initTitleBar() {
        description = (TextView) view.findViewById(R.id.description);
        description.setText("好的课程介绍可以大大提高学生对课程的选择率");

        tv_action_title = (TextView) view.findViewById(R.id.action_title);
        tv_action_title.setText("课程详细介绍");

        iv_action_back = (ImageView) view.findViewById(R.id.action_back);
        iv_action_back.setOnClickListener(this);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_class_detail, container, false);
        initTitleBar();

        et_detail = (EditText) view.findViewById(R.id.et_detail);
        tv_notify = (TextView) view.findViewById(R.id.tv_notify);

        et_detail.setHint("请填写课程的任课老师介绍或课程详细介绍");

        // An empty string or the literal placeholder label is not copied into the box, so the hint
        // stays visible instead.
        if (!"".equals(text) && !"点击编辑".equals(text)) {
            et_detail.setText(text);
        }

        // Counter starts from the seeded text, e.g. 120 seeded characters show 380 remaining.
        tv_notify.setText("还可以输入" + (500 - et_detail.getText().length()) + "个字");
        et_detail.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed from the whole new text on every edit rather than adjusted by the
                // change size.
                tv_notify.setText("还可以输入" + (500 - s.length()) + "个字");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bt_save = (Button) view.findViewById(R.id.bt_save);

        bt_save.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden first, so it closes even for clicks that the next check drops.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // When breakViewClick returns true for this view, the click is ignored entirely.
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }

        if (v == iv_action_back) {
            getFragmentManager().popBackStack();
        } else if (v == bt_save) {
            // Trimming makes whitespace-only input count as empty, which shows a toast and keeps
            // the screen open.
            String introduction = et_detail.getText().toString().trim();

            if (introduction.length() == 0) {
                T.showShort(YXApplication.getAppContext(), "未填写任何信息");
            } else {
                // The one-to-one bean wins when both targets could apply; the course is written
                // only when the bean is null.
                if (mEditOne2OneCourseBean != null) {
                    mEditOne2OneCourseBean.data.info = introduction;
                } else {
                    this.mCourse.detail = introduction;
                }
                // The edit lives on the shared object passed in, so the previous screen sees it
                // after popping.
                getFragmentManager().popBackStack();
            }
        }
    }
}
