package com.alrato.changdu;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Api.version 1: the menu's query tile; the query menu's rows open the balance, card, recharge and ticket records. */
@RunWith(RobolectricTestRunner.class)
public class QueryMenuActivityTest {
    private final SignedIn session = new SignedIn();

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    @Test
    public void rowsOpenTheQueries() throws Exception {
        MenuActivity main = Robolectric.buildActivity(MenuActivity.class, session.login(1)).setup().get();
        ((ViewGroup) main.findViewById(R.id.recyclerview)).getChildAt(4).performClick();
        QueryMenuActivity menu = SignedIn.open(main, QueryMenuActivity.class);
        int[] rows = {R.id.ll_query_balance, R.id.ll_query_transaction, R.id.ll_query_recharge, R.id.ll_query_sell};
        Class<?>[] screens = {QueryBalanceNewActivity.class, CardRechargeRecordZ90Activity.class,
                QueryRechargeRecordActivity.class, SellTicketRecordActivity.class};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            Activity query = SignedIn.open(menu, screens[i].asSubclass(Activity.class));
            SignedIn.await(() -> false, 1000);
            assertFalse(screens[i].getSimpleName(), query.isFinishing());
        }
    }
}
