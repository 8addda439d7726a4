/*
 * Date helpers working in the device's default time zone. They format a timestamp, today,
 * yesterday or tomorrow, either as month-and-day text with Chinese unit characters or as
 * yyyy-MM-dd, and they compare timestamps by calendar day. Yesterday and tomorrow are found by
 * subtracting or adding a fixed 24 hours of milliseconds to the current time. Each call builds its
 * own SimpleDateFormat, so no formatter is shared between threads.
 */
package com.evtevia.jysoft.powermonitor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimeUtils {

    /**
     * Zero or negative input returns an empty string. Otherwise the time is formatted as
     * yyyy-MM-dd and parsed back so month and day can be read, and since getMonth counts from 0, 1
     * is added before building the text.
     */
    public static String format(long dateTime) {
        if (dateTime <= 0) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        String dataStr = format.format(dateTime);

        try {
            Date date = format.parse(dataStr);
            int month = date.getMonth() + 1;

            int day = date.getDate();

            return month + "月" + day + "日";

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only if parsing the string just produced by the same formatter fails.
        return "";
    }

    public static String getCurrentDay(){
        Calendar calendar = Calendar.getInstance();//得到当前的时间
        long currentLongTime = calendar.getTimeInMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dataStr = format.format(currentLongTime);
        try {
            Date date = format.parse(dataStr);
            int month = date.getMonth() + 1;
            int day = date.getDate();
            return month + "月" + day + "日";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getUpDay(){
        Calendar calendar = Calendar.getInstance();//得到当前的时间
        // Steps back exactly 86,400,000 ms (24*60*60*1000, which still fits in an int) rather than
        // one calendar day.
        long upDay = calendar.getTimeInMillis() - 24*60*60*1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dataStr = format.format(upDay);
        try {
            Date date = format.parse(dataStr);
            int month = date.getMonth() + 1;
            int day = date.getDate();
            return month + "月" + day + "日";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDownDay(){
        Calendar calendar = Calendar.getInstance();//得到当前的时间
        // Steps forward the same fixed 86,400,000 ms that getUpDay subtracts.
        long downDay = calendar.getTimeInMillis() + 24*60*60*1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dataStr = format.format(downDay);
        try {
            Date date = format.parse(dataStr);
            int month = date.getMonth() + 1;
            int day = date.getDate();
            return month + "月" + day + "日";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Current day as yyyy-MM-dd text, with no parse-back step.
     */
    public static String getFormatCurrentDay(){
        Calendar calendar = Calendar.getInstance();//得到当前的时间
        long currentLongTime = calendar.getTimeInMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dataStr = format.format(currentLongTime);
        return dataStr;
    }


    public static String getFormatUpDay(){
        Calendar calendar = Calendar.getInstance();//得到当前的时间
        long upDay = calendar.getTimeInMillis() - 24*60*60*1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dataStr = format.format(upDay);
        return dataStr;
    }

    public static String getFormatDownDay(){
        Calendar calendar = Calendar.getInstance();//得到当前的时间
        long downDay = calendar.getTimeInMillis() + 24*60*60*1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String dataStr = format.format(downDay);
        return dataStr;
    }

    /**
     * The current instant in milliseconds, not truncated to the start of the day.
     */
    public static Long getCurrentLongDay(){
        Calendar calendar = Calendar.getInstance();//得到当前的时间
        long currentLongTime = calendar.getTimeInMillis();
        return currentLongTime;
    }


    /**
     * True when both instants share year, month and day of month in the default time zone,
     * whatever the hour. For example, 00:01 and 23:59 of one day match.
     */
    public static boolean isSameDay(long date1timeInMills, long date2timeInMills) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(date1timeInMills);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(date2timeInMills);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) && calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
    }


    /**
     * Linear scan that returns true at the first entry on the same day as current. An empty list
     * returns false, and a null list throws NullPointerException.
     */
    public static boolean containCurrentDay(List<Long> dateList,long current){
        for (int i = 0; i < dateList.size(); i++) {
            if(isSameDay(dateList.get(i),current)){
                return true;
            }
        }
        return false;
    }

}
