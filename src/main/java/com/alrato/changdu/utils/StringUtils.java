/*
 * Pads strings to a fixed width and builds a length-prefixed UTF-8 byte array.
 */
package com.alrato.changdu.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class StringUtils {
    /**
     * 在 strInputNo 前面补零，补至 nNo 长度
     *
     * @param strInputNo
     * @param nNo
     * @return
     */
    public static String replenishZero(String strInputNo, int nNo) {
        if (strInputNo == null) {
            strInputNo = "";
        }

        // Null is treated as empty and longer input is returned untruncated; replenishZero("42",
        // 5) gives "00042".
        if (strInputNo.length() == nNo || strInputNo.length() > nNo) {
            return strInputNo;
        }

        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < nNo - strInputNo.length(); i++) {
            buffer.append("0");
        }

        buffer.append(strInputNo);

        strInputNo = buffer.toString();

        return strInputNo;
    }

    /**
     * 在strInputNO后补充空,使达到nLimitNo个字符
     *
     * @param strInputNO
     * @param nLimitNo
     * @return
     */
    public static String replenishEmptyAfter(String strInputNO, int nLimitNo) {
        if (strInputNO == null) {
            strInputNO = "";
        }

        // replenishEmptyAfter("ab", 4) gives "ab" followed by two spaces; input already at or past
        // the limit is returned as is.
        if (strInputNO.length() == nLimitNo || strInputNO.length() > nLimitNo) {
            return strInputNO;
        }

        StringBuilder buffer = new StringBuilder();

        buffer.append(strInputNO);

        for (int i = 0; i < nLimitNo - strInputNO.length(); i++) {
            buffer.append(" ");
        }

        return buffer.toString();
    }

    public static byte[] stringToByteArray(String content) {
        byte[] src = content.getBytes(StandardCharsets.UTF_8);
        // The buffer holds exactly two bytes more than the payload, so a prefix from
        // HexUtil.intToD longer than two bytes makes put throw BufferOverflowException; the length
        // passed counts the prefix, e.g. "abc" passes 5.
        ByteBuffer buf = ByteBuffer.allocate(src.length+2);
        buf.put(HexUtil.intToD((src.length+2)));
        buf.put(src);
        return buf.array();
    }
}
