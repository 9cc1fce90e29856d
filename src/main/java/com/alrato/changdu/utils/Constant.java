/*
 * Holds integer codes for country and currency variants, a preference key, and two mutable
 * process-wide strings.
 */
package com.alrato.changdu.utils;

public class Constant {

    public static final int VERSION_CURRENCY =1;//货币
    public static final int VERSION_SPAIN =2;//西班牙
    public static final int VERSION_LIBYA=3;//利比亚
    public static final int VERSION_Bhutan =4;//不丹
    public static final int VERSION_Guinean=5;//几内亚
    public static final int VERSION_Thailand =6;//泰国
    public static final int VERSION_Angola=7;//安哥拉
    public static final int VERSION_Bulgaria=8;//保加利亚

    /**
     * Non-final and shared by all callers; both stay empty until some code assigns them.
     */
    public static String curLanguage = "";
    public static String CurrencySymbol = "";

    public static final String SP_KEY_SIGN_TIME="sign_time";
}
