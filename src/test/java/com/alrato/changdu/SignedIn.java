package com.alrato.changdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrato.changdu.core.model.PosSettingParams;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.card.Terminal;
import standin.server.OperatorServer;

/**
 * The way a new user reaches the ticket screens: the stand-in server, the terminal settings as the settings screen
 * stores them, the launch screen's device sign-in and the operator's login on UserLoginActivity.
 */
final class SignedIn {
    final OperatorServer server = new OperatorServer();
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Signs in with Api.version as the deployment sets it; returns the intent of the screen the login opens. */
    Intent login(int apiVersion) throws Exception {
        Api.version = apiVersion;
        Application app = RuntimeEnvironment.getApplication();
        String[][] settings = {{PosSettingParams.ip, "127.0.0.1"}, {PosSettingParams.port, "" + server.start(0)},
                {PosSettingParams.merchant_number, "100000000000001"}, {PosSettingParams.terminal_number, OperatorServer.TERMINAL_1},
                {PosSettingParams.dot_number, "01"}, {PosSettingParams.window_number, "01"}};
        for (String[] s : settings) {
            SharedPreferencesUtil.saveData(app, s[0], s[1]);
        }
        RunParamsManager.workKeyValue = OperatorServer.MASTER_KEY;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        UserLoginActivity login = open(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), UserLoginActivity.class);
        ((TextView) login.findViewById(R.id.user_login_et_account)).setText(OperatorServer.OPERATOR);
        ((TextView) login.findViewById(R.id.user_login_et_password)).setText(OperatorServer.OPERATOR_PASSWORD);
        login.findViewById(R.id.user_login_bt_login).performClick();
        return next(login);
    }

    /** Stops the server; the next test's application gets a database of its own (the helper is a static singleton). */
    void close() throws ReflectiveOperationException {
        Terminal.removeCard();
        server.stop();
        Field singleton = MyDataBaseHelper.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Waits up to 10 s for the condition, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 10000);
    }

    static void await(BooleanSupplier done, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity starts (from any thread). */
    static Intent next(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull("no next screen from " + from.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** Opens the next screen the activity starts, which must be the one given. */
    static <T extends Activity> T open(Activity from, Class<T> screen) throws InterruptedException {
        Intent intent = next(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /** Ends a screen opened here as the system ends a finished one. */
    static void destroy(Activity screen) {
        controllers.remove(screen).pause().stop().destroy();
    }

    /** Texts of the rows a list shows. */
    static List<String> rows(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
