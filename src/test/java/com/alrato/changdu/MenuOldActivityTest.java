/*
 * Runs the api version 7 old menu with a simulated card terminal and the test server. The first
 * test recharges a CPU card by 20.00 from the recharge tile, then presses Back twice on the menu.
 * That settles the unsettled load, prints a slip and shows a success dialog, and confirming the
 * dialog finishes the menu. The second test checks that when the server's menu status hides a
 * tile, clicking the next position opens the screen of the tile that follows the hidden one.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.numberkeyboard.widget.VirtualKeyboardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.card.CpuCard;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** Api.version 7: a recharge from the old menu's recharge tile, then Back twice on the menu settles with the server. */
@RunWith(RobolectricTestRunner.class)
public class MenuOldActivityTest {
    private final Deployment deployment = new Deployment(7);

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    @Test
    public void settlementAfterARechargePrintsAndLeaves() {
        MenuOldActivity menu = deployment.open(MenuOldActivity.class, deployment.login());
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        // The recharge screen gets its own controller, which the test destroys below without a
        // Back press, so the screen's own settlement never runs.
        ActivityController<MainNewActivity> screen =
                Robolectric.buildActivity(MainNewActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        Dialog limits = ShadowDialog.getLatestDialog();
        // The limits dialog shows while the screen loads; await returns only once that dialog has
        // closed.
        Deployment.await(() -> limits.isShowing() ? null : limits);
        VirtualKeyboardView keypad = screen.get().findViewById(R.id.virtualKeyboardView);
        for (String digit : new String[]{"2", "0"}) {
            int key = 0;
            // Searches the keypad cells by name instead of assuming a key order; pressing 2 then 0
            // enters the amount 20.
            while (!digit.equals(keypad.getValueList().get(key).get("name"))) {
                key++;
            }
            keypad.getGridView().performItemClick(keypad.getGridView().getChildAt(key), key, key);
        }
        // A balance of 500 is 5.00; after the 20.00 recharge the card holds 2500 and the host
        // counts 2000 as unsettled.
        CpuCard card = Terminal.placeCpu("3100000000000888", 500);
        screen.get().recharge(null);
        Deployment.await(() -> Terminal.receipts().contains("3100000000000888") ? card : null); // the recharge receipt
        assertEquals(2500, card.balance());
        assertEquals(2000, deployment.server.unsettledLoads(OperatorServer.TERMINAL_1));
        screen.pause().stop().destroy(); // the recharge screen closes without settling (its own Back settles)

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two Back presses on the menu start settlement; the slip then reports one recharge, this
        // test's single load.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        String settled = menu.getString(R.string.recharge_number_lem) + "1";
        Deployment.await(() -> Terminal.receipts().contains(settled) ? settled : null);
        assertEquals(0, deployment.server.unsettledLoads(OperatorServer.TERMINAL_1));
        AlertDialog done = null;
        // Looks through every dialog shown for one still showing whose title is the settlement
        // success text; if several match, the last one wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && menu.getString(R.string.settlement_success).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                done = (AlertDialog) d;
            }
        }
        assertEquals(menu.getString(R.string.settlement_success_one) + "\n" + menu.getString(R.string.exit),
                String.valueOf(shadowOf(done).getMessage()));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Deployment.await(() -> menu.isFinishing() ? menu : null);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void tileAfterAHiddenOneOpensItsOwnScreen() {
        deployment.settings(OperatorServer.TERMINAL_2); // its menu status hides ticket sale
        MenuOldActivity menu = deployment.open(MenuOldActivity.class, deployment.login());
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        // With ticket sale hidden, the second visible tile opens the revoke screen, so clicks must
        // map to visible tiles rather than to the full tile list.
        assertEquals(RevokeActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
