/*
 * Drives the operator login screen against the test server. A wrong password keeps the app on the
 * login screen and shows the server's refusal as a toast. The right password leads through the
 * employee card sign to the menu. Along the way the password must not be stored among the app's
 * preferences, and the server's single cash price comes back as a one-entry price list.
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

import java.util.Collections;

import standin.server.OperatorServer;

/** Operator login and the employee card sign. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersText() {
        run.signIn().login(OperatorServer.OPERATOR, "999999");
        assertEquals("Wrong password", Screens.toast()); // the server's message file text for code 55
        assertTrue(run.on(UserLoginActivity.class));
    }

    @Test
    public void employeeCardSignOpensTheMenuAndKeepsAOnePriceList() {
        // The server's price 1500 is read back below as the single entry "15", one hundredth of
        // the value set here.
        run.server.setCashPrices("1500");
        run.signIn().login(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD);
        assertTrue(run.on(EmployeeSignActivity.class));
        assertFalse(run.app.getSharedPreferences("app_data_sp", 0).getAll().containsValue(OperatorServer.OPERATOR_PASSWORD));
        run.signEmployee();
        assertTrue(run.on(MenuActivity.class));
        assertEquals(Collections.singletonList("15"), SPHelper.getInstance().getCashTicketPrices());
    }
}
