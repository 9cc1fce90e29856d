package com.alrato.changdu.core.iso8583msg;

import static org.junit.Assert.assertArrayEquals;

import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.iso8583.entity.ST_ISO8583;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request MAC over the bytes after the 13 header bytes, written over the last 8 (field 64). */
@RunWith(RobolectricTestRunner.class)
public class ComIso8583MacTest {

    @Test
    public void macOfWorkedExample() throws Exception {
        // key 11 22 .. 88, MAC data 00 01 .. 13: XOR of the zero-padded blocks 18191A1B08080808,
        // MAC "9DB30777" (standard DES)
        byte[] before = RunParamsManager.workKey;
        RunParamsManager.workKey = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
        byte[] send = new byte[13 + 20 + 8];
        for (int i = 0; i < 20; i++) {
            send[13 + i] = (byte) i;
        }
        ST_ISO8583 st = new ST_ISO8583();

        byte[] out = new ComIso8583(RuntimeEnvironment.getApplication()).getField64(send, st);
        RunParamsManager.workKey = before;

        assertArrayEquals("9DB30777".getBytes(), Arrays.copyOfRange(out, out.length - 8, out.length));
        assertArrayEquals("9DB30777".getBytes(), st.getsField64());
    }
}
