/*
 * Exercises the operator settings screens against the test server. A password change is checked by
 * the server, and afterwards only the new password logs in. The manager info screen shows the
 * limits the server was given. The cash ticket price editor stores entered prices in the order
 * they were typed. The first two tests log in first; the price test starts its screen directly.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrato.changdu.core.model.SPHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.server.OperatorServer;

/** The operator's settings: password change, limits, cash ticket prices. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Fills both fields, with 654321 as the new password each time, and clears earlier toasts so
     * the wait below ends only on the reply to this tap.
     */
    private void changePassword(String old) {
        run.type(R.id.et_old_password, old);
        run.type(R.id.et_new_password, "654321");
        ShadowToast.reset();
        run.tap(R.id.bt_sure);
        assertTrue(run.waitUntil(() -> Screens.toast() != null, 20000));
    }

    @Test
    public void passwordChangeIsTakenByTheServer() {
        run.signIn().login(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD).start(SettingsActivity.class);
        run.tap(R.id.manager_modify_password);
        assertTrue(run.on(ManagerModifyPasswordActivity.class));
        changePassword("000000");
        assertEquals("Wrong password", Screens.toast());
        changePassword(OperatorServer.OPERATOR_PASSWORD);
        assertEquals(run.app.getString(R.string.update_pwd_success), Screens.toast());
        // A successful change closes the password screen; the fresh login that follows must use
        // 654321 to reach the employee sign step.
        assertFalse(run.on(ManagerModifyPasswordActivity.class));
        run.start(UserLoginActivity.class).login(OperatorServer.OPERATOR, "654321");
        assertTrue(run.on(EmployeeSignActivity.class));
    }

    @Test
    public void managerInfoShowsTheServersLimits() {
        // Values are in hundredths: 30000 shows as 300.00, 150000 as 1500.00 and 80000 as 800.00;
        // the first value is not checked here.
        run.server.setLimits(1000000, 30000, 150000, 80000);
        run.signIn().login(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD).start(SettingsActivity.class);
        run.tap(R.id.manager_info);
        assertTrue(run.waitUntil(() -> run.text(R.id.rechargeMoneyOnly).length() > 0, 20000));
        assertTrue(run.text(R.id.rechargeMoneyOnly).contains("300.00"));
        assertTrue(run.text(R.id.totalRechargeMoney).contains("1500.00"));
        assertTrue(run.text(R.id.cardMaxBalance).contains("800.00"));
    }

    @Test
    public void cashTicketPricesAreSavedAsTheyAreReadBack() {
        run.start(CashTicketingSettingActivity.class);
        run.tap(R.id.toolbar_subtitle);
        for (String price : new String[]{"5", "10"}) {
            run.tap(R.id.btn_add);
            run.enter(price);
        }
        // Each add tap followed by an entered price appends that price, so two rounds give "5"
        // then "10" in entry order.
        assertEquals(Arrays.asList("5", "10"), SPHelper.getInstance().getCashTicketPrices());
    }
}
