/*
 * Checks api version 1's query menu, which the main menu's fifth tile opens. Each of the menu's
 * four rows must start its matching record screen. Each started screen is then opened and must not
 * be finishing right after setup. A second test builds the query menu alone and takes it through
 * its whole lifecycle. Afterwards the application must hold no event receive listener.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Api.version 1: the menu's query tile; the query menu's rows open the balance, card, recharge and ticket records. */
@RunWith(RobolectricTestRunner.class)
public class QueryMenuActivityTest {
    private final Deployment deployment = new Deployment(1);

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    @Test
    public void rowsOpenTheQueries() {
        deployment.login();
        MenuActivity main = deployment.open(MenuActivity.class, null);
        ((RecyclerView) main.findViewById(R.id.recyclerview)).getChildAt(4).performClick();
        QueryMenuActivity menu = deployment.open(QueryMenuActivity.class, shadowOf(main).getNextStartedActivity());
        int[] rows = {R.id.ll_query_balance, R.id.ll_query_transaction, R.id.ll_query_recharge, R.id.ll_query_sell};
        Class<?>[] screens = {QueryBalanceNewActivity.class, CardRechargeRecordZ90Activity.class,
                QueryRechargeRecordActivity.class, SellTicketRecordActivity.class};
        // rows and screens are parallel arrays: row i must start screens[i].
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Activity query = deployment.open(screens[i].asSubclass(Activity.class), next);
            // A screen that finishes during setup fails here, with its class name as the message.
            assertFalse(screens[i].getSimpleName(), query.isFinishing());
        }
    }

    @Test
    public void leftQueryMenuIsNotKeptForReSignEvents() {
        // Create, pause, stop and destroy in turn; once destroyed, the screen must no longer be
        // registered on the application.
        Robolectric.buildActivity(QueryMenuActivity.class).setup().pause().stop().destroy();
        assertNull(MyApplication.getInstance().getEventReceiveListener());
    }
}
