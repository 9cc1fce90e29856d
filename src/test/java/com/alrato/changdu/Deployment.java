package com.alrato.changdu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alrato.changdu.core.model.PosSettingParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

import standin.card.Terminal;
import standin.server.OperatorServer;

/**
 * Test helper: a deployment of the app (Api.version, terminal settings pointing at the stand-in server, the
 * work key's master key) and its start as a user goes through it: launch screen, operator login.
 */
final class Deployment {
    final OperatorServer server = new OperatorServer();

    Deployment(int apiVersion) throws Exception {
        Api.version = apiVersion;
        Application app = RuntimeEnvironment.getApplication();
        String[][] settings = {{PosSettingParams.ip, "127.0.0.1"}, {PosSettingParams.port, "" + server.start(0)},
                {PosSettingParams.merchant_number, "100000000000001"}, {PosSettingParams.terminal_number, OperatorServer.TERMINAL_1},
                {PosSettingParams.dot_number, "01"}, {PosSettingParams.window_number, "01"}};
        for (String[] s : settings) {
            SharedPreferencesUtil.saveData(app, s[0], s[1]);
        }
        RunParamsManager.workKeyValue = OperatorServer.MASTER_KEY;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
    }

    /** Launches the app, signs the operator in on the login screen and returns the screen that login opens. */
    Intent login() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent toLogin = await(() -> shadowOf(welcome).getNextStartedActivity());
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.user_login_et_account)).setText(OperatorServer.OPERATOR);
        ((EditText) login.findViewById(R.id.user_login_et_password)).setText(OperatorServer.OPERATOR_PASSWORD);
        login.findViewById(R.id.user_login_bt_login).performClick();
        return await(() -> shadowOf(login).getNextStartedActivity());
    }

    void stop() {
        Terminal.removeCard();
        server.stop();
        Api.version = 6;
    }

    /** Runs the main looper until what returns non-null (background work runs on real threads). */
    static <T> T await(Supplier<T> what) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.get();
            if (t != null) {
                return t;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("timed out", null);
        return null;
    }
}
