/*
 * Each test fills an ST_ISO8583 through its setters, turns it into a frame with
 * Iso8385Util.pack8583, reads the bytes back with unPack8583 and compares the fields. The frame
 * layout is checked along the way: a two-byte big-endian length header in front, field 64 as the
 * last eight bytes, and field 48 carrying a TLV list. getIsSuccessed is 0 after a good pack or
 * unpack and nonzero when a frame is cut short. Robolectric supplies the Android classes the
 * packing code needs.
 */
package com.alrato.iso8583;

import static com.alrato.cfunction.CAppFunction.app_long_to_ascii;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.iso8583.entity.ST_ISO8583;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Requests and replies packed and unpacked the way ComIso8583 and the stand-in server use Iso8385Util. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Iso8583PackTest {

    @Test
    public void signInRequestRoundTripsWithLengthHeaderAndFieldSixtyFourLast() throws Exception {
        // Fourteen digits pack into seven BCD bytes; Field48Util.qianDao puts both versions into
        // field 48, and the end of the test reads them back as the first two TLV items, the first
        // under tag 0xDF01.
        byte[] appVer = BcdUtil.stringToBcd("20250526000000");
        byte[] lineVer = BcdUtil.stringToBcd("00000000000000");
        ST_ISO8583 st = new ST_ISO8583();
        // app_long_to_ascii zero-pads to the given width, so 800 at width 4 becomes the ASCII
        // message type "0800" and 0 at width 6 becomes the STAN "000000".
        st.setSzMsgCode(app_long_to_ascii(800L, 4));
        st.setSzProcCode(app_long_to_ascii(960000L, 6));
        st.setSzSTAN(app_long_to_ascii(0, 6));
        st.setSzLocalTime(app_long_to_ascii(93015, 6));
        st.setSzLocalDate(app_long_to_ascii(20250526, 8));
        st.setSzTermID("12345678".getBytes());
        st.setSzMerchantID("123456789012345".getBytes());
        st.setsField63("0000060001".getBytes());
        st.setsField48(Field48Util.qianDao(appVer, lineVer));

        // The frame carries no MAC yet, so the checks below expect field 64 to sit at the end as
        // eight zero bytes.
        byte[] sent = Iso8385Util.pack8583(st, true);

        assertEquals(0, st.getIsSuccessed());
        // Each header byte is masked with 0xFF so a byte of 0x80 or more is not sign-extended; a
        // 300-byte body would give the header 0x01 0x2C, and the header excludes its own two
        // bytes.
        assertEquals(sent.length - 2, (sent[0] & 0xFF) << 8 | (sent[1] & 0xFF));
        assertArrayEquals(new byte[8], Arrays.copyOfRange(sent, sent.length - 8, sent.length));
        ST_ISO8583 got = Iso8385Util.unPack8583(sent);
        assertEquals(0, got.getIsSuccessed());
        assertEquals("0800", new String(got.getSzMsgCode()));
        assertEquals("960000", new String(got.getSzProcCode()));
        assertEquals("000000", new String(got.getSzSTAN()));
        assertEquals("20250526", new String(got.getSzLocalDate()));
        assertEquals("12345678", new String(got.getSzTermID()));
        assertEquals("0000060001", new String(got.getsField63()));
        // Field 48 comes back as raw bytes and is parsed as a TLV list here.
        List<TLV> items = TLVUtil.unPackTLVData(got.getsField48());
        assertEquals(0xDF01, items.get(0).getTag());
        assertArrayEquals(appVer, items.get(0).getValue());
        assertArrayEquals(lineVer, items.get(1).getValue());
    }

    @Test
    public void macWrittenOverTheLastEightBytesTravelsAsFieldSixtyFour() {
        ST_ISO8583 st = new ST_ISO8583();
        st.setSzMsgCode(app_long_to_ascii(220L, 4));
        st.setSzProcCode(app_long_to_ascii(930000L, 6));
        byte[] sent = Iso8385Util.pack8583(st, true);
        byte[] mac = "9DB30777".getBytes();
        // The MAC is copied into the packed bytes without packing again; since field 64 is the
        // last eight bytes, the receiver reads those bytes as field 64.
        System.arraycopy(mac, 0, sent, sent.length - 8, 8);

        assertArrayEquals(mac, Iso8385Util.unPack8583(sent).getsField64());
    }

    @Test
    public void replyWithResponseCodeAndTlvFieldFortyEight() throws Exception {
        ST_ISO8583 reply = new ST_ISO8583();
        reply.setSzMsgCode(app_long_to_ascii(230L, 4));
        reply.setSzProcCode(app_long_to_ascii(930000L, 6));
        // The response code travels as the ASCII characters, so "00" reads back as the bytes 0x30
        // 0x30, which is the "3030" checked below.
        reply.setSzRspCode("00".getBytes());
        reply.setsField48(TLVUtil.packTLVData(new TLV(0x9F4F, new byte[]{1, 2, 3, 4})));
        byte[] wire = Iso8385Util.pack8583(reply, true);

        ST_ISO8583 got = Iso8385Util.unPack8583(wire);

        assertEquals(0, got.getIsSuccessed());
        assertEquals("3030", HexUtil.bytesToHexString(got.getSzRspCode()));
        TLV mac2 = TLVUtil.unPackTLVData(got.getsField48()).get(0);
        assertEquals(0x9F4F, mac2.getTag());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, mac2.getValue());
    }

    @Test
    public void truncatedFrameIsRefused() {
        ST_ISO8583 reply = new ST_ISO8583();
        reply.setSzMsgCode(app_long_to_ascii(830L, 4));
        reply.setSzRspCode("55".getBytes());
        byte[] wire = Iso8385Util.pack8583(reply, true);

        // The length header still declares the full body, so the frame is three bytes short;
        // unPack8583 reports this through a nonzero getIsSuccessed and returns normally.
        assertNotEquals(0, Iso8385Util.unPack8583(Arrays.copyOf(wire, wire.length - 3)).getIsSuccessed());
    }
}
