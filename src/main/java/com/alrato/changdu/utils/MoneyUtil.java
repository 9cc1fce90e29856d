/*
 * Divides a fen amount by 100 and formats two decimals: 1234 gives "12.34", 5 gives "0.05".
 */
package com.alrato.changdu.utils;

import java.text.DecimalFormat;

/**
 * 金额向分转换为元
 */

public class MoneyUtil {

    public static String intToMoneyFormat(int money) {
        DecimalFormat df = new DecimalFormat("##0.00");
        return df.format(money / 100.0);
    }
}
