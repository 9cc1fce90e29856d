package com.alrato.changdu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alrato.changdu.core.model.RunParamsManager;

public class AppUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether this is the general (通用) build, which skips the card validity checks. This tree is
     * the Thailand flavour (BuildConfig.FLAVOR "flavorThailand"), so it is not.
     */
    public static boolean isVersionGeneral() {
        return false;
    }

    /**
     * Sets the operator's sign-in state: status 1 (sent when the menu is destroyed or the app was
     * removed from the recent tasks) marks the operator signed out.
     */
    public static void loginByStatus(Context context, int status) {
        RunParamsManager.userIsLogig = status != 1;
    }
}
