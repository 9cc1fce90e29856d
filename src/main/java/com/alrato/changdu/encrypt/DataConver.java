/*
 * Converts between bytes and text forms: uppercase hex strings, UTF-8 characters, strings of
 * binary digits, and a 4-byte big-endian int. The ranged overloads cut a sub-array or substring,
 * clamp a range that runs past the end, and then call the whole-input overload. For null input,
 * hexToAsc returns "", while byteToChar and hexStringToByte return null.
 */
package com.alrato.changdu.encrypt;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class DataConver {

    /**
     * 将byte[] 转换成HEX字符串显示
     */
    public static String hexToAsc(byte[] bydata) {
        if (bydata == null)
            return "";

        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bydata.length * 2];
        for (int j = 0; j < bydata.length; j++) {
            // Masking after the shift undoes sign extension. For example, 0xF3 is -13 as a byte,
            // -13 >> 4 is -1, and -1 & 0x0F is 15, so the pair is "F3".
            hexChars[j * 2] = hexArray[(bydata[j] >> 4) & 0x0F];
            hexChars[j * 2 + 1] = hexArray[bydata[j] & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 将byte[] 从一个标位开始，读取指定的长度，转换成HEX字符串显示
     */
    public static String hexToAsc(byte[] bydata, int index, int count) {
        if (bydata == null)
            return "";
        // An index equal to the length yields "". A range that runs past the end is cut: with
        // length 10, index 6 and count 8, the last 4 bytes are converted. A negative index or
        // count throws.
        if (index > bydata.length) {
            return "";
        }
        if (index + count > bydata.length) {
            byte[] newdata = null;
            int reallycount = bydata.length - index;
            newdata = new byte[reallycount];
            System.arraycopy(bydata, index, newdata, 0, reallycount);
            return hexToAsc(newdata);
        } else {
            byte[] newdata = null;
            newdata = new byte[count];
            System.arraycopy(bydata, index, newdata, 0, count);
            return hexToAsc(newdata);
        }
    }

    /**
     * 将byte 转换成HEX字符串显示
     */
    public static String hexToAsc(byte b) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[2];

        hexChars[0] = hexArray[(b >> 4) & 0x0F];
        hexChars[1] = hexArray[b & 0x0F];
        return new String(hexChars);
    }

    /**
     * 将byte转换成char
     */
    public static char byteToChar(byte b) {
        // The byte is decoded as UTF-8, so only 0x00 to 0x7F give the matching character. Any
        // other lone byte is malformed, and Charset.decode replaces it with U+FFFD.
        Charset cs = Charset.forName("UTF-8");
        ByteBuffer bb = ByteBuffer.allocate(1);
        bb.put(b);
        bb.flip();
        CharBuffer cb = cs.decode(bb);
        return cb.array()[0];
    }

    /**
     * 将byte数组转换成char数组
     */
    public static char[] byteToChar(byte[] b) {
        if (b == null)
            return null;

        Charset cs = Charset.forName("UTF-8");
        ByteBuffer bb = ByteBuffer.allocate(b.length);
        bb.put(b);
        bb.flip();
        CharBuffer cb = cs.decode(bb);
        // The backing array can be longer than the decoded text, so only remaining() chars are
        // copied. A multi-byte sequence yields one char.
        char[] chars = new char[cb.remaining()];
        cb.get(chars);
        return chars;
    }

    /**
     * 将byte数组从某一标位开始读取指定长度转换成char数组
     */
    public static char[] byteToChar(byte[] b, int index, int count) {
        if (b == null) {
            return null;
        }
        if (index > b.length) {
            return null;
        }
        byte[] newdata = null;
        // Clamps the range like the ranged hexToAsc, but an index past the end returns null.
        if (index + count > b.length) {
            newdata = new byte[b.length - index];
        } else {
            newdata = new byte[count];
        }
        System.arraycopy(b, index, newdata, 0, newdata.length);

        return byteToChar(newdata);
    }

    /**
     * 将HEX字符串转换成byte数组
     *
     * @param strHex 只支持ASCII码
     */
    public static byte[] hexStringToByte(String strHex) {
        int iLen;
        String strChar;
        int iNum = 0, ii = 0;

        if (strHex == null)
            return null;

        iLen = strHex.length();
        if (iLen == 0)
            return new byte[0];

        strHex = strHex.toUpperCase();
        char[] cArrayChar = strHex.toCharArray();
        // Two characters make one byte, so an odd length drops the last character: "ABC" gives
        // {0xAB}. Characters outside 0-9A-F are not rejected.
        byte[] cFinalArrayChar = new byte[cArrayChar.length / 2];
        for (ii = 0; ii < cFinalArrayChar.length; ii++) {
            strChar = "0123456789ABCDEF";

            iNum = (strChar.indexOf(cArrayChar[ii * 2]) << 4);
            cFinalArrayChar[ii] = (byte) (iNum | strChar.indexOf(cArrayChar[ii * 2 + 1]));
        }
        return cFinalArrayChar;
    }

    /**
     * 将HEX字符串从某一标位开始读取制定长度，转换成byte数组
     *
     * @param strHex 只支持ASCII码
     */
    public static byte[] hexStringToByte(String strHex, int index, int count) {
        if (strHex == null)
            return null;

        if (strHex.length() == 0)
            return new byte[0];

        if (index > strHex.length())
            return null;

        // index and count are measured in characters: "0A1B2C" with index 2 and count 4 gives
        // {0x1B, 0x2C}.
        if (count + index > strHex.length())
            return hexStringToByte(strHex.substring(index));
        else
            return hexStringToByte(strHex.substring(index, count+index));
    }

    /**
     * 将byte数组以二进制的形式显示
     *
     * @param src 需要进行显示的数据
     * @return 返回换算后的字符串
     */
    public static String hexToBinaryString(byte[] src) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < src.length; ++i)
            sb.append(String.format("%8s", Long.toString(src[i] & 0xFF, 2)).replace(" ", "0"));
        return sb.toString();
    }

    /**
     * 将二进制字符串转换成byte数组
     *
     * @param src 二进制字符串
     * @return 如果成功，返回相应的数组，如果失败，返回null
     */
    public static byte[] binaryStringToHex(String src) {
        try {
            int btlen;
            if (src.length() % 8 == 0)
                btlen = src.length() / 8;
            else
                btlen = src.length() / 8 + 1;

            // Missing bits are taken as leading zeros: "101111111" yields {0x01, 0x7F}. A null src
            // or any character other than 0 or 1 throws, and the catch returns null.
            String fir = String.format("%" + btlen * 8 + "s", src).replace(' ', '0');//将缺失的位补0

            byte[] retBt = new byte[btlen];
            for (int i = 0; i < btlen; i++) {

                retBt[i] = (byte) (Integer.valueOf(fir.substring(i * 8, 8 + i * 8), 2) & 0xff);
            }
            return retBt;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将int类型转换成byte数组，高位在前，低位在后的模式
     */
    public static byte[] intToByte(int count) {
        byte[] retByte = new byte[4];
        // The bytes are big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and -1 gives four
        // 0xFF bytes.
        retByte[3] = (byte) (count & 0xFF);
        retByte[2] = (byte) ((count >> 8) & 0xFF);
        retByte[1] = (byte) ((count >> 16) & 0xFF);
        retByte[0] = (byte) (count >>> 24);

        return retByte;
    }
}
