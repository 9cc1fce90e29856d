/*
 * Checks the api version 8 deployment. Login routes to the inspection menu, which has four tiles;
 * the fourth opens the card check screen with type 1. The options menu's first item opens device
 * binding. Binding downloads the vehicle list into both the autocomplete list and the local
 * database. Confirming a vehicle number saves it to shared preferences under "busNo".
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.core.model.record.BusInfoDownload;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/** Api.version 8: login opens the inspection menu, whose tiles open the check screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuBulgariaActivityTest {
    /**
     * Built inside each test, so tearDown closes whichever deployment that test created.
     */
    private Deployment deployment;

    @After
    public void tearDown() throws Exception {
        deployment.close();
    }

    @Test
    public void loginOpensInspectionMenu() throws Exception {
        deployment = new Deployment(8);
        Intent menu = deployment.login();
        assertEquals(MenuBulgariaActivity.class.getName(), menu.getComponent().getClassName());

        MenuBulgariaActivity activity = deployment.open(MenuBulgariaActivity.class, menu);
        RecyclerView tiles = activity.findViewById(R.id.recyclerview);
        assertEquals(4, tiles.getAdapter().getItemCount());
        tiles.getChildAt(3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckCardActivity.class.getName(), next.getComponent().getClassName());
        // The tile passes the check type as an int extra; a missing extra would read as the
        // default 0 and fail this check.
        assertEquals(1, next.getIntExtra("type", 0));
    }

    @Test
    public void bindingDownloadsAndStoresTheVehicleList() throws Exception {
        deployment = new Deployment(8);
        MenuBulgariaActivity menu = deployment.open(MenuBulgariaActivity.class, deployment.login());
        shadowOf(menu).clickMenuItem(0);
        BindDeviceActivity bind = deployment.open(BindDeviceActivity.class, shadowOf(menu).getNextStartedActivity());
        AutoCompleteTextView busNo = bind.findViewById(R.id.autoCompleteTextView);
        ListAdapter list = busNo.getAdapter();
        // The list fills from a background download, so await polls until it holds three vehicles;
        // the same three must also be in the database.
        Deployment.await(() -> list.getCount() == 3 ? list : null);
        assertEquals("B0000002", list.getItem(1));
        assertEquals(3, new DaoUtils<>(MyDataBaseHelper.getSingleton(), BusInfoDownload.class).getAllData().size());

        busNo.setText("B0000002");
        bind.findViewById(R.id.btnNext).performClick();
        assertEquals("B0000002", SharedPreferencesUtil.obtainData(bind, "busNo", ""));
    }
}
