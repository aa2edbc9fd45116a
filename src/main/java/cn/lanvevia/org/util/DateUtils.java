/*
 * Turns a Unix timestamp, given as a decimal string of seconds, into a "yyyy-MM" string. It uses
 * formatters that are built once in a static block and shared.
 */
package cn.lanvevia.org.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

    private static final SimpleDateFormat datetimeFormat;
    private static final SimpleDateFormat dateFormat;
    private static final SimpleDateFormat timeFormat;

    static {
        // 格式：年－月－日 小时：分钟：秒
        datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 格式：年－月
        dateFormat = new SimpleDateFormat("yyyy-MM");
        // 格式：小时：分钟：秒
        timeFormat = new SimpleDateFormat("HH:mm:ss");

    }

    // 时间戳（秒）转换为 年－月 格式的字符串
    public static String getDate2String(String date) {

        // 秒转换为毫秒
        long sd = (long) Integer.parseInt(date) * 1000;
        // new日期对象
        Date dat = new Date(sd);
        // The seconds were parsed as an int, so the input must fit the int range; the
        // multiplication by 1000 is done in long, e.g. "86400" becomes 86400000 ms.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(dat);

        // The format uses the device's default time zone, so "0" gives "1970-01" in UTC but
        // "1969-12" in zones west of it.
        String sb = dateFormat.format(gc.getTime());
        L.i(sb + "");
        return sb;

    }


}
