package com.alrato.changdu;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.ui.StationOldActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.card.Terminal;
import standin.server.OperatorServer;

/**
 * Test helper: a deployment of the app (Api.version, the run's settings pointing at the stand-in server) whose
 * screens a test opens itself, as each is started, and its start as a user goes through it: launch, operator login.
 */
final class Deployment extends AppRun {
    private final List<ActivityController<?>> screens = new ArrayList<>();

    Deployment(int apiVersion) {
        Api.version = apiVersion;
        settings(OperatorServer.TERMINAL_1);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE);
    }

    /** Opens a screen as its intent starts it (null: no extras); close() closes it. */
    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Launches the app, signs the operator in on the login screen and returns the screen that login opens. */
    Intent login() {
        Activity welcome = open(WelcomeActivity.class, null);
        Intent toLogin = await(() -> shadowOf(welcome).getNextStartedActivity());
        UserLoginActivity login = open(UserLoginActivity.class, toLogin);
        ((EditText) login.findViewById(R.id.user_login_et_account)).setText(OperatorServer.OPERATOR);
        ((EditText) login.findViewById(R.id.user_login_et_password)).setText(OperatorServer.OPERATOR_PASSWORD);
        login.findViewById(R.id.user_login_bt_login).performClick();
        return await(() -> shadowOf(login).getNextStartedActivity());
    }

    /**
     * Sells one ticket from the first to the third station of the first line on the line list and sale screens
     * (in cash, or from the card at the reader) and returns the order number its receipt shows.
     */
    String sellTicket(boolean byCard) {
        LineRoadListOldActivity lines = open(LineRoadListOldActivity.class, null);
        RecyclerView lineList = lines.findViewById(R.id.recyclerView);
        await(() -> lineList.getAdapter().getItemCount() > 0 ? lineList : null);
        lines.findViewById(R.id.btn_line_road_ok).performClick();
        StationOldActivity sale = open(StationOldActivity.class, await(() -> shadowOf(lines).getNextStartedActivity()));
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> loading.isShowing() ? null : loading);
        RecyclerView stations = sale.findViewById(R.id.rvStation);
        stations.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stations.getChildAt(2).performClick();
        int printed = Terminal.receipts().length();
        sale.findViewById(byCard ? R.id.btnPayInCard : R.id.btnPayInCash).performClick();
        Matcher order = Pattern.compile("QR code 200x200: ([0-9a-f]{32})").matcher("");
        return await(() -> order.reset(Terminal.receipts().substring(printed)).find() ? order.group(1) : null);
    }

    /** Title of the next message dialog shown after previous (progress dialogs aside). */
    static String nextAlertTitle(Dialog previous) {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != previous && d instanceof AlertDialog && !(d instanceof ProgressDialog)
                    ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
        });
    }

    /** Closes the screens opened, the server and the app's database (its helper is a process-wide singleton). */
    void close() throws Exception {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        Field db = MyDataBaseHelper.class.getDeclaredField("singleton");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((MyDataBaseHelper) db.get(null)).close();
            db.set(null, null);
        }
        stop();
        Api.version = 6;
    }

    /** Runs the main looper, its clock going with the time waited, until what returns non-null (background work runs on real threads). */
    static <T> T await(Supplier<T> what) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
