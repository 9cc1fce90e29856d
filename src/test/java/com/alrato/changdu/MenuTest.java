/*
 * Checks the menu as the server's menu status shapes it, and the settlement tile. With the
 * terminal whose status switches ticket sale off, the menu shows the five listed screens plus a
 * last settlement tile, and each of the five opens its own screen. Settling with equal totals
 * prints a slip with batch number 000001 and raises the stored center_count to 2. Confirming the
 * result dialog then returns to login.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.card.Terminal;
import standin.server.OperatorServer;

/** The menu: tiles as the server's menu status allows, and settlement. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    private RecyclerView tiles() {
        return run.top().findViewById(R.id.recyclerview);
    }

    @Test
    public void eachTileOpensItsScreenWhenTheServerHidesOne() {
        run.signIn(OperatorServer.TERMINAL_2); // the stand-in's terminal with ticket sale switched off
        run.login(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD).signEmployee();
        Class<?>[] screens = {MainNewActivity.class, SettingsActivity.class, CardRegistrationActivity.class,
                CardRechargeRecordZ90Activity.class, QueryBalanceNewActivity.class};
        // The extra tile is settlement, the last one, which settle() below clicks.
        assertEquals(screens.length + 1, tiles().getChildCount());
        for (int i = 0; i < screens.length; i++) {
            tiles().getChildAt(i).performClick();
            assertEquals(screens[i].getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private void settle() {
        tiles().getChildAt(tiles().getChildCount() - 1).performClick();
        // A progress dialog shows while the server is contacted; the wait ends on the first other
        // dialog, which holds the result.
        assertTrue(run.waitUntil(() -> Screens.dialog() != null && !(Screens.dialog() instanceof ProgressDialog), 20000));
    }

    @Test
    public void settlementWithEqualTotalsPrintsAndReturnsToLogin() {
        run.toMenu();
        settle();
        assertTrue(run.waitUntil(() -> !Terminal.receipts().isEmpty(), 20000));
        assertTrue(Terminal.receipts().contains(run.app.getString(R.string.batch_number_lem) + "000001"));
        // The read falls back to 1 when the key is absent, so 2 means the count was advanced by
        // this settlement.
        assertEquals(2, SharedPreferencesUtil.obtainData(run.app, "center_count", 1));
        ((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        assertTrue(run.on(UserLoginActivity.class));
    }
}
