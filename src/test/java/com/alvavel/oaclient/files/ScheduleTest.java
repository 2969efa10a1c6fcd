/*
 * Tests the schedule module: the month calendar's marked days, a day's plan list, plan detail,
 * closing, editing and deleting plans, and adding a plan. They also cover renewing an expired
 * session key and the reminder service's notifications. Plans are checked through the list rows
 * they show, texts joined by "|". Several tests depend on the wall clock. They read today's date,
 * wait out the end of a minute or of the day, and the reminder tests run PlanService directly from
 * the intent that login started.
 */
package com.alvavel.oaclient.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alvavel.bpa.ui.widget.KCalendar;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.schedule.PlanAddActivity;
import com.alvavel.oaclient.activity.schedule.PlanTaskDetailActivity;
import com.alvavel.oaclient.activity.schedule.ScheduleActivity;
import com.alvavel.oaclient.activity.schedule.ScheduleTaskListActivity;
import com.alvavel.oaclient.service.PlanService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The schedule (menu id 9): month calendar, a day's plans, adding and editing plans, reminders. */
public class ScheduleTest extends FilesTestBase {

    /**
     * Calendar months count from 0, so one is added; every field is zero-padded, so month 0 is
     * written "01".
     */
    private static String day(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /** Taps the calendar's cell of a day of the month shown (the first row starts on a Sunday). */
    private static void tapDay(KCalendar cal, Calendar c) {
        // Example: if the 1st falls on a Wednesday (DAY_OF_WEEK 4), day 10 gets index 9 + 4 - 1 =
        // 12, that is week row 1 + 12 / 7 = 2 and column 12 % 7 = 5. Week rows start at child 1 of
        // the calendar.
        Calendar first = (Calendar) c.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int index = c.get(Calendar.DAY_OF_MONTH) - 1 + first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        ((ViewGroup) cal.getChildAt(1 + index / 7)).getChildAt(index % 7).performClick();
    }

    /** Sets the date-time dialog on show and confirms it. */
    private static void pickDateTime(Calendar c, int hour, int minute) {
        // The dialog opened by the button just clicked is the latest alert dialog; both pickers
        // are set before its positive button confirms them.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) d.findViewById(R.id.dpPicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = d.findViewById(R.id.tpPicker);
        time.setHour(hour);
        time.setMinute(minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
    }

    /** Flips the month and waits for the month view's answer ("获取成功"). */
    private static void flipMonth(ScheduleActivity schedule, int button) {
        // The toast count is taken before the click, so a "获取成功" toast shown earlier cannot end
        // the wait.
        int before = ShadowToast.shownToastCount();
        schedule.findViewById(button).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > before && "获取成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Row {@code i} as the list shows it (in a parent, as a long press needs one). */
    private static View parented(ListView list, int i) {
        // A fresh FrameLayout gives the row a parent, which performLongClick needs to show its
        // menu.
        View row = rowView(list, i);
        new FrameLayout(list.getContext()).addView(row);
        return row;
    }

    @Test
    public void marksDaysOpensADayClosesEditsAndDeletesPlans() throws Exception {
        ScheduleActivity schedule = (ScheduleActivity) openModule("admin", 9);
        KCalendar cal = schedule.findViewById(R.id.popupwindow_calendar);
        Calendar today = Calendar.getInstance();
        // The calendar must first mark today, which the seeded plans make a planned day.
        idleUntil(() -> cal.hasMarked(day(today)));
        flipMonth(schedule, R.id.popupwindow_calendar_next_month);
        // After flipping forward the month differs from today's; flipping back then shows
        // "year年month月" without zero padding.
        assertTrue(cal.getCalendarMonth() != today.get(Calendar.MONTH) + 1);
        flipMonth(schedule, R.id.popupwindow_calendar_last_month);
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月",
                ((TextView) schedule.findViewById(R.id.popupwindow_calendar_month)).getText().toString());

        tapDay(cal, today);
        ScheduleTaskListActivity dayList = (ScheduleTaskListActivity) next(schedule);
        ListView list = dayList.findViewById(R.id.task_listview);
        // Today lists two plans; the first starts at 09:00.
        idleUntil(() -> rows(list).getCount() == 2);
        assertTrue(row(list, 0).startsWith("部门例会|" + day(today) + " 09:00"));
        assertTrue(row(list, 1).startsWith("拜访客户|"));

        // Clicking the row's inner layout opens the plan's detail, whose end time is 10:00 on the
        // same day.
        parented(list, 0).findViewById(R.id.linear).performClick();
        PlanTaskDetailActivity detail = (PlanTaskDetailActivity) next(dayList);
        assertEquals("部门例会", ((TextView) detail.findViewById(R.id.taskdetail_title)).getText().toString());
        assertEquals(day(today) + " 10:00", ((TextView) detail.findViewById(R.id.taskdetail_endtime)).getText().toString());

        // the row's button closes the plan
        parented(list, 0).findViewById(R.id.task_btn).performClick();
        // Closing is seen by the row's button turning invisible; the rows are drawn again on each
        // poll.
        idleUntil(() -> parented(list, 0).findViewById(R.id.task_btn).getVisibility() == View.INVISIBLE);

        // long press: edit, then the list of the same day shows the change
        parented(list, 1).findViewById(R.id.linear).performLongClick();
        chooseItem("修改");
        // The long-press menu's "修改" opens the add form filled with the plan; committing it starts
        // a new day list, read through list2 from then on.
        PlanAddActivity edit = (PlanAddActivity) next(dayList);
        EditText title = edit.findViewById(R.id.edit_title);
        assertEquals("拜访客户", title.getText().toString());
        title.setText("拜访客户（改期）");
        edit.findViewById(R.id.btn_commit2).performClick();
        ScheduleTaskListActivity again = waitFor(edit, ScheduleTaskListActivity.class);
        ListView list2 = again.findViewById(R.id.task_listview);
        idleUntil(() -> rows(list2).getCount() == 2 && row(list2, 1).startsWith("拜访客户（改期）|"));

        // long press: delete asks first
        parented(list2, 0).findViewById(R.id.linear).performLongClick();
        chooseItem("删除");
        confirm();
        // Deleting row 0 leaves only the edited plan.
        idleUntil(() -> rows(list2).getCount() == 1);
        assertTrue(row(list2, 0).startsWith("拜访客户（改期）|"));
    }

    @Test
    public void addsAPlanWhoseDayTheCalendarMarks() throws Exception {
        ScheduleActivity schedule = (ScheduleActivity) openModule("admin", 9);
        KCalendar cal = schedule.findViewById(R.id.popupwindow_calendar);
        idleUntil(() -> cal.hasMarked(day(Calendar.getInstance())));
        topBar(schedule, R.id.topbar_schedule_cal).getRightBtn().performClick();
        PlanAddActivity add = (PlanAddActivity) next(schedule);
        // Day 15 exists in every month, so setting it after adding a month never rolls into the
        // month after.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MONTH, 1);
        when.set(Calendar.DAY_OF_MONTH, 15);
        ((EditText) add.findViewById(R.id.edit_title)).setText("季度总结会");
        ((EditText) add.findViewById(R.id.edit_content)).setText("各部门汇报季度工作。");
        add.findViewById(R.id.img_start).performClick();
        pickDateTime(when, 9, 30);
        // The start field shows the hour unpadded and seconds added, unlike the list's "09:30".
        assertEquals(day(when) + " 9:30:00", ((EditText) add.findViewById(R.id.edit_startdate)).getText().toString());

        // an end before the start is refused by the server, and the form stays
        add.findViewById(R.id.img_end).performClick();
        // An end of 8:00 before the 9:30 start is sent anyway; the server's message comes back as
        // a toast.
        pickDateTime(when, 8, 0);
        add.findViewById(R.id.btn_commit2).performClick();
        idleUntil(() -> "结束时间不能早于开始时间".equals(ShadowToast.getTextOfLatestToast()));

        add.findViewById(R.id.img_end).performClick();
        pickDateTime(when, 10, 30);
        add.findViewById(R.id.check_remind).performClick();
        add.findViewById(R.id.btn_commit2).performClick();
        // A saved plan opens the day list; its left button returns to a new calendar on the
        // current month.
        ScheduleTaskListActivity list = waitFor(add, ScheduleTaskListActivity.class);
        topBar(list, R.id.topbar_task_list).getLeftBtn().performClick();
        ScheduleActivity back = (ScheduleActivity) next(list);
        KCalendar cal2 = back.findViewById(R.id.popupwindow_calendar);
        idleUntil(() -> cal2.hasMarked(day(Calendar.getInstance())));
        // The new plan lies in the following month, so that month must be shown before its day is
        // marked and tapped.
        flipMonth(back, R.id.popupwindow_calendar_next_month);
        idleUntil(() -> cal2.hasMarked(day(when)));
        tapDay(cal2, when);
        ListView plans = ((ScheduleTaskListActivity) next(back)).findViewById(R.id.task_listview);
        idleUntil(() -> rows(plans).getCount() == 1);
        // The plan is alone on its day and its row is compared in full.
        assertEquals("季度总结会|" + day(when) + " 09:30", row(plans, 0));
    }

    @Test
    public void monthViewRenewsAnExpiredSessionKey() throws Exception {
        ScheduleActivity schedule = (ScheduleActivity) openModule("admin", 9);
        KCalendar cal = schedule.findViewById(R.id.popupwindow_calendar);
        idleUntil(() -> cal.hasMarked(day(Calendar.getInstance())));
        // Expiring every session makes the next month request fail on its key; flipMonth only
        // returns once a "获取成功" toast shows the request was made again and succeeded.
        server.store().expireAll();
        flipMonth(schedule, R.id.popupwindow_calendar_last_month);
    }

    @Test
    public void remindsAheadOfAPlansStartAndOpensItsDetail() throws Exception {
        // Logging in starts PlanService; its intent is taken to build the service below.
        MainXdbActivity main = login("admin", "123456");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlanService.class.getName(), service.getComponent().getClassName());
        // With fewer than ten seconds left in the minute, waits 11 seconds so the steps below
        // begin in a fresh minute.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 50) {
            Thread.sleep(11000);
        }
        // the service reminds of today's plans: the plan below must start before midnight
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23 && Calendar.getInstance().get(Calendar.MINUTE) >= 48) {
            Thread.sleep(1000);
        }
        // a plan with remind 10 minutes ahead, starting in 11 minutes (made as PlanAddActivity sends it)
        Calendar start = Calendar.getInstance();
        // The start is sent with hour and minute unpadded, so 09:05 goes as "9:5:00"; reminding 10
        // minutes ahead of a start 11 minutes away makes the reminder due about a minute from now.
        start.add(Calendar.MINUTE, 11);
        assertEquals(0, post("/public/android/plan/add", "skey", skey(), "title", "评审会", "content", "x", "mydate", day(start),
                "time", start.get(Calendar.HOUR_OF_DAY) + ":" + start.get(Calendar.MINUTE) + ":00", "enddate", day(start),
                "endtime", "23:59:00", "isRemind", "true", "before", "10", "isToMobile", "false").getInt("res"));

        // The service is built with the login's intent and started with flags 0 and start id 1.
        ServiceController<PlanService> reminder = Robolectric.buildService(PlanService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must appear, the reminder of the one plan added.
        idleUntil(() -> shadowOf(nm).size() == 1);
        reminder.destroy(); // its reminder thread would otherwise outlive this test
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("云信通日程提醒！", shadowOf(n).getContentTitle().toString());
        // The notification's content intent opens the detail of the reminded plan on today's start
        // date.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        PlanTaskDetailActivity detail = (PlanTaskDetailActivity) start(open);
        assertEquals("评审会", ((TextView) detail.findViewById(R.id.taskdetail_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.taskdetail_starttime)).getText().toString().startsWith(day(start)));
    }

    @Test
    public void aServerErrorOnTodaysPlansIsNotAskedForAgainAndAgain() throws Exception {
        login("admin", "123456");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        AtomicInteger asked = new AtomicInteger();
        // Every request for today's plans is counted and answered with the error code -1.
        server.route("/public/android/plan/today", req -> {
            asked.incrementAndGet();
            return Map.of("res", -1, "msg", "服务器忙");
        });
        if (Calendar.getInstance().get(Calendar.SECOND) >= 57) {
            Thread.sleep(4000); // the reminder asks again at each new minute
        }
        ServiceController<PlanService> reminder = Robolectric.buildService(PlanService.class, service).create().startCommand(0, 1);
        // Time is let run one second; the request must be made exactly once, not repeated after
        // the error.
        long settled = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > settled);
        reminder.destroy();
        assertEquals(1, asked.get());
    }
}
