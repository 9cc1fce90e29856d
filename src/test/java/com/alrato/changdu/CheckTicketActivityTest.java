/*
 * Tests the order-code check under Api.version 1, each test starting from a logged-in Deployment
 * and submitting a code to CheckTicketActivity. The valid case sells a cash ticket, reaches the
 * check screen from the menu and returns the sold order number as a scan result. It then opens the
 * result screen that the check starts. The forged case types an unknown 32-character code and
 * expects an error alert and no next screen. The last case leaves the screen while the query is
 * pending and expects no new dialog.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.utils.Constant;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Api.version 1 (the non-v6 menu's check tile): a sold ticket's order code checked against the host. */
@RunWith(RobolectricTestRunner.class)
public class CheckTicketActivityTest {
    private Deployment deployment;
    private CheckTicketActivity check;

    @Before
    public void setUp() throws Exception {
        deployment = new Deployment(1);
        deployment.login();
    }

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    @Test
    public void soldTicketChecksValidWithItsStationsAndPrice() {
        // A cash sale needs no card at the reader; it returns the 32-hex order number found on the
        // receipt's QR line.
        String order = deployment.sellTicket(false);
        MenuActivity menu = deployment.open(MenuActivity.class, null);
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(3).performClick();
        check = deployment.open(CheckTicketActivity.class, shadowOf(menu).getNextStartedActivity());
        check.findViewById(R.id.iv_check_ticket_qrcode).performClick();
        Intent scan = shadowOf(check).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result carries the order number under "resultQrCode"; from there the check
        // screen queries the host by itself.
        shadowOf(check).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("resultQrCode", order));

        // The result screen's intent only appears once the host has answered, so it is awaited
        // rather than read at once.
        Intent shown = Deployment.await(() -> shadowOf(check).getNextStartedActivity());
        CheckTicketResultActivity result = deployment.open(CheckTicketResultActivity.class, shown);
        assertEquals(order, text(result, R.id.tv_check_ticket_orderNo));
        // Station names and price come from the server's data for the sold ride: first to third
        // station of the first line.
        assertEquals("North Gate", text(result, R.id.tv_check_ticket_start));
        assertEquals("Hospital", text(result, R.id.tv_check_ticket_end));
        assertEquals(Constant.CurrencySymbol + "2.0", text(result, R.id.tv_check_ticket_sum_price));
        assertEquals(result.getString(R.string.check_ticket_success), text(result, R.id.tv_check_ticket_check_status));
    }

    @Test
    public void forgedCodeIsRefused() {
        check = deployment.open(CheckTicketActivity.class, null);
        ((EditText) check.findViewById(R.id.et_check_ticket_qrCode)).setText("0123456789abcdef0123456789abcdef");
        // Remembering the current dialog lets nextAlertTitle skip it and any progress dialog,
        // returning only the new alert's title.
        Dialog before = ShadowDialog.getLatestDialog();
        check.findViewById(R.id.btn_check_ticket_send).performClick();
        assertEquals(check.getString(R.string.check_ticket_error), Deployment.nextAlertTitle(before));
        // A refused code must not start the result screen.
        assertEquals(null, shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void refusalAfterTheScreenIsLeftShowsNoDialog() {
        check = deployment.open(CheckTicketActivity.class, null);
        ((EditText) check.findViewById(R.id.et_check_ticket_qrCode)).setText("0123456789abcdef0123456789abcdef");
        check.findViewById(R.id.btn_check_ticket_send).performClick();
        // Right after the click, the latest dialog is the waiting dialog of the pending query.
        Dialog waiting = ShadowDialog.getLatestDialog();
        check.finish();
        // Waits until the waiting dialog is dismissed, which happens once the refusal has arrived
        // after finish().
        Deployment.await(() -> waiting.isShowing() ? null : waiting);
        // Draining the main looper runs any pending UI work; if the latest dialog is still the
        // waiting one, no error alert was opened for the finished screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(waiting, ShadowDialog.getLatestDialog());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
