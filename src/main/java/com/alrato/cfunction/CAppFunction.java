package com.alrato.cfunction;

/**
 * Static bridges into the "cappfunction" native library. app_long_to_ascii, the one method the
 * app calls, is written in Java; the others are still native and fail when called.
 */
public class CAppFunction {
    public static native long app_ascii_to_long(byte[] ascii);

    public static native long app_bcd_to_long(byte[] bcd);

    public static byte[] app_long_to_ascii(long value, int bytes) {
        // the last `bytes` decimal digits of value, zero-padded: (800, 4) gives "0800"
        byte[] out = new byte[bytes];
        long v = Math.abs(value);
        for (int i = bytes - 1; i >= 0; i--) {
            out[i] = (byte) ('0' + v % 10);
            v /= 10;
        }
        return out;
    }

    public static native byte[] app_long_to_bcd(long value, int bytes);

    public static native int app_ascii_to_bcd(byte[] ascii);

    public static native byte[] app_bcd_to_ascii(int bcd);

    public static native long app_char_to_long(byte[] ch, int len);

    public static native byte[] app_long_to_char(long value);

    public static native int StrToUshort(byte[] array);

    public static native byte[] UshortToStr(int value);

    public static native boolean CheckDate(byte[] date);

    public static native byte[] app_long_to_char_little(long value);

    public static native long app_char_to_long_little(byte[] ch);

    public static native int StrToUshort_little(byte[] array);

    public static native byte[] app_two_to_one(byte[] data);

    public static native byte[] app_one_to_two(byte[] data);
    public static native byte[] app_bcd_to_asc(byte[] bcd, int len);
}
