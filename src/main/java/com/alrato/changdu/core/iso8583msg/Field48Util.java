package com.alrato.changdu.core.iso8583msg;

import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.encrypt.DESHelper;
import com.alrato.changdu.utils.BcdUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds the field-48 payloads of the requests. Every payload has the TLV form TLVUtil reads:
 * [2-byte big-endian length of the items][items], item = [2-byte tag][1-byte length][value].
 * Unless a builder says otherwise, its n-th parameter (n = 1, 2, ...) travels under tag
 * 0xDF00 + n exactly as passed (text as UTF-8, a byte as one byte); a null parameter is left out.
 */
public class Field48Util {

    /** Tag of the n-th item. */
    private static int tag(int n) {
        return 0xDF00 + n;
    }

    /**
     * TLV list of the values, the n-th under tag 0xDF00 + n; null values are skipped. A value
     * longer than 255 bytes cannot be carried and is refused.
     */
    private static byte[] pack(Object... values) {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v == null) {
                continue;
            }
            byte[] b = v instanceof byte[] ? (byte[]) v
                    : v instanceof Byte ? new byte[]{(Byte) v}
                    : v.toString().getBytes(StandardCharsets.UTF_8);
            if (b.length > 255) {
                throw new IllegalArgumentException("field 48 item " + (i + 1) + " longer than 255 bytes");
            }
            int t = tag(i + 1);
            items.write(t >> 8);
            items.write(t);
            items.write(b.length);
            items.write(b, 0, b.length);
        }
        byte[] out = new byte[items.size() + 2];
        out[0] = (byte) (items.size() >> 8);
        out[1] = (byte) items.size();
        System.arraycopy(items.toByteArray(), 0, out, 2, items.size());
        return out;
    }

    /** A password as sent: DES-ECB under the work key of the UTF-8 text padded with 0x00 to 8n bytes. */
    private static byte[] encryptPassword(String password) throws Exception {
        byte[] p = password.getBytes(StandardCharsets.UTF_8);
        byte[] padded = new byte[(p.length / 8 + (p.length % 8 == 0 && p.length > 0 ? 0 : 1)) * 8];
        System.arraycopy(p, 0, padded, 0, p.length);
        return DESHelper.desEncrypy(padded, RunParamsManager.workKey, DESHelper.CipherMode.ECB_NOPADDING, null);
    }

    public static byte[] addBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Device sign-in (0800/960000). DF01 app version, DF02 line-list version (7-byte BCD
     * yyyyMMddHHmmss each).
     */
    public static byte[] qianDao(byte[] appVersion, byte[] lineVersion) {
        return pack(appVersion, lineVersion);
    }

    /**
     * Operator sign-in (0800/980000). DF01 account (UTF-8), DF02 password encrypted as
     * DES-ECB(work key from sign-in TLV 9FE1, UTF-8 password padded with 0x00 to a multiple of 8),
     * DF03 login type (1 byte). Throws when there is no work key to encrypt with.
     */
    public static byte[] managerQiandao(String account, String password, int type) throws Exception {
        return pack(account, encryptPassword(password), (byte) type);
    }

    /**
     * Operator password change (0800/981000). DF01 account, DF02 old password, DF03 new password,
     * both passwords encrypted as in {@link #managerQiandao}.
     */
    public static byte[] managerModifyPassword(String account, String oldPassword, String newPassword) throws Exception {
        return pack(account, encryptPassword(oldPassword), encryptPassword(newPassword));
    }

    /** File numbers: the entry index of the file in the sign-in version block 9FE0 (offset / 12). */
    private static final byte FILE_MSG = 7, FILE_LINE = 9;

    /**
     * Line-list download (0820/900000). DF01 file number 9, DF02 local version (BCD 7),
     * DF03 remote version (BCD 7), DF04 first line index (BCD 4), DF05 number of lines (BCD 2).
     * Reply field 48: [2-byte BCD count][per line: 5-byte BCD code, 32-byte name].
     */
    public static byte[] lineVersion(byte[] localVersion, byte[] remoteVersion, byte[] offset, byte[] size) {
        return pack(FILE_LINE, localVersion, remoteVersion, offset, size);
    }

    /**
     * Message-file download (0820/900000). DF01 file number 7, DF02 local version (BCD 7),
     * DF03 remote version (BCD 7), DF04 package number (BCD 4), DF05 package size (BCD 2).
     * Reply field 48: [BE16 length][1-byte code, 1-byte length, UTF-8 text]...
     */
    public static byte[] msgVersion(byte[] oldVersion, byte[] newVersion, byte[] packageNo, byte[] packageSize) {
        return pack(FILE_MSG, oldVersion, newVersion, packageNo, packageSize);
    }

    /**
     * One chunk of a file (0820/900000). DF01 file number (5 fare file 1, 6 fare file 2,
     * 8 station file), DF02 local version, DF03 remote version (both 14 digits as BCD 7),
     * DF04 offset in the file (BCD 4), DF05 chunk length (BCD 2).
     * Reply field 48: [BE16 length][that many bytes of the file from the offset].
     */
    public static byte[] makeField48(byte fileType, String localVersion, String remoteVersion, int offset, int length) {
        return pack(fileType, BcdUtil.stringToBcd(localVersion), BcdUtil.stringToBcd(remoteVersion),
                BcdUtil.intToBcd(offset, 4), BcdUtil.intToBcd(length, 2));
    }

    /**
     * Load authorisation (0220/930000), parameters DF01..DF0C in order: DF01 card number (ASCII hex),
     * DF02 terminal serial (BCD 4), DF03 operator id (ASCII), DF04 batch number (BCD 3), DF05 card
     * issuer id (ASCII hex), DF06 amount (BCD 4, cents), DF07 71-byte card data (CardUtils.GET_FOR_9F28
     * for a CPU card: serial @4, random @12, online counter @16, MAC1 @26, balance @31, amount @35,
     * terminal @40, date-time @46; GET_FOR_9F28_M1 for an M1 card), DF08 card type, DF09 PSAM /
     * terminal number, DF0A CSN (or M1 block 1), DF0B and DF0C one-byte flags.
     */
    public static byte[] getMac2(byte[] cardNo, byte[] serial, byte[] operatorId, byte[] batchNo, byte[] issuerId,
                                 byte[] amount, byte[] cardData, byte[] cardType, byte[] psamNo, byte[] csn,
                                 byte[] flag1, byte[] flag2) {
        return pack(cardNo, serial, operatorId, batchNo, issuerId, amount, cardData, cardType, psamNo, csn, flag1, flag2);
    }

    /**
     * Load confirmation (0220/930001): DF01 card number (ASCII hex), DF02 TAC (4 bytes;
     * FF FF FF FF with flag 1), DF03 flag (0 loaded, 1 failed), DF04 date-time (BCD 7), DF05 amount
     * (BCD 4), DF06 card issuer id (ASCII hex), DF07 terminal serial (BCD 4), DF08 batch number
     * (BCD 3), DF09 operator id (ASCII), DF0A CSN, DF0B card type (may be absent), DF0C balance
     * after the load (BCD 4).
     */
    public static byte[] sureRehcrge(byte[] cardNo, byte[] tac, byte flag, byte[] dateTime, byte[] amount,
                                     byte[] issuerId, byte[] serial, byte[] batchNo, byte[] operatorId, byte[] csn,
                                     byte[] cardType, byte[] balance) {
        return pack(cardNo, tac, flag, dateTime, amount, issuerId, serial, batchNo, operatorId, csn, cardType, balance);
    }

    /**
     * Load cancellation (0220/980010): DF01 card number (ASCII hex), DF02 CSN / card serial data,
     * DF03 card type, DF04 operator id, DF05 terminal serial (BCD 4), DF06 batch number (BCD 3),
     * DF07 card issuer id (ASCII hex), DF08 4 bytes (00000000), DF09 amount cancelled (BCD 4),
     * DF0A balance (BCD 4), DF0B date-time of the load (BCD 7), DF0C date-time of the
     * cancellation (BCD 7), DF0D TAC or card block data.
     */
    public static byte[] cancelRecharge(byte[] cardNo, byte[] csn, byte[] cardType, byte[] operatorId, byte[] serial,
                                        byte[] batchNo, byte[] issuerId, byte[] reserved, byte[] amount, byte[] balance,
                                        byte[] loadDateTime, byte[] cancelDateTime, byte[] tac) {
        return pack(cardNo, csn, cardType, operatorId, serial, batchNo, issuerId, reserved, amount, balance,
                loadDateTime, cancelDateTime, tac);
    }

    /**
     * QR ticket check (0220/940000): DF01 line (BCD 5), DF02 vehicle (4 bytes), DF03 driver card
     * (BCD 3), DF04 control box (3 bytes), DF05 check serial (BCD 3).
     */
    public static byte[] queryOrder(byte[] lineId, byte[] vehicleId, byte[] driverCard, byte[] terminalId,
                                    byte[] checkSerial) {
        return pack(lineId, vehicleId, driverCard, terminalId, checkSerial);
    }

    /**
     * Settlement (0800/980010): DF01 operator id, DF02 batch number (BCD 3), DF03 recharge count
     * (BCD 4), DF04 recharge total (BCD 4, cents), DF05 attempt (1 byte: 1 first, 2 after a "95").
     */
    public static byte[] settle(byte[] operatorId, byte[] batchNo, byte[] rechargeCount, byte[] rechargeTotal, int attempt) {
        return pack(operatorId, batchNo, rechargeCount, rechargeTotal, (byte) attempt);
    }

    /** As {@link #settle(byte[], byte[], byte[], byte[], int)} plus DF06 sale count (BCD 4), DF07 sale total (BCD 4). */
    public static byte[] settle(byte[] operatorId, byte[] batchNo, byte[] rechargeCount, byte[] rechargeTotal, int attempt,
                                byte[] saleCount, byte[] saleTotal) {
        return pack(operatorId, batchNo, rechargeCount, rechargeTotal, (byte) attempt, saleCount, saleTotal);
    }

    /**
     * As the 7-parameter form plus DF08 recharge serial counter and DF09 sale serial counter
     * (BCD 4 each; absent when null).
     */
    public static byte[] settle(byte[] operatorId, byte[] batchNo, byte[] rechargeCount, byte[] rechargeTotal, int attempt,
                                byte[] saleCount, byte[] saleTotal, Integer count, Integer consumeCount) {
        return pack(operatorId, batchNo, rechargeCount, rechargeTotal, (byte) attempt, saleCount, saleTotal,
                count == null ? null : BcdUtil.intToBcd(count, 4),
                consumeCount == null ? null : BcdUtil.intToBcd(consumeCount, 4));
    }

    /**
     * One stored recharge record for settlement (0320/000020), all text as UTF-8: DF01 more to
     * follow (1 byte: 1 yes, 0 last), DF02 tranType, DF03 cardNo, DF04 csn, DF05 keyCenterId,
     * DF06 keyCenterCount, DF07 issuingCardID, DF08 managerId, DF09 chooseFlag, DF0A pingzhengHao,
     * DF0B endDate, DF0C beforeBalance, DF0D rhargeCount, DF0E cardType, DF0F PSAM, DF10 chargeDate,
     * DF11 tac, DF12 otherInfo (characters 12-19: amount in cents), DF13 cardTypeName.
     */
    public static byte[] posJieSuanDetails(RechargeRecord r, int hasNext) {
        return pack((byte) hasNext, r.tranType, r.cardNo, r.csn, r.keyCenterId, r.keyCenterCount, r.issuingCardID,
                r.managerId, r.chooseFlag, r.pingzhengHao, r.endDate, r.beforeBalance, r.rhargeCount, r.cardType,
                r.PSAM, r.chargeDate, r.tac, r.otherInfo, r.cardTypeName);
    }

    /**
     * One stored sale for settlement (0320/000020), all text as UTF-8: DF01 more to follow
     * (1 byte: 1 yes, 0 last), DF02 transType, DF03 cardNo, DF04 transAmount, DF05 strPrice,
     * DF06 transTime, DF07 termID, DF08 lineNo, DF09 stationNo, DF0A direction, DF0B serialNumber,
     * DF0C orderNo, DF0D batchNo, DF0E tac, DF0F csn, DF10 cardType, DF11 managerId,
     * DF12 issuingCardID, DF13 boardLine, DF14 boardStationNo, DF15 cardIssueCode.
     */
    public static byte[] posJieSuanConsumeDetails(BuyTicketRecord b, int hasNext) {
        return pack((byte) hasNext, b.transType, b.cardNo, b.transAmount, b.strPrice, b.transTime, b.termID,
                b.lineNo, b.stationNo, b.direction, b.serialNumber, b.orderNo, b.batchNo, b.tac, b.csn, b.cardType,
                b.managerId, b.issuingCardID, b.boardLine, b.boardStationNo, b.cardIssueCode);
    }

    /**
     * Sale upload (0320/000000): the 58 parameters in order under DF01..DF3A (the 36 texts
     * DF01..DF24 as UTF-8, the 21 byte arrays DF25..DF39, the closing text DF3A). As the callers
     * fill them: DF01 record kind, DF02 serial (8), DF03 merchant / department, DF04 line (10),
     * DF05 plate (10), DF06 terminal, DF09 batch (6), DF12 serial (10), DF14 amount, DF15 amount
     * debited (8 digits, cents), DF16 trans time (yyyyMMddHHmmss), DF17 trans type (26 cash,
     * 27 QR), DF1A station count, DF1B direction,
     * DF1C terminal (12), DF2C price (BCD 4, cents), DF2D trans time (BCD 7), DF2F terminal (BCD),
     * DF32 line (BCD 5), DF34 station (BCD 2), DF35 direction (BCD 1), DF39 ticket / order number;
     * the others are fillers of zeros.
     */
    public static byte[] batchDelivery(String s1, String s2, String s3, String s4, String s5, String s6, String s7,
                                       String s8, String s9, String s10, String s11, String s12, String s13,
                                       String s14, String s15, String s16, String s17, String s18, String s19,
                                       String s20, String s21, String s22, String s23, String s24, String s25,
                                       String s26, String s27, String s28, String s29, String s30, String s31,
                                       String s32, String s33, String s34, String s35, String s36,
                                       byte[] b1, byte[] b2, byte[] b3, byte[] b4, byte[] b5, byte[] b6, byte[] b7,
                                       byte[] b8, byte[] b9, byte[] b10, byte[] b11, byte[] b12, byte[] b13,
                                       byte[] b14, byte[] b15, byte[] b16, byte[] b17, byte[] b18, byte[] b19,
                                       byte[] b20, byte[] b21, String end) {
        return pack(s1, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15, s16, s17, s18, s19, s20,
                s21, s22, s23, s24, s25, s26, s27, s28, s29, s30, s31, s32, s33, s34, s35, s36,
                b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19, b20, b21, end);
    }

    /**
     * Registration order query (0260/920000): DF01 card number (ASCII hex), DF02 card issuer id
     * (ASCII hex), DF03 CSN, DF04 operator id (ASCII).
     */
    public static byte[] queryRegistrationOrder(byte[] cardNo, byte[] issuerId, byte[] csn, byte[] operatorId) {
        return pack(cardNo, issuerId, csn, operatorId);
    }

    /**
     * MAC2 for loading a registration order (0220/920000): DF01..DF0A as {@link #getMac2} (card
     * number, terminal serial, operator, batch, issuer id, amount, 71-byte card data, card type,
     * PSAM, CSN), DF0B order number (ASCII).
     */
    public static byte[] getRegistrationMac2(byte[] cardNo, byte[] serial, byte[] operatorId, byte[] batchNo,
                                             byte[] issuerId, byte[] amount, byte[] cardData, byte[] cardType,
                                             byte[] psamNo, byte[] csn, String orderNo) {
        return pack(cardNo, serial, operatorId, batchNo, issuerId, amount, cardData, cardType, psamNo, csn, orderNo);
    }

    /**
     * Confirmation of a registration load (0220/920001): DF01..DF0C as {@link #sureRehcrge} (card
     * number, TAC, flag 0 loaded / 1 failed, date-time, amount, issuer id, serial, batch, operator,
     * CSN, card type, balance after), DF0D order number (ASCII).
     */
    public static byte[] getRechargeConfirmation(byte[] cardNo, byte[] tac, byte flag, byte[] dateTime, byte[] amount,
                                                 byte[] issuerId, byte[] serial, byte[] batchNo, byte[] operatorId,
                                                 byte[] csn, byte[] cardType, byte[] balance, String orderNo) {
        return pack(cardNo, tac, flag, dateTime, amount, issuerId, serial, batchNo, operatorId, csn, cardType, balance,
                orderNo);
    }
}
