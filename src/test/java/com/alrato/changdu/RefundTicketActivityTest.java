/*
 * Checks ticket refund on api version 1. After one ticket sale, the server holds 200 in unsettled
 * sales. The main menu's third tile opens the revoke screen, and its ticket row opens the refund
 * screen. Sending the sale's order number brings the success alert. The server's unsettled sales
 * then drop to 0, and the terminal's total refund money rises by 200.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.core.model.RunParamsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.OperatorServer;

/** Api.version 1: the menu's revoke tile's ticket refund gives a sold ticket's money back on the host. */
@RunWith(RobolectricTestRunner.class)
public class RefundTicketActivityTest {
    /**
     * Built inside the test; tearDown closes it.
     */
    private Deployment deployment;

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    @Test
    public void soldTicketIsRefunded() throws Exception {
        deployment = new Deployment(1);
        deployment.login();
        String order = deployment.sellTicket(false);
        assertEquals(200, deployment.server.unsettledSales(OperatorServer.TERMINAL_1));
        // Read before the refund, so the check at the end is relative to whatever total was
        // already held.
        int refundedBefore = RunParamsManager.total_refund_money;

        MenuActivity menu = deployment.open(MenuActivity.class, null);
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(2).performClick();
        RevokeActivity revoke = deployment.open(RevokeActivity.class, shadowOf(menu).getNextStartedActivity());
        revoke.findViewById(R.id.ll_revoke_sellTicket).performClick();
        Intent next = shadowOf(revoke).getNextStartedActivity();
        RefundTicketActivity refund = deployment.open(RefundTicketActivity.class, next);
        ((EditText) refund.findViewById(R.id.et_refund_ticket_orderNo)).setText(order);
        // The dialog showing before the send, kept as the reference point for the alert check
        // after it.
        Dialog before = ShadowDialog.getLatestDialog();
        refund.findViewById(R.id.btn_refund_ticket_send).performClick();
        assertEquals(refund.getString(R.string.revocation_succ), Deployment.nextAlertTitle(before));
        assertEquals(0, deployment.server.unsettledSales(OperatorServer.TERMINAL_1));
        assertEquals(refundedBefore + 200, RunParamsManager.total_refund_money);
    }
}
