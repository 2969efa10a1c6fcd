/*
 * Shows a date and time picker inside an AlertDialog, starting from a date-time string, and passes
 * the chosen value to the DateTime callback as "yyyy-MM-dd H:m:00" text. The constructor only
 * stores the context and the starting string. createView builds and shows the dialog, so
 * setMyDateTime must be called before the user presses complete. The two picker listeners keep the
 * date and time fields current, and the positive button joins them and hands the result to the
 * callback.
 */
package com.alvavel.bpa.commonutils.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择对话框自定义
 */

public class DateTimeDialog extends Dialog{

    //日期选择控件
    private DatePicker datePicker;
    //时间选择控件
    private TimePicker timePicker;
    //线性布局，用于接收日期选择控件与时间选择控件
    private LinearLayout linear;
    //时间接口，用于接收选择的日期
    private DateTime myDateTime;
    /**
     * 默认时间
     */
    private String time = "00:00:00";

    //当前默认日期时间
    private String dateTimeStr;

    private Context context;

    /**
     * 日期字符串
     */
    private String date;

    public DateTimeDialog(Context context, String dateTimeStr) {
        super(context);
        this.context = context;
        this.dateTimeStr = dateTimeStr;
    }

    public String getDateTimeStr() {
        return dateTimeStr;
    }

    public void setDateTimeStr(String dateTimeStr) {
        this.dateTimeStr = dateTimeStr;
    }

    /**
     * 日期选择接口，选择日期时实现，回调该接口的方法
     */
    public interface DateTime {
        void getDateTime(String temp);
    }

    public DateTime getMyDateTime() {
        return myDateTime;
    }

    public void setMyDateTime(DateTime myDateTime) {
        this.myDateTime = myDateTime;
    }

    /**
     * 创建视图
     */
    public void createView() {
        linear = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.activity_datatimepicker, null);
        datePicker = (DatePicker) linear.findViewById(R.id.dpPicker);
        timePicker = (TimePicker) linear.findViewById(R.id.tpPicker);
        // The stored string goes through StrUtil.getNullStr before parsing. The year, month, day,
        // hour and minute read from this calendar set both pickers and also form the result
        // returned if the user changes nothing.
        Calendar cal = DateUtil.getCalendarByDateTime(StrUtil.getNullStr(dateTimeStr));
        int year = cal.get(Calendar.YEAR);//获取年月日时分秒  
        int month = cal.get(Calendar.MONTH); //获取到的月份是从0开始计数  
        int day = cal.get(Calendar.DAY_OF_MONTH);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        date = format.format(cal.getTime());

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Hour and minute are not zero-padded, so 9:05 gives "9:5:00". The time listener builds
        // the same form, so code that parses the result must accept one-digit fields.
        time = hour + ":" + minute + ":00";

        datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int y, int m, int d) {
                // Only year, month and day are set, and m is zero-based like Calendar.set expects.
                // The format keeps just the date, so the current time of day held in this calendar
                // never reaches the result.
                Calendar calendar = Calendar.getInstance();
                calendar.set(y, m, d);
                DateTimeDialog.this.date = format.format(calendar.getTime());
            }
        });
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        // The picker displays a 12-hour clock, but the listener receives hourOfDay as 0–23, so the
        // stored time stays in 24-hour form.
        timePicker.setIs24HourView(false);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                DateTimeDialog.this.time = hourOfDay + ":" + minute + ":00";
            }
        });
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getResources().getString(R.string.time_setup))
                .setView(linear)
                .setPositiveButton(context.getResources().getString(R.string.complete), new DialogInterface.OnClickListener() {
                    //完成后回掉接口接收时间字符串
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If neither picker was touched, this is the starting date and time.
                        // myDateTime must already be set, or the next call throws
                        // NullPointerException.
                        String date1 = date + " " + time;
                        myDateTime.getDateTime(date1);
                        dismiss();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create()
                .show();
    }
}
