package com.caldario.mobilepay.util;

import java.math.BigDecimal;

/**
 * Stand-in for the maker's unserved payment library (com.caldario.mobilepay): only the members
 * this app calls.
 */
public class PayUtil {

    /**
     * The amount with exactly {@code digits} decimals, rounded half up: (9.9, 2) gives "9.90".
     */
    public static String radixPoint(double amount, int digits) {
        return new BigDecimal(String.valueOf(amount)).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
