package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Api.version 8: login opens the inspection menu, whose tiles open the check screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuBulgariaActivityTest {
    private Deployment deployment;

    @After
    public void tearDown() {
        deployment.stop();
    }

    @Test
    public void loginOpensInspectionMenu() throws Exception {
        deployment = new Deployment(8);
        Intent menu = deployment.login();
        assertEquals(MenuBulgariaActivity.class.getName(), menu.getComponent().getClassName());

        MenuBulgariaActivity activity = Robolectric.buildActivity(MenuBulgariaActivity.class, menu).setup().get();
        RecyclerView tiles = activity.findViewById(R.id.recyclerview);
        assertEquals(4, tiles.getAdapter().getItemCount());
        tiles.getChildAt(3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckCardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("type", 0));
    }
}
