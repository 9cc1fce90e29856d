/*
 * Tests the launch flow through AppRun: a successful device sign-in, the settings screen a first
 * launch opens, and the administrator password screen after a failed sign-in. throughTheGate
 * starts the app with a terminal number the server rejects, confirms the failure dialog and enters
 * a password on AdminPasswordActivity. The last test uses it twice to show that a password changed
 * in settings is the one the gate then accepts.
 */
package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.alrato.changdu.core.model.record.MsgErrorCode;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import person.hbl.ormlitelibrary.utils.DaoUtils;

/** Launch: device sign-in, the settings screen, the administrator password. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void signInStoresTheMessageFileAndOpensLogin() throws Exception {
        run.signIn();
        assertEquals(run.app.getString(R.string.device_sign_successful), Screens.toast());
        // Sign-in must have stored the message error codes in the database, so that table cannot
        // be empty.
        assertFalse(new DaoUtils<>(MyDataBaseHelper.getSingleton(), MsgErrorCode.class).getAllData().isEmpty());
    }

    @Test
    public void firstLaunchOpensSettingsWhichRefuseABadIp() {
        run.start(WelcomeActivity.class);
        assertTrue(run.on(SettingsActivity.class));
        run.tap(R.id.ip);
        // 300 is outside the 0-255 range of an IPv4 part, so the address is refused: a toast
        // shows, the input dialog stays open and nothing is saved.
        run.enter("300.1.1.1");
        assertEquals(run.app.getString(R.string.invalid_ip_address), Screens.toast());
        assertNotNull(Screens.dialog());
        // The empty default being returned means no ip was stored.
        assertEquals("", SharedPreferencesUtil.obtainData(run.app, "ip", ""));
        run.enter("127.0.0.1");
        assertEquals("127.0.0.1", SharedPreferencesUtil.obtainData(run.app, "ip", ""));
    }

    /** A launch whose sign-in fails, through the administrator password gate to settings. */
    private void throughTheGate(String password) {
        run.settings("99999999").start(WelcomeActivity.class); // a terminal the server does not know
        // The sign-in fails, so a dialog appears; pressing its positive button leads to the
        // password gate.
        assertTrue(run.waitUntil(() -> Screens.dialog() != null, 20000));
        ((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.settle();
        assertTrue(run.on(AdminPasswordActivity.class));
        run.type(R.id.et_input_password, password);
        run.tap(R.id.bt_sure_pwd);
    }

    @Test
    public void failedSignInLeadsThroughTheAdminPasswordToSettingsWhereItIsChanged() {
        // This saved password is what the gate compares against, so 11111111 is a wrong guess.
        SharedPreferencesUtil.saveData(run.app, "password", "12345678");
        throughTheGate("11111111");
        assertEquals(run.app.getString(R.string.pwd_is_error), Screens.toast());
        run.type(R.id.et_input_password, "12345678");
        run.tap(R.id.bt_sure_pwd);
        assertTrue(run.on(SettingsActivity.class));
        assertTrue(run.top().findViewById(R.id.manager_admin_password).isShown());
        run.tap(R.id.manager_admin_password);
        assertTrue(run.on(AdminPasswordActivity.class));
        // A wrong old password is refused with a toast and the screen stays open; the correct one
        // saves 87654321 and returns to settings.
        run.type(R.id.et_old_password, "11111111");
        run.type(R.id.et_new_password, "87654321");
        run.tap(R.id.bt_sure);
        assertEquals(run.app.getString(R.string.old_pwd_error), Screens.toast());
        run.type(R.id.et_old_password, "12345678");
        run.tap(R.id.bt_sure);
        assertTrue(run.on(SettingsActivity.class));
        // Finishing settings and launching again shows that the gate now accepts the new password.
        run.top().finish();
        run.settle();
        throughTheGate("87654321");
        assertTrue(run.on(SettingsActivity.class));
    }
}
