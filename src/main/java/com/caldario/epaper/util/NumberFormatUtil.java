/*
 * Formats numbers as scores with a DecimalFormat; formatNumber parses a string first and returns
 * it unchanged if it can't be parsed.
 */
package com.caldario.epaper.util;

import java.text.DecimalFormat;

/**
 * 分数显示：最多一位小数，整数不带小数点
 */
public class NumberFormatUtil {

    public static String format(float number) {
        // Example: 3.0f gives "3" and 2.56f gives "2.6".
        return new DecimalFormat("0.#").format(number);
    }

    /**
     * 数字字符串格式化，不是数字时原样返回
     */
    public static String formatNumber(String number) {
        try {
            return format(Float.parseFloat(number));
        } catch (NumberFormatException e) {
            return number;
        } catch (NullPointerException e) {
            // Float.parseFloat(null) throws NullPointerException, so a null input comes back as
            // null.
            return number;
        }
    }
}
