/*
 * Drives recharge work from the menu with a simulated card reader and the test server. It covers
 * recharging CPU and M1 cards, refusing an amount over the single limit, cancelling recharges with
 * the host up or down, and the card record and balance screens. setUp brings each test to the
 * menu. The helpers place a card, store one fixed recharge amount, tap recharge, then wait for the
 * second receipt copy of the wanted kind. Amounts are in hundredths: a balance of 500 prints as
 * 5.00. Tiles are used by position: 0 recharge, 2 the screen with recharge cancel, 4 card records,
 * 5 balance, and the last one settlement.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import person.hbl.ormlitelibrary.utils.DaoUtils;
import standin.card.Card;
import standin.card.CpuCard;
import standin.card.M1Card;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** Recharge, its cancel, card records and balance, from the menu with the simulated card and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
    private final AppRun run = new AppRun();

    @Before
    public void setUp() {
        run.toMenu();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Holds a CPU card (odd last digit) or an M1 card (even) to the reader. */
    private static Card place(String cardNo, int balance) {
        // Character 15 is the last of a sixteen-digit number: 3100000000000001 gives a CPU card
        // and 3100000000000002 an M1 card. Shorter numbers throw.
        Card card = (cardNo.charAt(15) - '0') % 2 == 1 ? new CpuCard(cardNo, balance) : new M1Card(cardNo, balance);
        Terminal.place(card);
        return card;
    }

    private void tile(int position) {
        ((RecyclerView) run.top().findViewById(R.id.recyclerview)).getChildAt(position).performClick();
        run.settle();
    }

    private void back() {
        // Ends the top screen without a Back key event, so that screen's own Back handling does
        // not run.
        run.top().finish();
        run.settle();
    }

    /** The recharge tile with one fixed amount set (as the amount settings store it) and the recharge button tapped. */
    private void recharge(String amount) {
        // Only this one amount is stored; with 10.00 on a balance of 500 the card should end at
        // 1500.
        SPHelper.getInstance().saveRechargeFixedAmount(Collections.singletonList(amount));
        tile(0);
        assertTrue(run.on(MainNewActivity.class));
        // Waits for the limit text, which fills after the screen opens, before the tap.
        assertTrue(run.waitUntil(() -> run.text(R.id.limit_recharge_money).length() > 0, 20000));
        AppRun.find(run.top().findViewById(android.R.id.content), Button.class).performClick();
        run.settle();
    }

    /** The second copy of the receipt of that kind for that card, once printed (late copies of other runs may stand beside it). */
    private String receipt(String cardNo, int kind) {
        // The type line is the trans_type label plus the kind's text, matched with its newline so
        // a longer kind that starts with the same text does not count.
        String type = run.app.getString(R.string.trans_type) + run.app.getString(kind);
        String[] found = new String[1];
        assertTrue(run.waitUntil(() -> {
            // Copies are separated by blank lines. Only copies marked 2/2 for this card and kind
            // count, so the wait ends once the second copy has printed; if several match, the last
            // one found wins.
            for (String copy : Terminal.receipts().split("\n\n")) {
                if (copy.contains("2/2\n") && copy.contains(cardNo) && copy.contains(type + "\n")) {
                    found[0] = copy;
                }
            }
            return found[0] != null;
        }, 30000));
        return found[0];
    }

    /** A receipt line: label and amount as the screens format money. */
    private String line(int label, String amount) {
        // Joins the currency symbol and the yuan string into one format and puts the amount into
        // it, matching how the screens print money.
        return run.app.getString(label) + String.format(Constant.CurrencySymbol + run.app.getString(R.string.yuan), amount);
    }

    /** The old balance, amount and new balance lines of a receipt. */
    private String[] balances(String old, String amount, String now) {
        return new String[]{line(R.string.trans_type_acount, old), line(R.string.trancation_amount, amount), line(R.string.present_balance, now)};
    }

    private static RechargeRecord newestRecord() throws Exception {
        // Sorted by id, highest first, so this is the newest stored record.
        return new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class).getDao().queryBuilder().orderBy("id", false).queryForFirst();
    }

    @Test
    public void cpuCardRecharged() throws Exception {
        CpuCard card = Terminal.placeCpu("3100000000000001", 500);
        recharge("10.00");
        String receipt = receipt("3100000000000001", R.string.cash_recharge);
        assertEquals(1500, card.balance());
        RechargeRecord record = newestRecord();
        assertEquals("3100000000000001", record.cardNo);
        // Type 0 marks a recharge; the cancel test below expects 1 after a revocation.
        assertEquals("0", record.tranType);
        assertEquals(8, record.tac.length());
        for (String s : balances("5.00", "10.00", "15.00")) {
            assertTrue(receipt, receipt.contains(s));
        }
        assertTrue(receipt, receipt.contains(run.app.getString(R.string.verf_code) + record.tac));
    }

    @Test
    public void m1CardRecharged() throws Exception {
        M1Card card = Terminal.placeM1("3100000000000002", 500);
        recharge("10.00");
        String receipt = receipt("3100000000000002", R.string.cash_recharge);
        assertEquals(1500, card.balance());
        RechargeRecord record = newestRecord();
        assertEquals("0", record.tranType);
        assertEquals("00001000", record.otherInfo.substring(12, 20));
        assertTrue(receipt, receipt.contains(line(R.string.present_balance, "15.00"))
                && receipt.contains(run.app.getString(R.string.verf_code) + Integer.parseInt(record.tac)));
        String message = line(R.string.recharge_amount, "10.00") + "\n" + line(R.string.current_amount, "15.00");
        // The result dialog lists the recharged amount and the new balance on two lines.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(message)));
    }

    @Test
    public void amountOverSingleLimitRefused() {
        CpuCard card = Terminal.placeCpu("3100000000000007", 500);
        recharge("600.00");
        // 600.00 is above the 500.00 single limit the screen reports, and the card must keep its
        // 500.
        assertTrue(Screens.shows(run.top()), Screens.shows(run.top()).contains(run.app.getString(R.string.not_recharge_single_limit) + "500.00"));
        assertEquals(500, card.balance());
    }

    @Test
    public void rechargeCancelledOffCpuAndM1CardsAndTheLoadLeftSettled() throws Exception {
        // A 50.00 load that is never cancelled, so settlement later reports one load of 50.00
        // beside the two cancelled ones.
        place("3100000000000011", 500);
        recharge("50.00");
        receipt("3100000000000011", R.string.cash_recharge);
        back();
        // By the parity rule in place(), ...0003 is a CPU card and ...0004 an M1 card, so
        // cancelling is checked on both kinds.
        for (String cardNo : new String[]{"3100000000000003", "3100000000000004"}) {
            Card card = place(cardNo, 500);
            recharge("10.00");
            receipt(cardNo, R.string.cash_recharge);
            back();
            tile(2);
            run.tap(R.id.manager_recharge_cancel);
            assertTrue(run.on(RechargeCancelZ90Activity.class));
            run.tap(R.id.btn_recharge_cancel);
            String receipt = receipt(cardNo, R.string.revocation_recharge);
            // Each cancel returns the card to 500; its receipt reads old 15.00, amount 10.00, new
            // 5.00.
            assertEquals(500, card instanceof CpuCard ? ((CpuCard) card).balance() : ((M1Card) card).balance());
            for (String s : balances("15.00", "10.00", "5.00")) {
                assertTrue(receipt, receipt.contains(s));
            }
            assertEquals("1", newestRecord().tranType);
            // Two Back steps leave the cancel screen and the screen the tile opened, so the next
            // round starts on the menu.
            back();
            back();
        }
        // The host was reachable throughout, so the server is left with no unsettled load.
        tile(((RecyclerView) run.top().findViewById(R.id.recyclerview)).getChildCount() - 1); // settlement: taken at the first attempt
        String slip = run.app.getString(R.string.recharge_number_lem) + "1\n" + line(R.string.recharge_amount_lem, "50.00") + "\n";
        assertTrue(Terminal.receipts(), run.waitUntil(() -> Terminal.receipts().contains(slip), 20000));
        assertEquals(0, run.server.unsettledLoads(OperatorServer.TERMINAL_1));
    }

    @Test
    public void cancelTheHostMissedIsSettledOnTheRetryWithTheTerminalsTotals() throws Exception {
        place("3100000000000009", 500);
        recharge("10.00");
        receipt("3100000000000009", R.string.cash_recharge);
        back();
        // With the host stopped, the cancel is still done on the card and printed, but the host
        // never hears of it.
        run.server.stop(); // the host is unreachable while the load is cancelled
        tile(2);
        run.tap(R.id.manager_recharge_cancel);
        run.tap(R.id.btn_recharge_cancel);
        receipt("3100000000000009", R.string.revocation_recharge);
        back();
        back();
        run.server.start(run.port);
        // 1000 is the cancelled 10.00 load, still counted by the host because it never learned of
        // the cancel.
        assertEquals(1000, run.server.unsettledLoads(OperatorServer.TERMINAL_1)); // the host still counts the load
        tile(((RecyclerView) run.top().findViewById(R.id.recyclerview)).getChildCount() - 1); // settlement: "95", then the retry
        String slip = run.app.getString(R.string.recharge_number_lem) + "0\n"; // the terminal's count, the cancel included
        assertTrue(run.waitUntil(() -> Terminal.receipts().contains(slip), 20000));
        // After the retry with the terminal's totals, the host clears the load too.
        assertEquals(0, run.server.unsettledLoads(OperatorServer.TERMINAL_1));
        assertTrue(run.waitUntil(() -> !(Screens.dialog() instanceof ProgressDialog), 20000)); // printing done: the success dialog
        ((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        assertTrue(run.on(UserLoginActivity.class));
    }

    @Test
    public void cardRecordsListTheLoad() {
        for (String cardNo : new String[]{"3100000000000005", "3100000000000006"}) {
            place(cardNo, 500);
            recharge("10.00");
            receipt(cardNo, R.string.cash_recharge);
            back();
            tile(4);
            // Gives the record screen a second of delayed work before the wait starts checking its
            // text.
            run.pass(Duration.ofSeconds(1));
            // A record row shows the card number, then the recharge type, joined by the " | "
            // separator that Screens.shows puts between texts.
            String load = cardNo + " | " + run.app.getString(R.string.trans_type) + run.app.getString(R.string.recharge);
            assertTrue(run.waitUntil(() -> Screens.shows(run.top()).contains(load + " | ") && Screens.shows(run.top()).contains(line(R.string.trans_amount, "10.00")), 20000));
            back();
        }
    }

    @Test
    public void balanceShown() {
        for (String cardNo : new String[]{"3100000000000007", "3100000000000008"}) {
            // 1234 hundredths must show as 12.34 on the balance screen, for the CPU card and for
            // the M1 card alike.
            place(cardNo, 1234);
            tile(5);
            assertTrue(run.waitUntil(() -> run.text(R.id.tv_msg).contains("12.34"), 20000));
            back();
        }
    }
}
