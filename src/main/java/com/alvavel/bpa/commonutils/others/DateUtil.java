package com.alvavel.bpa.commonutils.others;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String[] DATE_TIME_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm"};
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd"};

    /**
     * 当前时间, in the given pattern (e.g. "yyyy-MM-dd HH:mm:ss")
     */
    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * 日期字符串("yyyy-MM-dd", parts may be unpadded) 转 Calendar; blank or unreadable text gives today.
     */
    public static Calendar getCalendarByDate(String date) {
        Calendar calendar = Calendar.getInstance();
        Date d = parse(date, DATE_TIME_PATTERNS);
        if (d == null) {
            d = parse(date, DATE_PATTERNS);
        }
        if (d != null) {
            calendar.setTime(d);
        }
        return calendar;
    }

    /**
     * 日期时间字符串("yyyy-MM-dd HH:mm:ss") 转 Calendar; a bare date is read at 00:00, blank or
     * unreadable text gives now.
     */
    public static Calendar getCalendarByDateTime(String dateTime) {
        return getCalendarByDate(dateTime);
    }

    /**
     * 列表显示用日期: today's entries show the time ("HH:mm"), this year's the day ("MM-dd"),
     * older ones the date ("yyyy-MM-dd"). Text that is not a date is shown as it is.
     */
    public static String parseDate(String date) {
        if (date == null) {
            return "";
        }
        Date d = parse(date, DATE_TIME_PATTERNS);
        boolean hasTime = d != null;
        if (d == null) {
            d = parse(date, DATE_PATTERNS);
        }
        if (d == null) {
            return date;
        }
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            if (hasTime && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(d);
            }
            return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(d);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(d);
    }

    private static Date parse(String text, String[] patterns) {
        if (text == null || text.trim().equals("")) {
            return null;
        }
        String value = text.trim();
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            format.setLenient(false);
            try {
                // "yyyy-M-d" style (unpadded) values are accepted by the padded patterns too.
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = format.parse(value, pos);
                if (d != null && pos.getIndex() == value.length()) {
                    return d;
                }
            } catch (RuntimeException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
