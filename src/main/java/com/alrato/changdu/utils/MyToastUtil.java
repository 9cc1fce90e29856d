/*
 * Shows text through one shared static Toast, reusing it where it can, and wraps the toast's
 * internal handler by reflection so exceptions raised while displaying it are swallowed. The
 * static block looks up the private mTN and mHandler fields once; if that lookup fails, hook's
 * catch hides the resulting error and toasts show unwrapped.
 */
package com.alrato.changdu.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class MyToastUtil {

    private static Field sField_TN;
    private static Field sField_TN_Handler;
    private static String mShowText;
    private static Toast mToast;
    private static boolean mIsKeep=true;

    static {
        try {
            Field field;
            field = Toast.class.getDeclaredField("mTN");
            field.setAccessible(true);
            sField_TN = field;

            field = sField_TN.getType().getDeclaredField("mHandler");
            field.setAccessible(true);
            sField_TN_Handler = field;

        } catch (Exception ignored) {

        }
    }

    /**
     * Replaces the toast's internal handler with a wrapper so exceptions thrown while showing are
     * caught. A handler that is already wrapped is left as it is.
     */
    private static void hook(Toast toast) {
        try {
            Object tn = sField_TN.get(toast);
            Handler preHandler = (Handler) sField_TN_Handler.get(tn);
            if (!(preHandler instanceof SafelyHandlerWarpper)) {
                sField_TN_Handler.set(tn, new SafelyHandlerWarpper(preHandler));
            }
        } catch (Exception e) {

        }
    }

    public static void showToast(Context context, String text) {
        /**
         * 如果 mToast 不等于 null 说明之前创建过Toast，再次弹出时，不需要再创建Toast了，直接复用
         */
        if (mShowText != null && !mShowText.equals(text) && mIsKeep) {
            // With keep mode on and changed text, a new Toast replaces the stored one instead of
            // overwriting the toast on screen; cancel then reaches only the newest.
            mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else if (mToast == null) {
            mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        // Hooked on every show; the instanceof check in hook stops a reused toast from being
        // wrapped twice.
        hook(mToast);
        mToast.show();
        mShowText = text;
    }
    
    public static void showToast(Context context, String text, boolean isKeep) {
    	// The flag is static, so it also governs later calls of the two-argument overload.
    	mIsKeep = isKeep;
    	showToast(context, text);
    }

    public static void cancel() {
        if (mToast != null)
            mToast.cancel();
    }

    /**
     * 用于捕获处理Toast抛出的异常
     */
    public static class SafelyHandlerWarpper extends Handler {

        private Handler impl;

        public SafelyHandlerWarpper(Handler impl) {
            this.impl = impl;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // Handler.dispatchMessage runs the message callback or handleMessage, which
                // forwards to the original handler; any Exception from either is discarded.
                super.dispatchMessage(msg);
            } catch (Exception e) {

            }
        }

        @Override
        public void handleMessage(Message msg) {
            impl.handleMessage(msg);// 需要委托给原Handler执行
        }
    }
}
