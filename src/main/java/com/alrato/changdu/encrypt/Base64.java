package com.alrato.changdu.encrypt;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding) between bytes and text.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
