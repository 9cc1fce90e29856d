/*
 * Stand-in for the Landi EPT SDK's output byte buffer (com.landicorp.android.eptapi.utils.BytesBuffer).
 */
package com.landicorp.android.eptapi.utils;

public class BytesBuffer {

    private byte[] data = new byte[0];

    public byte[] getData() {
        return data.clone();
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }
}
