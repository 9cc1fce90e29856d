/*
 * Receives a broadcast and, when its intent is non-null, sets a static flag and calls back the
 * listener given at construction. Receivers built with the no-argument constructor have no
 * listener, so they only log the event.
 */
package com.alrato.changdu.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    private static boolean isArrived;
    private onEventReceiveListener mListener;

    public AlarmReceiver() {
    }

    public AlarmReceiver(onEventReceiveListener mListener) {
        this.mListener = mListener;
        Log.d("AlarmEvent", "AlarmReceiver init");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            isArrived = true;
            Log.d("AlarmEvent", "receive event");
            //通知回调
            if (mListener != null) {
                Log.d("AlarmEvent", "receive event call back");
                mListener.onEventReceived();
            } else {
                Log.d("AlarmEvent", "receive event call back fail , listener = null");
            }
        }
    }


    /**
     * Callback that onReceive calls once for each non-null broadcast, only when a listener was
     * passed to the constructor.
     */
    public interface onEventReceiveListener {
        /**
         * 定时任务到
         */
        void onEventReceived();
    }
}
