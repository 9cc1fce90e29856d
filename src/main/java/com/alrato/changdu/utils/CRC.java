package com.alrato.changdu.utils;

import java.nio.charset.StandardCharsets;

/**
 * CRC of an EMVCo merchant-presented QR payload (PromptPay): CRC-16/CCITT-FALSE (polynomial
 * 0x1021, initial value 0xFFFF) over the ASCII text up to and including "6304".
 */
public class CRC {

    /** The CRC as 4 upper-case hex digits. */
    public static String calculateCRC(String data) {
        int crc = 0xFFFF;
        for (byte b : data.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04X", crc & 0xFFFF);
    }
}
