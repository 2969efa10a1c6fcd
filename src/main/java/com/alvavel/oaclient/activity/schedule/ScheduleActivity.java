/*
 * Shows a month calendar marked with the user's schedules, and lets the user move between months,
 * open the task list for a marked day, or start adding a plan. getView binds the views, wires the
 * listeners and then loads the shown month. Every month change copies the calendar's year and
 * month into yearItem and monthItem before calling getMonthViewData, which posts them and marks
 * the returned schedules on the calendar. The request result passes from the background step to
 * the completion step through resultMap. The back button and the back key return to the main
 * screen.
 */
package com.alvavel.oaclient.activity.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.ui.widget.KCalendar;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.Schedule;
import com.alvavel.oaclient.parser.ScheduleParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleActivity extends BaseActivity {

    private RelativeLayout popupwindow_calendar_last_month, popupwindow_calendar_next_month;
    private KCalendar calendar;

    private TopBar topbar_schedule_cal;
    private Button leftBtnBack, rightBtnAdd, rightLeftList;


    /**
     * Filled by the background part of getMonthViewData and read by its completion part. It holds
     * the res and msg strings, and on success the schedule list under result.
     */
    private Map<String, Object> resultMap;
    private List<Schedule> lists;

    private TextView popupwindow_calendar_month;
    private LinearLayout ll_popup;
    /**
     * Year and month on screen, kept as strings because they go straight into the request map; any
     * code that changes the month must reset both before fetching.
     */
    private String monthItem, yearItem;

    /**
     * Last tapped day, in the year-month-day text the calendar passes to its click listener; null
     * until a day is tapped.
     */
    private String date = null;


    @Override
    public View getView() {
        View view = getLayoutInflater().inflate(R.layout.activity_schedule_cal, null);
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        findViewById(view);
        setListener();
        getMonthViewData();
        return view;
    }


    private void findViewById(View view) {

        ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
        popupwindow_calendar_month = (TextView) view.findViewById(R.id.popupwindow_calendar_month);
        calendar = (KCalendar) view.findViewById(R.id.popupwindow_calendar);
        popupwindow_calendar_month.setText(calendar.getCalendarYear() + "年" + calendar.getCalendarMonth() + "月");

        topbar_schedule_cal = (TopBar) view.findViewById(R.id.topbar_schedule_cal);
        leftBtnBack = topbar_schedule_cal.getLeftBtn();
        rightBtnAdd = topbar_schedule_cal.getRightBtn();
        rightLeftList = topbar_schedule_cal.getRightLeftBtn();

        popupwindow_calendar_last_month = (RelativeLayout) view.findViewById(R.id.popupwindow_calendar_last_month);
        popupwindow_calendar_next_month = (RelativeLayout) view.findViewById(R.id.popupwindow_calendar_next_month);
        // With a chosen date, the year is the text before the first dash and the month is the text
        // between the first and last dash, and the calendar is redrawn on that month with the day
        // highlighted. Without one, the request fields take the calendar's current year and month,
        // so getMonthViewData has values to send when getView calls it next.
        if (date != null) {
            yearItem = date.substring(0, date.indexOf("-"));
            monthItem = date.substring(date.indexOf("-") + 1, date.lastIndexOf("-"));
            popupwindow_calendar_month.setText(yearItem + "年" + monthItem + "月");
            calendar.showCalendar(Integer.parseInt(yearItem), Integer.parseInt(monthItem));
            calendar.setCalendarDayBgColor(date, R.drawable.calendar_date_focused);
        } else {
            yearItem = String.valueOf(calendar.getCalendarYear());
            monthItem = String.valueOf(calendar.getCalendarMonth());
        }

    }


    private void setListener() {
        leftBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backActoin();
            }
        });

        rightBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addIntent = new Intent(ScheduleActivity.this, PlanAddActivity.class);
                addIntent.putExtra("from", "add");
                addIntent.putExtra("come", "ScheduleActivity");
                startActivity(addIntent);
                // The add screen gets from set to add and come naming this screen; the calendar
                // then closes itself.
                finish();
            }
        });

        rightLeftList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent listIntent = new Intent(ScheduleActivity.this, ScheduleTaskListActivity.class);
                // Unlike the add button, this leaves the calendar open and passes no day, so the
                // list starts without y, m or d extras.
                startActivity(listIntent);
            }
        });


        //点击日期事件
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

            public void onCalendarClick(int row, int col, String dateFormat) {


                int m = Integer.parseInt(dateFormat.substring(dateFormat.indexOf("-") + 1, dateFormat.lastIndexOf("-")));
                // A cell from an adjacent month turns the calendar to that month instead of
                // selecting the day. With month 3 shown, a tap on a month 2 day gives 3 - 2 = 1,
                // so the calendar goes back; with month 1 shown, a month 12 day gives 1 - 12 = -11
                // across the year. The next branch does the same forward, e.g. month 12 shown and
                // a month 1 day tapped gives 1 - 12 = -11.
                if (calendar.getCalendarMonth() - m == 1 || calendar.getCalendarMonth() - m == -11) {
                    calendar.lastMonth();
                    yearItem = String.valueOf(calendar.getCalendarYear());
                    monthItem = String.valueOf(calendar.getCalendarMonth());
                    getMonthViewData();
                } else if (m - calendar.getCalendarMonth() == 1 || m - calendar.getCalendarMonth() == -11) {
                    calendar.nextMonth();
                    yearItem = String.valueOf(calendar.getCalendarYear());
                    monthItem = String.valueOf(calendar.getCalendarMonth());
                    getMonthViewData();
                } else {
                    // A day of the shown month clears every highlight before marking itself, so
                    // only the tapped day stays highlighted.
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateFormat, R.drawable.calendar_date_focused);
                    date = dateFormat;
                    // Only days marked by the last month load open the list; any other day just
                    // shows a toast.
                    if (calendar.hasMarked(dateFormat)) {
                        Intent intent = new Intent(ScheduleActivity.this, ScheduleTaskListActivity.class);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date;
                        try {
                            date = simpleDateFormat.parse(dateFormat);
                            Bundle bundle = new Bundle();
                            // Date.getYear counts from 1900 and getMonth from 0, so a parsed day
                            // in month 2 gives getMonth 1 and is sent as m = 2; getDate is already
                            // the day of the month.
                            bundle.putString("y", String.valueOf(date.getYear() + 1900));
                            bundle.putString("m", String.valueOf(date.getMonth() + 1));
                            bundle.putString("d", String.valueOf(date.getDate()));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (ParseException e) {

                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(ScheduleActivity.this, "这天没有任务", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // 监听所选中的年月
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
            public void onCalendarDateChanged(int year, int month) {
                // Only the title text follows the calendar here; yearItem and monthItem are set by
                // the code that changes the month.
                popupwindow_calendar_month.setText(year + "年" + month + "月");

            }
        });

        // 上月监听按钮
        popupwindow_calendar_last_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.lastMonth();
                yearItem = String.valueOf(calendar.getCalendarYear());
                monthItem = String.valueOf(calendar.getCalendarMonth());
                getMonthViewData();
            }
        });

        // 下月监听按钮
        popupwindow_calendar_next_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.nextMonth();
                yearItem = String.valueOf(calendar.getCalendarYear());
                monthItem = String.valueOf(calendar.getCalendarMonth());
                getMonthViewData();
            }
        });
    }

    /**
     * 获取日程
     */
    public void getMonthViewData() {
        lists = new ArrayList<Schedule>();

        final RequestVo vo = new RequestVo();
        vo.context = ScheduleActivity.this;
        vo.requestUrl = "/public/android/plan/month?";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("skey", MethodUtil.readSkey(this));
        map.put("y", yearItem);
        map.put("m", monthItem + "");
        vo.requestDataMap = map;
        ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {
            @Override
            public int doInBackground() {
                // 解析返回数据的代码
                String str = NetUtil.post(vo);
                resultMap = ScheduleParser.parseSchedule(str);
                return 0;
            }

            @Override
            public void OnComplete(int paramInt) {
                if (resultMap != null) {
                    String res = (String) resultMap.get("res");
                    String msg = (String) resultMap.get("msg");

                    // res 0 marks the returned list on the calendar. res -2 renews the session key
                    // and repeats the whole month load if the renewal works. Any other res shows
                    // the server's msg, and a null map shows a busy-server toast.
                    if ("0".equals(res)) {
                        Toast.makeText(ScheduleActivity.this, "获取成功", Toast.LENGTH_SHORT).show();
                        lists = (List<Schedule>) resultMap.get("result");
                        calendar.addMarks2(lists, 0);
                    } else if ("-2".equals(res)) {
                        if (MethodUtil.getSkeyFromService(ScheduleActivity.this)) {
                            getMonthViewData();
                        }
                    } else {
                        Toast.makeText(ScheduleActivity.this, msg + "", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ScheduleActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
                }
            }
        }).Show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checks the event itself for the back key and the down action; the event is passed on to
        // the base handler either way.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            backActoin();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void backActoin() {
        startActivity(new Intent(ScheduleActivity.this, MainXdbActivity.class));
        finish();
    }
}
