/*
 * Tests ticket sale under Api.version 1, from the menu to the fare shown. After login, the second
 * menu tile opens the line list, and the test picks the second line. It opens the station screen
 * that the OK button starts and waits for the fare file's loading dialog to close. Finally it taps
 * the first and third stations and reads the price.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.ui.StationActivity;
import com.alrato.changdu.utils.Constant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Api.version 1: the menu's sell-ticket tile, the line list, the stations of line 102 and its fare file's price from
 * the 1st to the 3rd station (1.50 + 0.50 a stop).
 */
@RunWith(RobolectricTestRunner.class)
public class LineRoadListActivityTest {
    /**
     * A new Deployment is made for each test instance; tearDown's close() releases its screens,
     * the server and the database.
     */
    private final Deployment deployment = new Deployment(1);

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    @Test
    public void lineListStationsAndFareOfThePickedLine() {
        deployment.login();
        MenuActivity menu = deployment.open(MenuActivity.class, null);
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        LineRoadListActivity lines = deployment.open(LineRoadListActivity.class, shadowOf(menu).getNextStartedActivity());
        RecyclerView list = lines.findViewById(R.id.recyclerView);
        Deployment.await(() -> list.getChildCount() > 0 ? list : null);
        assertTrue(Screens.shows(lines), Screens.shows(lines).contains("Line 101 | Line 102 | "));
        list.getChildAt(1).performClick();
        lines.findViewById(R.id.btn_line_road_ok).performClick();

        StationActivity sale = deployment.open(StationActivity.class, Deployment.await(() -> shadowOf(lines).getNextStartedActivity()));
        Dialog loading = ShadowDialog.getLatestDialog(); // the fare file's download
        Deployment.await(() -> loading.isShowing() ? null : loading);
        assertTrue(Screens.shows(sale), Screens.shows(sale).contains("Harbour | Old Town | University"));
        RecyclerView stations = sale.findViewById(R.id.rvStation);
        stations.getChildAt(0).performClick();
        stations.getChildAt(2).performClick();
        // First to third station is two stops: 1.50 + 2 × 0.50 = 2.50, shown as the float 2.5
        // after the currency symbol.
        assertEquals(Constant.CurrencySymbol + 2.5f, ((TextView) sale.findViewById(R.id.tv_station_price)).getText().toString());
    }
}
