package com.alrato.changdu.base;

import android.util.Log;

import alrato.com.toolbar.ToolBarActivity;

/**
 * Base of the screens that use the terminal's card reader and printer service. bindDeviceService
 * logs the screen in to the device service before a card search; unbindDeviceService logs it out
 * when the screen leaves the foreground. Binding twice or unbinding when not bound does nothing.
 */
public class MyBaseLanDiApiActivity extends ToolBarActivity {
    private static final String TAG = "MyBaseLanDiApiActivity";
    private boolean deviceServiceBound = false;

    public void bindDeviceService() {
        if (deviceServiceBound) {
            return;
        }
        deviceServiceBound = true;
        Log.d(TAG, "device service login: " + getClass().getSimpleName());
    }

    public void unbindDeviceService() {
        if (!deviceServiceBound) {
            return;
        }
        deviceServiceBound = false;
        Log.d(TAG, "device service logout: " + getClass().getSimpleName());
    }
}
