/*
 * Converts between date strings, Date objects and epoch milliseconds using SimpleDateFormat
 * patterns, with pattern constants and millisecond unit constants. Most string conversions chain
 * through formatString2Date and formatDate2String. A parse failure therefore becomes null, then
 * "", and the chain never throws. The "DB" helpers fix one side of a conversion to
 * FORMAT_DATABASE. It also counts calendar days and months between two dates, and builds
 * zero-padded string arrays for year, month, day, hour and minute pickers.
 */
package com.evtevia.jysoft.powermonitor.base.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * <pre>
 *      description: 日期操作工具类，将所有有关时间操作的全部封装于此。
 * </pre>
 */
public class DateUtil {
    public static final String FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";  //2006-08-15 17:46:49

    public static final String FORMAT_YYYYMMDD_HH_MM_SS_SSS = "yyyyMMdd HH:mm:ss.SSS"; //20160609 14:12:32.224

    public static final String FORMAT_YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS"; //2016-06-09 14:12:32.224

    public static final String FORMAT_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm"; //2006-08-15 17:46

    public static final String FORMAT_YYYY_MM_DD = "yyyy-MM-dd"; //2006-08-15

    public static final String FORMAT_YYYYMMDD = "yyyyMMdd"; //20120815

    public static final String FORMAT_YYYYMMDDHH = "yyyyMMddHH"; //2016060414

    public static final String FORMAT_YYYYMMDDHHMMSSSSS = "yyyyMMddHHmmssSSS";

    public static final String FORMAT_YYYYMMDDHHMMSS = "yyyyMMddHHmmss";

    /**
     * Same pattern as FORMAT_YYYYMMDDHHMMSS. The database helpers refer to this name, so changing
     * it changes the stored format.
     */
    public static final String FORMAT_DATABASE = "yyyyMMddHHmmss";//数据库操作特定日期格式

    public static final String FORMAT_YYYYMMDDHHMM = "yyyyMMddHHmm";

    public static final String FORMAT_YYYY_MM_DD_HHMM_WORD = "yyyy-MM-dd HH时mm分"; //2006-08-15 17时46分

    public static final String FORMAT_HH_MM_SS = "HH:mm:ss";   //时分秒

    public static final String FORMAT_HH_MM = "HH:mm";   //时分

    public static final String FORMAT_MM_DD = "MM月dd日";    //月日 如：08月26日

    public static final String FORMAT_YYYY_MM_DD_HH_ZH = "yyyy年MM月dd日HH点"; //2014年07月23日00点

    public static final String FORMAT_MM_DD_HH_MM = "MM-dd HH:mm";

    public static final String FORMAT_YYYY_MM_DD_HHMM_WORD_ZH = "yyyy年MM月dd日HH:mm";
    public static final String FORMAT_YYYY_MM_DD_ZH = "yyyy年MM月dd日";

    /**
     * First of the 201 years produced by getYearArray, which runs 1950 to 2150.
     */
    public static final int START_YEAR = 1950;
    /**
     * Computed in long. WEEK_MILLISECOND comes to 604800000.
     */
    public final static long MINUTE_MILLISECOND = 60 * 1000;
    public final static long HOUR_MILLISECOND = 60 * MINUTE_MILLISECOND;
    public final static long DAY_MILLISECOND = 24 * HOUR_MILLISECOND;
    public final static long WEEK_MILLISECOND = 7 * DAY_MILLISECOND;

    /**
     * 将格式为title类型的字符串转化为date。
     *
     * @param dateString 包含时间信息的字符串。
     * @param title      指定的日期类型，如：yyyy-MM-dd HH:mm:ss。
     * @return 如果解析失败或者入参异常，则返回null。
     */
    public static Date formatString2Date(String dateString, String title) {
        Date date = null;
        // Empty, null and the literal text "null" (in any case) skip parsing and return null.
        if (!TextUtils.isEmpty(dateString) && !"null".equalsIgnoreCase(dateString)) {
            try {
                // A new formatter is built on each call, so no formatter instance is shared
                // between callers. An invalid pattern throws here and is caught like a parse
                // error.
                SimpleDateFormat sdf = new SimpleDateFormat(title);
                date = sdf.parse(dateString);
            } catch (Exception e) {
                LogUtil.e("sdf.parse", e);
            }
        }
        return date;
    }

    /**
     * 将格式为title类型的字符串转化为毫秒数。
     *
     * @param dateString 包含时间信息的字符串。
     * @param title      指定的日期类型，如：yyyy-MM-dd HH:mm:ss。
     * @return 出现异常的情况下返回0。
     */
    public static long formatString2Long(String dateString, String title) {
        Date date = formatString2Date(dateString, title);
        // Failure gives 0, which cannot be told apart from the epoch itself.
        return date != null ? date.getTime() : 0;
    }

    /**
     * 将格式为title类型的date转化为相应类型的字符串。
     *
     * @param date  date.* 。
     * @param title 指定的日期类型，如：yyyy-MM-dd HH:mm:ss。
     * @return 出现异常的情况下返回""。
     */
    public static String formatDate2String(Date date, String title) {
        String dateString = "";
        // A null date, such as a failed parse passed along by the chained helpers, yields "".
        if (date != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(title);
                dateString = dateFormat.format(date);
            } catch (Exception e) {
                LogUtil.e("formatPattern.format", e);
            }
        }
        return dateString;
    }

    /**
     * 将格式为title类型的毫秒数转化为相应类型的字符串。
     *
     * @param time  指定的毫秒数，一般是北京时间。
     * @param title 指定的日期类型，如：yyyy-MM-dd HH:mm:ss。
     * @return 出现异常的情况下返回""。
     */
    public static String formatMs2String(long time, String title) {
        String dateString = "";
        // Zero or negative times yield "", so the epoch instant itself is never formatted.
        if (time > 0) {
            try {
                Date date = new Date(time);
                SimpleDateFormat dateFormat = new SimpleDateFormat(title);
                dateString = dateFormat.format(date);
            } catch (Exception e) {
                LogUtil.e("formatPattern.format", e);
            }
        }
        return dateString;
    }

    /**
     * 将fromFormat格式的日期字符串转化为yyyyMMddHHmmss格式
     */
    public static String getDBOperateTime(String strDate, String fromFormat) {
        Date date = formatString2Date(strDate, fromFormat);
        return formatDate2String(date, FORMAT_DATABASE);
    }

    public static String getDBOperateTime() {
        return getCurrentTimeSpecifyFormat(DateUtil.FORMAT_DATABASE);
    }

    /**
     * 获取当前时间的指定格式
     */
    public static String getCurrentTimeSpecifyFormat(String formatType) {
        Date date = new Date();
        return formatDate2String(date, formatType);
    }

    /**
     * <pre>
     *      description:  获取昨天指定格式下的时间
     * </pre>
     */
    public static String getYesterdaySpecifyFormat(String formatType) {
        Date date = new Date();
        // Steps back exactly 24 hours, not one calendar day.
        date = new Date(date.getTime() - DateUtil.DAY_MILLISECOND);
        return formatDate2String(date, formatType);
    }

    /**
     * 将数据库中的时间转化为指定格式。如：yyyyMMddHHmmss-> yyyy-MM-dd HH:mm:ss
     */
    public static String convertDBOperateTime2SpecifyFormat(String dbString, String formatType) {
        return getNewFormatDateString(dbString, FORMAT_DATABASE, formatType);
    }

    /**
     * 将格式为oldFormat类型的字符串转化为新的指定格式。
     *
     * @param originalDateString 包含时间信息的字符串。
     * @param oldFormat          指定的日期类型，如：yyyy-MM-dd HH:mm:ss。
     * @param newFormat          要求转换的日期类型，如：yyyymmddHHmmss
     */
    public static String getNewFormatDateString(String originalDateString, String oldFormat, String newFormat) {
        Date date = formatString2Date(originalDateString, oldFormat);
        return formatDate2String(date, newFormat);
    }

    /**
     * 功能描述：返回两个日期间的真实间隔天数
     *
     * @param startDate 较小的时间
     * @param endDate   较大的时间
     * @return int型间隔天数
     */
    public static int realDateIntervalDay(Date startDate, Date endDate) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(startDate);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(endDate);

        // Swapping puts the earlier date in calendar1, so the result is never negative whatever
        // the argument order.
        if (calendar1.after(calendar2)) {
            Calendar temp = calendar2;
            calendar2 = calendar1;
            calendar1 = temp;
        }
        int endDay = calendar2.get(Calendar.DAY_OF_YEAR);
        int startDay = calendar1.get(Calendar.DAY_OF_YEAR);

        int endYear = calendar2.get(Calendar.YEAR);
        int startYear = calendar1.get(Calendar.YEAR);
        if (endYear != startYear)   //不同年
        {
            int timeDistance = 0;
            Calendar temp = (Calendar) calendar1.clone();
            do {
                // Adds the length (365 or 366) of each year from the start year up to, but not
                // including, the end year. Example: 2023-12-31 (day 365) to 2024-01-01 (day 1)
                // adds 365, so endDay is 366 and the result is 1.
                timeDistance += temp.getActualMaximum(Calendar.DAY_OF_YEAR);
                temp.add(Calendar.YEAR, 1);
            } while (temp.get(Calendar.YEAR) != endYear);
            endDay = endDay + timeDistance;
        }
        // Counts day boundaries crossed and ignores time of day, so 23:59 to 00:01 the next day
        // gives 1.
        return endDay - startDay;
    }

    /**
     * 根据年月日时获取指定格式的日期字符串
     */
    public static String getFormattedDateStr(int year, int month, int day, int hour, String formatStr) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Callers pass a 1-based month, and Calendar wants 0-based.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // Minutes, seconds and milliseconds keep their values from the current time.
        return formatDate2String(calendar.getTime(), formatStr);
    }

    /**
     * 根据format类型返回格式化后的时间
     */
    public static String getDateTimeByFormatAndMs(long giveTime, String format) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(giveTime);
        return formatDate2String(c.getTime(), format);
    }

    /**
     * @功能描述 : 功能描述：返回两个日期间的真实间隔月份数
     */
    public static int realDateIntervalMonth(Date startDate, Date endDate) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(startDate);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(endDate);

        if (calendar1.after(calendar2)) {
            Calendar temp = calendar2;
            calendar2 = calendar1;
            calendar1 = temp;
        }
        int y = calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR);
        int timeDistance = y * 12;
        // Counts months crossed and ignores the day. Example: Nov 2023 to Feb 2024 gives y = 1, so
        // 12, plus (1 − 10) = 3. Jan 31 to Feb 1 gives 1.
        timeDistance += calendar2.get(Calendar.MONTH) - calendar1.get(Calendar.MONTH);
        return timeDistance;
    }

    public static String[] getYearArray() {
        int startYear = START_YEAR;
        String[] yearArr = new String[201];
        // Fills index i − 1950, so index 0 is "1950" and index 200 is "2150".
        for (int i = startYear; i < startYear + 201; i += 1) {
            String year = "" + i;
            yearArr[i - startYear] = year;
        }

        return yearArr;
    }

    public static String[] getMonthArray() {
        String[] monthArr = new String[12];
        int i = 0;
        // Indexes 0–8 hold "01" to "09", and the last three are written directly.
        for (; i < 9; i += 1) {
            monthArr[i] = "0" + (i + 1);
        }
        monthArr[9] = "10";
        monthArr[10] = "11";
        monthArr[11] = "12";
        return monthArr;
    }

    public static String[] getMonthDayArray(int maxDay) {
        // maxDay must be at least 9, since the first loop fills nine slots regardless of maxDay.
        String[] dayArr = new String[maxDay];
        int i = 0;
        for (; i < 9; i += 1) {
            dayArr[i] = "0" + (i + 1);
        }
        for (i = 9; i < maxDay; i += 1) {
            dayArr[i] = "" + (i + 1);
        }
        return dayArr;
    }

    public static String[] getHourArray() {
        String[] hourArr = new String[24];
        int i = 0;
        // Hours start at "00", unlike the days and months, which start at "01".
        for (; i < 10; i += 1) {
            hourArr[i] = "0" + i;
        }
        for (i = 10; i < 24; i += 1) {
            hourArr[i] = "" + i;
        }

        return hourArr;
    }

    public static String[] getMinuteArray() {
        String[] minuteArr = new String[60];
        int i = 0;
        for (; i < 10; i += 1) {
            minuteArr[i] = "0" + i;
        }
        for (i = 10; i < 60; i += 1) {
            minuteArr[i] = "" + i;
        }

        return minuteArr;
    }
}
