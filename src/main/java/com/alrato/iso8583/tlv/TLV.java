package com.alrato.iso8583.tlv;

/**
 * One item of a field-48 TLV list: a 2-byte tag (e.g. 0x9F4F) and its value.
 */
public class TLV {
    private final int tag;
    private final byte[] value;

    public TLV(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public int getLength() {
        return value.length;
    }
}
