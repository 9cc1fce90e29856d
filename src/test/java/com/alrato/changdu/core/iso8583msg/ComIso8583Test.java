/*
 * Exercises ComIso8583's requests against a local OperatorServer. setUp saves the connection and
 * terminal settings to shared preferences and loads them into RunParamsManager. It then sends a
 * qianDao request and derives the work key and the consume key from the TLV reply. Every test
 * reuses that state, because RunParamsManager's static fields carry the keys and numbers that
 * later requests use. Refusals surface as ComIso8583Exception, whose status refusal turns back
 * into a two-character response code. The tests cover operator login and password change, MAC
 * checks, load limits, batch upload and settlement totals, file downloads, edge JSON messages and
 * order checks.
 */
package com.alrato.changdu.core.iso8583msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alrato.changdu.core.model.PosSettingParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.edge.EdgeComput;
import com.alrato.changdu.core.model.edge.EdgeComputAdapter;
import com.alrato.changdu.core.model.edge.PayCode;
import com.alrato.changdu.core.model.edge.VerCardSign;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.encrypt.DESHelper;
import com.alrato.changdu.encrypt.DataConver;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;
import com.alrato.iso8583.tlv.TLV;
import com.alrato.iso8583.tlv.TLVUtil;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.card.CardCrypto;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** The requests of the jobs, sent through ComIso8583 to the stand-in operator server as the settings point it. */
@RunWith(RobolectricTestRunner.class)
public class ComIso8583Test {

    /**
     * A new server is started per test and stopped in tearDown, so tests share no sales or
     * passwords.
     */
    private OperatorServer server;
    private ComIso8583 iso;
    /**
     * Tag-to-value map of the qianDao reply, kept so tests can read other tags such as 9FE0.
     */
    private final Map<Integer, byte[]> signIn = new HashMap<>();

    /**
     * Lets refusal take a lambda that throws checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        server = new OperatorServer();
        Context c = RuntimeEnvironment.getApplication();
        // server.start(0) returns the port actually bound, and that number is saved as the port
        // setting.
        String[][] settings = {{PosSettingParams.ip, "127.0.0.1"}, {PosSettingParams.port, "" + server.start(0)},
                {PosSettingParams.merchant_number, "100000000000001"}, {PosSettingParams.terminal_number, OperatorServer.TERMINAL_1},
                {PosSettingParams.dot_number, "01"}, {PosSettingParams.window_number, "01"}};
        for (String[] s : settings) {
            SharedPreferencesUtil.saveData(c, s[0], s[1]);
        }
        // loadParams must follow the saves so RunParamsManager reads these values; ComIso8583 is
        // created after it.
        RunParamsManager.loadParams(c);
        RunParamsManager.workKeyValue = OperatorServer.MASTER_KEY;
        iso = new ComIso8583(c);
        for (TLV t : TLVUtil.unPackTLVData(iso.qianDao(Field48Util.qianDao(BcdUtil.stringToBcd("20250526000000"),
                BcdUtil.stringToBcd("00000000000000"))))) {
            signIn.put(t.getTag(), t.getValue());
        }
        // 9FE1 holds the work key encrypted under the master key with 3DES, ECB and no padding;
        // the decrypted key is what later requests' MACs are computed with.
        RunParamsManager.workKey = DESHelper.tripleDesDecrypt(signIn.get(0x9FE1),
                DataConver.hexStringToByte(RunParamsManager.workKeyValue), DESHelper.CipherMode.ECB_NOPADDING, null);
        RunParamsManager.consumeKey = signIn.get(0x9FE5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String refusal(Call call) throws Exception {
        try {
            call.run();
        } catch (ComIso8583Exception e) {
            // The status is hex of ASCII characters, so for example a status of 3535 comes back as
            // 55.
            return new String(DataConver.hexStringToByte(e.getStatus()), StandardCharsets.US_ASCII);
        }
        // Reached only when the call returned normally; the return after fail exists only for the
        // compiler.
        fail("no refusal");
        return null;
    }

    private void login(String password) throws Exception {
        iso.managerQiandao(Field48Util.managerQiandao(OperatorServer.OPERATOR, password, 0));
    }

    @Test
    public void signInIssuesKeysAndOperatorLoginChecksPasswordAndMac() throws Exception {
        // The consume key from 9FE5, unwrapped with the work key, must equal the key CardCrypto
        // uses on the card side.
        assertArrayEquals(CardCrypto.CONSUME_KEY, ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey));
        assertNotNull(iso.managerQiandao(Field48Util.managerQiandao(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD, 0)).getKey_work());
        assertEquals(Terminal.ISSUER_CODE, RunParamsManager.cardCode);
        // A wrong password is refused with 55, and so is a change request with a wrong old
        // password; the correct change then lets 777777 log in.
        assertEquals("55", refusal(() -> login("654321")));
        assertEquals("55", refusal(() -> iso.managerModifyPassword(Field48Util.managerModifyPassword(OperatorServer.OPERATOR, "654321", "777777"))));
        iso.managerModifyPassword(Field48Util.managerModifyPassword(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD, "777777"));
        login("777777");
        // Replacing the work key makes the request's MAC mismatch, which the server refuses with
        // A0.
        RunParamsManager.workKey = new byte[8];
        assertEquals("A0", refusal(() -> iso.runParaFromServer()));
        // An unknown terminal number is refused with 97, even for qianDao.
        RunParamsManager.terminal_number = "99999999";
        assertEquals("97", refusal(() -> iso.qianDao(Field48Util.qianDao(new byte[7], new byte[7]))));
    }

    /** A load request as the recharge screen sends it; the test plays the card's part (MAC1) with the shared card keys. */
    private byte[] loadRequest(int amount, byte[][] card) {
        // The 71-byte buffer is laid out by offset: serial 4..11, random 12..15, atc 16..17, MAC1
        // 26..29, balance 31..34 (0x03E8 = 1000), amount 35..38, card[1] 40..45, card[2] 46..52;
        // every other byte stays 0.
        byte[] b = new byte[71];
        byte[] serial = card[0], random = {1, 2, 3, 4}, atc = {0, 5}, balance = {0, 0, 0x03, (byte) 0xE8}, amount4 = BcdUtil.intToByteArray(amount);
        System.arraycopy(serial, 0, b, 4, 8);
        System.arraycopy(random, 0, b, 12, 4);
        System.arraycopy(atc, 0, b, 16, 2);
        // MAC1 covers the same serial, random, atc, balance and amount that are written into the
        // buffer, so the server can check it against them.
        System.arraycopy(CardCrypto.loadMac1(serial, random, atc, balance, amount4, card[1]), 0, b, 26, 4);
        System.arraycopy(balance, 0, b, 31, 4);
        System.arraycopy(amount4, 0, b, 35, 4);
        System.arraycopy(card[1], 0, b, 40, 6);
        System.arraycopy(card[2], 0, b, 46, 7);
        // The card serial goes in as lowercase hex text.
        return Field48Util.getMac2(CardCrypto.hex(serial).toLowerCase().getBytes(), BcdUtil.intToBcd(1, 4), OperatorServer.OPERATOR.getBytes(),
                BcdUtil.intToBcd(1, 3), "3100".getBytes(), BcdUtil.intToBcd(amount, 4), b, new byte[]{1}, card[1], new byte[4], new byte[1], new byte[1]);
    }

    /**
     * Builds a batchDelivery record for serial with the given transaction type, putting amount in
     * both amount fields; most optional fields are null.
     */
    private byte[] sale(String serial, String type, int amount, String card) {
        return Field48Util.batchDelivery("0", serial, "100000000000001", "0000000101", "0000000007", OperatorServer.TERMINAL_1,
                null, null, "000001", null, card, null, null, null, null, null, null, null, null, "" + amount, "" + amount,
                "20250601120000", type, "04", "0002", "0004", "00",
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, BcdUtil.intToBcd(1, 2), BcdUtil.intToBcd(0, 1), null, null, null, null, "\n");
    }

    @Test
    public void loadsWithinLimitsAndSettlementComparesTotals() throws Exception {
        login(OperatorServer.OPERATOR_PASSWORD);
        // The server reports 50000 as rechargeMoneyOnly; the 60000 load below exceeds it and is
        // refused with 61.
        assertEquals(50000, iso.runParaFromServer().rechargeMoneyOnly);
        byte[][] card = {CardCrypto.hex("3100000000000009"), CardCrypto.hex("000000000001"), BcdUtil.stringToBcd("20250601120000")};
        byte[] mac2 = iso.getMac2(loadRequest(2000, card), 0).mac2;
        // The MAC2 the server returns must match what CardCrypto computes from the same inputs.
        assertArrayEquals(CardCrypto.loadMac2(card[0], new byte[]{1, 2, 3, 4}, new byte[]{0, 5}, BcdUtil.intToByteArray(2000), card[1], card[2]), mac2);
        iso.sureRecharge(Field48Util.sureRehcrge("3100000000000009".getBytes(), new byte[4], (byte) 0, card[2], BcdUtil.intToBcd(2000, 4),
                "3100".getBytes(), BcdUtil.intToBcd(1, 4), BcdUtil.intToBcd(1, 3), OperatorServer.OPERATOR.getBytes(), new byte[4], null, BcdUtil.intToBcd(3000, 4)));
        assertEquals("61", refusal(() -> iso.getMac2(loadRequest(60000, card), 0)));
        iso.batchDelivery(sale("00000001", "26", 500, null));
        // Sending the same serial again leaves the server's sales at one of 500.
        iso.batchDelivery(sale("00000001", "26", 500, null)); // a re-upload is not counted twice
        // The first settlement claims 2 sales for 1000 while the server counted 1 for 500, so it
        // returns false; the second, with 1 and 500, is accepted.
        assertFalse(iso.posJieSuan(Field48Util.settle(OperatorServer.OPERATOR.getBytes(), BcdUtil.intToBcd(1, 3), BcdUtil.intToBcd(1, 4),
                BcdUtil.intToBcd(2000, 4), 1, BcdUtil.intToBcd(2, 4), BcdUtil.intToBcd(1000, 4), 1, 2)));
        assertTrue(iso.posJieSuan(Field48Util.settle(OperatorServer.OPERATOR.getBytes(), BcdUtil.intToBcd(1, 3), BcdUtil.intToBcd(1, 4),
                BcdUtil.intToBcd(2000, 4), 2, BcdUtil.intToBcd(1, 4), BcdUtil.intToBcd(500, 4))));
    }

    /**
     * Types from 1005 up are serialised through EdgeComputAdapter and lower types by plain Gson;
     * the string comparison orders four-digit codes numerically, and the reply is read as UTF-8.
     */
    private String edge(EdgeComput.object o, String type) throws Exception {
        EdgeComput e = new EdgeComput();
        e.setMessageType(type);
        e.setObject(o);
        GsonBuilder gson = new GsonBuilder(); // the sign and payment screens write through EdgeComputAdapter, the others plainly
        String json = (type.compareTo("1005") >= 0 ? gson.registerTypeAdapter(EdgeComput.class, new EdgeComputAdapter()) : gson).create().toJson(e);
        return new String(iso.edgeComputRequest(StringUtils.stringToByteArray(json)), StandardCharsets.UTF_8);
    }

    @Test
    public void filesEdgeMessagesAndTicketCheckAreComputed() throws Exception {
        byte[] lines = iso.downloadFile(Field48Util.lineVersion(new byte[7], new byte[7], BcdUtil.intToBcd(1, 4), BcdUtil.intToBcd(1, 2)));
        // Bytes 2..6 of the lines file, read as BCD, give 0000000102, the line the station
        // download below asks for.
        assertEquals("0000000102", BcdUtil.bytesToBcdString(java.util.Arrays.copyOfRange(lines, 2, 7)));
        assertEquals("Wrong password", TLVUtil.unPackTLVFileData(iso.downloadFile(Field48Util.msgVersion(new byte[7], new byte[7],
                BcdUtil.intToBcd(0, 4), BcdUtil.intToBcd(50, 2)))).get(6).getMsg());
        // The station file's size is BCD at bytes 103..106 of 9FE0, and subpackageDownload is
        // passed that size.
        int size = BcdUtil.bcdToInt(java.util.Arrays.copyOfRange(signIn.get(0x9FE0), 103, 107));
        String stations = new String(iso.subpackageDownload((byte) 8, size, "00000000000000", "20250101000000",
                Field63Helper.makeField63("0000000102")), StandardCharsets.UTF_8);
        assertTrue(stations.contains("Station_Up_0=11350,2230,Harbour"));

        EdgeComput.object sign = new EdgeComput.object();
        sign.setVerCardSign(new VerCardSign(OperatorServer.OPERATOR, "20250601120000", OperatorServer.EMPLOYEE_CARD, "01020304", "000001", "00"));
        assertTrue(edge(sign, "1005").contains("\"pricelist\":\"500;1000;1500\""));
        EdgeComput.object pay = new EdgeComput.object();
        pay.setPayCode(new PayCode("250601120000100000", OperatorServer.TERMINAL_1, 500, "1", OperatorServer.OPERATOR, "000001", "00", "T1"));
        // An unpaid QR order answers code 01; once server.payQr marks it paid, the same request
        // answers 00.
        assertTrue(edge(pay, "1006").contains("\"code\":\"01\""));
        assertTrue(server.payQr("250601120000100000"));
        assertTrue(edge(pay, "1006").contains("\"code\":\"00\""));

        login(OperatorServer.OPERATOR_PASSWORD);
        // A QR-type sale of 700 is uploaded with its QR data, creating the order that checkOrder
        // looks up.
        iso.batchDelivery(sale("00000002", "27", 700, null), "QRDATA".getBytes(StandardCharsets.US_ASCII));
        byte[] query = Field48Util.queryOrder(BcdUtil.stringToBcd("0000000101"), BcdUtil.stringToBcd(OperatorServer.TERMINAL_1), new byte[3],
                BcdUtil.stringToBcd("000002"), BcdUtil.intToBcd(1, 3));
        List<TLV> first = TLVUtil.unPackTLVData(iso.checkOrder(query));
        // The first check answers 0 in the first tag and 700 in the seventh; a repeat check of the
        // same order answers 1 in the first tag.
        assertEquals(0, BcdUtil.bcdToInt(first.get(0).getValue()));
        assertEquals(700, BcdUtil.bcdToInt(first.get(6).getValue()));
        assertEquals(1, BcdUtil.bcdToInt(TLVUtil.unPackTLVData(iso.checkOrder(query)).get(0).getValue()));
    }
}
