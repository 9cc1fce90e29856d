package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.alrato.changdu.ui.StationOldActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    private final SignedIn session = new SignedIn();
    private StationOldActivity screen;

    @Before
    public void setUp() throws Exception {
        MenuOldActivity menu = Robolectric.buildActivity(MenuOldActivity.class, session.login(7)).setup().get();
        ((ViewGroup) menu.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        LineRoadListOldActivity lines = SignedIn.open(menu, LineRoadListOldActivity.class);
        SignedIn.await(() -> ((ViewGroup) lines.findViewById(R.id.recyclerView)).getChildCount() > 0);
        lines.findViewById(R.id.btn_line_road_ok).performClick();
        screen = SignedIn.open(lines, StationOldActivity.class);
        SignedIn.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the fare file is in
        ViewGroup stations = screen.findViewById(R.id.rvStation);
        stations.getChildAt(1).performClick();
        stations.getChildAt(4).performClick();
    }

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void fareBetweenTwoStationsChargedForCash() throws Exception {
        assertEquals("Kz2.5", ((TextView) screen.findViewById(R.id.tv_station_price)).getText().toString());
        screen.findViewById(R.id.btnPayInCash).performClick();
        SignedIn.await(() -> Terminal.receipts().contains("Stadium"));
        assertEquals(250, session.server.unsettledSales(OperatorServer.TERMINAL_1));
        assertTrue(Terminal.receipts(), Terminal.receipts().contains("Market") && Terminal.receipts().contains("2.5"));
    }

    @Test
    public void cardSaleDebitsTheFare() throws Exception {
        CpuCard card = Terminal.placeCpu("3100000000000777", 1000);
        screen.findViewById(R.id.btnPayInCard).performClick();
        SignedIn.await(() -> Terminal.receipts().contains("Stadium"));
        assertEquals(750, card.balance());
        assertTrue(Terminal.receipts(), Terminal.receipts().contains("Market") && Terminal.receipts().contains("2.5"));
    }
}
