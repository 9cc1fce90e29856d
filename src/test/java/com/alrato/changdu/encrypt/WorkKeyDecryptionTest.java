/*
 * Checks DESHelper.tripleDesDecrypt against the JDK's DESede: a work key encrypted there under a
 * 16-byte two-part master key must decrypt back to the same eight bytes.
 */
package com.alrato.changdu.encrypt;

import static org.junit.Assert.assertArrayEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device sign-in decrypts TLV 9FE1 with the master key as WelcomeActivity does (3DES, ECB, no padding). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorkKeyDecryptionTest {

    private static final String MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";

    @Test
    public void workKeyEncryptedUnderTheTwoKeyMasterKeyDecryptsToItsEightBytes() throws Exception {
        byte[] master = DataConver.hexStringToByte(MASTER_KEY);
        // DESede takes 24 bytes, so the first 8 bytes are appended again, giving K1 K2 K1 as
        // two-key 3DES uses.
        byte[] expanded = new byte[24];
        System.arraycopy(master, 0, expanded, 0, 16);
        System.arraycopy(master, 0, expanded, 16, 8);
        byte[] workKey = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(expanded, "DESede"));
        byte[] tlv9FE1 = cipher.doFinal(workKey);

        // The 16-byte master goes in unexpanded, so the helper must accept the two-key form
        // itself.
        byte[] decrypted = DESHelper.tripleDesDecrypt(tlv9FE1, master, DESHelper.CipherMode.ECB_NOPADDING, null);

        assertArrayEquals(workKey, decrypted);
    }
}
