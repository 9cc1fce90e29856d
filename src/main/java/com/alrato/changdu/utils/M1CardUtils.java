/*
 * Reads and writes 16-byte M1 card blocks through an RfCard reader; a sector is four blocks, so
 * sector n spans blocks n*4 to n*4+3. Each public method first checks a hex key with m1VerifyKey
 * and touches blocks only once that call returns 0. In readM1Card and writeM1Card, invalid
 * arguments give a zero-filled buffer or false, while a failed key check throws
 * M1OperationException.
 */
package com.alrato.changdu.utils;

import android.util.Log;

import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.fentavel.sdk.card.RfCard;

public class M1CardUtils {

    private final static String TAG = M1CardUtils.class.getSimpleName();

    // 读M1卡公共应用信息
    public static M1_CARD_PUBLIC_APP_INFO readM1CardAppInfo(RfCard rfCard, String keyM1) {
        // Checks the key as key type 0x00 against block 3 of sector 0, logs block 0, then hands
        // block 2 to putData; a nonzero status at any step returns the object as freshly
        // constructed, without an exception.
        int result = 0;
        byte[] dest = new byte[16];
        M1_CARD_PUBLIC_APP_INFO cardPublicAppInfo = new M1_CARD_PUBLIC_APP_INFO();
        result = rfCard.m1VerifyKey((byte) 0x03, (byte) 0x00, com.fentavel.sdk.util.StringUtils.convertHexToBytes(keyM1));
        if (result == 0) {
            result = rfCard.m1ReadBlock((byte) 0x00, dest);
            if (result == 0) {
                String uid = com.fentavel.sdk.util.StringUtils.convertBytesToHex(dest);
                Log.d(TAG, "读取csn:" + uid);
                // 2.读取数据，每个数据区为16个字节，一个扇区总共应该有64个字节
                byte[] field;
                // One 8-byte buffer is reused for both log lines: bytes 0-7 of block 2 are logged
                // as the city code, then bytes 8-15 as the industry code.
                field = new byte[8];
                byte[] dest1 = new byte[16];
                result = rfCard.m1ReadBlock((byte) 0x02, dest1);
                if (result == 0) {
                    System.arraycopy(dest1, 0, field, 0, 8);
                    Log.d(TAG, "读取城市代码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(field));

                    System.arraycopy(dest1, 8, field, 0, 8);
                    Log.d(TAG, "读取行业代码:" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(field));
                    // Block 2 is the first 16 bytes of the public info: mCityId, then mCardId.
                    cardPublicAppInfo.putData(dest1);

                }
            }
        }
        return cardPublicAppInfo;
    }

    // 读M1卡  cardNo 分区号
    public static byte[] readM1Card(int cardNo, int blockNo, RfCard rfCard, String keyM1, byte key_type) throws M1OperationException {
        // Sized for a whole sector of 4 x 16 bytes; when validation fails it is returned all
        // zeros.
        byte[] bytesResultAll = new byte[64];
        if (!validReadM1Card(cardNo, blockNo, rfCard, keyM1, key_type)) {
            return bytesResultAll;
        }
        int result = 0;
        byte[] dest;
        byte[] src = com.fentavel.sdk.util.StringUtils.convertHexToBytes(keyM1);

        // blockNo为4时读取整个分区的4个块
        int startBlock = (cardNo * 4) + ((blockNo == 4) ? 0 : blockNo);
        int endBlock = startBlock + ((blockNo == 4) ? 4 : 1);

        // 扇区初始密码验证
        result = rfCard.m1VerifyKey((byte) ((cardNo * 4) + 3), key_type, src);
        if (result != 0) {
            Log.e(TAG, "M1卡第" + cardNo + "分区验证失败" + blockNo);
            throw new M1OperationException("M1卡操作异常:M1卡第" + cardNo + "分区验证失败");
        }

        Log.d(TAG, "M1卡第" + cardNo + "分区验证成功" + blockNo);

        // 读M1卡
        Log.d(TAG, "读取第" + cardNo + "分区:\n");
        if (blockNo == 4) {
            for (int i = startBlock; i < endBlock; i++) {
                dest = new byte[16];
                result = rfCard.m1ReadBlock((byte) i, dest);
                // Bytes are copied before the status is checked; on a failed read the method
                // returns at once, leaving later 16-byte slots zero.
                System.arraycopy(dest, 0, bytesResultAll, (i - startBlock) * 16, 16);
                if (result == 0) {
                    Log.d(TAG, "读取第" + i + "块:\n" + com.fentavel.sdk.util.StringUtils.convertBytesToHex(dest));
                } else {
                    return bytesResultAll;
                }
            }
            return bytesResultAll;
        } else if (blockNo >= 0 && blockNo <= 3) {
            dest = new byte[16];
            result = rfCard.m1ReadBlock((byte) startBlock, dest);
            if (result == 0) {
                String uid = com.fentavel.sdk.util.StringUtils.convertBytesToHex(dest);
                Log.d(TAG, "读取第" + startBlock + "块:\n" + uid);
            }
            // The 16-byte block buffer is returned whatever the status, so a failed single-block
            // read cannot be told apart from its result alone.
            return dest;
        }
        return bytesResultAll;
    }

    /**
     * Accepts sectors 0 to 15 and blockNo 0 to 4, where 4 means the whole sector; a null reader or
     * a null or empty key also fails.
     */
    private static boolean validReadM1Card(int cardNo, int blockNo, RfCard rfCard, String keyM1, byte key_type) {

        if (rfCard == null || keyM1 == null || keyM1.length() == 0) {
            Log.d(TAG, "M1卡第" + cardNo + "分区读取失败：" + "rfCard/key错误");
            return false;
        }
		if (cardNo < 0 || cardNo > 15) {
			Log.d(TAG, "M1卡第" + cardNo + "分区读取失败：" + "分区范围错误");
			return false;
		}
        if (blockNo < 0 || blockNo > 4) {
            Log.d(TAG, "M1卡第" + cardNo + "分区读取失败：" + "分区块号范围错误");
            return false;
        }
        return true;
    }

    /**
     * Takes an absolute block number and accepts only 0 to 27, so writes reach sectors 0 to 6;
     * cardNo is derived only for the log messages.
     */
    private static boolean validWriteM1Card(int block, RfCard rfCard, String keyM1, byte key_type) {
        int cardNo = block / 4;
        if (rfCard == null || keyM1 == null || keyM1.length() == 0) {
            Log.d(TAG, "M1卡第" + cardNo + "分区读取失败：" + "rfCard/key错误");
            return false;
        }
		if (block < 0 || block > 27) {
			Log.d(TAG, "M1卡第" + cardNo + "分区读取失败：" + "分区块号范围错误");
			return false;
		}
        return true;
    }

    // 写M1卡
    // 参数block分区号*4 + 一个分区所在的块号，比如block=1,表示0分区的1块；block=5表示1分区的1块；
    // block=6表示1分区的2块；
    public static boolean writeM1Card(int block, RfCard rfCard, String keyM1, byte key_type, byte[] writeData) throws M1OperationException {
        boolean isTrue = false;
        if (!validWriteM1Card(block, rfCard, keyM1, key_type)) {
            return isTrue;
        }
        int result = 0;
        byte[] src = com.fentavel.sdk.util.StringUtils.convertHexToBytes(keyM1);

        // 扇区初始密码验证
		result = rfCard.m1VerifyKey((byte) block, key_type, src);
        if (result != 0) {
            throw new M1OperationException("M1卡操作异常:M1卡第"+block+"块修改验证失败");
        }

		result = rfCard.m1WirteBlock((byte) block, writeData);
        return result == 0;
    }

    private static byte[] dealByte(byte[] writeData, int[] field) {
        byte[] bytes;
        bytes = new byte[field[0]];
        System.arraycopy(writeData, 0, bytes, 0, field[0]);
        return bytes;
    }

    /**
     * Checked exception raised by readM1Card and writeM1Card when m1VerifyKey returns a nonzero
     * status.
     */
    public static class M1OperationException extends Exception {

        private static final long serialVersionUID = 1L;

        public M1OperationException() {
            super();
        }

        public M1OperationException(String message) {
            super(message);
        }

    }
}
