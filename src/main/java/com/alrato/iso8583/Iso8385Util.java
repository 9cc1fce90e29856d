/*
 * Converts between ST_ISO8583 objects and the framed byte layout described in the comment below.
 * pack8583 walks the FIELDS table in order, reads each value through get, encodes it by its kind
 * and sets its bitmap bit, then puts the length, header, MTI and bitmap in front. unPack8583 reads
 * the bitmap, walks its bits in order, looks each field up with find and stores it through set.
 * Both report their outcome in the object's isSuccessed: 0 on success, a field number for a bad or
 * unknown field, and 1, 2 or 3 for the frame-level failures marked below.
 */
package com.alrato.iso8583;

import com.alrato.iso8583.entity.ST_ISO8583;

public class Iso8385Util {


    /*
     * Wire form shared by the terminal and the server:
     * [2-byte big-endian length of the rest][TPDU 60 00 00 00 00][header 60 31 00 00 00 00]
     * [MTI, 2 bytes BCD][bitmap 8 bytes, 16 when a field above 64 is present][fields][field 64].
     * Fields 3, 4, 11, 12, 13, 22, 25 are BCD of their digits (13 carries yyyyMMdd); 37, 39, 41,
     * 42 are fixed ASCII (space padded); 52 is 8 binary bytes; 2 has a 1-byte BCD length and
     * 48, 55, 60, 61, 63 a 2-byte BCD length, followed by the bytes as given. A field is present
     * when one of its bytes is not 0. Field 64 (8 bytes) is always sent and always last.
     */
    private static final byte[] HEAD = {0x60, 0, 0, 0, 0, 0x60, 0x31, 0, 0, 0, 0};
    /**
     * Limit on the whole frame, including the two leading length bytes.
     */
    private static final int MAX_LEN = 4096;
    // field number, kind (N = BCD digits, A = ASCII, B = binary, L = 1-byte length, LL = 2-byte
    // length), size (the most bytes a length prefix can count for L and LL)
    private static final int N = 0, A = 1, B = 2, L = 3, LL = 4;
    /**
     * Rows must stay in ascending field order, because pack8583 writes fields in row order and
     * unPack8583 reads them in bitmap order. Every row other than 63 also needs its own case in
     * get and set, since 63 is reached through their default branches.
     */
    private static final int[][] FIELDS = {
            {2, L, 99}, {3, N, 6}, {4, N, 12}, {11, N, 6}, {12, N, 6}, {13, N, 8}, {22, N, 3}, {25, N, 2},
            {37, A, 12}, {39, A, 2}, {41, A, 8}, {42, A, 15}, {48, LL, 9999}, {52, B, 8}, {55, LL, 9999},
            {60, LL, 9999}, {61, LL, 9999}, {63, LL, 9999}};

    /**
     * Returns the frame, or null with the failure code stored in isSuccessed.
     */
    public static byte[] pack8583(ST_ISO8583 st_iso8583, boolean isDefaultHead) {
        try {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            byte[] bitmap = new byte[8];
            for (int[] f : FIELDS) {
                byte[] v = get(st_iso8583, f[0]);
                // A null or all-zero array means the field is absent, so the zero-filled defaults
                // in ST_ISO8583 are skipped.
                if (v == null || isZero(v)) {
                    continue;
                }
                // This reads as (numeric and not all digits) or (too long and not ASCII). ASCII
                // values that are too long are cut to size below instead of being rejected.
                if (f[1] == N && !isDigits(v) || v.length > f[2] && f[1] != A) {
                    st_iso8583.setIsSuccessed(f[0]);
                    return null;
                }
                // Field n sets bit 0x80 >> ((n-1) % 8) of byte (n-1) / 8. For example, field 3
                // sets 0x20 in byte 0, and field 52 sets 0x10 in byte 6.
                bitmap[(f[0] - 1) / 8] |= (byte) (0x80 >> ((f[0] - 1) % 8));
                if (f[1] == N) {
                    body.write(digitsToBcd(v, f[2]));
                } else if (f[1] == A) {
                    // A value of "123" in field 41 becomes "123" followed by five spaces. Zero
                    // bytes inside the value are copied as they are, and only missing trailing
                    // positions are spaced.
                    byte[] a = new byte[f[2]];
                    java.util.Arrays.fill(a, (byte) ' ');
                    System.arraycopy(v, 0, a, 0, Math.min(v.length, f[2]));
                    body.write(a);
                } else if (f[1] == B) {
                    body.write(v);
                } else {
                    // The prefix counts the whole array in BCD, using 2 digits for L and 4 for LL.
                    // For example, a 300-byte field 55 gets "0300", which is sent as 0x03 0x00.
                    body.write(digitsToBcd(String.valueOf(v.length).getBytes(), f[1] == L ? 2 : 4));
                    body.write(v);
                }
            }
            // Field 64 is marked unconditionally, and no table row goes above 63, so the bitmap
            // always stays at 8 bytes.
            bitmap[7] |= 0x01;
            byte[] mac = st_iso8583.getsField64();
            // A MAC that is not exactly 8 bytes is replaced by eight zero bytes.
            body.write(mac != null && mac.length == 8 ? mac : new byte[8]);
            byte[] mti = st_iso8583.getSzMsgCode();
            if (mti == null || mti.length != 4 || !isDigits(mti)) {
                st_iso8583.setIsSuccessed(1);
                return null;
            }
            // The count covers everything after the two length bytes: 11 header, 2 MTI and 8
            // bitmap bytes plus the body. With only field 64 present, this is 29, giving a 31-byte
            // frame.
            int len = HEAD.length + 2 + 8 + body.size();
            if (len + 2 > MAX_LEN) {
                st_iso8583.setIsSuccessed(2);
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // write(int) keeps only the low 8 bits, so these two calls emit the length big-endian;
            // len is at most 4094 here.
            out.write(len >> 8);
            out.write(len);
            out.write(HEAD);
            out.write(digitsToBcd(mti, 4));
            out.write(bitmap);
            body.writeTo(out);
            st_iso8583.setIsSuccessed(0);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            st_iso8583.setIsSuccessed(3);
            return null;
        }
    }

    /**
     * Always returns a new object, which callers must check through isSuccessed. On failure it
     * keeps the fields already read, and the other fields stay at their zero-filled defaults.
     */
    public static ST_ISO8583 unPack8583(byte[] tmp) {
        ST_ISO8583 st = new ST_ISO8583();
        // A frame needs at least 23 bytes: 2 length, 11 header, 2 MTI and 8 bitmap. It must also
        // be long enough for its declared length.
        if (tmp == null || tmp.length < 2 + HEAD.length + 2 + 8
                || ((tmp[0] & 0xFF) << 8 | (tmp[1] & 0xFF)) + 2 > tmp.length) {
            st.setIsSuccessed(1);
            return st;
        }
        // Bytes after the declared length are ignored.
        int end = ((tmp[0] & 0xFF) << 8 | (tmp[1] & 0xFF)) + 2;
        int p = 2 + HEAD.length;
        st.setSzMsgCode(bcdToDigits(tmp, p, 4));
        p += 2;
        // The first bitmap bit announces a second 8-byte bitmap.
        int bitmapLen = (tmp[p] & 0x80) != 0 ? 16 : 8;
        if (p + bitmapLen > end) {
            st.setIsSuccessed(1);
            return st;
        }
        byte[] bitmap = java.util.Arrays.copyOfRange(tmp, p, p + bitmapLen);
        st.setsBitMap(bitmap);
        p += bitmapLen;
        try {
            // Bit 1 is the bitmap-size flag, so reading starts at field 2. Bit 65 is passed over
            // without consuming any bytes.
            for (int n = 2; n <= bitmapLen * 8; n++) {
                if ((bitmap[(n - 1) / 8] & (0x80 >> ((n - 1) % 8))) == 0 || n == 65) {
                    continue;
                }
                if (n == 64) {
                    // Arrays.copyOfRange pads with zeros instead of throwing when it runs past the
                    // array, so the check against end is what rejects an overrun.
                    st.setsField64(java.util.Arrays.copyOfRange(tmp, p, p + 8));
                    p += 8;
                    if (p > end) {
                        throw new IndexOutOfBoundsException();
                    }
                    continue;
                }
                // A field not in FIELDS has no known size, so parsing cannot continue past it.
                int[] f = find(n);
                if (f == null) {
                    st.setIsSuccessed(n);
                    return st;
                }
                byte[] v;
                if (f[1] == N) {
                    // An odd digit count uses a padding nibble. For example, 3 digits occupy 2
                    // bytes, and bcdToDigits keeps only the last 3 digits.
                    int bytes = (f[2] + 1) / 2;
                    v = bcdToDigits(tmp, p, f[2]);
                    p += bytes;
                } else if (f[1] == A || f[1] == B) {
                    // ASCII fields keep their space padding when they are read.
                    v = java.util.Arrays.copyOfRange(tmp, p, p + f[2]);
                    p += f[2];
                } else {
                    int lenBytes = f[1] == L ? 1 : 2;
                    // The bytes 0x03 0x00 read as "0300", giving 300. A nibble above 9 makes
                    // parseInt throw, which ends in code 3.
                    int vl = Integer.parseInt(new String(bcdToDigits(tmp, p, lenBytes * 2)));
                    p += lenBytes;
                    if (vl > f[2]) {
                        st.setIsSuccessed(n);
                        return st;
                    }
                    v = java.util.Arrays.copyOfRange(tmp, p, p + vl);
                    p += vl;
                }
                if (p > end) {
                    throw new IndexOutOfBoundsException();
                }
                set(st, n, v);
            }
        } catch (RuntimeException e) {
            st.setIsSuccessed(3);
            return st;
        }
        st.setIsSuccessed(0);
        return st;
    }

    /**
     * Linear scan of the table; returns null for a field number with no row.
     */
    private static int[] find(int n) {
        for (int[] f : FIELDS) {
            if (f[0] == n) {
                return f;
            }
        }
        return null;
    }

    /**
     * The default branch serves field 63, the only table field without its own case.
     */
    private static byte[] get(ST_ISO8583 st, int n) {
        switch (n) {
            case 2: return st.getSzPan();
            case 3: return st.getSzProcCode();
            case 4: return st.getSzTranAmt();
            case 11: return st.getSzSTAN();
            case 12: return st.getSzLocalTime();
            case 13: return st.getSzLocalDate();
            case 22: return st.getSzEntryMode();
            case 25: return st.getSzCondCode();
            case 37: return st.getSzRRN();
            case 39: return st.getSzRspCode();
            case 41: return st.getSzTermID();
            case 42: return st.getSzMerchantID();
            case 48: return st.getsField48();
            case 52: return st.getsPINData();
            case 55: return st.getsField55();
            case 60: return st.getSzField60();
            case 61: return st.getSzField61();
            default: return st.getsField63();
        }
    }

    /**
     * It is only called after find has succeeded, so the default branch is only reached for field
     * 63.
     */
    private static void set(ST_ISO8583 st, int n, byte[] v) {
        switch (n) {
            case 2: st.setSzPan(v); break;
            case 3: st.setSzProcCode(v); break;
            case 4: st.setSzTranAmt(v); break;
            case 11: st.setSzSTAN(v); break;
            case 12: st.setSzLocalTime(v); break;
            case 13: st.setSzLocalDate(v); break;
            case 22: st.setSzEntryMode(v); break;
            case 25: st.setSzCondCode(v); break;
            case 37: st.setSzRRN(v); break;
            case 39: st.setSzRspCode(v); break;
            case 41: st.setSzTermID(v); break;
            case 42: st.setSzMerchantID(v); break;
            case 48: st.setsField48(v); break;
            case 52: st.setsPINData(v); break;
            case 55: st.setsField55(v); break;
            case 60: st.setSzField60(v); break;
            case 61: st.setSzField61(v); break;
            default: st.setsField63(v); break;
        }
    }

    /**
     * An empty array also counts as all zero, and is therefore treated as absent.
     */
    private static boolean isZero(byte[] v) {
        for (byte b : v) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ASCII '0' to '9' pass, so a zero byte fails. An empty array passes.
     */
    private static boolean isDigits(byte[] v) {
        for (byte b : v) {
            if (b < '0' || b > '9') {
                return false;
            }
        }
        return true;
    }

    /** ASCII digits, left-padded with '0' to an even count of {@code digits}, as packed BCD. */
    private static byte[] digitsToBcd(byte[] ascii, int digits) {
        int size = digits + digits % 2;
        byte[] d = new byte[size];
        java.util.Arrays.fill(d, (byte) '0');
        System.arraycopy(ascii, 0, d, size - ascii.length, ascii.length);
        byte[] out = new byte[size / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((d[2 * i] - '0') << 4 | (d[2 * i + 1] - '0'));
        }
        return out;
    }

    /** The last {@code digits} digits of the BCD bytes at {@code off}, as ASCII. */
    private static byte[] bcdToDigits(byte[] src, int off, int digits) {
        int bytes = (digits + 1) / 2;
        byte[] d = new byte[bytes * 2];
        for (int i = 0; i < bytes; i++) {
            int b = src[off + i] & 0xFF;
            d[2 * i] = (byte) ('0' + (b >> 4));
            d[2 * i + 1] = (byte) ('0' + (b & 0x0F));
        }
        return java.util.Arrays.copyOfRange(d, d.length - digits, d.length);
    }

}
