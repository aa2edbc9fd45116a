/*
 * Edits a classroom's weekly rentable times on a deep copy, so backing out leaves the caller's
 * beans untouched. onCreateView ticks the boxes of the copied days before it attaches their
 * listeners. After that, every tick, untick, added range and deleted range changes data and calls
 * showDays, which rebuilds all rows from data. pickTime writes a picked time straight into the
 * DayTime of its row and remembers it in lastTime. save checks every range, then replaces the
 * contents of the caller's own list object, so the caller sees the result through the reference it
 * passed in.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.TeachTimeBean;
import cn.lanvevia.org.bean.TeachTimeBean.DayTime;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.widget.time.ScreenInfo;
import cn.lanvevia.org.widget.time.WheelMain;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 可租时间: the weekly rentable times of a classroom, the classroom twin of ShouKeTimeFragment.
 * Weekdays are ticked, and each ticked day gets one or more HH:mm ranges. The editing happens on
 * a copy; 保存 writes the days that have ranges back into the list handed in (classRoom.rentTime)
 * and pops. Nothing is sent here: AddClassRoomFragment sends the list as rent_time.
 * Each day is a TeachTimeBean with week and date = the label ("周一", shown by AddClassRoom) and
 * EngWeek = the day's code (the checkbox tag, as in ShouKeTimeFragment: 0 = Sunday, 1 = Monday …
 * 6 = Saturday).
 */
public class KeZuTimeFragment extends YXBaseFragment implements View.OnClickListener {

    private View view;
    /**
     * The caller's list; only save writes to it, and only in place (clear, then addAll).
     */
    private final List<TeachTimeBean> rentTime;
    /**
     * Working copy shown on screen; days ticked here are inserted before the first day whose box
     * comes later, while copied days keep their incoming order.
     */
    private final List<TeachTimeBean> data = new ArrayList<TeachTimeBean>();
    /**
     * Filled in onCreateView in layout order; a box's index here is the weekday order used to
     * place new days.
     */
    private final List<CheckBox> weekBoxes = new ArrayList<CheckBox>();
    private LinearLayout ll_kezu_days;
    /**
     * Replaced on each pickTime and read back by that dialog's OK button.
     */
    private WheelMain wheelMain;
    /** The picker opens at the last picked time. */
    private String lastTime = "08:00";
    /**
     * Only used to parse "HH:mm"; anything else, such as "--:--:--", throws ParseException.
     */
    private DateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Copies field by field and range by range, so edits to data never touch the caller's beans
     * until save hands the copies over; an empty list gives an empty data.
     */
    public KeZuTimeFragment(List<TeachTimeBean> rentTime) {
        this.rentTime = rentTime;
        for (TeachTimeBean bean : rentTime) {
            TeachTimeBean copy = new TeachTimeBean();
            copy.week = bean.week;
            copy.date = bean.date;
            copy.EngWeek = bean.EngWeek;
            for (DayTime time : bean.list) {
                DayTime timeCopy = new DayTime();
                timeCopy.stime = time.stime;
                timeCopy.etime = time.etime;
                copy.list.add(timeCopy);
            }
            data.add(copy);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_kezu_time, container, false);
        initTitleBar();
        ll_kezu_days = (LinearLayout) view.findViewById(R.id.ll_kezu_days);
        view.findViewById(R.id.bt_save).setOnClickListener(this);

        // onCreateView can run again when the view is recreated, and without the clear the boxes
        // would be added twice.
        weekBoxes.clear();
        ViewGroup weeks = (ViewGroup) view.findViewById(R.id.ll_kezu_weeks);
        for (int i = 0; i < weeks.getChildCount(); i++) {
            // Every child of ll_kezu_weeks must be a CheckBox, or this cast throws.
            CheckBox cb = (CheckBox) weeks.getChildAt(i);
            // The boxes of the days already in the list are ticked before the listener is set,
            // so no blank range is added for them.
            cb.setChecked(indexOfDay(cb.getText().toString()) >= 0);
            cb.setOnCheckedChangeListener(new WeekCheckedListener());
            weekBoxes.add(cb);
        }
        showDays();
        return view;
    }

    @Override
    public void initTitleBar() {
        ImageView action_back = (ImageView) view.findViewById(R.id.action_back);
        action_back.setOnClickListener(this);
        TextView action_title = (TextView) view.findViewById(R.id.action_title);
        action_title.setText("可租时间");
    }

    /**
     * date is preferred and week is the fallback when date is null, so beans from either source
     * match a box's text.
     */
    private static String labelOf(TeachTimeBean bean) {
        return bean.date != null ? bean.date : bean.week;
    }

    /**
     * Linear search by label; returns -1 when the day is not in data.
     */
    private int indexOfDay(String label) {
        for (int i = 0; i < data.size(); i++) {
            if (label.equals(labelOf(data.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An unmatched label gives weekBoxes.size(), for example 7 with seven boxes, so such a day
     * sorts after every known day.
     */
    private int boxIndexOf(TeachTimeBean bean) {
        for (int i = 0; i < weekBoxes.size(); i++) {
            if (weekBoxes.get(i).getText().toString().equals(labelOf(bean))) {
                return i;
            }
        }
        return weekBoxes.size();
    }

    /**
     * A ticked day is put in weekday order with one blank range; an unticked day is dropped with
     * its ranges.
     */
    class WeekCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
            String label = cb.getText().toString();
            int index = indexOfDay(label);
            if (isChecked) {
                if (index < 0) {
                    TeachTimeBean bean = new TeachTimeBean();
                    bean.week = label;
                    bean.date = label;
                    // The box's tag must be a String, because it becomes the day's code.
                    bean.EngWeek = (String) cb.getTag();
                    bean.list.add(new DayTime());
                    // Example: data holds days whose boxes are at 1 and 3, and box 2 is ticked;
                    // position 0 has 1 < 2, so position becomes 1; position 1 has 3, which is not
                    // < 2, so the new day goes in at 1.
                    int boxIndex = weekBoxes.indexOf(cb);
                    int position = 0;
                    while (position < data.size() && boxIndexOf(data.get(position)) < boxIndex) {
                        position++;
                    }
                    data.add(position, bean);
                }
            } else if (index >= 0) {
                // The day's ranges are lost; ticking it again starts over with one blank range.
                data.remove(index);
            }
            showDays();
        }
    }

    /**
     * Rebuilds the day list: per day a header with its label and 添加时段, then one row per range
     * with start, end and 删除.
     */
    private void showDays() {
        // Views are rebuilt rather than patched, because each listener below captures its own bean
        // and range, and the rows must match the list after any change.
        ll_kezu_days.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final TeachTimeBean bean : data) {
            View dayView = inflater.inflate(R.layout.item_kezu_day, ll_kezu_days, false);
            ((TextView) dayView.findViewById(R.id.tv_kezu_week)).setText(labelOf(bean));
            dayView.findViewById(R.id.tv_kezu_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank range; save refuses it until both ends are picked.
                    bean.list.add(new DayTime());
                    showDays();
                }
            });
            ll_kezu_days.addView(dayView);

            for (final DayTime time : bean.list) {
                View timeView = inflater.inflate(R.layout.item_kezu_time, ll_kezu_days, false);
                final TextView tv_stime = (TextView) timeView.findViewById(R.id.tv_kezu_stime);
                final TextView tv_etime = (TextView) timeView.findViewById(R.id.tv_kezu_etime);
                tv_stime.setText(time.stime);
                tv_etime.setText(time.etime);
                tv_stime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickTime(tv_stime, time, true);
                    }
                });
                tv_etime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickTime(tv_etime, time, false);
                    }
                });
                timeView.findViewById(R.id.tv_kezu_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A day can be left with no ranges, and save then leaves it out.
                        bean.list.remove(time);
                        showDays();
                    }
                });
                ll_kezu_days.addView(timeView);
            }
        }
    }

    /**
     * The hour:minute wheel of ShouKeTimeFragment; the picked "HH:mm" goes into the range and the
     * label.
     */
    private void pickTime(final TextView tv, final DayTime time, final boolean start) {
        // Inflated without a parent because the dialog takes the view through setView.
        View timepickerview = LayoutInflater.from(getActivity()).inflate(R.layout.timepicker, null);
        // Only the hour and minute wheels stay visible.
        timepickerview.findViewById(R.id.year).setVisibility(View.GONE);
        timepickerview.findViewById(R.id.month).setVisibility(View.GONE);
        timepickerview.findViewById(R.id.day).setVisibility(View.GONE);
        ScreenInfo screenInfo = new ScreenInfo(getActivity());
        wheelMain = new WheelMain(timepickerview, true, true);
        wheelMain.screenheight = screenInfo.getHeight();
        Calendar calendar = Calendar.getInstance();
        // The wheel opens on the value of the end being edited.
        String current = start ? time.stime : time.etime;
        try {
            calendar.setTime(dateFormat.parse(current));
        } catch (ParseException e) {
            // "--:--:--": not picked yet, so the last picked time is offered.
            try {
                // lastTime starts as "08:00" and so parses; if both parses fail, the calendar
                // keeps the current time.
                calendar.setTime(dateFormat.parse(lastTime));
            } catch (ParseException ignored) {
            }
        }
        wheelMain.initDateTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        new AlertDialog.Builder(getActivity()).setTitle("选择时间")
                .setView(timepickerview)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String picked = wheelMain.getDayTime();
                        // Only this label changes, so no rebuild is needed; the range object is
                        // updated on the next lines.
                        tv.setText(picked);
                        if (start) {
                            time.stime = picked;
                        } else {
                            time.etime = picked;
                        }
                        // The next picker with an unpicked end opens here, provided the value
                        // parses as HH:mm.
                        lastTime = picked;
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public void onClick(View v) {
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // A true result ends the handling of this click.
        if (NetWorkHelper.breakViewClick(v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.action_back:
                // Edits are discarded because they live only in data.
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
        // The result is built apart from rentTime, so a failed check returns with the caller's
        // list unchanged. Example: one day with 09:00–12:00 and one with no ranges saves only the
        // first.
        List<TeachTimeBean> result = new ArrayList<TeachTimeBean>();
        for (TeachTimeBean bean : data) {
            for (DayTime time : bean.list) {
                // One half-picked range anywhere stops the whole save.
                if ("--:--:--".equals(time.stime) || "--:--:--".equals(time.etime)) {
                    T.showShort(YXApplication.getAppContext(), "请补充完整时间信息");
                    return;
                }
            }
            // A day without any range is not rentable, so it is left out.
            if (bean.list.size() > 0) {
                result.add(bean);
            }
        }
        rentTime.clear();
        rentTime.addAll(result);
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
