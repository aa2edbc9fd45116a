package cn.lanvevia.org.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.Course;
import cn.lanvevia.org.bean.Dagang;
import cn.lanvevia.org.bean.EditOne2OneCourseBean;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.util.T;

import java.util.ArrayList;
import java.util.List;

/**
 * Course outline of a one-to-one course: a summary (sent as intro) and one title per lesson.
 * Opened from AddCourseThreeFragment (with the Course being added) and from
 * CourseOne2OneEditFragment (with the course being edited). The lessons that have a title and the
 * summary are handed to the OnSaveListener, then the screen pops.
 */
public class AddCourseDaGangOneFragment extends YXBaseFragment implements View.OnClickListener {

    /**
     * Called once per accepted save, before the pop. syllabu holds only the lessons with a title,
     * in lesson order, and info may be "".
     */
    public interface OnSaveListener {
        void onSave(List<Dagang> syllabu, String info);
    }

    private View view;
    private EditText et_intro;
    private LinearLayout ll_lessons;
    /**
     * One EditText per row: index i is lesson i + 1. It is refilled on every onCreateView.
     */
    private final List<EditText> lessonTitles = new ArrayList<EditText>();

    private OnSaveListener onSaveListener;
    /** The label the caller shows for the summary; "点击添加" means none. */
    private String text;
    /** The number of lessons of the course, one row each. */
    private int number;
    /** The titles to start from, one per lesson (null = empty). */
    private String[] titles;

    /**
     * titles has exactly number slots; listDagang entries are placed by their jie.
     */
    public static AddCourseDaGangOneFragment newInstance(Course course, String text, int number) {
        AddCourseDaGangOneFragment fragment = new AddCourseDaGangOneFragment();
        fragment.text = text;
        fragment.number = number;
        fragment.titles = new String[number];
        for (int i = 0; i < course.listDagang.size(); i++) {
            Dagang dagang = course.listDagang.get(i);
            fragment.putTitle(dagang.jie, i, dagang.des);
        }
        return fragment;
    }

    public static AddCourseDaGangOneFragment newInstance(EditOne2OneCourseBean bean, String text, int number) {
        AddCourseDaGangOneFragment fragment = new AddCourseDaGangOneFragment();
        fragment.text = text;
        fragment.number = number;
        fragment.titles = new String[number];
        if (bean.data.syllabus != null) {
            for (int i = 0; i < bean.data.syllabus.size(); i++) {
                EditOne2OneCourseBean.Syllabu syllabu = bean.data.syllabus.get(i);
                fragment.putTitle(syllabu.period, i, syllabu.title);
            }
        }
        return fragment;
    }

    /**
     * Puts a saved title on its lesson (period is 1-based); one without a usable period goes to
     * its place in the list. Lessons beyond number are dropped.
     */
    private void putTitle(String period, int position, String title) {
        // Example: period "3" goes to index 2. A null or non-numeric period uses position, while
        // "0" or a period past number is dropped.
        int index = position;
        try {
            index = Integer.parseInt(period) - 1;
        } catch (NumberFormatException ignored) {
        }
        if (index >= 0 && index < titles.length) {
            titles[index] = title;
        }
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.onSaveListener = onSaveListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_course_dagang_one, container, false);
        initTitleBar();
        et_intro = (EditText) view.findViewById(R.id.et_dagang_intro);
        if (text != null && !"".equals(text) && !"点击添加".equals(text)) {
            et_intro.setText(text);
        }
        ll_lessons = (LinearLayout) view.findViewById(R.id.ll_dagang_lessons);
        // Cleared first, because a rebuilt view must not keep the previous rows' EditTexts.
        lessonTitles.clear();
        for (int i = 0; i < number; i++) {
            View row = inflater.inflate(R.layout.item_course_dagang_one, ll_lessons, false);
            ((TextView) row.findViewById(R.id.tv_dagang_period)).setText("第" + (i + 1) + "课时");
            EditText et_title = (EditText) row.findViewById(R.id.et_dagang_title);
            // A null title leaves the row empty.
            if (titles[i] != null) {
                et_title.setText(titles[i]);
            }
            lessonTitles.add(et_title);
            ll_lessons.addView(row);
        }
        Button bt_save = (Button) view.findViewById(R.id.bt_save);
        bt_save.setOnClickListener(this);
        return view;
    }

    @Override
    public void initTitleBar() {
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("课程大纲");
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
            case R.id.bt_save:
                save();
                break;
            default:
                break;
        }
    }

    private void save() {
        String info = et_intro.getText().toString().trim();
        List<Dagang> syllabu = new ArrayList<Dagang>();
        for (int i = 0; i < lessonTitles.size(); i++) {
            String title = lessonTitles.get(i).getText().toString().trim();
            if (title.length() > 0) {
                Dagang dagang = new Dagang();
                // num is the total lesson count on every entry, and jie is the 1-based lesson.
                // With 4 lessons and titles on 1 and 3, the entries get num "4" and jie "1" and
                // "3".
                dagang.num = String.valueOf(number);
                dagang.jie = String.valueOf(i + 1);
                dagang.des = title;
                syllabu.add(dagang);
            }
        }
        // Refused only when the summary and every title are empty.
        if (info.length() == 0 && syllabu.isEmpty()) {
            T.showShort(YXApplication.getAppContext(), "未填写任何信息");
            return;
        }
        // Publishing needs a title for every lesson; the callers check the count.
        if (onSaveListener != null) {
            onSaveListener.onSave(syllabu, info);
        }
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackPressed() {
        // The activity pops the screen, and typed titles are not saved.
        return false;
    }
}
