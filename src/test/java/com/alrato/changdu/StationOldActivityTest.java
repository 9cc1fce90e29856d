/*
 * Tests the Api.version 7 sale flow from MenuOldActivity through LineRoadListOldActivity to
 * StationOldActivity, using a Deployment that bundles the server, login and activity start-up.
 * setUp walks the screens as an operator does. It opens the second menu tile, waits for the line
 * list to fill and confirms the line. It then waits for the fare file's loading dialog to close
 * and picks the 2nd and 5th stations. Each test then pays and checks the price shown, the printed
 * receipt and either the server's unsettled total or the card balance.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.ui.StationOldActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.card.CpuCard;
import standin.card.Terminal;
import standin.server.OperatorServer;

/**
 * Api.version 7: line 101's fare file gives 2.50 from its 2nd to its 5th station (1.00 + 0.50 a stop); a cash sale
 * and a CPU-card sale of that trip.
 */
@RunWith(RobolectricTestRunner.class)
public class StationOldActivityTest {
    /**
     * Deployment for Api.version 7; menu and sale are assigned again in every setUp.
     */
    private final Deployment deployment = new Deployment(7);
    private MenuOldActivity menu;
    private StationOldActivity sale;

    @Before
    public void setUp() {
        // Opens the menu with the intent that deployment.login() returns.
        menu = deployment.open(MenuOldActivity.class, deployment.login());
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        LineRoadListOldActivity lines = deployment.open(LineRoadListOldActivity.class, shadowOf(menu).getNextStartedActivity());
        RecyclerView list = lines.findViewById(R.id.recyclerView);
        // Deployment.await returns once the callable yields non-null, so this polls until the line
        // list has children.
        Deployment.await(() -> list.getChildCount() > 0 ? list : null);
        lines.findViewById(R.id.btn_line_road_ok).performClick();
        // The confirm button starts the sale screen, and its intent is awaited rather than read at
        // once.
        sale = deployment.open(StationOldActivity.class, Deployment.await(() -> shadowOf(lines).getNextStartedActivity()));
        // Taken right after the sale screen opens so it is the download dialog; the station list
        // is used only once that dialog has closed.
        Dialog loading = ShadowDialog.getLatestDialog(); // the fare file's download
        Deployment.await(() -> loading.isShowing() ? null : loading);
        RecyclerView stations = sale.findViewById(R.id.rvStation);
        // Children 1 and 4 are the 2nd and 5th stations: 1.00 plus three stops at 0.50 gives the
        // 2.50 fare.
        stations.getChildAt(1).performClick();
        stations.getChildAt(4).performClick();
    }

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    /** Pays with the button and returns the ticket receipt printed. */
    private String pay(int button) {
        // Receipts accumulate through a test, so only text printed after this offset counts; the
        // wait ends once that text names Stadium.
        int printed = Terminal.receipts().length();
        sale.findViewById(button).performClick();
        return Deployment.await(() -> Terminal.receipts().substring(printed).contains("Stadium") ? Terminal.receipts().substring(printed) : null);
    }

    @Test
    public void fareBetweenTwoStationsChargedForCash() {
        assertEquals("Kz2.5", ((TextView) sale.findViewById(R.id.tv_station_price)).getText().toString());
        String receipt = pay(R.id.btnPayInCash);
        assertTrue(receipt, receipt.contains("Market") && receipt.contains("2.5"));
        // The server keeps amounts in hundredths: 2.50 becomes 250.
        assertEquals(250, deployment.server.unsettledSales(OperatorServer.TERMINAL_1));
    }

    @Test
    public void cardSaleDebitsTheFare() {
        CpuCard card = Terminal.placeCpu("3100000000000777", 1000);
        String receipt = pay(R.id.btnPayInCard);
        assertTrue(receipt, receipt.contains("Market") && receipt.contains("2.5"));
        // 1000 minus the 250 fare leaves 750.
        assertEquals(750, card.balance());
    }

    @Test
    public void saleRecordsListEachSaleWithItsAmountAndKind() {
        // Plus makes two tickets for a 5.00 cash sale; minus returns to one for the 2.50 card
        // sale.
        sale.findViewById(R.id.iv_station_add).performClick(); // 2 tickets
        pay(R.id.btnPayInCash);
        sale.findViewById(R.id.iv_station_sub).performClick(); // 1 ticket
        Terminal.placeCpu("3100000000000777", 1000);
        pay(R.id.btnPayInCard);
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(4).performClick();
        QueryMenuActivity query = deployment.open(QueryMenuActivity.class, shadowOf(menu).getNextStartedActivity());
        query.findViewById(R.id.ll_query_sell).performClick();
        SellTicketRecordActivity list = deployment.open(SellTicketRecordActivity.class, shadowOf(query).getNextStartedActivity());
        // Expected rows are built from the app's string resources, with amounts at two decimals:
        // amount first, then payment kind.
        String cash = sale.getString(R.string.trans_amount) + "5.00 | " + sale.getString(R.string.trans_type) + sale.getString(R.string.pay_in_cash);
        String card = sale.getString(R.string.trans_amount) + "2.50 | " + sale.getString(R.string.trans_type) + sale.getString(R.string.pay_in_card);
        String shown = Deployment.await(() -> Screens.shows(list).contains(card) ? Screens.shows(list) : null);
        // The header counts 2 sales totalling 5.00 + 2.50 = 7.50.
        assertTrue(shown, shown.contains(cash) && shown.contains(" | 2 | 7.50 | ")); // as the header counts them
    }
}
