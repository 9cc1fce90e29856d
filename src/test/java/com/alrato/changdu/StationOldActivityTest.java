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
    private final Deployment deployment = new Deployment(7);
    private StationOldActivity sale;

    @Before
    public void setUp() {
        MenuOldActivity menu = deployment.open(MenuOldActivity.class, deployment.login());
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        LineRoadListOldActivity lines = deployment.open(LineRoadListOldActivity.class, shadowOf(menu).getNextStartedActivity());
        RecyclerView list = lines.findViewById(R.id.recyclerView);
        Deployment.await(() -> list.getChildCount() > 0 ? list : null);
        lines.findViewById(R.id.btn_line_road_ok).performClick();
        sale = deployment.open(StationOldActivity.class, Deployment.await(() -> shadowOf(lines).getNextStartedActivity()));
        Dialog loading = ShadowDialog.getLatestDialog(); // the fare file's download
        Deployment.await(() -> loading.isShowing() ? null : loading);
        RecyclerView stations = sale.findViewById(R.id.rvStation);
        stations.getChildAt(1).performClick();
        stations.getChildAt(4).performClick();
    }

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    /** Pays with the button and returns the ticket receipt printed. */
    private String pay(int button) {
        int printed = Terminal.receipts().length();
        sale.findViewById(button).performClick();
        return Deployment.await(() -> Terminal.receipts().contains("Stadium") ? Terminal.receipts().substring(printed) : null);
    }

    @Test
    public void fareBetweenTwoStationsChargedForCash() {
        assertEquals("Kz2.5", ((TextView) sale.findViewById(R.id.tv_station_price)).getText().toString());
        String receipt = pay(R.id.btnPayInCash);
        assertTrue(receipt, receipt.contains("Market") && receipt.contains("2.5"));
        assertEquals(250, deployment.server.unsettledSales(OperatorServer.TERMINAL_1));
    }

    @Test
    public void cardSaleDebitsTheFare() {
        CpuCard card = Terminal.placeCpu("3100000000000777", 1000);
        String receipt = pay(R.id.btnPayInCard);
        assertTrue(receipt, receipt.contains("Market") && receipt.contains("2.5"));
        assertEquals(750, card.balance());
    }
}
