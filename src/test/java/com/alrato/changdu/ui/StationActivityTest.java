/*
 * Tests StationActivity's cash, card and QR sales through an AppRun that is signed in and on the
 * menu. The checks cover the server's unsettled total, the BuyTicketRecord rows in the local
 * database, printed receipts and the operator's running totals. Sales finish off the main thread,
 * so tests poll with waitFor, which sleeps and drains the main looper until a condition holds. QR
 * tests decode the code shown in the dialog with ZXing. Failure tests stop the server to check
 * that unsent sales are flagged and sent later.
 */
package com.alrato.changdu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrato.changdu.AppRun;
import com.alrato.changdu.R;
import com.alrato.changdu.SellTicketRecordActivity;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.CRC;
import com.alrato.changdu.utils.ImageDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import person.hbl.ormlitelibrary.utils.DaoUtils;
import standin.card.CpuCard;
import standin.card.Terminal;
import standin.server.OperatorServer;

/** The v6 ticket sale screen against the stand-in server: cash, card, QR paid, QR cancelled, re-upload. */
@RunWith(RobolectricTestRunner.class)
public class StationActivityTest {

    private final AppRun run = new AppRun();
    /**
     * Aliases run's own server and context, so tests can stop and restart the same server on
     * run.port.
     */
    private final OperatorServer server = run.server;
    private final Context c = run.app;
    private DaoUtils<BuyTicketRecord> records;
    /**
     * Set by open and destroyed in tearDown; stays null when a test never opens the screen.
     */
    private ActivityController<StationActivity> screen;

    @Before
    public void setUp() throws Exception {
        run.toMenu(); // signed in; the employee sign stores the 1005 price list (5;10;15)
        // Reads the same BuyTicketRecord table that the screen saves sales into.
        records = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        run.stop();
    }

    /**
     * Opening again replaces screen without destroying the old controller, so a test that reopens
     * must destroy it first.
     */
    private StationActivity open() {
        screen = Robolectric.buildActivity(StationActivity.class).setup();
        return screen.get();
    }

    /** Picks the 10 fare and two tickets, as the operator taps them. */
    private void twoAtTen(StationActivity a) {
        // Position 1 of the price grid is the 10 fare; with the extra ticket the sale is 20.00,
        // which the server records as 2000.
        GridView grid = a.findViewById(R.id.gv_cash_price);
        grid.getAdapter().getView(1, null, grid).performClick();
        a.findViewById(R.id.iv_station_add).performClick();
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, idling the main looper after each sleep so
     * posted UI work runs; the final assert fails if the condition never held.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private List<BuyTicketRecord> saved() throws Exception {
        return records.getAllData();
    }

    @Test
    public void cashSaleIsUploadedSavedAndPrinted() throws Exception {
        StationActivity a = open();
        twoAtTen(a);
        a.findViewById(R.id.btnPayInCash).performClick();

        waitFor(() -> server.unsettledSales(OperatorServer.TERMINAL_1) == 2000 && saved().size() == 1
                && !saved().get(0).isNeedReUpload && Terminal.receipts().contains("Cash"));
        BuyTicketRecord r = saved().get(0);
        assertEquals("26", r.transType);
        // The amount is stored as 8 zero-padded digits in hundredths: 2000 is 20.00.
        assertEquals("00002000", r.transAmount);
        String receipt = Terminal.receipts();
        assertTrue(receipt, receipt.contains("THB 10.0"));
        assertTrue(receipt, receipt.contains(a.getString(R.string.ticket_buy_print_direction) + a.getString(R.string.upstream)));
        // The ticket number is the terminal, six digits, 00, then consume_count with leading
        // zeros; \b stops a longer number from matching.
        assertTrue(receipt, receipt.matches("(?s).*" + a.getString(R.string.ticket_number) + OperatorServer.TERMINAL_1 + "-\\d{6}-00-0*"
                + RunParamsManager.consume_count + "\\b.*"));
        assertEquals(2000, ServerParamsManager.getCurrentTotalConsumeMoney(c, OperatorServer.OPERATOR));
    }

    /** Opens the QR dialog and returns the payload its code shows, read back as a scanner would. */
    private String scanShownQr(StationActivity a) throws Exception {
        a.findViewById(R.id.btnPayInQR).performClick();
        waitFor(ImageDialog::isShowing);
        // Takes the first ImageView holding a bitmap in the latest dialog's view tree and copies
        // its pixels into an ARGB array for ZXing.
        Bitmap bmp = ((BitmapDrawable) findImage(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
    }

    /**
     * Depth-first search that returns null when no ImageView with a BitmapDrawable exists.
     */
    private static ImageView findImage(View v) {
        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView iv = findImage(((ViewGroup) v).getChildAt(i));
            if (iv != null) {
                return iv;
            }
        }
        return null;
    }

    @Test
    public void qrSaleCompletesOnlyOncePaid() throws Exception {
        StationActivity a = open();
        twoAtTen(a);
        String qr = scanShownQr(a);
        // The payload ends with four CRC characters computed over everything before them.
        assertEquals(CRC.calculateCRC(qr.substring(0, qr.length() - 4)), qr.substring(qr.length() - 4));
        // The payload must contain the 20.00 total and TH.
        assertTrue(qr, qr.contains("540520.00") && qr.contains("5802TH"));
        // Captures the 18-digit reference between 0218 and the terminal field; payQr needs it to
        // mark the order paid.
        Matcher ref1 = Pattern.compile("0218(\\d{18})0308" + OperatorServer.TERMINAL_1).matcher(qr);
        assertTrue(qr, ref1.find());

        // 2.5 seconds of polling while unpaid must sell nothing and leave the dialog open.
        Thread.sleep(2500); // polled while unpaid: nothing is sold
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.unsettledSales(OperatorServer.TERMINAL_1));
        assertTrue(ImageDialog.isShowing());

        assertTrue(server.payQr(ref1.group(1)));
        waitFor(() -> server.unsettledSales(OperatorServer.TERMINAL_1) == 2000 && saved().size() == 1
                && Terminal.receipts().contains(a.getString(R.string.qr_pay)));
        assertEquals("27", saved().get(0).transType);
        assertEquals(qr, saved().get(0).qrCodeData);
        assertFalse(ImageDialog.isShowing());
        assertEquals(2000, ServerParamsManager.getCurrentTotalConsumeQR(c, OperatorServer.OPERATOR));
        // the sale records count it
        SellTicketRecordActivity list = Robolectric.buildActivity(SellTicketRecordActivity.class).setup().get();
        // Idles so the list's loading reaches the count field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) list.findViewById(R.id.tv_ticket_record_num)).getText().toString());
        list.finish();
    }

    @Test
    public void cancelledQrSaleSellsNothingAndFreesTheScreen() throws Exception {
        StationActivity a = open();
        scanShownQr(a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens a confirmation dialog, and confirming with btn_determine must
        // end in the cancel_order toast.
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btn_determine).performClick();
        waitFor(() -> a.getString(R.string.cancel_order).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ImageDialog.isShowing());
        assertTrue(saved().isEmpty());

        // 500 matches the 5 entry of the price list, showing the screen sells again after the
        // cancel.
        a.findViewById(R.id.btnPayInCash).performClick();
        waitFor(() -> server.unsettledSales(OperatorServer.TERMINAL_1) == 500);
    }

    @Test
    public void saleTheServerMissedIsSentWhenTheScreenOpensAgain() throws Exception {
        // With the server down, the cash sale is saved locally with isNeedReUpload set, and the
        // toast reports the failed send.
        server.stop();
        StationActivity a = open();
        a.findViewById(R.id.btnPayInCash).performClick();
        waitFor(() -> a.getString(R.string.ticket_buy_succ_send_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved().get(0).isNeedReUpload);
        // Destroyed here because open below replaces screen without destroying it.
        screen.pause().stop().destroy();

        // Restarted on the same port the settings point at; opening the screen again must send the
        // flagged sale and clear its flag.
        server.start(run.port);
        open();
        waitFor(() -> server.unsettledSales(OperatorServer.TERMINAL_1) == 500 && !saved().get(0).isNeedReUpload);
    }

    @Test
    public void cardSaleAfterACashSaleTakesTheNextSerialNumber() throws Exception {
        StationActivity a = open();
        a.findViewById(R.id.btnPayInCash).performClick();
        waitFor(() -> saved().size() == 1);
        Terminal.placeCpu("3100000000000777", 1000);
        a.findViewById(R.id.btnPayInCard).performClick();
        waitFor(() -> saved().size() == 2);
        // Serial numbers are consecutive across payment kinds.
        assertEquals(Integer.parseInt(saved().get(0).serialNumber) + 1, Integer.parseInt(saved().get(1).serialNumber));
    }

    @Test
    public void cardSaleTheServerMissedIsKeptForSettlement() throws Exception {
        server.stop();
        StationActivity a = open();
        // With the server down the card is still debited, from 1000 to 500, and the row is kept
        // with jiSuanStatus false.
        CpuCard card = Terminal.placeCpu("3100000000000777", 1000);
        a.findViewById(R.id.btnPayInCard).performClick();
        waitFor(() -> card.balance() == 500 && saved().size() == 1);
        assertFalse(saved().get(0).jiSuanStatus);
    }
}
