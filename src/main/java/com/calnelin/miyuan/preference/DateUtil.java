package com.calnelin.miyuan.preference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared date formats (for the main thread; SimpleDateFormat is not thread-safe) and age and
 * chat time helpers.
 */
public class DateUtil {
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat dateFormatCn = new SimpleDateFormat("yyyy年MM月dd日");
    public static SimpleDateFormat dateMinuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM-dd");
    public static SimpleDateFormat monthDayFormatCn = new SimpleDateFormat("MM月dd日");
    public static SimpleDateFormat monthDayTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static String formatDate(Date date, SimpleDateFormat format) {
        return format.format(date);
    }

    /**
     * Text that does not match the format gives null.
     */
    public static Date parseDate(String text, SimpleDateFormat format) {
        try {
            return format.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Full years since the birthday: on the day before the birthday in the current year the age
     * is still one less.
     */
    public static int getAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Type is a mask: 1 shows the day, 2 the time of day, 3 both, separated by a space. The day
     * is left out for today, and reads 昨天 for yesterday, MM-dd within this year and yyyy-MM-dd
     * before; so type 3 gives "14:30", "昨天 14:30", "05-06 14:30" or "2016-05-06 14:30".
     */
    public static String formatTime(long time, int type) {
        Date date = new Date(time);
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        String dayText = "";
        if ((type & 1) != 0 && !isSameDay(day, today)) {
            if (isSameDay(day, yesterday)) {
                dayText = "昨天";
            } else if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
                dayText = monthDayFormat.format(date);
            } else {
                dayText = dateFormat.format(date);
            }
        }
        String timeText = (type & 2) != 0 ? timeFormat.format(date) : "";
        return (dayText + " " + timeText).trim();
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
