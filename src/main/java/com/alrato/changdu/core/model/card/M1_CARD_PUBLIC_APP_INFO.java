/*
 * Maps a 288-byte record onto named unsigned-byte fields through javolution's Struct, each member
 * placed right after the previous one in declaration order, so resizing or reordering any member
 * shifts every later offset. The sizes fall into eighteen 16-byte runs: header fields, amount and
 * counter runs, paired runs whose Copy fields repeat the sizes of the run before them, and nine
 * recharge records. putData loads raw bytes, and the fields then read from that loaded copy.
 */
package com.alrato.changdu.core.model.card;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javolution.io.Struct;

public class M1_CARD_PUBLIC_APP_INFO extends Struct {
    /**
     * Bytes 0–47. endDate (36–39) comes before startDate (40–43), so offsets follow declaration
     * order, not the names.
     */
    public Unsigned8[] mCityId = array(new Unsigned8[8]);
    public Unsigned8[] mCardId = array(new Unsigned8[8]);
    public Unsigned8[] serialNum = array(new Unsigned8[8]);
    public Unsigned8[] space1 = array(new Unsigned8[3]);
    public Unsigned8[] status = array(new Unsigned8[1]);
    public Unsigned8[] mCardType = array(new Unsigned8[2]);
    public Unsigned8[] mYaJin = array(new Unsigned8[2]);
    public Unsigned8[] releaseDate = array(new Unsigned8[4]);
    public Unsigned8[] endDate = array(new Unsigned8[4]);
    public Unsigned8[] startDate = array(new Unsigned8[4]);
    public Unsigned8[] pos = array(new Unsigned8[4]);
    /**
     * Bytes 48–63, ending with crc at byte 63. Here rechargeDate is 6 bytes and the three amount
     * fields are 3 bytes each, unlike the same-named fields in the records below.
     */
    public Unsigned8[] rechargeDate = array(new Unsigned8[6]);
    public Unsigned8[] oldMoney = array(new Unsigned8[3]);
    public Unsigned8[] rechargeMoney = array(new Unsigned8[3]);
    public Unsigned8[] newMoney = array(new Unsigned8[3]);
    public Unsigned8[] crc = array(new Unsigned8[1]);
    /**
     * Bytes 64–79.
     */
    public Unsigned8[] overDraftMoney = array(new Unsigned8[2]);
    public Unsigned8[] totalRecharge = array(new Unsigned8[4]);
    public Unsigned8[] maxMoney = array(new Unsigned8[4]);
    public Unsigned8[] rechargeCount = array(new Unsigned8[2]);
    public Unsigned8[] rechargeOperator = array(new Unsigned8[4]);
    /**
     * Bytes 80–95 hold four 4-byte fields, and bytes 96–111 repeat those sizes under the Copy
     * names.
     */
    public Unsigned8[] money = array(new Unsigned8[4]);
    public Unsigned8[] inverseMoney = array(new Unsigned8[4]);
    public Unsigned8[] money2 = array(new Unsigned8[4]);
    public Unsigned8[] place2 = array(new Unsigned8[4]);
    public Unsigned8[] moneyCopy = array(new Unsigned8[4]);
    public Unsigned8[] inverseMoneyCopy = array(new Unsigned8[4]);
    public Unsigned8[] money2Copy = array(new Unsigned8[4]);
    public Unsigned8[] place2Copy = array(new Unsigned8[4]);
    /**
     * Bytes 112–127, with sizes 1, 2, 1, 2, 1, 8 and 1, ending with xorSum at byte 127.
     */
    public Unsigned8[] logCount = array(new Unsigned8[1]);
    public Unsigned8[] releaseCount = array(new Unsigned8[2]);
    public Unsigned8[] flag = array(new Unsigned8[1]);
    public Unsigned8[] space24_1 = array(new Unsigned8[2]);
    public Unsigned8[] lockSign = array(new Unsigned8[1]);
    public Unsigned8[] space24_2 = array(new Unsigned8[8]);
    public Unsigned8[] xorSum = array(new Unsigned8[1]);
    /**
     * Bytes 128–143 repeat those sizes under the Copy names, ending with xorSumCopy at byte 143.
     */
    public Unsigned8[] logCountCopy = array(new Unsigned8[1]);
    public Unsigned8[] releaseCountCopy = array(new Unsigned8[2]);
    public Unsigned8[] flagCopy = array(new Unsigned8[1]);
    public Unsigned8[] space25_1 = array(new Unsigned8[2]);
    public Unsigned8[] lockSignCopy = array(new Unsigned8[1]);
    public Unsigned8[] space25_2 = array(new Unsigned8[8]);
    public Unsigned8[] xorSumCopy = array(new Unsigned8[1]);
    /**
     * Nine 16-byte records start at byte 144, and record n starts at 144 + 16 × (n − 1). So record
     * 9 runs from byte 272 to 287, which makes size() 288. Each record holds a 4-byte date, a
     * 4-byte old amount, a 3-byte amount, a 1-byte type and a 4-byte terminal; records 2–9 name
     * the type field rechargeTyp.
     */
    public Unsigned8[] rechargeDate1 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney1 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney1 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeType1 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal1 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate2 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney2 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney2 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp2 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal2 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate3 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney3 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney3 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp3 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal3 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate4 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney4 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney4 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp4 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal4 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate5 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney5 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney5 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp5 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal5 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate6 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney6 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney6 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp6 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal6 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate7 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney7 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney7 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp7 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal7 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate8 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney8 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney8 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp8 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal8 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeDate9 = array(new Unsigned8[4]);
    public Unsigned8[] oldMoney9 = array(new Unsigned8[4]);
    public Unsigned8[] rechargeMoney9 = array(new Unsigned8[3]);
    public Unsigned8[] rechargeTyp9 = array(new Unsigned8[1]);
    public Unsigned8[] rechargeTerminal9 = array(new Unsigned8[4]);



    /**
     * Copies data into a buffer exactly size() (288) bytes long. A 300-byte array keeps its first
     * 288 bytes, while a 64-byte array fills offsets 0–63 and leaves every later field reading 0.
     * The struct reads from this private copy, so later changes to data are not seen. A null array
     * throws at data.length.
     */
    public void putData(byte[] data) {
        byte[] b = new byte[size()];
        if (data.length > size()) {
            System.arraycopy(data, 0, b, 0, size());
        } else {
            System.arraycopy(data, 0, b, 0, data.length);
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(b);
        byteBuffer.order(byteOrder());
        setByteBuffer(byteBuffer, 0);
    }

    /**
     * Every member is an array of single bytes, so this order changes no value read; any
     * multi-byte number has to be combined from an array's bytes.
     */
    @Override
    public ByteOrder byteOrder() {
        return ByteOrder.LITTLE_ENDIAN;
    }
    /**
     * Packing puts each member directly after the previous one, which the offsets noted above rely
     * on.
     */
    @Override
    public boolean isPacked() {
        return true;
    }
}
