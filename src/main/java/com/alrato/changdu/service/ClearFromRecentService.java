package com.alrato.changdu.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alrato.changdu.utils.SharedPreferencesUtil;

/**
 * Started at launch; when the user removes the app from the recent tasks it records "is_killed",
 * so that the next login screen signs the operator out.
 */
public class ClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SharedPreferencesUtil.saveData(this, "is_killed", true);
        stopSelf();
    }
}
