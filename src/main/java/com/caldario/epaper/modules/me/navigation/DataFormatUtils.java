/*
 * Static, stateless helpers that prune class lists by type, validate names, phone numbers, SMS
 * codes and passwords with regular expressions, and turn numbers into display strings;
 * formatDouble chains roundToTwoDecimals into formatFloat.
 */
package com.caldario.epaper.modules.me.navigation;

import android.text.TextUtils;

import com.caldario.epaper.modules.me.bean.Clazz;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 格式转换工具
 */
public class DataFormatUtils {

    /**
     * 移除班级类型不是1或6的班级(空元素保留)
     *
     * @param clazzList
     */
    public static void removeInvalidClasses(List<Clazz> clazzList) {
        if (clazzList == null || clazzList.isEmpty()) {
            return;
        }
        // Removal goes through the iterator so the list shrinks in place while being walked, and
        // the list must support remove; e.g. elements of type 1, 3 and 6 plus a null leave 1,
        // null, 6.
        Iterator<Clazz> iterator = clazzList.iterator();
        for (; iterator.hasNext(); ) {
            Clazz clazz = iterator.next();
            if (clazz == null) {
                continue;
            }
            switch (clazz.getClassType()) {
                case 1:
                case 6:
                    break;
                default:
                    iterator.remove();
                    break;
            }
        }
    }


    public static String formatDecimal(double d, int min) {
        String tail = "";
        // The loop appends a point and min zeros, e.g. min 2 gives "##0.00" so 3.14159 formats as
        // "3.14" and 5 as "5.00", while min 0 gives "##0" and whole numbers.
        for (int index = 0; index < min; index++) {
            if (index == 0) {
                tail += ".";
            }
            tail += "0";
        }
        String point = "##0" + tail;
        DecimalFormat df = new DecimalFormat(point);
        String result = df.format(d);
        return result;
    }

    /**
     * 2到10个汉字
     */
    public static boolean isChineseName(String userName) {
        String regex = "^[\u4e00-\u9fa5]{2,10}$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(userName).find();
    }

    /**
     * 11位数字
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        String regex = "^\\d{11}$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(phoneNumber).matches();
    }

    /**
     * 6位数字
     */
    public static boolean isSmsCode(String smsCode) {
        if (TextUtils.isEmpty(smsCode)) {
            return false;
        }
        String regex = "^\\d{6}$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(smsCode).matches();
    }

    /**
     * 长度在6-16位之间,字母区分大小写(密码只能为数字和字母)
     */
    public static boolean isValidPassword(String pwd) {
        String regex = "^[0-9A-Za-z]{6,16}$";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(pwd).matches();
    }

    public static String formatFloat(float var) {
        // A float equal to its rounded value prints without a fraction, e.g. 3.0f gives "3", while
        // 2.5f rounds to 3, differs by 0.5 and prints "2.5".
        if (((float) Math.round(var) - var) == 0) {
            return String.valueOf((long) var);
        }
        return String.valueOf(var);
    }

    /**
     * 四舍五入到两位小数后转为字符串,整数不带小数部分
     */
    public static String formatDouble(double var) {
        return formatFloat(roundToTwoDecimals(var));
    }

    public static float roundToTwoDecimals(double _double) {
        float ret = 0.0f;
        // Zero skips BigDecimal and returns 0.0f; other values are rounded half-up to two places,
        // e.g. 3.456 gives 3.46f.
        if (_double != 0) {
            // BigDecimal.valueOf takes the double's decimal form, so 1.005 rounds half-up to 1.01.
            BigDecimal b = BigDecimal.valueOf(_double);
            ret = b.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }
        return ret;
    }
}
