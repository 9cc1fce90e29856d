package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.card.CpuCard;
import standin.card.Terminal;

/** The registration tile of the menu, with a simulated CPU card at the reader and the stand-in server holding orders. */
@RunWith(RobolectricTestRunner.class)
public class CardRegistrationActivityTest {

    private static final String CARD = "3100000000001234";
    private final AppRun run = new AppRun();

    @Before
    public void setUp() {
        run.toMenu();
        ((RecyclerView) run.top().findViewById(R.id.recyclerview)).getChildAt(3).performClick();
        run.settle();
        assertTrue(run.on(CardRegistrationActivity.class));
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** Waits for a result prompt other than the one given and returns its message. */
    private String prompt(Dialog previous) {
        assertTrue(run.waitUntil(() -> Screens.dialog() instanceof AlertDialog && !(Screens.dialog() instanceof ProgressDialog)
                && Screens.dialog() != previous, 20000));
        return ((TextView) Screens.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pendingOrderIsLoadedOnceConfirmedAndPrinted() {
        run.server.addRegistrationOrder(CARD, "ORD0001", 2000, "01");
        CpuCard card = Terminal.placeCpu(CARD, 500);

        String result = prompt(null);
        assertEquals(2500, card.balance());
        assertTrue(result, result.contains("ORD0001") && result.contains("25.00"));
        assertEquals(1, run.server.registrationOrderStatus(CARD));
        String receipt = Terminal.receipts();
        assertTrue(receipt, receipt.contains(CARD) && receipt.contains("ORD0001") && receipt.contains("25.00"));

        // the prompt's button searches again: the same card has no order left
        AlertDialog first = (AlertDialog) Screens.dialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(run.app.getString(R.string.registration_no_order), prompt(first));
        assertEquals(2500, card.balance());

        // the load is in this operator's totals as the server counted it: settlement agrees
        Terminal.removeCard();
        run.top().finish();
        run.settle();
        RecyclerView tiles = run.top().findViewById(R.id.recyclerview);
        tiles.getChildAt(tiles.getChildCount() - 1).performClick();
        assertTrue(run.waitUntil(() -> Terminal.receipts().contains(run.app.getString(R.string.batch_number_lem)), 20000));
    }

    @Test
    public void cardWithoutOrderIsRefused() {
        CpuCard card = Terminal.placeCpu(CARD, 500);
        assertEquals(run.app.getString(R.string.registration_no_order), prompt(null));
        assertEquals(500, card.balance());
        assertTrue(Terminal.receipts().isEmpty());
    }
}
