/*
 * Date helpers: an 80-years-reached check against today, and formatting a Date with a caller's
 * pattern in the China locale.
 */
package com.galtevia.guojing.wlq.face.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 按今天的日期判断是否已满 80 周岁，birthday 格式 yyyy-MM-dd
     */
    public static boolean isAge(String birthday) {
        try {
            LocalDate birth = LocalDate.parse(birthday);
            // Reaching the 80th birthday today counts, because birth plus 80 years equal to today
            // is not after today.
            return !birth.plusYears(80).isAfter(LocalDate.now());
        } catch (Exception e) {
            // Null or non-ISO input is treated as not old enough.
            return false;
        }
    }

    public static String convertDate2String(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
