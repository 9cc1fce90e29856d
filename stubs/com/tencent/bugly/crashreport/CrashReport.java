// Stand-in for com.tencent.bugly.crashreport.CrashReport (Tencent Bugly crash reporting):
// there is no remote crash service here, so setting it up only notes the app id in the log.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i(TAG, "crash reporting for app " + appId + (isDebug ? " (debug)" : ""));
    }
}
