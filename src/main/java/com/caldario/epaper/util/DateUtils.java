/*
 * Parses and reformats date strings with patterns read under Locale.CHINA. It returns null, 0 or
 * the input text instead of throwing.
 */
package com.caldario.epaper.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期解析与格式转换
 */
public class DateUtils {

    /**
     * 按格式解析，失败返回null
     */
    public static Date parse(String pattern, String text) {
        if (text == null) {
            return null;
        }
        try {
            // A new formatter is built on each call, so no SimpleDateFormat instance is shared
            // between threads. Parsing reads from the start of the text and may ignore trailing
            // characters.
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date parseDate(String pattern, String text) {
        return parse(pattern, text);
    }

    /**
     * 把 text 从 fromPattern 转成 toPattern，解析失败时原样返回
     */
    public static String convert(String text, String fromPattern, String toPattern) {
        Date date = parse(fromPattern, text);
        if (date == null) {
            return text;
        }
        return new SimpleDateFormat(toPattern, Locale.CHINA).format(date);
    }

    /**
     * 两个时间相差的天数（end 早于 start 时为负）
     */
    public static int daysBetween(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }
        // Divides the millisecond difference by one day and truncates toward zero: 36 hours gives
        // 1, minus 36 hours gives -1, 23 hours gives 0.
        return (int) ((end.getTime() - start.getTime()) / (24L * 60 * 60 * 1000));
    }
}
