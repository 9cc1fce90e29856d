/*
 * Converts between byte arrays and hex text, ASCII text and small integers, with no shared state.
 */
package com.alrato.changdu.utils;

import java.io.UnsupportedEncodingException;

public class HexUtil {

    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            throw new RuntimeException("需要转化的数据不对");
        }
        hexString = hexString.toUpperCase();
        // Spaces are removed before the length check, so "0A 1B" becomes "0A1B" and yields two
        // bytes.
        hexString = hexString.replace(" ", "");// 去掉字符串中的空格
        if (hexString.length() % 2 != 0) {
            throw new RuntimeException("需要转化的长度不为偶数");
        }
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // "1F" gives 1<<4 | 15 = 31. Characters outside 0-9 and A-F are not rejected: indexOf
            // yields -1, which is shifted and ORed as is.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static String bytesToHexString(byte[] bArray) {
        if (null == bArray || 0 >= bArray.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder("");
        String sTemp;
        for (byte b : bArray) {
            // Masking with 0xFF avoids sign extension, so -1 prints as "ff"; single digits get a
            // leading 0, as 0x0A gives "0a".
            sTemp = Integer.toHexString(0xFF & b);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp);
        }
        return sb.toString();
    }

    public static String bytesToHexStringWithSpace(byte[] bArray) {
        // Unlike bytesToHexString, null or empty input throws instead of giving "", and every
        // byte, the last included, is followed by a space.
        if (null == bArray || 0 >= bArray.length) {
            throw new RuntimeException("需要转化的数据不对");
        }
        StringBuilder sb = new StringBuilder("");
        String sTemp;
        for (byte aBArray : bArray) {
            sTemp = Integer.toHexString(0xFF & aBArray);
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp + " ");
        }
        return sb.toString();
    }

    public static String bytesToAscii(byte[] bytes) {
        String ascii = "";
        try {
            ascii = new String(bytes, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ascii;
    }

    public static int Bytes2Int_LE(byte[] data) {
        // Reads only the first four bytes, least significant first: {0x01,0x02,0x00,0x00} gives
        // 513. A -1 result can mean short input or four 0xFF bytes.
        if (data.length < 4)
            return -1;
        int r = (data[0] & 0xff) | ((data[1] & 0xff) << 8)
                | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 24);
        return r;
    }

    /**
     * 整型转为两个字节 --00 01
     */
    public static byte[] intToD(int i) {
        byte[] b = new byte[2];
        // Keeps only the low 16 bits, high byte first: 258 gives {0x01,0x02} and 65536 gives
        // {0x00,0x00}.
        b[0] = (byte) (i >> 8 & 0xff);
        b[1] = (byte) (i & 0xff);
        return b;
    }

}
