package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrato.numberkeyboard.widget.VirtualKeyboardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.card.CpuCard;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** Api.version 7: a recharge from the old menu's recharge tile, then Back twice on the menu settles with the server. */
@RunWith(RobolectricTestRunner.class)
public class MenuOldActivityTest {
    private final SignedIn session = new SignedIn();

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void settlementAfterARechargePrintsAndLeaves() throws Exception {
        MenuOldActivity menu = Robolectric.buildActivity(MenuOldActivity.class, session.login(7)).setup().get();
        ((ViewGroup) menu.findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        MainNewActivity recharge = SignedIn.open(menu, MainNewActivity.class);
        SignedIn.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // limits from the server
        VirtualKeyboardView keypad = recharge.findViewById(R.id.virtualKeyboardView);
        for (String digit : new String[]{"2", "0"}) {
            for (int i = 0; i < 11; i++) {
                if (digit.equals(keypad.getValueList().get(i).get("name"))) {
                    keypad.getGridView().performItemClick(keypad.getGridView().getChildAt(i), i, i);
                }
            }
        }
        CpuCard card = Terminal.placeCpu("3100000000000888", 500);
        recharge.recharge(null);
        SignedIn.await(() -> Terminal.receipts().contains("3100000000000888")); // the recharge receipt
        assertEquals(2500, card.balance());
        assertEquals(2000, session.server.unsettledLoads(OperatorServer.TERMINAL_1));
        recharge.finish(); // the recharge screen closes without settling (its own Back settles)
        SignedIn.destroy(recharge);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        SignedIn.await(() -> Terminal.receipts().contains(menu.getString(R.string.recharge_number_lem)));
        assertEquals(0, session.server.unsettledLoads(OperatorServer.TERMINAL_1));
        assertTrue(Terminal.receipts(), Terminal.receipts().contains(menu.getString(R.string.recharge_number_lem) + "1"));
        String message = menu.getString(R.string.settlement_success_one) + "\n" + menu.getString(R.string.exit);
        AlertDialog done = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (text != null && message.equals(text.getText().toString())) {
                done = (AlertDialog) d;
            }
        }
        assertNotNull(done);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.await(menu::isFinishing);
        assertTrue(menu.isFinishing());
    }
}
