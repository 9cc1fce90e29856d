/*
 * Stand-in for the Z90 SDK's system device (com.fentavel.sdk.Sys): power and SDK initialisation of the
 * simulated terminal; every call succeeds (0).
 */
package com.fentavel.sdk;

import android.util.Log;

public class Sys {

    private boolean poweredOn = true;
    private boolean showLog;

    /** Firmware version into ver[0]; 0 while powered on. */
    public int getFirmwareVer(String[] ver) {
        if (ver != null && ver.length > 0) {
            ver[0] = "standin-1.0";
        }
        return poweredOn ? 0 : -1;
    }

    public int sysPowerOn() {
        poweredOn = true;
        return 0;
    }

    public int sdkInit() {
        if (showLog) {
            Log.d("Sys", "sdkInit");
        }
        return poweredOn ? 0 : -1;
    }

    public void showLog(boolean show) {
        showLog = show;
    }
}
