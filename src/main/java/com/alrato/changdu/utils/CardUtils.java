/*
 * Builds fixed-layout byte arrays for card commands and data records by copying caller-supplied
 * fields to preset offsets of a new zeroed buffer. Each builder sizes its buffer up front, so
 * every argument must fit the gap before the next offset: a longer array overwrites the following
 * field or, past the end, makes System.arraycopy throw. Bytes no argument reaches stay zero.
 */
package com.alrato.changdu.utils;

public final class CardUtils {
    private static CardUtils instance = new CardUtils();

    private CardUtils() {
    }

    /**
     * All builders are static, so the eagerly created instance carries no state; the null branch
     * only matters if the field is reset.
     */
    public static CardUtils getInstance() {
        if (instance == null) {
            instance = new CardUtils();
        }
        return instance;
    }

    /**
     * The 5-byte header plus Lc 0x0B (11) fills all 16 bytes: key index at 5, TRANSTYPE from 6 and
     * DATALEN right after it, so those two together may span at most 10 bytes.
     */
    public static byte[] CREDIT_FOR_INIT(byte[] DATALEN, byte[] TRANSTYPE) {
        byte[] data_for_init = new byte[16];
        byte[] data1 = {(byte) 0x80, 0x50, 0x00, 0x02, 0x0B, 0x01};// INITIALIZE FOR LOAD: CLA INS P1 P2 Lc key index
        System.arraycopy(data1, 0, data_for_init, 0, 6);
        System.arraycopy(TRANSTYPE, 0, data_for_init, 6, TRANSTYPE.length);
        System.arraycopy(DATALEN, 0, data_for_init, 6 + TRANSTYPE.length, DATALEN.length);
        return data_for_init;
    }

    /**
     * The header is bytes 0-4 and Lc 0x0B covers bytes 5-15: AMOUNT from 5 (up to 7 bytes),
     * TERMINAL_ID from 12 (up to 4 bytes), then byte 16 is fixed to 0x04 after the data.
     */
    public static byte[] CREDIT_FOR_LOAD(byte[] AMOUNT, byte[] TERMINAL_ID) {
        byte[] data_for_init = new byte[17];
        byte[] data1 = {(byte) 0x80, 0x52, 0x00, 0x00, 0x0B};// CREDIT FOR LOAD: CLA INS P1 P2 Lc
        System.arraycopy(data1, 0, data_for_init, 0, 5);
        System.arraycopy(AMOUNT, 0, data_for_init, 5, AMOUNT.length);
        System.arraycopy(TERMINAL_ID, 0, data_for_init, 12, TERMINAL_ID.length);
        data_for_init[16] =
                0x04;
        return data_for_init;
    }

    public static byte[] GET_BALANCE = {(byte) 0x80, 0x5C, 0x00, 0x02, 0x04};

    //apdu输出数据
    public static byte[] GET_FOR_9F28(byte[] CTQ,
                                      byte[] UN,
                                      byte[] AIP,
                                      byte[] AFL,
                                      byte[] CVM_RESULT,
                                      byte[] ISSUER_AUTH_RESULT,
                                      byte[] GENE_RESULT,
                                      byte[] LOG_VERSINO, byte[] LOG_MAX_SIZE) {
        // Slot widths follow from the offsets: CTQ 8, UN 4, AIP 2, AFL 8, CVM_RESULT 4,
        // ISSUER_AUTH_RESULT 4, GENE_RESULT 4, LOG_VERSINO 6, LOG_MAX_SIZE 7; the first group ends
        // at 53 and the second at 71, filling the buffer exactly.
        byte[] data = new byte[71];
        byte[] data1 = {0x00, 0x00, 0x00, 0x00};
        System.arraycopy(data1, 0, data, 0, 4);
        System.arraycopy(CTQ, 0, data, 4, CTQ.length);
        System.arraycopy(UN, 0, data, 12, UN.length);
        System.arraycopy(AIP, 0, data, 16, AIP.length);
        System.arraycopy(AFL, 0, data, 18, AFL.length);
        System.arraycopy(CVM_RESULT, 0, data, 26, CVM_RESULT.length);
        data[30] = 0x0F;
        System.arraycopy(ISSUER_AUTH_RESULT, 0, data, 31, ISSUER_AUTH_RESULT.length);
        System.arraycopy(GENE_RESULT, 0, data, 35, GENE_RESULT.length);
        data[39] = 0x02;
        System.arraycopy(LOG_VERSINO, 0, data, 40, LOG_VERSINO.length);
        System.arraycopy(LOG_MAX_SIZE, 0, data, 46, LOG_MAX_SIZE.length);
        // 第二组：重复写入 GENE_RESULT、LOG_VERSINO、LOG_MAX_SIZE
        System.arraycopy(GENE_RESULT, 0, data, 53, GENE_RESULT.length);
        // The second group mirrors bytes 35-52 shifted by 18, with the same 0x02 marker between
        // GENE_RESULT and LOG_VERSINO.
        data[57] = 0x02;
        System.arraycopy(LOG_VERSINO, 0, data, 58, LOG_VERSINO.length);
        System.arraycopy(LOG_MAX_SIZE, 0, data, 64, LOG_MAX_SIZE.length);
        return data;
    }

    public static byte[] GET_FOR_9F28_M1(byte[] PAN, byte[] CARD_TYPE, byte[] KEYID, byte[] KEY, byte[] FLAG, byte[] APPRIRYDATE,
                                         byte[] VERFYPWD, byte[] SYT, byte[] SYN, byte[] TRASTYPE, byte[] TERMID, byte[] CARD_TRANS_VER, byte[] TRASNAME) {
        // Every byte comes from an argument; widths by offset are PAN 8, CARD_TYPE 8, KEYID 8, KEY
        // 2, FLAG 4, APPRIRYDATE 2, VERFYPWD 4, SYT 4, SYN 4, TRASTYPE 4, TERMID 8, CARD_TRANS_VER
        // 7 and TRASNAME 8, ending at 71.
        byte[] data = new byte[71];
        System.arraycopy(PAN, 0, data, 0, PAN.length);
        System.arraycopy(CARD_TYPE, 0, data, 8, CARD_TYPE.length);
        System.arraycopy(KEYID, 0, data, 16, KEYID.length);
        System.arraycopy(KEY, 0, data, 24, KEY.length);
        System.arraycopy(FLAG, 0, data, 26, FLAG.length);
        System.arraycopy(APPRIRYDATE, 0, data, 30, APPRIRYDATE.length);
        System.arraycopy(VERFYPWD, 0, data, 32, VERFYPWD.length);
        System.arraycopy(SYT, 0, data, 36, SYT.length);
        System.arraycopy(SYN, 0, data, 40, SYN.length);
        System.arraycopy(TRASTYPE, 0, data, 44, TRASTYPE.length);
        System.arraycopy(TERMID, 0, data, 48, TERMID.length);
        System.arraycopy(CARD_TRANS_VER, 0, data, 56, CARD_TRANS_VER.length);
        System.arraycopy(TRASNAME, 0,
                data, 63,
                TRASNAME.length);
        return data;
    }

}
