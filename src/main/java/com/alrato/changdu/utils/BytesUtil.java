package com.alrato.changdu.utils;

import com.alrato.changdu.core.model.RunParamsManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Byte-array helpers: slicing, joining and the big/little-endian integer forms the card and
 * message code use.
 */
public class BytesUtil {

    public static byte[] subBytes(byte[] src, int offset, int length) {
        return Arrays.copyOfRange(src, offset, offset + length);
    }

    /** The arrays one after the other; null arrays are skipped. */
    public static byte[] concatArrays(byte[] first, byte[]... rest) {
        int len = first == null ? 0 : first.length;
        for (byte[] r : rest) {
            len += r == null ? 0 : r.length;
        }
        byte[] out = new byte[len];
        int p = 0;
        if (first != null) {
            System.arraycopy(first, 0, out, 0, first.length);
            p = first.length;
        }
        for (byte[] r : rest) {
            if (r != null) {
                System.arraycopy(r, 0, out, p, r.length);
                p += r.length;
            }
        }
        return out;
    }

    public static boolean isZero(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /** BCD digits as text: {0x12, 0x34} gives "1234". */
    public static String bcd2Str(byte[] bcd) {
        return BcdUtil.bytesToBcdString(bcd);
    }

    private static int toInt(byte[] b, int n, boolean bigEndian) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (b[bigEndian ? i : n - 1 - i] & 0xFF);
        }
        return v;
    }

    private static byte[] toBytes(int v, int n, boolean bigEndian) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[bigEndian ? n - 1 - i : i] = (byte) (v >> (8 * i));
        }
        return out;
    }

    /** First two bytes, big-endian. */
    public static int bytes2ToInt(byte[] b) {
        return toInt(b, 2, true);
    }

    public static int twoBytesOfBigEndianToInt(byte[] b) {
        return toInt(b, 2, true);
    }

    public static int twoBytesOfLittleEndianToInt(byte[] b) {
        return toInt(b, 2, false);
    }

    public static int threeBytesOfBigEndianToInt(byte[] b) {
        return toInt(b, 3, true);
    }

    public static int threeBytesOfLittleEndianToInt(byte[] b) {
        return toInt(b, 3, false);
    }

    public static int fourBytesOfBigEndianToInt(byte[] b) {
        return toInt(b, 4, true);
    }

    public static int fourBytesOfLittleEndianToInt(byte[] b) {
        return toInt(b, 4, false);
    }

    public static byte[] intTo2Bytes(int v) {
        return toBytes(v, 2, true);
    }

    public static byte[] intToTwoBytesOfBigEndian(int v) {
        return toBytes(v, 2, true);
    }

    public static byte[] intToThreeBytesOfLittleEndian(int v) {
        return toBytes(v, 3, false);
    }

    public static byte[] intToFourBytesOfBigEndian(int v) {
        return toBytes(v, 4, true);
    }

    public static byte[] intToFourBytesOfLittleEndian(int v) {
        return toBytes(v, 4, false);
    }

    public static String getGBKString(byte[] data) throws UnsupportedEncodingException {
        return new String(data, "GBK");
    }

    /** Text in the encoding the server named in TLV 9F83 (RunParamsManager.encodingType). */
    public static String getEncodingString(byte[] data) throws UnsupportedEncodingException {
        return new String(data, RunParamsManager.encodingType);
    }
}
