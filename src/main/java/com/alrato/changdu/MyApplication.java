/*
 * Sets up app-wide state at launch: preferences, database, run parameters and crash handling are
 * initialized once. Lifecycle callbacks keep a stack of every created, not yet destroyed activity,
 * which the finish and contain helpers scan by type. They also count started activities to track
 * whether the app is in the background. A wake-up broadcast alarm is set for the next local
 * midnight, and a receiver re-arms it each time it fires, then passes the event to the single
 * registered listener. That listener also gets onReLogin from the dialog shown by
 * showReSignDialog.
 */
package com.alrato.changdu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.ui.StationActivity;
import com.alrato.changdu.ui.StationOldActivity;
import com.alrato.changdu.utils.AlarmReceiver;
import com.alrato.changdu.utils.CrashHandler;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

/**
 * class for global variables
 */
public class MyApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate, so getInstance returns null until the Application has been created.
     */
    private static MyApplication myApplication;
    // store activities
    private Stack<Activity> mActivityList = new Stack<>();
    // number of started activities
    private int countActivity = 0;

    /**
     * Changed only by the lifecycle callbacks: set when the started count falls to zero, cleared
     * when it rises back to one.
     */
    private boolean isBackground = false;

    /**
     * Kept so showReSignDialog can skip building a second dialog while this one is still showing.
     */
    private AlertDialog mAlertDialog;
    private AlarmReceiver mAlarmReceiver;
    /**
     * A single slot, so each setEventReceiveListener call replaces the previous listener; while
     * null, alarm events and the dialog button reach no one.
     */
    private onEventReceiveListener mEventReceiveListener;
    /**
     * The most recent alarm PendingIntent, which the receiver cancels before scheduling the next
     * one.
     */
    private PendingIntent pIntent;
    /**
     * The alarm Intent and the receiver's IntentFilter both use this action, so the two must stay
     * equal or the alarm broadcast is not delivered.
     */
    public String EVENT_ACTION_FLAG = "com.alrato.changdu.utils.AlarmReceiver";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context exists before the secondary dex
        // files are loaded.
        MultiDex.install(this);
    }

    //registers global when app is launched
    @Override
    public void onCreate() {
        super.onCreate();
        myApplication = this;
        // Application.onCreate runs before any activity is created, so these singletons are ready
        // before any screen uses them.
        SPHelper.init(this);
        MyDataBaseHelper.init(this);
        RunParamsManager.loadParams(this);
        Log.d("MyApplication", RunParamsManager.printParams());
        CrashHandler.getInstance().init(getApplicationContext());

        // The final true argument turns on the crash reporter's debug mode.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        // Register the global listener for Activity lifecycle
        registerActivityLifecycleCallbacks();
        // Schedules the first midnight alarm; the receiver registered next then re-arms it on
        // every firing.
        registerReLoginEvent();
        registerReLoginEventAction();
    }

    // instance of MyApplication
    public static MyApplication getInstance() {
        return myApplication;
    }

    // determine if current app is running in background
    public boolean isBackground() {
        return isBackground;
    }

    // exit app
    public void exitApp() {
        // Entries are not removed here; each one leaves the stack later, in onActivityDestroyed.
        for (Activity activity : mActivityList) {
            activity.finish();
        }
    }

    public void finishMenuAndTicketOtherActivity() {
        for (Activity activity : mActivityList) {
            // Finishes everything except the menu and station screens, matched with instanceof, so
            // subclasses are also kept.
            if (!(activity instanceof MenuActivity) && !(activity instanceof StationActivity)) {
                activity.finish();
            }
        }
    }

    public void finishMenuOldAndTicketOtherActivity() {
        for (Activity activity : mActivityList) {
            if (!(activity instanceof MenuOldActivity) && !(activity instanceof StationOldActivity)) {
                activity.finish();
            }
        }
    }

    public void finishWelcomeOtherActivity() {
        for (Activity activity : mActivityList) {
            // Leaves only WelcomeActivity instances on the stack.
            if (!(activity instanceof WelcomeActivity)) {
                activity.finish();
            }
        }
    }

    public boolean containUserLoginActivity() {
        for (Activity activity : mActivityList) {
            if (activity instanceof UserLoginActivity) {
                return true;
            }
        }
        return false;
    }

    public boolean containWelcomeActivity() {
        for (Activity activity : mActivityList) {
            if (activity instanceof WelcomeActivity) {
                return true;
            }
        }
        return false;
    }

    // register global Activity lifecycle
    private void registerActivityLifecycleCallbacks() {

        // Created adds and destroyed removes, so the stack holds exactly the activities that exist
        // now, whether or not they are visible.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
                countActivity--;
                // Example: A starts (1), B starts (2), A stops (1), B stops (0), so the app is
                // marked as being in the background.
                if (countActivity <= 0 && !isBackground) {
                    Log.e("MyApplication", "onActivityStarted: 应用进入后台");
                    isBackground = true;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                countActivity++;
                // The count reaches 1 only when coming up from zero, and the isBackground check
                // skips the first launch, when the flag is already false.
                if (countActivity == 1 && isBackground) {
                    Log.e("MyApplication", "onActivityStarted: 应用进入前台");
                    isBackground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivityList.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivityList.add(activity);
            }
        });
    }

    private void registerReLoginEvent() {
        long secs = getSecsToEndOfCurrentDay();
        // If the seconds left come out as zero, 5 is passed instead; for example, at 23:00:00 the
        // count is 3601 (up to 00:00:01).
        registerReLoginEvent((int) (secs <= 0 ? 5 : secs));
    }

    private void registerReLoginEvent(int secs) {
        // The secs argument is only logged; the trigger time below is worked out on its own as the
        // next local midnight.
        Log.d("AlarmEvent", "register after:" + secs);
        try {
            Intent alarmIntent = new Intent(EVENT_ACTION_FLAG);
            // The same action and request code 0 give back the same PendingIntent, so setting an
            // alarm with it replaces any earlier one instead of adding another.
            pIntent = PendingIntent.getBroadcast(getInstance(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // 获取当前时间并设置为明天的午夜时间
            Calendar midnightCalendar = Calendar.getInstance();
            midnightCalendar.set(Calendar.HOUR_OF_DAY, 0);
            midnightCalendar.set(Calendar.MINUTE, 0);
            midnightCalendar.set(Calendar.SECOND, 0);
            midnightCalendar.set(Calendar.MILLISECOND, 0);
            // Example: at 15:30 today this gives 00:00:00.000 tomorrow; adding a day also rolls
            // over into the next month or year.
            midnightCalendar.add(Calendar.DAY_OF_MONTH, 1); // 设为下一天

            // 设置每天午夜00:00:00执行一次的定时任务
            long triggerTime = midnightCalendar.getTimeInMillis();
            // 使用setExactAndAllowWhileIdle确保闹钟可以精确触发
            Log.d("AlarmEvent", "Alarm set for: " + midnightCalendar.getTime());
            // RTC_WAKEUP uses wall-clock time and wakes the device, and this call lets the alarm
            // fire even in idle mode.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    triggerTime, pIntent);

        } catch (Exception e) {
            // On failure the error is only logged, so no alarm is pending until
            // registerReLoginEvent runs again.
            e.printStackTrace();
            Log.d("AlarmEvent", "register fail:" + e.toString());
        }
    }

    private void registerReLoginEventAction() {
        // On each broadcast the current alarm is cancelled and the next midnight is scheduled
        // before the listener is told, which makes the event repeat daily.
        mAlarmReceiver = new AlarmReceiver(new AlarmReceiver.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                Log.d("AlarmEvent", "receive event call back received");
                AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                manager.cancel(pIntent);
                registerReLoginEvent();
                if (mEventReceiveListener != null) {
                    mEventReceiveListener.onEventReceived();
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter(EVENT_ACTION_FLAG);
        // Registered on the Application context, so it lives as long as the process.
        registerReceiver(mAlarmReceiver, intentFilter);
    }

    public void showReSignDialog(Activity activity) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }
        // Building a dialog needs a live window, so finishing or destroyed activities are skipped.
        if (!isActivityEnable(activity)) {
            return;
        }
        // The dialog cannot be cancelled, so only the positive button closes it, and that button
        // forwards onReLogin.
        mAlertDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(activity.getResources().getString(R.string.prompt))
                .setMessage(activity.getResources().getString(R.string.login_again))
                .setCancelable(false)
                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mEventReceiveListener != null) {
                            mEventReceiveListener.onReLogin();
                        }
                    }
                }).show();
    }

    public boolean isActivityEnable(Activity activity) {
        return activity != null && !activity.isDestroyed() && !activity.isFinishing();
    }

    public onEventReceiveListener getEventReceiveListener() {
        return mEventReceiveListener;
    }

    public void setEventReceiveListener(onEventReceiveListener listener) {
        this.mEventReceiveListener = listener;
    }

    public static long getSecsToEndOfCurrentDay() {
        // The target is tomorrow at 00:00:01; the gap in milliseconds is divided by 1000 with
        // truncation and clamped to zero.
        Long end = nextDayFirstDate().getTime();
        Long now = new Date().getTime();
        long secs = (end - now) / 1000;
        return secs > 0 ? secs : 0;
    }

    public static Date nextDayFirstDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, 1);// 今天再加上1天
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Milliseconds are not reset, so the current millisecond carries over: at 02:00:00.500
        // this returns 00:00:01.500 tomorrow.
        calendar.set(Calendar.SECOND, 1);
        return calendar.getTime();
    }

    public interface onEventReceiveListener {
        void onReLogin();

        void onEventReceived();
    }
}
