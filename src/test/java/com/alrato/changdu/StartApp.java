/*
 * Drives the app end to end under Robolectric as a first-session user would, printing a transcript
 * of each screen to standard output. An AppRun holds the application, the local OperatorServer and
 * its port. The test grants every requested permission and starts the launcher activity found
 * through the package manager. It then fills in the settings, logs in twice, presents an employee
 * card, opens each menu tile and settles on the last one. Each step relies on the screen the
 * previous step left on top. print settles first, then writes the top activity's visible content
 * and any toast not already printed.
 */
package com.alrato.changdu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageButton;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.card.Terminal;
import standin.server.OperatorServer;

/**
 * The start (mvn -B test -Dtest=StartApp): runs the stand-in server, does what the host does
 * (grants the permissions the app asks for, launches the manifest's launcher activity) and what a
 * new user does in a first session, printing what each screen shows. The app does its own work.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Holds the application, the server and its port, which every step below uses.
     */
    private final AppRun run = new AppRun();
    /**
     * Toast text seen at the previous print, so an unchanged toast is not printed twice; null
     * until a toast appears.
     */
    private String lastToast;

    @Test
    public void start() throws Exception {
        PackageManager pm = run.app.getPackageManager();
        // Grants exactly the permissions the manifest requests, so the app's permission checks
        // pass.
        shadowOf(run.app).grantPermissions(pm.getPackageInfo(run.app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(run.app.getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category,
        // and sets its class name on the intent.
        main.setClassName(run.app, pm.queryIntentActivities(main, 0).get(0).activityInfo.name);
        System.out.println("stand-in server on 127.0.0.1:" + run.port);
        run.launch(main);
        print();

        say("settings entered");
        // fields and values are parallel arrays: field i is tapped and then receives value i, so
        // the port field gets the port the server was actually started on.
        int[] fields = {R.id.merchant_number, R.id.terminal_number, R.id.dot_number, R.id.window_number, R.id.ip, R.id.port};
        String[] values = {"123456789012345", OperatorServer.TERMINAL_1, "00000001", "00000001", "127.0.0.1", "" + run.port};
        for (int i = 0; i < fields.length; i++) {
            run.tap(fields[i]);
            run.enter(values[i]);
        }
        print();
        Toolbar bar = run.top().findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, taking the navigation arrow to be one of
        // them; leaving settings must bring up UserLoginActivity within 20 seconds.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick(); // the navigation arrow
            }
        }
        run.waitUntil(() -> run.on(UserLoginActivity.class), 20000);
        print();

        // The wrong password comes first so the transcript shows the refusal; the second attempt
        // on the same flow uses OPERATOR_PASSWORD.
        say("log in as " + OperatorServer.OPERATOR + " with a wrong password");
        run.login(OperatorServer.OPERATOR, "999999");
        print();
        say("log in as " + OperatorServer.OPERATOR + " with the right password");
        run.login(OperatorServer.OPERATOR, OperatorServer.OPERATOR_PASSWORD);
        print();

        say("employee card placed on the reader");
        // A CPU card with balance 0 carrying the employee card number; btnConfirm is shown once
        // the screen has read it.
        Terminal.placeCpu(OperatorServer.EMPLOYEE_CARD, 0);
        run.waitUntil(() -> run.top().findViewById(R.id.btnConfirm).isShown(), 20000);
        print();
        say("Confirm");
        run.tap(R.id.btnConfirm);
        run.waitUntil(() -> run.text(R.id.tvResult).length() > 0, 20000);
        print();
        // After the card is removed, three seconds pass before the next print so the screen can
        // move on.
        Terminal.removeCard();
        run.pass(Duration.ofSeconds(3));
        print();

        // count is read once from the children laid out at this moment; every tile but the last is
        // opened and closed, and the last is handled separately below.
        RecyclerView tiles = run.top().findViewById(R.id.recyclerview);
        int count = tiles.getChildCount();
        for (int i = 0; i < count - 1; i++) {
            say("tile " + (i + 1));
            tapTile(i);
            print();
            // Settings gets an extra step: tapping manager_info and waiting for rechargeMoneyOnly
            // to show text, so one more activity is finished from the top before the usual back.
            if (run.on(SettingsActivity.class)) {
                run.tap(R.id.manager_info);
                run.waitUntil(() -> run.text(R.id.rechargeMoneyOnly).length() > 0, 20000);
                print();
                back();
            }
            back();
        }
        say("settlement (last tile)");
        tapTile(count - 1);
        // Waits for a dialog that is not a progress dialog and for a receipt to be printed; the
        // positive button then dismisses that dialog.
        run.waitUntil(() -> Screens.dialog() != null && !(Screens.dialog() instanceof ProgressDialog)
                && !Terminal.receipts().isEmpty(), 20000);
        print();
        System.out.println("-- receipts.txt:\n" + Terminal.receipts());
        ((AlertDialog) Screens.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        print();
        run.stop();
    }

    private void say(String what) {
        System.out.println("-- " + what);
    }

    /**
     * Settles first so pending looper work and screen changes show before the top activity is
     * described.
     */
    private void print() {
        run.settle();
        Activity a = run.top();
        System.out.println("== " + a.getClass().getSimpleName() + ": " + Screens.shows(a));
        String toast = Screens.toast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("   toast: " + toast);
        }
        lastToast = toast;
    }

    /**
     * position indexes the RecyclerView's laid-out children, not adapter positions, so only tiles
     * currently on screen can be reached.
     */
    private void tapTile(int position) {
        ((RecyclerView) run.top().findViewById(R.id.recyclerview)).getChildAt(position).performClick();
        run.settle();
    }

    /**
     * Finishing the top activity takes the place of the back key; settle lets the activity below
     * resume.
     */
    private void back() {
        run.top().finish();
        run.settle();
    }
}
