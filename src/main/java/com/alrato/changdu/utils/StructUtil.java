/*
 * Copies javolution Unsigned8 fields into a byte array, keeping the low eight bits, so 200 becomes
 * -56.
 */
package com.alrato.changdu.utils;

import javolution.io.Struct;

public class StructUtil {

    public static byte[] Unsigned8ToBytes(Struct.Unsigned8[] csi) {
        byte[] data = new byte[csi.length];
        for (int i = 0; i < csi.length; i++) {
            data[i] = (byte) csi[i].get();
        }
        return data;
    }
}
