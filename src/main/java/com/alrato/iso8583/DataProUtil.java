/*
 * Formats bytes as lowercase two-digit hex, each followed by a space, for logging: {0x0A, (byte)
 * 0xFF} gives "0a ff ", and null or empty input gives null.
 */
package com.alrato.iso8583;

public class DataProUtil {
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);//只有一位时前面补0
            }
            stringBuilder.append(hv + " ");
        }
        return stringBuilder.toString();
    }

}
