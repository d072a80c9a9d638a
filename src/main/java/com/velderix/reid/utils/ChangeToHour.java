/*
 * Turns durations in whole seconds into text, turns epoch-millisecond timestamps into English date
 * strings, and reads the device's 12/24-hour clock setting. Every method is static and keeps no
 * state. Each formatting call builds its own SimpleDateFormat, so the methods can be called in any
 * order and from any thread.
 */
package com.velderix.reid.utils;

import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChangeToHour {

    /**
     * Splits the seconds into unpadded hours, minutes and seconds. For example, 3725 gives yushu
     * 125, hour 1, min 2 and second 5, which returns "1 h 2 m 5 s". Below 3600 the hour stays 0,
     * so 3599 gives "0 h 59 m 59 s".
     */
    public static String change(int times){
        int second = 0;
        int min = 0;
        int hour = 0;
        // Seconds left after the whole hours are taken out. It is read only in the branch for one
        // hour or more.
        int yushu = times %3600;
        if (times >= 3600){
            hour = times /3600;
            if (yushu != 0){
                if (yushu >= 60){
                    min = yushu / 60;
                    second = yushu % 60;
                    if (second == 0){
                        second = 0;
                    }
                }else {
                    // The remainder is under a minute, so the minutes stay 0 and the remainder is
                    // all seconds. For example, 3630 gives "1 h 0 m 30 s".
                    second = yushu;
                }
            }else {
                min = 0;
                second = 0;
            }
        }else {
            min = times /60;
            second = times % 60;
            if (second == 0){
                second = 0;
            }
        }
        return hour + " h " + min +" m "+second+" s";
    }

    /**
     * Does the same split as change, but pads each part to two digits and joins the parts with
     * colons. For example, 3725 becomes "01:02:05" and 59 becomes "00:00:59". An hour count of 100
     * or more prints with all its digits.
     */
    public static String changeTomin(int times){
        int min = 0;
        int hour = 0;
        int second = 0;
        // These "00" defaults stand for any part that stays zero, so only nonzero parts are
        // reformatted below.
        String sSecond = "00";
        String sMin = "00";
        String sHour = "00";
        int yushu = times %3600;
        if (times >= 3600){
            hour = times /3600;
            if (hour < 10){
                sHour = "0"+hour;
            }else {
                sHour = hour + "";
            }
            if (yushu != 0){
                if (yushu >= 60){
                    min = yushu / 60;
                    if (min < 10){
                        sMin = "0"+min;
                    }else {
                        sMin = min +"";
                    }
                    second = yushu % 60;
                    if (second != 0){
                        if (second < 10){
                            sSecond = "0"+second;
                        }else {
                            sSecond = second + "";
                        }
                    }
                }else {
                    // The whole remainder is seconds here. For example, 3605 gives hour "01",
                    // minutes left at "00" and seconds "05".
                    if (yushu < 10){
                        sSecond = "0"+yushu;
                    }else {
                        sSecond = yushu + "";
                    }
                }
            }else{
                sMin = "00";
                sSecond = "00";
            }
        }else {
            min = times /60;
            if (min < 10){
                sMin = "0"+min;
            }else {
                sMin = min + "";
            }
            second = times % 60;
            if (second != 0){
                if (second < 10){
                    sSecond = "0"+second;
                }else {
                    sSecond = second + "";
                }
            }
        }
        return sHour+":"+sMin+":"+sSecond;
    }

    public static String changeTimeToDate(Long time){
        // Uses English month abbreviations with the default time zone. Unboxing a null time throws
        // NullPointerException, and the same holds for the three methods below.
        SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
        String date = format.format(new Date(time));
        return date;
    }
    public static String changeTimeToWeek(Long time){
        // The pattern "E" yields the abbreviated English weekday name, such as "Mon".
        SimpleDateFormat format = new SimpleDateFormat("E",Locale.ENGLISH);
        String date = format.format(new Date(time));
        return date;
    }

    public static String changeTimeToDetailDate(Long time){
        // Uses a 24-hour clock with a zero-padded hour and minute after the date.
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy - HH:mm", Locale.ENGLISH);
        String date = format.format(new Date(time));
        return date;
    }

    public static String changeTimeToDetailDate2(Long time){
        // Uses a 12-hour clock with an AM/PM marker. The h and m fields are unpadded, so
        // single-digit values print as one digit.
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy - h:m aa",Locale.ENGLISH);
        String date = format.format(new Date(time));
        return date;
    }


    /**
     * Returns true only when the system TIME_12_24 setting is exactly "12". A value of "24", an
     * unset (null) value or any other value gives false.
     */
    public static boolean getTime_12_24(Context context){
        String strTimeFormat = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.TIME_12_24);
        if (strTimeFormat != null && "24".equals(strTimeFormat)){
            return false;
        }else if (strTimeFormat != null && "12".equals(strTimeFormat)){
            return true;
        }
        return false;
    }

}
