/*
 * Checks that TLVUtil parses back a field-48 TLV list it packed itself, and that it throws
 * TLVException when the declared sizes do not fit the data. It also checks the message-file
 * parser, which splits entries into a numeric code and a UTF-8 text.
 */
package com.alrato.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVException;
import com.alrato.iso8583.tlv.TLVFile;
import com.alrato.iso8583.tlv.TLVUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Field-48 TLV lists and the message file, as the sign-in and message download read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TlvParseTest {

    @Test
    public void packedListParsesBackAndMalformedListsAreRefused() throws Exception {
        byte[] packed = TLVUtil.packTLVData(Arrays.asList(new TLV(0x9F11, new byte[]{2}),
                new TLV(0x9F83, "UTF-8".getBytes())));

        List<TLV> list = TLVUtil.unPackTLVData(packed);

        // In the hand-built lists below, a two-byte total comes first, then each item as a
        // two-byte tag, a one-byte length and the value, so {0x9F, 0x11, 1, 2} is tag 0x9F11 with
        // the one-byte value 2.
        assertEquals(2, list.size());
        assertEquals(0x9F83, list.get(1).getTag());
        assertEquals("UTF-8", new String(list.get(1).getValue()));
        // declared total longer than the data
        assertThrows(TLVException.class, () -> TLVUtil.unPackTLVData(new byte[]{0, 9, (byte) 0x9F, 0x11, 1, 2}));
        // last item's length runs past the declared total
        assertThrows(TLVException.class, () -> TLVUtil.unPackTLVData(new byte[]{0, 4, (byte) 0x9F, 0x11, 5, 2}));
    }

    @Test
    public void messageFileEntriesParseAndATruncatedEntryIsRefused() throws Exception {
        byte[] text = "Old password wrong".getBytes("UTF-8");
        // Entry layout: a two-byte entry length (code byte, text-length byte and text), a one-byte
        // code, a one-byte text length, then the text. The 18-byte text gives a 22-byte file with
        // 20 in the length field; file[0] stays 0.
        byte[] file = new byte[4 + text.length];
        file[1] = (byte) (2 + text.length);
        file[2] = 0x55;
        file[3] = (byte) text.length;
        System.arraycopy(text, 0, file, 4, text.length);

        TLVFile entry = TLVUtil.unPackTLVFileData(file).get(0);

        assertEquals(0x55, entry.getCode());
        assertEquals("Old password wrong", entry.getMsg());
        // The code 0x55 is also given as the string "55 ", with a trailing space.
        assertEquals("55 ", entry.getmCode());
        // A text length one higher than the bytes that follow makes the entry run past the end of
        // the file.
        file[3] = (byte) (text.length + 1);
        assertThrows(TLVException.class, () -> TLVUtil.unPackTLVFileData(file));
    }
}
