/*
 * Checked exception holding a text message; TLVUtil throws it whenever TLV bytes fail to parse.
 */
package com.alrato.iso8583.tlv;

/**
 * TLV 解析异常
 */

public class TLVException extends Exception {
    private String EXCEPTION_INFO;

    public TLVException(String EXCEPTION_INFO) {
        this.EXCEPTION_INFO = EXCEPTION_INFO;
    }

    public String getEXCEPTION_INFO() {
        return EXCEPTION_INFO;
    }
}
