package com.alrato.iso8583.tlv;

/**
 * One entry of the message file: a 1-byte code, its text, and the code as lower-case hex plus a
 * space (e.g. "55 ").
 */
public class TLVFile {
    private final int code;
    private final String msg;
    private final String mCode;

    public TLVFile(int code, String msg, String mCode) {
        this.code = code;
        this.msg = msg;
        this.mCode = mCode;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getmCode() {
        return mCode;
    }
}
