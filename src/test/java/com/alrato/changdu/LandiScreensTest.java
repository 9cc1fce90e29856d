/*
 * Tests the recharge cancel, card record and balance screens, opening each activity directly after
 * AppRun has taken the app to the menu. Loads and purchases are played against a CpuCard with raw
 * APDUs. load follows the recharge flow: it gets MAC2 from the server through ComIso8583, credits
 * the card, confirms the load and writes a RechargeRecord to the app's database. purchase plays
 * the validator's debit using a key that CardCrypto derives from the card. The screens then read
 * the card placed at Terminal and the stored records, while await drains the main looper until
 * their views show the expected text.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardUtils;
import com.alrato.changdu.utils.HexUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import person.hbl.ormlitelibrary.utils.DaoUtils;
import standin.card.CardCrypto;
import standin.card.CpuCard;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** The Landi terminal's cancel, card record and balance screens, each opened directly, with the simulated card and server. */
@RunWith(RobolectricTestRunner.class)
public class LandiScreensTest {

    /**
     * The terminal number sent in the credit and purchase commands and stored as the record's
     * PSAM.
     */
    private static final byte[] TERMINAL = HexUtil.hexStringToBytes("000000000001");
    private final AppRun run = new AppRun();
    /**
     * Created for each test from the running app; load uses it for the MAC2 request and for the
     * load confirmation.
     */
    private ComIso8583 iso;

    /** The terminal signed in and the operator logged in, as the launch screens leave it. */
    @Before
    public void setUp() {
        run.toMenu();
        iso = new ComIso8583(run.app);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    private static byte[] apdu(CpuCard card, byte[] cmd) {
        byte[] r = card.transmit(cmd);
        // Every card response must end in the status bytes 9000; the helper asserts this and
        // returns only the data before them.
        assertEquals("9000", HexUtil.bytesToHexString(Arrays.copyOfRange(r, r.length - 2, r.length)));
        return Arrays.copyOf(r, r.length - 2);
    }

    /** A load made as the recharge screen makes it: card init, MAC2 from the server, credit, confirmation, record. */
    private void load(CpuCard card, int amount) throws Exception {
        // The card number is the hex of the card serial; the fixed date goes into both the credit
        // and the record, as 7-byte BCD for the card.
        String cardNo = HexUtil.bytesToHexString(card.serial()), date = "20250601120000";
        byte[] date7 = BcdUtil.stringToBcd(date), amount4 = BcdUtil.intToByteArray(amount);
        // The balance before the load feeds the confirmation's new balance and the record; the
        // shared RunParamsManager.count is incremented first so that each load carries a new
        // count.
        int before = card.balance(), count = ++RunParamsManager.count;
        apdu(card, HexUtil.hexStringToBytes("00A40000023F01"));
        // The init response is sliced at fixed offsets, bytes 0-4, 4-6, 8-12 and 12-16, to build
        // the 9F28 data that goes into the MAC2 request.
        byte[] init = apdu(card, CardUtils.CREDIT_FOR_INIT(TERMINAL, amount4));
        byte[] f48 = Field48Util.getMac2(cardNo.getBytes(), BcdUtil.intToBcd(count, 4), OperatorServer.OPERATOR.getBytes(),
                BcdUtil.intToBcd(RunParamsManager.center_count, 3), CpuCard.CARD_ID.getBytes(), BcdUtil.intToBcd(amount, 4),
                CardUtils.GET_FOR_9F28(card.serial(), Arrays.copyOfRange(init, 8, 12), Arrays.copyOfRange(init, 4, 6), new byte[8],
                        Arrays.copyOfRange(init, 12, 16), Arrays.copyOf(init, 4), amount4, TERMINAL, date7),
                new byte[]{1, 0}, TERMINAL, card.uid(), new byte[1], new byte[1]);
        // The server's MAC2 authorises the credit; the card's reply is kept as the TAC, which both
        // the confirmation and the record carry.
        byte[] tac = apdu(card, CardUtils.CREDIT_FOR_LOAD(date7, iso.getMac2(f48, 0).mac2));
        // The confirmation reports balance before plus amount, e.g. 500 + 1000 = 1500; afterwards
        // the test expects 1000 unsettled on TERMINAL_1.
        iso.sureRecharge(Field48Util.sureRehcrge(cardNo.getBytes(), tac, (byte) 0, date7, BcdUtil.intToBcd(amount, 4),
                CpuCard.CARD_ID.getBytes(), BcdUtil.intToBcd(count, 4), BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                OperatorServer.OPERATOR.getBytes(), card.uid(), null, BcdUtil.intToBcd(before + amount, 4)));
        // This local record is what the cancel screen works from; its fields are filled the way
        // the recharge screen fills them.
        RechargeRecord r = new RechargeRecord();
        r.tranType = "0";
        r.cardNo = cardNo;
        r.beforeBalance = "" + before;
        // Count (8 digits), the literal 4001, amount (8 digits), 24 zeros and 00; for count 1 and
        // amount 1000 this gives 00000001400100001000 followed by 24 zeros and 00.
        r.otherInfo = String.format("%08d4001%08d%024d00", count, amount, 0);
        r.PSAM = HexUtil.bytesToHexString(TERMINAL);
        r.chargeDate = date;
        r.tac = HexUtil.bytesToHexString(tac);
        r.cardTypeName = "Standard";
        new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class).insertData(r);
    }

    /** A purchase the card holds (the bus validator's part, played with the shared card keys). */
    private static void purchase(CpuCard card, int amount) {
        // The first 8 bytes and the next 8 bytes of card file 5, together with the serial, derive
        // the purchase key.
        byte[] date7 = BcdUtil.stringToBcd("20250602080000"), amount4 = BcdUtil.intToByteArray(amount), info = card.file(false, 5);
        apdu(card, HexUtil.hexStringToBytes("00A40000023F01"));
        // Purchase init appends the amount, the terminal number and a trailing byte 15 to a fixed
        // header; bytes 11-15 and 4-6 of its reply go into MAC1.
        byte[] init = apdu(card, BytesUtil.concatArrays(HexUtil.hexStringToBytes("805001020B01"), amount4, TERMINAL, new byte[]{15}));
        byte[] mac1 = CardCrypto.purchaseMac1(CardCrypto.purchaseKey(Arrays.copyOf(info, 8), Arrays.copyOfRange(info, 8, 16),
                card.serial()), Arrays.copyOfRange(init, 11, 15), Arrays.copyOfRange(init, 4, 6), amount4, TERMINAL, date7);
        // The debit carries the date and MAC1; a wrong MAC would make apdu's 9000 check fail.
        apdu(card, BytesUtil.concatArrays(HexUtil.hexStringToBytes("805401000F00000000"), date7, mac1));
    }

    /** Lets the main thread run, as on the device, until the condition holds (10 s at most). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Tests the condition before each idle and sleeps 20 ms between rounds so that background
        // threads can post their results; the assertion fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newestRechargeIsCancelledOffTheCardAndM1CardIsRefused() throws Exception {
        CpuCard card = new CpuCard("3100000000000001", 500);
        // The load leaves the card at 1500 and 1000 unsettled on the server, which are the values
        // the cancel must undo.
        load(card, 1000);
        assertEquals(1000, run.server.unsettledLoads(OperatorServer.TERMINAL_1));
        RechargeCancelActivity a = Robolectric.buildActivity(RechargeCancelActivity.class).setup().get();

        // An M1 card is tried first; the screen refuses it with a toast ending in Code: 09.
        Terminal.placeM1("3100000000000002", 700);
        a.findViewById(R.id.btn_recharge_cancel).performClick();
        String refused = a.getString(R.string.invalid_card) + " Code: 09";
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

        // Then the loaded CPU card is placed, and cancel reverses the load and prints a revocation
        // receipt.
        Terminal.place(card);
        a.findViewById(R.id.btn_recharge_cancel).performClick();
        await(() -> Terminal.receipts().contains(a.getString(R.string.revocation_recharge)));
        // The card is back to 500, and the server's unsettled total for the terminal drops to 0.
        assertEquals(500, card.balance());
        assertEquals(0, run.server.unsettledLoads(OperatorServer.TERMINAL_1));
        String receipt = Terminal.receipts();
        // The receipt shows the card number, the cancelled 10.00 and the remaining 5.00.
        assertTrue(receipt, receipt.contains("3100000000000001") && receipt.contains("10.00") && receipt.contains("5.00"));
        // With its only record cancelled, the screen shows the no-record text.
        assertEquals(a.getString(R.string.revocation_no_record), text(a, R.id.no_data));
    }

    @Test
    public void cardRecordsListTheLoadsAndPurchasesTheCardHolds() throws Exception {
        CpuCard card = new CpuCard("3100000000000003", 500);
        // The card ends with one 10.00 load and one 3.00 purchase: 500 + 1000 - 300 = 1200.
        load(card, 1000);
        purchase(card, 300);
        Terminal.place(card);
        CardRechargeRecordActivity a = Robolectric.buildActivity(CardRechargeRecordActivity.class).setup().get();
        // Moves the main looper's clock 3 s ahead so that delayed posted work runs before polling
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup rows = a.findViewById(R.id.activity_recharge_record_rl);
        // Exactly two rows are expected, with the purchase row listed before the load row.
        await(() -> rows.getChildCount() == 2);
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.beforeBalance)).getText().toString().endsWith(a.getString(R.string.consumption)));
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.managerId)).getText().toString().contains("3.00"));
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.beforeBalance)).getText().toString().endsWith(a.getString(R.string.recharge)));
        assertTrue(((TextView) rows.getChildAt(1).findViewById(R.id.managerId)).getText().toString().contains("10.00"));
    }

    @Test
    public void balanceOfPresentedCardShows() throws Exception {
        Terminal.placeCpu("3100000000000004", 1234);
        QueryBalanceActivity a = Robolectric.buildActivity(QueryBalanceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A balance of 1234 in cents is shown as 12.34.
        await(() -> text(a, R.id.tv_msg).contains("12.34"));
        assertEquals(a.getString(R.string.query_success), text(a, R.id.tv_content));
    }
}
