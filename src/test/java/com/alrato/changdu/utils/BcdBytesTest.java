package com.alrato.changdu.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BCD and byte-order forms used by the card, recharge and settlement code. */
public class BcdBytesTest {

    @Test
    public void bcdCountersAndVersions() {
        assertArrayEquals(new byte[]{0x00, 0x12, 0x34, 0x56}, BcdUtil.intToBcd(123456, 4));
        assertEquals(123456, BcdUtil.bcdToInt(new byte[]{0x00, 0x12, 0x34, 0x56}));
        byte[] version = BcdUtil.stringToBcd("20250526120005");
        assertArrayEquals(new byte[]{0x20, 0x25, 0x05, 0x26, 0x12, 0x00, 0x05}, version);
        assertEquals("20250526120005", BcdUtil.bytesToBcdString(version));
        assertArrayEquals(new byte[]{0x01, 0x23}, BcdUtil.stringToBcd("123"));
    }

    @Test
    public void cardBalancesAndAmountsInBothByteOrders() {
        // M1 purse balance is little-endian, the CPU card's big-endian
        assertEquals(1000, BytesUtil.fourBytesOfLittleEndianToInt(new byte[]{(byte) 0xE8, 0x03, 0, 0}));
        assertArrayEquals(new byte[]{0, 0, 0x03, (byte) 0xE8}, BytesUtil.intToFourBytesOfBigEndian(1000));
        assertArrayEquals(new byte[]{(byte) 0xE8, 0x03, 0}, BytesUtil.intToThreeBytesOfLittleEndian(1000));
        assertEquals(70000, BytesUtil.threeBytesOfLittleEndianToInt(BytesUtil.intToThreeBytesOfLittleEndian(70000)));
        assertEquals(0xFFEE, BytesUtil.twoBytesOfBigEndianToInt(new byte[]{(byte) 0xFF, (byte) 0xEE}));
        assertArrayEquals(new byte[]{1, 2, 3}, BytesUtil.concatArrays(new byte[]{1}, null, new byte[]{2, 3}));
    }

    @Test
    public void promptPayCrc() {
        // CRC-16/CCITT-FALSE catalogue check value, and a PromptPay payload whose CRC was computed
        // independently with Python's binascii.crc_hqx(payload, 0xFFFF)
        assertEquals("29B1", CRC.calculateCRC("123456789"));
        assertEquals("1BA1", CRC.calculateCRC(
                "00020101021129370016A000000677010111011300668123456785802TH53037645406100.006304"));
    }
}
