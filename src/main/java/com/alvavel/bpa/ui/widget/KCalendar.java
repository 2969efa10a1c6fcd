/*
 * Builds its whole grid in code: a row of weekday names, then 6 by 7 cells, each holding a day
 * number and a small mark view. showCalendar fills cellDates with 42 consecutive dates starting at
 * the Sunday on or before the 1st and colours each number. refreshBackgrounds then looks each
 * cell's date up in dayBgColorMap and marksMap. Both maps are keyed by normalized yyyy-MM-dd
 * strings, so setting backgrounds, adding marks and changing month give the same picture in any
 * order. Touch events pass through a GestureDetector first, so a horizontal fling changes month.
 */
package com.alvavel.bpa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Schedule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 月历视图：一行星期标题加 6 行 7 列日期格（周日在第一列），前后补上月/下月的日期（灰色）。
 * 有日程的日期显示标记点；点击日期回调 OnCalendarClickListener（日期格式 yyyy-MM-dd），
 * 左右滑动或 lastMonth()/nextMonth() 翻月并回调 OnCalendarDateChangedListener。
 * Marks and day backgrounds are kept by date across month changes.
 */
public class KCalendar extends LinearLayout {

	/**
	 * The index is the column and equals DAY_OF_WEEK minus SUNDAY, matching the Sunday-first grid.
	 */
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	/**
	 * Six rows always suffice: at most 6 leading days of the previous month plus 31 days is 37,
	 * under 42.
	 */
	private static final int ROWS = 6;
	private static final int COLS = 7;

	private int calendarYear;
	/** 1-12 */
	private int calendarMonth;

	private final TextView[][] dayViews = new TextView[ROWS][COLS];
	private final View[][] markViews = new View[ROWS][COLS];
	/**
	 * The yyyy-MM-dd date of each cell, rewritten by every showCalendar; click callbacks report
	 * it, and the map lookups use it.
	 */
	private final String[][] cellDates = new String[ROWS][COLS];

	/** 日期 -> 背景资源 */
	private final Map<String, Integer> dayBgColorMap = new HashMap<String, Integer>();
	/** 日期 -> 标记资源 */
	private final Map<String, Integer> marksMap = new HashMap<String, Integer>();

	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;
	private GestureDetector gestureDetector;

	public KCalendar(Context context) {
		super(context);
		init(context);
	}

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.calendar_bg);

		LinearLayout weekRow = new LinearLayout(context);
		for (int col = 0; col < COLS; col++) {
			TextView week = new TextView(context);
			week.setText(WEEK[col]);
			week.setGravity(Gravity.CENTER);
			week.setTextColor(getResources().getColor(R.color.gray_79));
			week.setPadding(0, dp(6), 0, dp(6));
			// Zero width with weight 1 splits the row into seven equal columns; the day cells
			// below use the same trick.
			weekRow.addView(week, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		for (int row = 0; row < ROWS; row++) {
			LinearLayout rowLayout = new LinearLayout(context);
			for (int col = 0; col < COLS; col++) {
				FrameLayout cell = new FrameLayout(context);
				cell.setBackgroundResource(R.drawable.calendar_day_bg);

				TextView day = new TextView(context);
				day.setGravity(Gravity.CENTER);
				day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				// The fixed 44dp height of the number view sets each row's height.
				cell.addView(day, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, dp(44)));

				View mark = new View(context);
				FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(dp(6), dp(6),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				// Places a 6dp dot centred 4dp above the cell's bottom edge.
				markParams.bottomMargin = dp(4);
				cell.addView(mark, markParams);

				// Final copies give each listener its own cell; the date itself is read from
				// cellDates at click time, so it follows month changes.
				final int r = row;
				final int c = col;
				cell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onCalendarClickListener != null) {
							onCalendarClickListener.onCalendarClick(r, c, cellDates[r][c]);
						}
					}
				});
				dayViews[row][col] = day;
				markViews[row][col] = mark;
				rowLayout.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Either event may be null; such a fling is ignored.
				if (e1 == null || e2 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// Needs more than 60dp of horizontal travel, and more horizontal than vertical
				// travel. dx = -100dp with dy = 20dp goes to the next month, dx = +80dp to the
				// previous one, and dx = 50dp changes nothing.
				if (Math.abs(dx) > dp(60) && Math.abs(dx) > Math.abs(dy)) {
					if (dx < 0) {
						nextMonth();
					} else {
						lastMonth();
					}
					return true;
				}
				return false;
			}
		});

		// Opens on the current month. No date-changed callback fires here, because no listener can
		// have been set yet.
		Calendar today = Calendar.getInstance();
		showCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
	}

	/**
	 * 左右滑动翻月。A fling ends the gesture as a cancel for the day cells, so it does not click.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With SimpleOnGestureListener's other callbacks returning false, the detector reports an
		// UP as handled only when onFling returned true.
		if (gestureDetector.onTouchEvent(ev) && ev.getAction() == MotionEvent.ACTION_UP) {
			// A copy marked ACTION_CANCEL is sent to the children instead of the UP, so the
			// pressed cell is released without a click; the copy is recycled afterwards.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		// Every other event, including the moves during a fling, reaches the cells unchanged.
		return super.dispatchTouchEvent(ev);
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	public int getCalendarMonth() {
		return calendarMonth;
	}

	/**
	 * 显示某年某月（month 为 1-12）
	 */
	public void showCalendar(int year, int month) {
		calendarYear = year;
		calendarMonth = month;

		Calendar cal = Calendar.getInstance();
		cal.clear();
		// clear drops the time fields, and Calendar months are 0-based, hence month - 1. For
		// example, 1 March 2024 is a Friday (DAY_OF_WEEK 6), so the next step goes back 5 days to
		// Sunday 25 February; a month that starts on a Sunday goes back 0.
		cal.set(year, month - 1, 1);
		// 第一格是本月 1 日所在周的周日
		cal.add(Calendar.DAY_OF_MONTH, -(cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));

		Calendar now = Calendar.getInstance();
		// Today is read once per call, so the highlight reflects the moment the month was shown.
		String today = format(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH));

		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				int y = cal.get(Calendar.YEAR);
				int m = cal.get(Calendar.MONTH) + 1;
				int d = cal.get(Calendar.DAY_OF_MONTH);
				cellDates[row][col] = format(y, m, d);

				TextView day = dayViews[row][col];
				day.setText(String.valueOf(d));
				// Days of other months are grey, today is blue only when it falls in the shown
				// month, and the rest are dark.
				if (m != month) {
					day.setTextColor(getResources().getColor(R.color.gray_b8));
				} else if (cellDates[row][col].equals(today)) {
					day.setTextColor(getResources().getColor(R.color.base_blue));
				} else {
					day.setTextColor(getResources().getColor(R.color.gray_34));
				}
				// add rolls over month and year ends, so the cells after the last day continue
				// into the next month.
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		// Backgrounds and marks are re-applied for the new dates before the listener is told about
		// the change.
		refreshBackgrounds();
		if (onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(year, month);
		}
	}

	/**
	 * 上一月
	 */
	public void lastMonth() {
		// January wraps back to December of the previous year; nextMonth mirrors this from
		// December to January.
		if (calendarMonth == 1) {
			showCalendar(calendarYear - 1, 12);
		} else {
			showCalendar(calendarYear, calendarMonth - 1);
		}
	}

	/**
	 * 下一月
	 */
	public void nextMonth() {
		if (calendarMonth == 12) {
			showCalendar(calendarYear + 1, 1);
		} else {
			showCalendar(calendarYear, calendarMonth + 1);
		}
	}

	/**
	 * 设置某天（yyyy-MM-dd）的背景
	 */
	public void setCalendarDayBgColor(String date, int bgRes) {
		// "2024-3-5" and "2024-03-05" map to the same key; a date that cannot be parsed is
		// ignored.
		String key = normalize(date);
		if (key != null) {
			dayBgColorMap.put(key, bgRes);
			refreshBackgrounds();
		}
	}

	/**
	 * 清除所有日期背景（标记保留）
	 */
	public void removeAllBgColor() {
		// Only backgrounds go; no method in this class ever clears marksMap, so marks pile up
		// across addMarks2 calls.
		dayBgColorMap.clear();
		refreshBackgrounds();
	}

	/**
	 * 某天（yyyy-MM-dd）是否有标记
	 */
	public boolean hasMarked(String date) {
		String key = normalize(date);
		return key != null && marksMap.containsKey(key);
	}

	/**
	 * 按月视图数据标记有日程的日期。A Schedule counts when its count is not "0"; its date is
	 * either a full "yyyy-MM-dd" or a day of the month taken with its year and month (or, when
	 * those are empty, the month shown). markRes 0 uses the default mark.
	 */
	public void addMarks2(List<Schedule> schedules, int markRes) {
		if (schedules == null) {
			return;
		}
		// Zero selects the default tag drawable, so 0 cannot be passed as a real resource.
		int res = markRes == 0 ? R.drawable.calendar_bg_tag : markRes;
		for (Schedule schedule : schedules) {
			// count is compared as an exact string: null, "1" or "00" all count as having
			// schedules.
			if (schedule == null || "0".equals(schedule.getCount())) {
				continue;
			}
			String key = scheduleDate(schedule);
			if (key != null) {
				// A later schedule for the same date overwrites the earlier mark resource.
				marksMap.put(key, res);
			}
		}
		refreshBackgrounds();
	}

	private String scheduleDate(Schedule schedule) {
		String date = schedule.getDate();
		if (date == null || date.trim().length() == 0) {
			return null;
		}
		// A '-' means a full date. Otherwise date is a day of the month: date "5" with an empty
		// year and month "3", while 2024 is shown, gives "2024-03-05". Empty fields default to the
		// month shown when addMarks2 runs.
		if (date.contains("-")) {
			return normalize(date);
		}
		try {
			int y = isEmpty(schedule.getYear()) ? calendarYear : Integer.parseInt(schedule.getYear().trim());
			int m = isEmpty(schedule.getMonth()) ? calendarMonth : Integer.parseInt(schedule.getMonth().trim());
			// Any non-numeric part gives null and the schedule is skipped. Ranges are not checked:
			// day "32" becomes "2024-03-32", which matches no cell.
			return format(y, m, Integer.parseInt(date.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void refreshBackgrounds() {
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				String date = cellDates[row][col];
				// Leading and trailing cells of adjacent months get their own backgrounds and
				// marks too, since the lookup uses only the date.
				Integer bg = dayBgColorMap.get(date);
				if (bg != null) {
					dayViews[row][col].setBackgroundResource(bg);
				} else {
					// Clears any background left from a date this cell showed earlier.
					dayViews[row][col].setBackgroundDrawable(null);
				}
				Integer mark = marksMap.get(date);
				if (mark != null) {
					markViews[row][col].setBackgroundResource(mark);
					markViews[row][col].setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the dot's space, so cells do not shift.
					markViews[row][col].setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * "2024-3-5" 或 "2024-03-05 08:00" -> "2024-03-05"；无法解析时返回 null
	 */
	private static String normalize(String date) {
		if (date == null) {
			return null;
		}
		// Anything after the first space is dropped, then the rest is split on '-': "2024-03-05
		// 08:00" gives ["2024","03","05"], while "2024-03" has two parts and returns null.
		String[] parts = date.trim().split(" ")[0].split("-");
		if (parts.length != 3) {
			return null;
		}
		try {
			return format(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String format(int y, int m, int d) {
		// Locale.US keeps the digits ASCII whatever the device locale is, so keys from different
		// sources compare equal.
		return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private int dp(int value) {
		// Adding 0.5f rounds to the nearest pixel: 44dp at density 2.625 is 115.5, plus 0.5 is
		// 116.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setOnCalendarClickListener(OnCalendarClickListener onCalendarClickListener) {
		this.onCalendarClickListener = onCalendarClickListener;
	}

	public void setOnCalendarDateChangedListener(
			OnCalendarDateChangedListener onCalendarDateChangedListener) {
		this.onCalendarDateChangedListener = onCalendarDateChangedListener;
	}

	/**
	 * 点击日期：row 0-5，col 0-6（0 为周日），dateFormat 为 yyyy-MM-dd
	 */
	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);
	}

	/**
	 * 显示的年月改变（month 为 1-12）
	 */
	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}
}
