/*
 * The constructor opens a date picker set to today. Setting a date opens a 24-hour time picker,
 * and setting the time fills the SMS screen. Cancelling either picker leaves the send time as it
 * was.
 */
package com.alvavel.oaclient.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.alvavel.oaclient.activity.SMSActivity;

import java.util.Calendar;

/**
 * 定时发送: asks for a date, then a time, and sets the SMS screen's send time
 * ("yyyy-MM-dd HH:mm") and its time label.
 */
public class TimedSendDialog {

	public TimedSendDialog(final Activity activity) {
		Calendar now = Calendar.getInstance();
		new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, final int year, final int month, final int day) {
				// Read again so the time picker starts at the moment the date was set, not when
				// the dialog was built.
				Calendar now = Calendar.getInstance();
				new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// DatePicker months are zero-based: month 2, hour 9 and minute 5 give
						// "-03-" and "09:05".
						String time = String.format("%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute);
						// On any other activity the chosen time is dropped.
						if (activity instanceof SMSActivity) {
							SMSActivity sms = (SMSActivity) activity;
							sms.timeSend = time;
							sms.timeView.setText(time);
						}
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
	}
}
