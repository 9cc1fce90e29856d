package com.alrato.changdu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.ui.StationOldActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Api.version 7: the menu's sell-ticket tile, the line list from the stand-in and the stations of the lines picked. */
@RunWith(RobolectricTestRunner.class)
public class LineRoadListOldActivityTest {
    private final Deployment deployment = new Deployment(7);

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    /** Picks the line at the position on the line list the menu's tile opens; the sale screen its stations open. */
    private StationOldActivity stationsOf(MenuOldActivity menu, int line) {
        ((RecyclerView) menu.findViewById(R.id.recyclerview)).getChildAt(1).performClick();
        LineRoadListOldActivity lines = deployment.open(LineRoadListOldActivity.class, shadowOf(menu).getNextStartedActivity());
        RecyclerView list = lines.findViewById(R.id.recyclerView);
        Deployment.await(() -> list.getChildCount() > 0 ? list : null);
        assertTrue(Screens.shows(lines), Screens.shows(lines).contains("Line 101 | Line 102 | "));
        list.getChildAt(line).performClick();
        lines.findViewById(R.id.btn_line_road_ok).performClick();
        return deployment.open(StationOldActivity.class, Deployment.await(() -> shadowOf(lines).getNextStartedActivity()));
    }

    @Test
    public void lineListThenStationsOfThePickedLines() {
        MenuOldActivity menu = deployment.open(MenuOldActivity.class, deployment.login());
        Activity stations = stationsOf(menu, 1);
        assertTrue(Screens.shows(stations), Screens.shows(stations).contains("Harbour | Old Town | University"));
        stations.findViewById(R.id.toolbar_subtitle).performClick();
        assertTrue(Screens.shows(stations), Screens.shows(stations).contains("University | Old Town | Harbour"));

        // back on the menu, another line: its stations, not an empty list
        stations = stationsOf(menu, 0);
        assertTrue(Screens.shows(stations), Screens.shows(stations).contains("North Gate | Market | Hospital | Library | Stadium | Terminus"));
    }
}
