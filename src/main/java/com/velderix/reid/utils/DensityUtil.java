/*
 * Static helpers for dp and px conversion, counting zero bits in hex strings, date formatting and
 * parsing, age, network state, one shared toast, parsing doubles and checking emails. The
 * dateFormat field is replaced on each call to getCurrentDate, getDateToString or getStringToDate
 * before it is used, so no pattern carries over between calls. The toast and its TextView are
 * built on the first showToast call and reused afterwards.
 */
package com.velderix.reid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velderix.reid.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DensityUtil {
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5f before the int cast rounds a positive result to the nearest integer. For
        // example, 10.3 dp at density 2.0 gives 20.6 + 0.5 = 21.1, which becomes 21.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // For example, 25 px at density 3.0 gives 8.33 + 0.5 = 8.83, which becomes 8.
        return (int) (pxValue / scale + 0.5f);
    }

    //求十六进制字符串对应二进制中0的个数：总位数减去1的个数
    public static int getZeroOfTime(String code) {
        // Counts the set bits by clearing the lowest one on each pass, then subtracts that count
        // from four bits per hex digit. For example, "A1" is 10100001, three ones, so 8 - 3 = 5.
        // Leading zero digits count, so "0F" gives 4. A value above Integer.MAX_VALUE, such as
        // "FFFFFFFF", throws NumberFormatException.
        int num = Integer.parseInt(code, 16);
        int result = 0;
        while (num != 0) {
            result++;
            num = num & (num - 1);//消去二进制位的最后一个1
        }
        return code.length() * 4 - result;
    }

    //获得当前日期并格式化输出
    public static String getCurrentDate() {
        Date d = new Date();
        // The pattern has Chinese year, month and day characters and uses the default locale and
        // time zone. getStringToDate parses this same pattern back.
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        return dateFormat.format(d);
    }

    //将毫秒数转换成日期字符串
    public static String getDateToString(long time) {
        Date d = new Date(time);
        dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return dateFormat.format(d);
    }

    private static SimpleDateFormat dateFormat;

    //将字符串转换成毫秒数
    public static long getStringToDate(String tiems) {
        // If the text does not parse, the trace is printed and d keeps the current time, so the
        // method returns the current time in milliseconds instead of failing.
        dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        Date d = new Date();
        try {
            d = dateFormat.parse(tiems);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d.getTime();
    }

//    计算周岁
    public static int getAge(Date birthDay) throws Exception {
        Calendar cal = Calendar.getInstance();
        // A birthday later than now throws IllegalArgumentException.
        if (cal.getTime().before(birthDay)) {
            throw new IllegalArgumentException("The birthDay is before Now.It's unbelievable!");
        }
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayNow = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(birthDay);

        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayBirth = cal.get(Calendar.DAY_OF_MONTH);

        int age = yearNow - yearBirth;

        // Subtracts one year until this year's birthday has passed. A current month before the
        // birth month always subtracts one. In the birth month, on day 10 against a birth day of
        // 15, it subtracts one. A later month keeps the raw difference.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayNow < dayBirth) {
                    age--;
                }
            } else {
                age--;
            }
        }
        return age;
    }

    /**
     * Any failure, including a parse error or null input, returns null instead of throwing.
     */
    public static Date getDate(String string){
        Date date = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        try {
            date = sdf.parse(string);
        }catch (Exception e) {
            date = null;
        }
        return date;
    }

        /*
     * 判断网络是否可用
     * @param context
     * @return
     */
        public static boolean isNetworkAvailable(Context context) {
            // Returns true only when there is a connectivity manager, an active network and a
            // connected state. Otherwise it returns false.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
            return false;
        }



    /*
     * 将时间转换为时间戳
     */
    public static String data(String user_time) {
        String re_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.CHINA);
        Date d;
        try {
            d = sdf.parse(user_time);
            long i = d.getTime();
            // Keeps the first ten digits of the millisecond value. For a thirteen-digit
            // millisecond count this drops the last three digits, giving seconds. If parsing
            // fails, the trace is printed and null is returned.
            re_time = String.valueOf(i).substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re_time;
    }

    /**
     * 将日期字符串转换为毫秒时间戳字符串
     *
     * @return
     * @throws ParseException
     */
    public static String dateToStamp(String s) throws ParseException {
        // Unlike data, this does not catch the exception, so a ParseException reaches the caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = simpleDateFormat.parse(s);
        long ts = date.getTime();
        return String.valueOf(ts);
    }

    /*
     * 将秒级时间戳字符串转换为日期字符串
     */
    public static String getStrTime(String data) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Treats the input as seconds and multiplies by 1000 for Date. Non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        long l = Long.valueOf(data);
        return sdf.format(new Date(l * 1000));
    }

    private static Toast toast;
    private static TextView textView;

    public static void showToast(Context context, String content) {
        // The first call inflates the custom layout with the context passed in and builds a
        // centred short toast. Later calls reuse it and only change the text, so repeated calls
        // update one toast instead of queueing several.
        if (toast == null) {
            View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_toast_bg, null);
            textView = (TextView) view.findViewById(R.id.tv_toast_text);
            toast = new Toast(context);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
        }

        textView.setText(content);
        toast.show();
    }

    /**
     * 字符串转double数字
     *
     * @param value        字符串
     * @param defaultValue 默认double数字
     * @return double数字
     */
    public static double convertToDouble(String value, double defaultValue) {
        // Returns defaultValue for null or empty input and for any text Double.parseDouble
        // rejects.
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        try {
            return Double.parseDouble(value);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public static boolean isEmail(String strEmail) { //邮箱地址格式 必须包含：字母、@、.三种元素
        String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        if (strEmail == null || "".equals(strEmail)) {
            return false;
        } else {
            Pattern p = Pattern.compile(strPattern);
            Matcher m = p.matcher(strEmail);
            return m.matches();
        }
    }

}
