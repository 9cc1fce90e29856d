/*
 * Derives card keys, a MAC and a pseudo order number by joining byte-array fields and running them
 * through DESHelper's single and triple DES in ECB mode without padding. The class has no state;
 * every method is static and works only on its arguments. getMac1 pads its fields with byteFill80
 * and hands them to xorMac, which chains three 8-byte blocks through byteXOR and DES. getXfRoot
 * builds its result with byteMerger. Most methods catch any exception, print it and return null,
 * so callers must check for null; byteMerger, byteXOR and the flag check in getM1SensorKeyA throw
 * instead.
 */
package com.alrato.changdu.encrypt;

import android.util.Log;

import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.HexUtil;

public class ConsumeKey {


    /**
     * 获取消费密钥
     *
     * @param consume 消费子密钥
     * @param index   加密索引因子
     * @return 消费子密钥
     */
    public static byte[] getConsumeKey(byte[] consume, byte[] index) {
        try {
            // The input must hold 16 bytes of encrypted key followed by a 4-byte check value at
            // offsets 16–19. A null or shorter array returns null at once.
            if (consume == null || consume.length < 20) return null;
            byte[] data = new byte[16];
            System.arraycopy(consume, 0, data, 0, 16);
            // fs is the candidate key, recovered by decrypting the 16-byte block with index under
            // single DES.
            byte[] fs = DESHelper.desDecrypt(data, index, DESHelper.CipherMode.ECB_NOPADDING, null);
            // index is encrypted again under the recovered fs. Only the first 4 bytes are compared
            // with the stored check value, so a wrong index or damaged input gives null rather
            // than a wrong key.
            byte[] resultPack = DESHelper.tripleDesEncrypt(index, fs, DESHelper.CipherMode.ECB_NOPADDING, null);
            byte[] temp = new byte[4];
            System.arraycopy(resultPack, 0, temp, 0, 4);
            byte[] src = new byte[4];
            System.arraycopy(consume, 16, src, 0, 4);
            // 校验位一致才返回解密结果
            if (HexUtil.bytesToHexString(temp).equals(HexUtil.bytesToHexString(src))) {
                return fs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取钱包子密钥
     *
     * @param purse 钱包子密钥
     * @param index 加密索引因子
     * @return 钱包子密钥
     */
    public static byte[] getXfRoot(byte[] purse, byte[] index) {
        try {
            if (purse == null) return null;
            if (index == null) return null;
            //索引因子加密钱包子密钥
            byte[] desc1 = DESHelper.tripleDesEncrypt(purse, index, DESHelper.CipherMode.ECB_NOPADDING, null);
            //钱包子密钥取反后再次加密
            for (int i = 0; i < purse.length; i++) {
                // The bits are inverted in the caller's own array, so after the call the caller's
                // purse holds its complement (0x0F becomes 0xF0).
                purse[i] = (byte) (~purse[i]);
            }
            byte[] desc2 = DESHelper.tripleDesEncrypt(purse, index, DESHelper.CipherMode.ECB_NOPADDING, null);
            // The result is the ciphertext of the original purse followed by that of the inverted
            // purse; its length is the sum of the two.
            return byteMerger(desc1, desc2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 产生过程密钥
     *
     * @param keyB     密钥B，解密密钥为密钥A
     * @param tacBlkId 应用ID
     * @param serial   卡号
     * @param typeId   持卡人ID
     * @return 过程密钥
     */
    public static byte[] getCourseKey(byte[] keyB, byte[] tacBlkId, byte[] serial, byte[] typeId) {
        byte[] result = null;
        try {
            // The plaintext field order is tacBlkId, serial, typeId; changing it changes the
            // derived key.
            byte[] courseData = BytesUtil.concatArrays(tacBlkId, serial, typeId);
            Log.d("RechargeCancelActivity", "15 byteMerger:" + HexUtil.bytesToHexString(courseData));
            /*****************过程密钥*****************/
            result = DESHelper.tripleDesEncrypt(courseData, keyB, DESHelper.CipherMode.ECB_NOPADDING, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 伪订单号密钥
     *
     * @param midTAC     过程密钥
     * @param freq       设备代码
     * @param typeId     持卡人ID
     * @param serial     卡号
     * @param sum        应用流水号
     * @param ensureCode 校验码
     * @return 伪订单号加密结果
     */
    public static byte[] getOrderNoKey(byte[] midTAC, byte[] freq, byte[] typeId, byte[] serial, byte[] sum, byte[] ensureCode) {
        byte[] result = null;
        try {
            // Here typeId comes before serial, which is the reverse of the order in getCourseKey.
            byte[] orderNoKey = BytesUtil.concatArrays(freq, typeId, serial, sum, ensureCode);
            Log.d("StationActivity", "16 byteMerger:" + HexUtil.bytesToHexString(orderNoKey));
            /*******************伪订单号密钥*******************/
            result = DESHelper.tripleDesEncrypt(orderNoKey, midTAC, DESHelper.CipherMode.ECB_NOPADDING, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 伪订单号
     *
     * @return 伪订单号
     */
    public static byte[] getOrderNo(byte[] midTAC, byte[] midTAC2) {
        byte[] result = null;
        try {
            /***********************伪订单号密钥解密过程密钥********************/
            result = DESHelper.tripleDesDecrypt(midTAC, midTAC2, DESHelper.CipherMode.ECB_NOPADDING, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * mac1
     *
     * @param course         过程密钥
     * @param uiSeq          应用流水号：8
     * @param transType      交易金额：4
     * @param transTime      交易日期+时间
     * @param terminalCounts 终端交易流水号
     * @param tac            初始异或值
     * @return mac
     */
    public static byte[] getMac1(byte[] course, byte[] uiSeq, byte[] transType, byte[] transTime,
                                 byte[] terminalCounts, byte[] tac) {
        try {
            Log.d("RechargeCancelActivity", "tac:" + HexUtil.bytesToHexString(tac));
            // The MAC covers uiSeq, transType, transTime and terminalCounts in that order.
            byte[] temp = BytesUtil.concatArrays(uiSeq, transType, transTime, terminalCounts);
            Log.d("RechargeCancelActivity", "mac 过程数据:" + HexUtil.bytesToHexString(temp));
            // xorMac reads exactly three 8-byte blocks, so the padded data must reach at least 24
            // bytes. Fields totalling 20 bytes pad to 24. Fields totalling 24 bytes pad to 32, and
            // the fourth block is ignored.
            byte[] data = byteFill80(temp);
            Log.d("RechargeCancelActivity", "data:" + HexUtil.bytesToHexString(data));
            // tac is XORed into the first block, and course is the single-DES key for every round.
            return xorMac(data, tac, course);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * M1感应密钥B
     *
     * @param enMidTAC  过程密钥：24
     * @param order     伪订单号：8
     * @param devNo     设备代码：6
     * @param typeId    持卡人id：16
     * @param freq      卡号加密因子：4
     * @return，M1密钥B
     */
    public static byte[] getM1SensorKeyB(byte[] enMidTAC, byte[] order, byte[] devNo, byte[] typeId, byte[] freq) {
        byte[] result = null;
        try {
            // The plaintext field order is order, devNo, typeId, freq.
            byte[] desData = BytesUtil.concatArrays(order, devNo, typeId, freq);
            Log.d("RootB 加密", "24 byteMerger:" + HexUtil.bytesToHexString(desData));
            result = DESHelper.tripleDesEncrypt(desData, enMidTAC, DESHelper.CipherMode.ECB_NOPADDING, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("ConsumeKey", "DES加密keyA" + HexUtil.bytesToHexString(freq));
        return result;
    }

    /**
     * M1感应密钥A
     *
     * @param enMidTAC  过程密钥
     * @param orderNo   伪订单号：08
     * @param devNo     设备代码：06
     * @param typeId    持卡人id：16
     * @param freq      卡号加密因子：04，首字节为模式标志
     * @return，M1密钥A
     */
    public static byte[] getM1SensorKeyA(byte[] enMidTAC, byte[] orderNo, byte[] devNo, byte[] typeId, byte[] freq) {
        byte[] result = null;
        // freq[0] is read outside the try and before any null check, so a null or empty freq
        // throws out of this method. Flag 0 returns the same fixed 6-byte key whatever the other
        // arguments are.
        if (freq[0] == 0) {//无变化
            return HexUtil.hexStringToBytes("A5A4A3A2A1A0");
        } else if (freq[0] == 1) {//根据键盘反数的返回
            byte[] src = orderNo;
            if (src != null) {
                String strResult = HexUtil.bytesToHexString(src);
                // Only a 4-byte orderNo (8 hex characters) is accepted. Its first 2 bytes are
                // appended to it, so 12 34 56 78 becomes 12 34 56 78 12 34. Any other length, or a
                // null orderNo, gives null.
                if (strResult.length() == 8) {
                    strResult = strResult + strResult.substring(0, 4);
                    src = HexUtil.hexStringToBytes(strResult);
                    return src;
                }
            }
            return null;
        }

        try {
            // Any other flag value reaches this point and is derived the same way as
            // getM1SensorKeyB.
            byte[] desData = BytesUtil.concatArrays(orderNo, devNo, typeId, freq);
            Log.d("RootA 加密", "24 byteMerger:" + HexUtil.bytesToHexString(desData));
            result = DESHelper.tripleDesEncrypt(desData, enMidTAC, DESHelper.CipherMode.ECB_NOPADDING, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("ConsumeKey", "DES加密keyA" + HexUtil.bytesToHexString(freq));
        return result;
    }

    /**
     * 字节合并
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        // A null argument throws NullPointerException, because nothing here catches it.
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * XOR运算
     *
     * @param bt1 数据1
     * @param bt2 数据2
     * @return 运算结果
     */
    public static byte[] byteXOR(byte[] bt1, byte[] bt2) {
        // Only the first 8 bytes take part. Longer inputs are cut short, and an input shorter than
        // 8 bytes throws ArrayIndexOutOfBoundsException.
        if (bt1 == null || bt2 == null) return null;
        byte[] rs = new byte[8];
        for (int i = 0; i < 8; i++) {
            rs[i] = (byte) (bt1[i] ^ bt2[i]);
        }
        return rs;
    }

    /**
     * 补80：数据后追加0x80，再补0至8字节的倍数
     */
    public static byte[] byteFill80(byte[] data) {
        byte[] result = null;
        try {
            int length = data.length;
            // A 20-byte input gets 4 bytes, 80 00 00 00, and grows to 24 bytes.
            if (length % 8 != 0) {
                byte[] by = new byte[8 - (length % 8)];
                by[0] = (byte) 0x80;
                result = Field48Util.addBytes(data, by);
            } else {
                // Input that is already a multiple of 8 still gets a full block, 80 followed by
                // seven 00 bytes, so 16 bytes become 24. A padded block is always present.
                byte[] by = new byte[8];
                by[0] = (byte) 0x80;
                result = Field48Util.addBytes(data, by);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 对前三个8字节块做链式异或加密，取结果前4字节
     */
    public static byte[] xorMac(byte[] src, byte[] tac, byte[] key) {
        byte[] mac = null;
        try {
            byte[] cause = new byte[8];
            // src must hold at least 24 bytes; a shorter array throws, is caught and gives null.
            System.arraycopy(src, 0, cause, 0, 8);
            byte[] xor1 = byteXOR(cause, tac);
            xor1 = DESHelper.desEncrypy(xor1, key, DESHelper.CipherMode.ECB_NOPADDING, null);
            byte[] cause1 = new byte[8];
            System.arraycopy(src, 8, cause1, 0, 8);
            // Each block is XORed with the previous DES output before it is encrypted, so every
            // block affects the final result.
            byte[] xor2 = byteXOR(cause1, xor1);
            xor2 = DESHelper.desEncrypy(xor2, key, DESHelper.CipherMode.ECB_NOPADDING, null);
            byte[] cause2 = new byte[8];
            System.arraycopy(src, 16, cause2, 0, 8);
            byte[] xor3 = byteXOR(cause2, xor2);
            byte[] result = DESHelper.desEncrypy(xor3, key, DESHelper.CipherMode.ECB_NOPADDING, null);
            mac = new byte[4];
            // Only the first 4 bytes of the last encrypted block are kept as the MAC.
            System.arraycopy(result, 0, mac, 0, 4);
            return mac;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }
}
