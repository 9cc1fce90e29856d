package com.alrato.changdu;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.alrato.changdu.ui.StationOldActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Api.version 7: the menu's sell-ticket tile, the line list from the stand-in and the stations of the lines picked. */
@RunWith(RobolectricTestRunner.class)
public class LineRoadListOldActivityTest {
    private final SignedIn session = new SignedIn();

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void lineListThenStationsOfThePickedLine() throws Exception {
        MenuOldActivity menu = Robolectric.buildActivity(MenuOldActivity.class, session.login(7)).setup().get();
        ViewGroup tiles = menu.findViewById(R.id.recyclerview);
        tiles.getChildAt(1).performClick();
        LineRoadListOldActivity lines = SignedIn.open(menu, LineRoadListOldActivity.class);
        ViewGroup list = lines.findViewById(R.id.recyclerView);
        SignedIn.await(() -> list.getChildCount() > 0);
        assertEquals(Arrays.asList("Line 101", "Line 102"), SignedIn.rows(list));

        list.getChildAt(1).performClick();
        lines.findViewById(R.id.btn_line_road_ok).performClick();
        StationOldActivity stations = SignedIn.open(lines, StationOldActivity.class);
        ViewGroup rv = stations.findViewById(R.id.rvStation);
        assertEquals(Arrays.asList("Harbour", "Old Town", "University"), SignedIn.rows(rv));
        stations.findViewById(R.id.toolbar_subtitle).performClick();
        assertEquals(Arrays.asList("University", "Old Town", "Harbour"), SignedIn.rows(rv));

        // back on the menu, another line: its stations, not an empty list
        tiles.getChildAt(1).performClick();
        LineRoadListOldActivity again = SignedIn.open(menu, LineRoadListOldActivity.class);
        ViewGroup list2 = again.findViewById(R.id.recyclerView);
        SignedIn.await(() -> list2.getChildCount() > 0);
        again.findViewById(R.id.btn_line_road_ok).performClick();
        StationOldActivity first = SignedIn.open(again, StationOldActivity.class);
        assertEquals(Arrays.asList("North Gate", "Market", "Hospital", "Library", "Stadium", "Terminus"),
                SignedIn.rows(first.findViewById(R.id.rvStation)));
    }
}
