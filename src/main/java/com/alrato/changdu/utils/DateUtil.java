/*
 * Converts between Date and the compact 14-digit yyyyMMddHHmmss text form.
 */
package com.alrato.changdu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String obtainDateOfyyyyMMddHHmmssType(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sdf.format(date);
    }

    public static Date stringToDate(String dateStr) {
        Date d = null;
        System.out.println("date ==== > "+ dateStr);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // Parsing uses the default time zone; a null or malformed string ends in the catch, so
            // the method returns null.
            d = sdf.parse( dateStr );
            d = new Date(d.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }
}
