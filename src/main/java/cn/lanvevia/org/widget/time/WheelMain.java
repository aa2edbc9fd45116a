package cn.lanvevia.org.widget.time;

import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;

import cn.lanvevia.org.R;

/**
 * Date and time picker on the WheelViews of R.layout.timepicker (year, month, day, hour, min).
 * Three kinds: date only, date with hour and minute, or hour and minute only.
 */
public class WheelMain {

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	private final View view;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	/** Display height in pixels; scales the text of the wheels. */
	public int screenheight;
	private final boolean hasSelectTime;
	private final boolean onlyTime;

	/**
	 * Date only.
	 */
	public WheelMain(View view) {
		this(view, false);
	}

	/**
	 * @param hasSelectTime whether hour and minute are picked after the date
	 */
	public WheelMain(View view, boolean hasSelectTime) {
		this(view, hasSelectTime, false);
	}

	/**
	 * @param onlyTime hour and minute only (the caller hides the date wheels)
	 */
	public WheelMain(View view, boolean hasSelectTime, boolean onlyTime) {
		this.view = view;
		this.hasSelectTime = hasSelectTime;
		this.onlyTime = onlyTime;
	}

	/**
	 * @param month zero-based, as Calendar.MONTH
	 */
	public void initDateTimePicker(int year, int month, int day) {
		initDateTimePicker(year, month, day, 0, 0);
	}

	public void initDateTimePicker(int h, int m) {
		initDateTimePicker(0, 0, 1, h, m);
	}

	/**
	 * Sets up the wheels at the given moment; month is zero-based, as Calendar.MONTH.
	 */
	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		// Integer division comes first: a height of 1920 gives 19 * 3 = 57 with time and 76
		// without. A screenheight still at 0 gives 0, so the wheels keep their default size.
		int textSize = (screenheight / 100) * (hasSelectTime ? 3 : 4);

		if (!onlyTime) {
			wv_year = (WheelView) view.findViewById(R.id.year);
			wv_year.setAdapter(new NumericWheelAdapter(START_YEAR, END_YEAR));
			// Not cyclic, so setCurrentItem ignores a year outside 1900 to 2100 rather than
			// wrapping it.
			wv_year.setCyclic(false);
			wv_year.setLabel("年");
			// The item index counts from START_YEAR, e.g. 2024 is item 124.
			wv_year.setCurrentItem(year - START_YEAR);

			wv_month = (WheelView) view.findViewById(R.id.month);
			wv_month.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
			wv_month.setCyclic(true);
			wv_month.setLabel("月");
			// The zero-based month is the index itself: month 0 is item 0, shown as "01".
			wv_month.setCurrentItem(month);

			wv_day = (WheelView) view.findViewById(R.id.day);
			wv_day.setCyclic(true);
			wv_day.setLabel("日");
			// The day count comes from the given year and month, e.g. February 2024 gives 29
			// items.
			wv_day.setAdapter(new NumericWheelAdapter(1, daysOf(year, month), "%02d"));
			// This comes after setCyclic(true), so day 0 wraps to the month's last day instead of
			// being ignored.
			wv_day.setCurrentItem(day - 1);

			// The number of days follows the year and month picked.
			WheelView.OnWheelChangedListener dayCounter = new WheelView.OnWheelChangedListener() {
				@Override
				public void onChanged(WheelView wheel, int oldValue, int newValue) {
					// Both wheels are read when the change happens. The new adapter clamps a day
					// past the month's end, so 31 March turned to February 2023 becomes 28.
					int days = daysOf(wv_year.getCurrentItem() + START_YEAR, wv_month.getCurrentItem());
					wv_day.setAdapter(new NumericWheelAdapter(1, days, "%02d"));
				}
			};
			// Added after the first items are set, so the setup calls above do not rebuild the day
			// wheel.
			wv_year.addChangingListener(dayCounter);
			wv_month.addChangingListener(dayCounter);

			if (textSize > 0) {
				wv_year.TEXT_SIZE = textSize;
				wv_month.TEXT_SIZE = textSize;
				wv_day.TEXT_SIZE = textSize;
			}
		}

		// Both wheels are looked up in every kind, because they still have to be hidden when
		// hasSelectTime is false.
		wv_hours = (WheelView) view.findViewById(R.id.hour);
		wv_mins = (WheelView) view.findViewById(R.id.min);
		if (hasSelectTime) {
			wv_hours.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
			wv_hours.setCyclic(true);
			wv_hours.setLabel("时");
			wv_hours.setCurrentItem(h);

			wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			wv_mins.setCyclic(true);
			wv_mins.setLabel("分");
			wv_mins.setCurrentItem(m);

			if (textSize > 0) {
				wv_hours.TEXT_SIZE = textSize;
				wv_mins.TEXT_SIZE = textSize;
			}
		} else {
			wv_hours.setVisibility(View.GONE);
			wv_mins.setVisibility(View.GONE);
		}
	}

	/**
	 * @param month zero-based
	 */
	private static int daysOf(int year, int month) {
		// getActualMaximum follows leap years: (2024, 1) gives 29 and (2023, 1) gives 28.
		return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return the picked date as "yyyy-MM-dd", with the time as "yyyy-MM-dd HH:mm:ss"
	 * (seconds always 00)
	 */
	public String getTime() {
		StringBuilder sb = new StringBuilder();
		// Needs the date wheels, which are only set up when onlyTime is false. Indexes map back to
		// values: year item 124 is 2024, and month or day item 0 is "01".
		sb.append(wv_year.getCurrentItem() + START_YEAR).append('-')
				.append(twoDigits(wv_month.getCurrentItem() + 1)).append('-')
				.append(twoDigits(wv_day.getCurrentItem() + 1));
		if (hasSelectTime) {
			sb.append(' ').append(getDayTime()).append(":00");
		}
		return sb.toString();
	}

	/**
	 * @return the picked hour and minute as "HH:mm"
	 */
	public String getDayTime() {
		// Hour and minute indexes are the values themselves, because those wheels start at 0.
		return twoDigits(wv_hours.getCurrentItem()) + ":" + twoDigits(wv_mins.getCurrentItem());
	}

	private static String twoDigits(int value) {
		// Pads only values below 10: 7 gives "07" and 12 stays "12".
		return value < 10 ? "0" + value : Integer.toString(value);
	}
}
