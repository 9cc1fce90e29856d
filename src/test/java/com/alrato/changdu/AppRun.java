package com.alrato.changdu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import standin.card.Terminal;
import standin.server.OperatorServer;

/**
 * Test helper: one run of the app against the stand-in server, set up as a deployment is (work
 * key, permissions granted), with the steps a user takes from launch to the menu.
 */
public class AppRun extends Screens {
    public final OperatorServer server = new OperatorServer();
    public final Application app = RuntimeEnvironment.getApplication();
    public final int port;

    public AppRun() {
        try {
            port = server.start(0);
            // the database helper is a process-wide singleton: each test gets its own database
            Field f = MyDataBaseHelper.class.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RunParamsManager.workKeyValue = OperatorServer.MASTER_KEY;
        RunParamsManager.menuStatus = "";
        Terminal.removeCard();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The terminal parameters as the settings screen stores them. */
    public AppRun settings(String terminal) {
        String[][] values = {{"merchant_number", "123456789012345"}, {"terminal_number", terminal},
                {"dot_number", "00000001"}, {"window_number", "00000001"}, {"ip", "127.0.0.1"}, {"port", "" + port}};
        for (String[] v : values) {
            SharedPreferencesUtil.saveData(app, v[0], v[1]);
        }
        return this;
    }

    public AppRun start(Class<?> screen) {
        launch(new Intent(app, screen));
        settle();
        return this;
    }

    /** Launch with the settings made: the device signs in and the login screen opens. */
    public AppRun signIn() {
        return signIn(OperatorServer.TERMINAL_1);
    }

    public AppRun signIn(String terminal) {
        settings(terminal).start(WelcomeActivity.class);
        assertTrue(waitUntil(() -> on(UserLoginActivity.class), 20000));
        return this;
    }

    /** Types account and password on the login screen and waits for the answer (a toast). */
    public AppRun login(String account, String password) {
        type(R.id.user_login_et_account, account);
        type(R.id.user_login_et_password, password);
        ShadowToast.reset();
        tap(R.id.user_login_bt_login);
        assertTrue(waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
        return this;
    }

    /** The employee card read and signed: after the 3 s pause the menu opens. */
    public AppRun signEmployee() {
        Terminal.placeCpu(OperatorServer.EMPLOYEE_CARD, 0);
        assertTrue(waitUntil(() -> top().findViewById(R.id.btnConfirm).isShown(), 20000));
        tap(R.id.btnConfirm);
        assertTrue(waitUntil(() -> text(R.id.tvResult).length() > 0, 20000));
        Terminal.removeCard();
        pass(Duration.ofSeconds(3));
        return this;
    }

    public AppRun toMenu() {
        signIn().login(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD).signEmployee();
        assertTrue(on(MenuActivity.class));
        return this;
    }

    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    public void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    public void tap(int id) {
        top().findViewById(id).performClick();
        settle();
    }

    /** Types into the input dialog now showing and presses its confirm button. */
    public void enter(String text) {
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    public static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public void stop() {
        Terminal.removeCard();
        closeScreens();
        server.stop();
        try {
            Thread.sleep(1100); // a closed screen's thread waiting for the card to go polls each second, then cancels the reader's search
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
