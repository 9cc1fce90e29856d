/*
 * Encrypts and decrypts byte arrays with single DES and triple DES (DESede) through the
 * javax.crypto Cipher, in ECB or CBC mode, with either no padding or PKCS5 padding. Each public
 * method first checks the key length, null data and the IV length. It then asks
 * getPaddingModeString for a transformation string, wraps the key in a SecretKeySpec, initialises
 * a fresh Cipher and returns the doFinal result. Triple-DES keys of 8 or 16 bytes are first
 * widened to 24 bytes by getTripleKey. The String overloads encode their text with a charset named
 * by the caller, and the encrypting ones zero-pad to whole 8-byte blocks under NoPadding instead
 * of failing.
 */
package com.alrato.changdu.encrypt;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static methods and no fields, so calls share nothing; each call obtains its own
 * Cipher instance.
 */
public class DESHelper {
    /**
     * Picks the block mode and padding, which getPaddingModeString turns into a transformation
     * such as DES/CBC/PKCS5Padding. The NoPadding constants need input whose length is a multiple
     * of 8. PKCS5 padding always adds 1 to 8 bytes, so 16 bytes of plaintext encrypt to 24 bytes
     * and 13 bytes encrypt to 16.
     */
    public enum CipherMode
    {
        ECB_NOPADDING, ECB_PKCS5PADDING, CBC_NOPADDING, CBC_PKCS5PADDING;
    }

    /**
     * 进行des加密，ECB模式下iv必须为null，CBC模式下iv不能为null
     *
     * @param encryData 需要进行加密的数据
     * @param key       加密/解密的密钥,长度至少要为8个字节，按照8个字节进行加密，如果长度超过8个字节，只会取8个字节数据进行加密
     * @param mode      加解密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 加密后的结果
     * @throws Exception 如果加密失败，抛出相应的异常
     */
    public static byte[] desEncrypy(byte[] encryData, byte[] key, CipherMode mode,  byte[] iv) throws Exception
    {
        // Only a lower bound is enforced: 8 or more bytes pass and 7 fail. A longer array is
        // handed to SecretKeySpec as it is.
        if (key == null || key.length < 8)
            throw new Exception("The key length must be 8 bytes");

        if (encryData == null)
            throw new Exception("The Encrypt Data must not null!");

        // A null IV skips this check. Lengths 8 and 16 pass here; whether the IV suits the chosen
        // algorithm and mode is left to cipher.init.
        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        try
        {
            // Rejects unaligned input before any Cipher is built, with a message that names the
            // rule. 12 bytes fail, 16 pass, and an empty array passes because 0 % 8 is 0. A null
            // mode skips this check and ends up as ECB with no padding in getPaddingModeString.
            if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.ECB_NOPADDING)
            {
                if (encryData.length % 8 != 0)
                    throw new Exception("Since the padding method is NoPadding, it is required to encrypt data in multiples of 8.");
            }

            String modeStr = getPaddingModeString("des", mode);
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance(modeStr);
            // CBC needs an IV, so a null IV is refused here for both CBC modes. ECB with a null IV
            // is initialised with the key alone. A non-null IV is passed to init for every mode,
            // ECB included.
            if (iv == null)
            {
                if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.CBC_PKCS5PADDING)
                    throw new Exception("The iv must not be null in CBC mode.");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            else
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));


            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            // Rethrows the same exception, so validation failures, unknown transformations, bad
            // keys and doFinal errors all reach the caller unchanged.
            throw e;
        }
    }

    /**
     * 进行des加密，ECB模式下iv必须为null，CBC模式下iv不能为null
     *
     * @param encryData 需要进行加密的数据
     * @param key       加密/解密的密钥,长度至少要为8个字节，按照8个字节进行加密，如果长度超过8个字节，只会取8个字节数据进行加密
     * @param charSet   加密数据的字符编码类型
     * @param mode      加密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 加密后的结果
     * @throws Exception 如果加密失败，抛出相应的异常
     */
    public static byte[] desEncrypy(String encryData, byte[] key, String charSet, CipherMode mode, byte[] iv) throws Exception
    {
        if (key == null || key.length < 8)
            throw new Exception("The key length must be 8 bytes");

        if (encryData == null)
            throw new Exception("The Encrypt Data must not null!");

        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        try
        {
            // getBytes resolves the charset name, and an unknown name throws
            // UnsupportedEncodingException, which is rethrown. The text is encrypted as these
            // bytes, so the decrypted bytes must be decoded with the same charset.
            byte[] data = encryData.getBytes(charSet);

            byte[] realEncryData = null;
            // Unlike the byte[] overload, unaligned text under NoPadding is zero-padded instead of
            // rejected. For example, "hello" is 5 bytes in UTF-8 and becomes 8 bytes ending in
            // three 0x00. Decryption with NoPadding returns those zeros too, and nothing in this
            // class strips them.
            if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.ECB_NOPADDING)
            {
                if (data.length % 8 != 0)
                {
                    // Encodes encryData again with the same charset, so the padded array starts
                    // with exactly the bytes in data.
                    realEncryData = getPaddingDataByNoPadding(encryData, charSet);
                }
            }

            // Reached for the PKCS5 modes and for NoPadding data that is already aligned; the
            // cipher then works on a copy of data.
            if (realEncryData == null)
            {
                realEncryData = new byte[data.length];
                System.arraycopy(data, 0, realEncryData, 0, data.length);
            }

            String modeStr = getPaddingModeString("des", mode);
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance(modeStr);
            if (iv == null)
            {
                if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.CBC_PKCS5PADDING)
                    throw new Exception("The iv must not be null in CBC mode.");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            else
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));


            return cipher.doFinal(realEncryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 进行des解密，iv可以为null
     *
     * @param encryData 需要进行解密的数据
     * @param key       加密/解密的密钥,长度至少要为8个字节，如果长度超过8个字节，只会取8个字节数据进行解密
     * @param mode      加解密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 解密后的结果
     * @throws Exception 如果解密失败，抛出相应的异常
     */
    public static byte[] desDecrypt(byte[] encryData, byte[] key, CipherMode mode,  byte[] iv) throws Exception
    {
        if (key == null || key.length < 8)
            throw new Exception("The key length must be 8 bytes");

        if (encryData == null)
            throw new Exception("The Decrypt Data must not null!");

        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        try
        {
            // Only the NoPadding modes are checked here. For the PKCS5 modes, a ciphertext length
            // that is not a multiple of 8 is reported by doFinal.
            if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.ECB_NOPADDING)
            {
                if (encryData.length % 8 != 0)
                    throw new Exception("Since the padding method is NoPadding, it is required to decrypt data in multiples of 8.");
            }

            String modeStr = getPaddingModeString("des", mode);
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance(modeStr);
            // There is no null check for CBC here. Initialising a CBC cipher for decryption
            // without an IV makes init throw InvalidKeyException, because the IV cannot be derived
            // from the key.
            if (iv == null)
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            else
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));


            // In the PKCS5 modes, doFinal removes the padding, and a wrong key or IV usually ends
            // in BadPaddingException. In the NoPadding modes, the bytes are returned without any
            // such check.
            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 进行des解密，iv可以为null
     *
     * @param encryData 需要进行解密的数据
     * @param key       加密/解密的密钥,长度至少要为8个字节
     * @param charSet   被加密数据的字符编码格式
     * @param mode      加解密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 解密后的结果
     * @throws Exception 如果解密失败，抛出相应的异常
     */
    public static byte[] desDecrypt(String encryData, byte[] key, String charSet, CipherMode mode, byte[] iv) throws Exception
    {
        if (key == null || key.length < 8)
            throw new Exception("The key length must be 8 bytes");

        if (encryData == null)
            throw new Exception("The Decrypt Data must not null!");

        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        try
        {
            // The ciphertext arrives as text, and its bytes in charSet are decrypted as they are,
            // with no hex or Base64 decoding. The caller must therefore pass a string whose
            // encoding in charSet reproduces the ciphertext bytes exactly.
            byte[] data = encryData.getBytes(charSet);

            byte[] realEncryData = null;
            // Here unaligned input under NoPadding is rejected, not zero-padded as in the
            // encrypting String overload.
            if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.ECB_NOPADDING)
            {
                if (data.length % 8 != 0)
                    throw new Exception("Since the padding method is NoPadding, it is required to decrypt data in multiples of 8.");
            }

            // realEncryData is still null at this point, so the cipher always works on a copy of
            // data.
            if (realEncryData == null)
            {
                realEncryData = new byte[data.length];
                System.arraycopy(data, 0, realEncryData, 0, data.length);
            }

            String modeStr = getPaddingModeString("des", mode);
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance(modeStr);
            if (iv == null)
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            else
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));


            return cipher.doFinal(realEncryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 进行tripleDes加密，ECB模式下iv必须为null，CBC模式下iv不能为null
     *
     * @param encryData 需要进行加密的数据
     * @param key       加密/解密的密钥,长度必须为8/16/24个字节，8字节时三个key相同，加密结果和DES相同，采用EDE加密
     *                  16字节则第三个key与第一个key相同，24个字节则使用三个key
     * @param mode      加密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 加密后的结果
     * @throws Exception 如果加密失败，抛出相应的异常
     */
    public static byte[] tripleDesEncrypt(byte[] encryData, byte[] key, CipherMode mode, byte[] iv) throws Exception
    {
        // Exactly 8, 16 or 24 bytes pass, which are the lengths getTripleKey can widen; 12 or 32
        // bytes fail.
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
            throw new Exception("The key length must be 8/16/24 bytes");

        if (encryData == null)
            throw new Exception("The Encrypt Data must not null!");

        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        try
        {
            if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.ECB_NOPADDING)
            {
                if (encryData.length % 8 != 0)
                    throw new Exception("Since the padding method is NoPadding, it is required to encrypt data in multiples of 8.");
            }

            // The DESede SecretKeySpec is given the 24-byte form, so 8- and 16-byte keys are
            // expanded first.
            byte[] realkey = getTripleKey(key);

            // getPaddingModeString treats every name other than "des" as triple DES, so "3des"
            // selects the DESede transformations.
            String modeStr = getPaddingModeString("3des", mode);

            SecretKey secretKey = new SecretKeySpec(realkey, "DESede");
            Cipher cipher = Cipher.getInstance(modeStr);
            if (iv == null)
            {
                if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.CBC_PKCS5PADDING)
                    throw new Exception("The iv must not be null in CBC mode.");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            else
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));


            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 进行tripleDes加密，ECB模式下iv必须为null，CBC模式下iv不能为null
     *
     * @param encryData 需要进行加密的数据
     * @param key       加密/解密的密钥,长度必须为8/16/24个字节，8字节时三个key相同，加密结果和DES相同，采用EDE加密
     *                  16字节则第三个key与第一个key相同，24个字节则使用三个key
     * @param charSet   被加密明文的字符编码
     * @param mode      加密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 加密后的结果
     * @throws Exception 如果加密失败，抛出相应的异常
     */
    public static byte[] tripleDesEncrypt(String encryData, byte[] key, String charSet, CipherMode mode, byte[] iv) throws Exception
    {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
            throw new Exception("The key length must be 8/16/24 bytes");

        if (encryData == null)
            throw new Exception("The Encrypt Data must not null!");

        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        try
        {
            byte[] data = encryData.getBytes(charSet);

            byte[] realEncryData = null;
            if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.ECB_NOPADDING)
            {
                if (data.length % 8 != 0)
                {
                    // Uses the same zero padding as the DES String overload: 13 bytes of text
                    // become 16, and the last three are 0x00.
                    realEncryData = getPaddingDataByNoPadding(encryData, charSet);
                }
            }

            if (realEncryData == null)
            {
                realEncryData = new byte[data.length];
                System.arraycopy(data, 0, realEncryData, 0, data.length);
            }


            byte[] realkey = getTripleKey(key);

            String modeStr = getPaddingModeString("3des", mode);

            SecretKey secretKey = new SecretKeySpec(realkey, "DESede");
            Cipher cipher = Cipher.getInstance(modeStr);
            if (iv == null)
            {
                if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.CBC_PKCS5PADDING)
                    throw new Exception("The iv must not be null in CBC mode.");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            else
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));


            return cipher.doFinal(realEncryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 进行tripleDes解密，iv可以为null
     *
     * @param encryData 需要进行解密的数据
     * @param key       加密/解密的密钥,长度必须为8/16/24个字节，8字节时三个key相同，16字节则第三个key与第一个key相同，24个字节则使用三个key
     * @param mode      加解密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 解密后的结果
     * @throws Exception 如果解密失败，抛出相应的异常
     */
    public static byte[] tripleDesDecrypt(byte[] encryData, byte[] key, CipherMode mode, byte[] iv) throws Exception
    {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
            throw new Exception("The key length must be 8/16/24 bytes");

        if (encryData == null)
            throw new Exception("The Decrypt Data must not null!");

        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        // There is no length pre-check for NoPadding here. A ciphertext whose length is not a
        // multiple of 8 makes doFinal throw IllegalBlockSizeException.
        try
        {
            byte[] realkey = getTripleKey(key);

            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(realkey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");

            String modeStr = getPaddingModeString("3des", mode);

            SecretKey secretKey = new SecretKeySpec(realkey, "DESede");
            Cipher cipher = Cipher.getInstance(modeStr);
            // As in desDecrypt, a CBC mode with a null IV fails in init with InvalidKeyException.
            if (iv == null)
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            else
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));


            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 进行tripleDes解密，iv可以为null
     *
     * @param encryData 需要进行解密的数据
     * @param key       加密/解密的密钥,长度必须为8/16/24个字节，8字节时三个key相同，16字节则第三个key与第一个key相同，24个字节则使用三个key
     * @param charSet   被加密数据的字符编码
     * @param mode      加解密模式
     * @param iv        初始化向量，加密和解密的向量必须完全一致
     * @return 解密后的结果
     * @throws Exception 如果解密失败，抛出相应的异常
     */
    public static byte[] tripleDesDecrypt(String encryData, byte[] key, String charSet, CipherMode mode, byte[] iv) throws Exception
    {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
            throw new Exception("The key length must be 8/16/24 bytes");

        if (encryData == null)
            throw new Exception("The Decrypt Data must not null!");

        if (iv != null)
        {
            if (iv.length != 8 && iv.length != 16)
                throw new Exception("Since the iv is not null, it needs to be 8 or 16 in length.");
        }

        try
        {
            // As in the String form of desDecrypt, the text's bytes in charSet are taken directly
            // as ciphertext.
            byte[] data = encryData.getBytes(charSet);

            byte[] realEncryData = null;
            if (mode == CipherMode.CBC_NOPADDING || mode == CipherMode.ECB_NOPADDING)
            {
                if (data.length % 8 != 0)
                    throw new Exception("Since the padding method is NoPadding, it is required to decrypt data in multiples of 8.");
            }

            if (realEncryData == null)
            {
                realEncryData = new byte[data.length];
                System.arraycopy(data, 0, realEncryData, 0, data.length);
            }

            byte[] realkey = getTripleKey(key);

            String modeStr = getPaddingModeString("3des", mode);

            SecretKey secretKey = new SecretKeySpec(realkey, "DESede");
            Cipher cipher = Cipher.getInstance(modeStr);
            if (iv == null)
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            else
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));


            return cipher.doFinal(realEncryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * 根据对应的模式获取对应的加密算法模式
     */
    private static String getPaddingModeString(String cipher, CipherMode mode)
    {
        // Builds the JCE transformation string "algorithm/mode/padding". For example, ("des",
        // CBC_PKCS5PADDING) gives DES/CBC/PKCS5Padding, and ("3des", ECB_NOPADDING) gives
        // DESede/ECB/NoPadding.
        String modeStr = "";
        // The name is compared without regard to case, so "DES" also selects single DES. Every
        // other name, "3des" included, takes the DESede branch, and a null name throws
        // NullPointerException here.
        if (cipher.equalsIgnoreCase("des"))
        {
            // This default is kept when mode is null, so a null mode means ECB with no padding.
            modeStr = "DES/ECB/NoPadding";
            if (mode == CipherMode.ECB_NOPADDING)
            {
                modeStr = "DES/ECB/NoPadding";
            }
            else if (mode == CipherMode.ECB_PKCS5PADDING)
            {
                modeStr = "DES/ECB/PKCS5Padding";
            }
            else if (mode == CipherMode.CBC_NOPADDING)
            {
                modeStr = "DES/CBC/NoPadding";
            }
            else if (mode == CipherMode.CBC_PKCS5PADDING)
            {
                modeStr = "DES/CBC/PKCS5Padding";
            }
        }
        else
        {
            modeStr = "DESede/ECB/NoPadding";
            if (mode == CipherMode.ECB_NOPADDING)
            {
                modeStr = "DESede/ECB/NoPadding";
            }
            else if (mode == CipherMode.ECB_PKCS5PADDING)
            {
                modeStr = "DESede/ECB/PKCS5Padding";
            }
            else if (mode == CipherMode.CBC_NOPADDING)
            {
                modeStr = "DESede/CBC/NoPadding";
            }
            else if (mode == CipherMode.CBC_PKCS5PADDING)
            {
                modeStr = "DESede/CBC/PKCS5Padding";
            }
        }
        return modeStr;
    }

    /**
     * 把传进来的key构建成24字节的triple key
     *
     * @param desKey 8/16/24字节的密钥
     */
    private static byte[] getTripleKey(byte[] desKey)
    {
        // Produces K1|K2|K3 for DESede. An 8-byte key K becomes K|K|K, and a 16-byte key made of
        // halves A and B becomes A|B|A. A 24-byte key is copied whole. Every caller rejects all
        // other lengths before calling, so the copies never run past 24 bytes.
        byte[] tripleDesKey = new byte[24];

        if (desKey.length == 8)
        {
            System.arraycopy(desKey, 0, tripleDesKey, 0, 8);
            System.arraycopy(desKey, 0, tripleDesKey, 8, 8);
            System.arraycopy(desKey, 0, tripleDesKey, 16, 8);
        }
        else if (desKey.length == 16)
        {
            System.arraycopy(desKey, 0, tripleDesKey, 0, desKey.length);
            System.arraycopy(desKey, 0, tripleDesKey, 16, 8);
        }
        else
        {
            System.arraycopy(desKey, 0, tripleDesKey, 0, desKey.length);
        }
        return tripleDesKey;
    }

    /**
     * 当采用NOPADDING填充方式时，手动在数据末尾补0x00，使长度为8的整数倍
     *
     * @param encryData 被加密的字符
     * @param charset   被加密字符的字符编码，通常应该为UTF-8
     * @return 返回填充后的数据
     * @throws Exception 如果字符编码不支持
     */
    private static byte[] getPaddingDataByNoPadding(String encryData, String charset) throws Exception
    {
        // Rounds the encoded length up to the next multiple of 8. For example, 13 bytes give (13 /
        // 8 + 1) * 8 = 16, while 16 bytes stay 16, so aligned input comes back as a copy of the
        // same length. An empty string gives an empty array.
        byte[] b = encryData.getBytes(charset);
        byte[] newData = null;
        if (b.length % 8 == 0)
        {
            newData = new byte[b.length];//新建新的填充的字节数组
        }
        else
        {
            newData = new byte[(b.length / 8 + 1) * 8];
        }

        for (int i = 0; i < newData.length; i++)
        {
            newData[i] = 0x0;
        }

        // Copies the text to the front; the bytes after it stay 0x00 and form the padding.
        System.arraycopy(b, 0, newData, 0, b.length);
        return newData;
    }


    /**
     *  进行DES加密，填充方式采用NoPadding，默认调用NoPadding，过程中data长度必须为8的整数倍
     */
    private static byte[] desEncrypy(byte[] encryData, byte[] key,CipherMode mode) throws Exception {
        // Unlike the public overload, the key must be exactly 8 bytes, and the data length is not
        // checked; doFinal throws IllegalBlockSizeException for unaligned data. Only CBC_NOPADDING
        // selects CBC. Every other mode, including the PKCS5 ones and null, runs as ECB with no
        // padding.
        if(key == null || key.length != 8)
            throw new Exception("The key length must be 8 bytes");
        try
        {
            String modeStr = "DES/ECB/NoPadding";
            if (mode == CipherMode.ECB_NOPADDING)
            {
                modeStr = "DES/ECB/NoPadding";
            }
            else if (mode == CipherMode.CBC_NOPADDING)
            {
                modeStr = "DES/CBC/NoPadding";
            }
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance(modeStr);
            // No IV is passed. In CBC mode the provider generates one during encryption
            // initialisation, and this method does not return it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     *  进行DES解密，默认填充方式采用NoPadding，data长度必须为8的整数倍
     */
    private static byte[] desDecrypt(byte[] encryData, byte[] key, CipherMode mode) throws Exception {
        if(key == null || key.length != 8)
            throw new Exception("The key length must be 8 bytes");
        try
        {

            String modeStr = "DES/ECB/NoPadding";
            if (mode == CipherMode.ECB_NOPADDING)
            {
                modeStr = "DES/ECB/NoPadding";
            }
            else if (mode == CipherMode.CBC_NOPADDING)
            {
                modeStr = "DES/CBC/NoPadding";
            }
            SecretKey secretKey = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance(modeStr);
            // The cipher is initialised without an IV, so for CBC decryption init throws
            // InvalidKeyException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Widens the key inline the same way getTripleKey does: 8 bytes become K|K|K, 16 bytes become
     * A|B|A, and 24 bytes are used as given. As in the private DES methods, only CBC_NOPADDING
     * selects CBC, every other mode means ECB with no padding, and data alignment is left to
     * doFinal.
     */
    private static byte[] tripleDesEncrypt(byte[] encryData, byte[] key, CipherMode mode) throws Exception {
        if(key == null || (key.length != 8 && key.length!=16 && key.length !=24))
            throw new Exception("The key length must be 8/16/24 bytes");
        try
        {
            byte[] realkey = new byte[24];
            if (key.length == 8)
            {
                System.arraycopy(key, 0, realkey, 0, 8);
                System.arraycopy(key, 0, realkey, 8, 8);
                System.arraycopy(key, 0, realkey, 16, 8);
            }
            else if (key.length == 16)
            {
                System.arraycopy(key, 0, realkey, 0, key.length);
                System.arraycopy(key, 0, realkey, 16, 8);
            }
            else
            {
                System.arraycopy(key, 0, realkey, 0, key.length);
            }

            String modeStr = "DESede/ECB/NoPadding";
            if (mode == CipherMode.ECB_NOPADDING)
            {
                modeStr = "DESede/ECB/NoPadding";
            }
            else if (mode == CipherMode.CBC_NOPADDING)
            {
                modeStr = "DESede/CBC/NoPadding";
            }

            SecretKey secretKey = new SecretKeySpec(realkey, "DESede");
            Cipher cipher = Cipher.getInstance(modeStr);
            // No IV is passed, so in CBC mode the provider picks one, and this method does not
            // return it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Mirrors the private tripleDesEncrypt but uses DECRYPT_MODE. Since no IV is passed,
     * CBC_NOPADDING fails in init with InvalidKeyException.
     */
    private static byte[] tripleDesDecrypt(byte[] encryData, byte[] key, CipherMode mode) throws Exception {
        if(key == null || (key.length != 8 && key.length!=16 && key.length !=24))
            throw new Exception("The key length must be 8/16/24 bytes");
        try
        {
            byte[] realkey = new byte[24];
            if (key.length == 8)
            {
                System.arraycopy(key, 0, realkey, 0, 8);
                System.arraycopy(key, 0, realkey, 8, 8);
                System.arraycopy(key, 0, realkey, 16, 8);
            }
            else if (key.length == 16)
            {
                System.arraycopy(key, 0, realkey, 0, 16);
                System.arraycopy(key, 0, realkey, 16, 8);
            }
            else
            {
                System.arraycopy(key, 0, realkey, 0, key.length);
            }

            String modeStr = "DESede/ECB/NoPadding";
            if (mode == CipherMode.ECB_NOPADDING)
            {
                modeStr = "DESede/ECB/NoPadding";
            }
            else if (mode == CipherMode.CBC_NOPADDING)
            {
                modeStr = "DESede/CBC/NoPadding";
            }

            SecretKey secretKey = new SecretKeySpec(realkey, "DESede");
            Cipher cipher = Cipher.getInstance(modeStr);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            return cipher.doFinal(encryData);
        }
        catch (Exception e)
        {
            throw e;
        }
    }
}
