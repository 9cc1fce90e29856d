/*
 * Maps a 36-byte record onto named unsigned-byte fields with javolution's Struct, each member
 * placed right after the previous one in declaration order. putData loads raw bytes, and the
 * fields then read from that loaded copy.
 */
package com.alrato.changdu.core.model.card;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javolution.io.Struct;

public class CARD_PUBLIC_APP_INFO extends Struct {
    public Unsigned8[] mCityId = array(new Unsigned8[8]);
    public Unsigned8[] mCardId = array(new Unsigned8[8]);
    public Unsigned8[] serialNum = array(new Unsigned8[8]);
    public Unsigned8 orgId = new Unsigned8();
    public Unsigned8 orgVersion = new Unsigned8();
    public Unsigned8[] mCardType = array(new Unsigned8[2]);
    public Unsigned8[] mYaJing = array(new Unsigned8[2]);     //押金
    public Unsigned8[] startDate = array(new Unsigned8[3]);
    public Unsigned8[] endDate = array(new Unsigned8[3]);

    @Override
    public boolean isPacked() {
        return true;
    }

    /**
     * Copies data into a buffer exactly size() bytes long. A 40-byte array keeps its first 36
     * bytes, and a 20-byte one leaves bytes 20–35 zero. A null array throws at data.length.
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
     * Every member is a single byte, so this order changes no value read.
     */
    @Override
    public ByteOrder byteOrder() {
        return ByteOrder.LITTLE_ENDIAN;
    }
}
