/*
 * Builds one row per lesson with three picker fields and keeps their values in the lessons array.
 * The constructor seeds that array from mCourse.syllabu, and the pickers update it. Tapping a
 * field opens a wheel dialog through pick, and only the dialog's 确定 button writes back into
 * lessons and the row's text. save walks lessons in order, skips rows left wholly empty, refuses a
 * partly filled row, and then replaces mCourse.syllabu and mCourse.dagang together. Nothing is
 * written to mCourse before save succeeds, so leaving with back discards the edits.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.widget.time.ScreenInfo;
import cn.lanvevia.org.widget.time.WheelMain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Course outline of a group course (班课): a summary and, per lesson, its date and its begin and
 * end time. Opened from AddCourseThreeFragment (adding) and UpdateCourseOfClassFragment (isEdit).
 * 保存 writes mCourse.syllabu (the fully filled lessons, period 1..n by lesson) and mCourse.dagang
 * (the summary, sent as intro) and pops; the callers read them on resume. Publishing needs a
 * syllabus entry for every lesson, which the callers check.
 */
public class AddCourseDaGangMoreFragment extends YXBaseFragment implements View.OnClickListener {

    /**
     * Marks a field that has not been picked. It is also the TextView's text in that case, so the
     * hint shows.
     */
    private static final String UNSET = "";

    private View view;
    private EditText et_intro;
    private final Course mCourse;
    private final String text;
    /**
     * Fixes both the number of rows and the number of lessons entries. It does not change later.
     */
    private final int number;
    private final boolean isEdit;
    /** Per lesson: date "yyyy-MM-dd", begin "HH:mm", end "HH:mm" ("" = not picked). */
    private final String[][] lessons;
    /**
     * Holds the wheel of the dialog that is open. Each call to pick replaces it, and the 确定
     * handler reads it.
     */
    private WheelMain wheelMain;

    public AddCourseDaGangMoreFragment(Course mCourse, String text, int number, boolean isEdit) {
        this.mCourse = mCourse;
        this.text = text;
        this.number = number;
        this.isEdit = isEdit;
        // Every lesson starts as three UNSET strings, so later code never meets null inside
        // lessons.
        lessons = new String[number][];
        for (int i = 0; i < number; i++) {
            lessons[i] = new String[] {UNSET, UNSET, UNSET};
        }
        // The lessons saved before (or loaded with the course being edited) are shown again.
        if (mCourse.syllabu != null) {
            // Copies by list position, not by period, and takes at most number entries. For
            // example, 5 saved entries with number 3 fill lessons 1 to 3 and drop the rest. A null
            // field becomes UNSET.
            for (int i = 0; i < mCourse.syllabu.size() && i < number; i++) {
                Course.Syllabus syllabus = mCourse.syllabu.get(i);
                lessons[i][0] = syllabus.courseDate == null ? UNSET : syllabus.courseDate;
                lessons[i][1] = syllabus.courseBeginTime == null ? UNSET : syllabus.courseBeginTime;
                lessons[i][2] = syllabus.courseEndTime == null ? UNSET : syllabus.courseEndTime;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_course_dagang_more, container, false);
        initTitleBar();
        et_intro = (EditText) view.findViewById(R.id.et_dagang_intro);
        // The caller passes its label ("点击添加" when there is no summary) or the summary itself.
        if (text != null && !"".equals(text) && !"点击添加".equals(text)) {
            et_intro.setText(text);
        }
        LinearLayout ll_lessons = (LinearLayout) view.findViewById(R.id.ll_dagang_lessons);
        for (int i = 0; i < number; i++) {
            // Inflated with ll_lessons as parent for layout params but not attached, so addView
            // below adds the row exactly once.
            View row = inflater.inflate(R.layout.item_course_dagang_more, ll_lessons, false);
            ((TextView) row.findViewById(R.id.tv_dagang_period)).setText("第" + (i + 1) + "节");
            // The field indexes 0, 1 and 2 match the columns of lessons and the branches in pick.
            bindPicker((TextView) row.findViewById(R.id.tv_dagang_date), i, 0, "选择日期");
            bindPicker((TextView) row.findViewById(R.id.tv_dagang_begin), i, 1, "开始时间");
            bindPicker((TextView) row.findViewById(R.id.tv_dagang_end), i, 2, "结束时间");
            ll_lessons.addView(row);
        }
        Button bt_save = (Button) view.findViewById(R.id.bt_save);
        bt_save.setOnClickListener(this);
        return view;
    }

    private void bindPicker(final TextView tv, final int lesson, final int field, final String hint) {
        tv.setHint(hint);
        // Shows the seeded value, or UNSET so that the hint appears.
        tv.setText(lessons[lesson][field]);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                // Picker taps go straight to pick without the breakViewClick check that the title
                // bar and save clicks pass through.
                pick(tv, lesson, field);
            }
        });
    }

    /**
     * Field 0 opens the date wheel, 1 and 2 the hour:minute wheel (as ShouKeTimeFragment). A
     * wheel starts at the value of the field, else at the previous lesson's, else at today or
     * 08:00.
     */
    private void pick(final TextView tv, final int lesson, final int field) {
        View timepickerview = LayoutInflater.from(getActivity()).inflate(R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(getActivity());
        // Falls back to the same field of the lesson just before. For example, an empty begin time
        // on lesson 3 opens at lesson 2's begin time. Only one step back is tried.
        String start = lessons[lesson][field];
        if (UNSET.equals(start) && lesson > 0) {
            start = lessons[lesson - 1][field];
        }
        // Starts at the current moment, which remains whenever the parse below fails.
        Calendar calendar = Calendar.getInstance();
        if (field == 0) {
            wheelMain = new WheelMain(timepickerview);
            wheelMain.screenheight = screenInfo.getHeight();
            try {
                // An UNSET start makes parse throw, so the wheel opens on today's date.
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(start));
            } catch (ParseException ignored) {
            }
            wheelMain.initDateTimePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            // The shared timepicker layout also holds date wheels, so they are hidden for time
            // picks.
            timepickerview.findViewById(R.id.year).setVisibility(View.GONE);
            timepickerview.findViewById(R.id.month).setVisibility(View.GONE);
            timepickerview.findViewById(R.id.day).setVisibility(View.GONE);
            wheelMain = new WheelMain(timepickerview, true, true);
            wheelMain.screenheight = screenInfo.getHeight();
            try {
                // An UNSET start becomes 08:00 before parsing. A stored time keeps its hour and
                // minute, so 14:30 opens the wheels at 14 and 30.
                calendar.setTime(new SimpleDateFormat("HH:mm").parse(UNSET.equals(start) ? "08:00" : start));
            } catch (ParseException ignored) {
            }
            wheelMain.initDateTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        new AlertDialog.Builder(getActivity()).setTitle(field == 0 ? "选择日期" : "选择时间")
                .setView(timepickerview)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dates come from getTime and times from getDayTime. save checks only that
                        // the stored strings are not UNSET.
                        String picked = field == 0 ? wheelMain.getTime() : wheelMain.getDayTime();
                        // lessons and the row text are updated together, so a later pick and save
                        // both see the new value. 取消 changes neither.
                        lessons[lesson][field] = picked;
                        tv.setText(picked);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void initTitleBar() {
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        // isEdit changes only this title.
        action_title.setText(isEdit ? "修改课程大纲" : "课程大纲");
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
        List<Course.Syllabus> syllabu = new ArrayList<Course.Syllabus>();
        for (int i = 0; i < number; i++) {
            String[] lesson = lessons[i];
            // A row with no field picked is skipped and adds nothing to the list.
            boolean none = UNSET.equals(lesson[0]) && UNSET.equals(lesson[1]) && UNSET.equals(lesson[2]);
            if (none) {
                continue;
            }
            // A lesson is taken only whole: date, begin and end.
            if (UNSET.equals(lesson[0]) || UNSET.equals(lesson[1]) || UNSET.equals(lesson[2])) {
                // The first incomplete lesson stops the save, its 1-based number is reported, and
                // mCourse is left untouched.
                T.showShort(YXApplication.getAppContext(), "第" + (i + 1) + "节的时间信息不完整");
                return;
            }
            Course.Syllabus syllabus = new Course.Syllabus();
            // period is the 1-based row position, so skipped rows leave gaps. For example, if only
            // lessons 1 and 3 are filled, the periods are "1" and "3".
            syllabus.period = String.valueOf(i + 1);
            syllabus.courseDate = lesson[0];
            syllabus.courseBeginTime = lesson[1];
            syllabus.courseEndTime = lesson[2];
            syllabu.add(syllabus);
        }
        String intro = et_intro.getText().toString().trim();
        // A save needs a summary or at least one whole lesson. With neither, mCourse stays as it
        // was.
        if (intro.length() == 0 && syllabu.isEmpty()) {
            T.showShort(YXApplication.getAppContext(), "未填写任何信息");
            return;
        }
        // Both fields are replaced together. A saved empty list clears lessons stored earlier, and
        // an empty summary clears dagang.
        mCourse.syllabu = syllabu;
        mCourse.dagang = intro;
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
