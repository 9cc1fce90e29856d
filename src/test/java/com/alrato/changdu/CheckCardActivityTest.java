/*
 * Tests the inspection screens under Api.version 8. setUp signs an operator in through Deployment,
 * sells one ticket paid from the PAID card and saves a bus number. One test presents cards at the
 * reader to CheckCardActivity, then reads the status it shows and the check reports the server
 * received. The other test drives CheckQRCodeTicket through the scanner activities by hand, giving
 * each activity its result, and reads the label/value rows. Every screen is opened via Deployment
 * so that tearDown can close it, the server and the database together.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alrato.changdu.qrcode.QRCodeScanningActivity;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.google.zxing.client.android.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.card.Terminal;

/** Api.version 8: the inspector checks a passenger's card, or the QR code that carries its number, on a bound bus. */
@RunWith(RobolectricTestRunner.class)
public class CheckCardActivityTest {
    /**
     * PAID is the card the setup sells a ticket from; UNPAID is never used in a sale, so the
     * server holds no payment for it.
     */
    private static final String PAID = "3100000000000777", UNPAID = "3100000000000888";
    private Deployment deployment;

    @Before
    public void setUp() throws Exception {
        // The version is set before login so that every screen opened afterwards reads it;
        // Deployment.close() resets it to 6.
        deployment = new Deployment(8);
        deployment.login();
        // The card has to be at the reader while sellTicket pays by card, and is removed
        // afterwards so the check screens start with an empty reader.
        Terminal.placeCpu(PAID, 1000);
        deployment.sellTicket(true);
        Terminal.removeCard();
        // The QR test expects exactly this saved value in its card number row.
        SharedPreferencesUtil.saveData(RuntimeEnvironment.getApplication(), "busNo", "B0000001");
    }

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    @Test
    public void cardThatPaidOnTheBusChecksValidAndAnotherNot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckCardActivity.class).putExtra("type", 0);
        CheckCardActivity check = deployment.open(CheckCardActivity.class, intent);
        View result = check.findViewById(R.id.llCheckStatus);
        TextView status = check.findViewById(R.id.tvCheckStatus);

        Terminal.placeCpu(PAID, 1000);
        // await polls until the lambda returns non-null, so a false visibility test is mapped to
        // null; the result layout turns visible once a card is read.
        Deployment.await(() -> result.getVisibility() == View.VISIBLE ? result : null);
        assertEquals(check.getString(R.string.card_validate_successfully), status.getText().toString());
        Terminal.removeCard();
        // Waiting for GONE after removal ensures the next result belongs to the next card and is
        // not the first card's result still showing.
        Deployment.await(() -> result.getVisibility() == View.GONE ? result : null);

        Terminal.placeCpu(UNPAID, 1000);
        Deployment.await(() -> result.getVisibility() == View.VISIBLE ? result : null);
        assertEquals(check.getString(R.string.card_validate_failed), status.getText().toString());
        // Both checks reach the server in the background; waiting for exactly two reports keeps
        // the regex from running on a partial list.
        Deployment.await(() -> deployment.server.checkReports().size() == 2 ? this : null);
        String reports = deployment.server.checkReports().toString();
        // Each regex needs the card number followed by its status inside the same JSON object,
        // with no closing brace in between: 00 for PAID, 01 for UNPAID.
        assertTrue(reports, reports.matches(".*\"checkCardNo\":\"" + PAID + "\"[^}]*\"checkStatus\":\"00\".*")
                && reports.matches(".*\"checkCardNo\":\"" + UNPAID + "\"[^}]*\"checkStatus\":\"01\".*"));
    }

    @Test
    public void scannedQrCodeOfThePaidCardChecksValid() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckQRCodeTicket.class).putExtra("type", 1);
        CheckQRCodeTicket check = deployment.open(CheckQRCodeTicket.class, intent);
        // Robolectric does not launch started activities, so each intent is taken from the shadow
        // and opened by hand.
        Intent toScan = shadowOf(check).getNextStartedActivity();
        QRCodeScanningActivity scan = deployment.open(QRCodeScanningActivity.class, toScan);
        Intent toCapture = shadowOf(scan).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), toCapture.getComponent().getClassName());
        // The scanner's result is supplied directly: a financial number, an asterisk, then the
        // card number, e.g. FD0001*3100000000000777.
        shadowOf(scan).receiveResult(toCapture, Activity.RESULT_OK, new Intent().putExtra("resultQrCode", "FD0001*" + PAID));
        // Passing the scanner's own result code and intent on to the check screen completes the
        // chain the way the device would.
        shadowOf(check).receiveResult(toScan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

        View rows = check.findViewById(R.id.llResult);
        Deployment.await(() -> rows.getVisibility() == View.VISIBLE ? rows : null);
        // The part before the asterisk appears as the financial number, while the card number row
        // shows the saved busNo rather than the scanned card.
        assertEquals("FD0001", text(check.findViewById(R.id.cusTextViewFinancialNo)));
        assertEquals("B0000001", text(check.findViewById(R.id.cusTextViewCardNo)));
        // startsWith accepts either float formatting of the amount, such as 2.0 or 2.00.
        assertTrue(text(check.findViewById(R.id.cusTextViewAmount)).startsWith("2.0"));
    }

    /** The value (right) text of a label/value row. */
    private static String text(View row) {
        // Each row must be a ViewGroup whose second child is the value TextView; the child at
        // index 0 is the label.
        return ((TextView) ((android.view.ViewGroup) row).getChildAt(1)).getText().toString();
    }
}
