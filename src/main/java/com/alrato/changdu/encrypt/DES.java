/*
 * Wraps javax.crypto single DES for byte arrays and for Base64 strings, in ECB mode and in CBC
 * mode with an IV, and adds a hex-string-to-bytes converter. The class keeps no state. Every
 * cipher here uses NoPadding, so input whose length is not a multiple of 8 bytes makes doFinal
 * throw IllegalBlockSizeException. Keys come from a String's bytes; decrypt and encrypt use UTF-8,
 * while the other methods use the platform default charset.
 */
package com.alrato.changdu.encrypt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DES {

    /**
     * The IV comes from strIV's default-charset bytes and must be exactly 8 bytes, or init throws.
     * The key bytes go straight into a SecretKeySpec without DESKeySpec.
     */
    public static byte[] myEncryptDES2(byte[] bytP, String strKey, String strIV) throws Exception {
        IvParameterSpec zeroIv = new IvParameterSpec(strIV.getBytes());
        SecretKeySpec key = new SecretKeySpec(strKey.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);// CBC模式
        byte[] bytJM = cipher.doFinal(bytP);
        return bytJM;
    }

    // 加密
    public static byte[] myEncryptDES(byte[] bytP, String strKey) throws Exception {
        // DESKeySpec uses the first 8 key bytes and ignores the rest. A key shorter than 8 bytes
        // throws InvalidKeyException.
        DESKeySpec desKey = new DESKeySpec(strKey.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(desKey);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] bytJM = cipher.doFinal(bytP);
        return bytJM;
    }


    /**
     * DES加密
     *
     * @param strSource String 待加密数据
     * @param strKey    String 输入的8字节密钥
     * @return String 密文(BASE64)
     * @throws Exception 加密失败时抛出
     */
    public static String encryptDES(String strSource, String strKey) throws Exception {
        SecretKeySpec key = new SecretKeySpec(strKey.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The byte length of strSource must be a multiple of 8: "abcdefgh" encrypts, while "abc"
        // throws.
        byte[] bytJM = cipher.doFinal(strSource.getBytes());
        return Base64.encode(bytJM);
    }

    /**
     * DES解密
     *
     * @param strMessage String 待解密数据Base64
     * @param strKey     String 输入的8字节密钥
     * @return String 明文
     * @throws Exception 解密失败时抛出
     */
    public static String decryptDES(String strMessage, String strKey) throws Exception {
        byte[] byteMing = Base64.decode(strMessage);
        SecretKeySpec key = new SecretKeySpec(strKey.getBytes(), "DES");
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decryptedData = cipher.doFinal(byteMing);
        // No padding is stripped, so any filler bytes the sender added remain in the returned
        // string.
        String strDec = new String(decryptedData);
        return strDec;
    }

    /**
     * 解密
     *
     * @param src 数据源，长度必须是8的倍数
     * @param key 密钥，至少8字节
     * @return 返回解密后的原始数据
     */
    public static byte[] decrypt(byte[] src, String key) throws Exception {
        // 随机数源
        SecureRandom random = new SecureRandom();
        // 创建一个DESKeySpec对象
        DESKeySpec desKey = new DESKeySpec(key.getBytes("UTF-8"));
        // 创建一个密匙工厂
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        // 将DESKeySpec对象转换成SecretKey对象
        SecretKey securekey = keyFactory.generateSecret(desKey);
        // Cipher对象实际完成解密操作
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        // 用密匙初始化Cipher对象
        cipher.init(Cipher.DECRYPT_MODE, securekey, random);
        // 正式执行解密操作
        return cipher.doFinal(src);

    }

    /**
     * DES 加密 (ECB模式 无填充)
     */
    public static byte[] encrypt(byte[] src, String key) {
        // Unlike decrypt, every Throwable is caught here, and null comes back, so callers must
        // check the result.
        try {
            // 随机数源
            SecureRandom random = new SecureRandom();
            // 创建一个DESKeySpec对象
            DESKeySpec desKey = new DESKeySpec(key.getBytes("UTF-8"));
            // 创建一个密匙工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // 将DESKeySpec对象转换成SecretKey对象
            SecretKey securekey = keyFactory.generateSecret(desKey);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            // 用密匙初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
            // 正式执行加密操作
            return cipher.doFinal(src);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将一个16进制的字符转化为二进制数据
     */
    public static byte[] AsciiToHex(String s) {
        // Each pair of characters becomes one byte, so an odd trailing character is dropped. For
        // example, "1a" is upper-cased to "1A" and gives (1<<4)|10 = 0x1A.
        char[] ch = s.toUpperCase().toCharArray();
        byte[] r = new byte[ch.length / 2];
        for (int i = 0; i < r.length; i++) {
            // A character outside 0-9/A-F makes indexOf return -1, which sets high bits: "G0"
            // gives 0xF0 and "0G" gives 0xFF.
            r[i] = (byte) (("0123456789ABCDEF".indexOf(ch[i * 2])) << 4 | ("0123456789ABCDEF".indexOf(ch[i * 2 + 1])));
        }
        return r;
    }

}
