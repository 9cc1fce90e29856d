package com.alrato.changdu;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.alrato.changdu.ui.StationActivity;
import com.alrato.changdu.utils.Constant;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Api.version 1: the menu's sell-ticket tile, the line list, the stations of line 102 and its fare file's price from
 * the 1st to the 3rd station (1.50 + 0.50 a stop).
 */
@RunWith(RobolectricTestRunner.class)
public class LineRoadListActivityTest {
    private final SignedIn session = new SignedIn();

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void lineListStationsAndFareOfThePickedLine() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, session.login(1)).setup().get();
        ((ViewGroup) menu.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        LineRoadListActivity lines = SignedIn.open(menu, LineRoadListActivity.class);
        ViewGroup list = lines.findViewById(R.id.recyclerView);
        SignedIn.await(() -> list.getChildCount() > 0);
        assertEquals(Arrays.asList("Line 101", "Line 102"), SignedIn.rows(list));

        list.getChildAt(1).performClick();
        lines.findViewById(R.id.btn_line_road_ok).performClick();
        StationActivity screen = SignedIn.open(lines, StationActivity.class);
        SignedIn.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the fare file is in
        ViewGroup rv = screen.findViewById(R.id.rvStation);
        assertEquals(Arrays.asList("Harbour", "Old Town", "University"), SignedIn.rows(rv));
        rv.getChildAt(0).performClick();
        rv.getChildAt(2).performClick();
        assertEquals(Constant.CurrencySymbol + 2.5f, ((TextView) screen.findViewById(R.id.tv_station_price)).getText().toString());
    }
}
