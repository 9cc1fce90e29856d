/*
 * Shows one QR-code payment dialog at a time, kept in static fields so every caller shares the
 * same instance. The first show builds it with the given activity, bitmap, title and current
 * status text. Later calls reuse it, swapping only the bitmap and status text, while the title and
 * activity stay those of the first build. dismiss only hides it; clear drops the references so the
 * next show builds afresh, which is needed when the activity changes.
 */
package com.alrato.changdu.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrato.changdu.R;

public class ImageDialog {

    public static final String PAY_STATUS_PROGRESS = "01";//交易中
    public static final String PAY_STATUS_SUC = "00";//交易成功
    public static final String PAY_STATUS_CANCEL = "04";//交易取消
    public static final String PAY_STATUS_FAIL = "02";//交易失败
    /**
     * Read by getStatusText as 0 in progress, 1 success, 2 failure and 3 cancelled; any other
     * value shows empty text. These int codes differ from the PAY_STATUS_ strings.
     */
    public static int status;// 当前支付状态
    private static Activity activity;
    private static AlertDialog alertDialog;
    private static CountDownTimer countDownTimer;
    private static TextView tvCountDown;
    private static ImageView ivQR;
    private static OnCountdownFinishedListener countdownFinishedListener;

    public static boolean isShowing(){
        return alertDialog != null && alertDialog.isShowing();
    }



    /**
     * Only stored; the shown text changes on the next show call.
     */
    public static void setStatus(int status) {
        ImageDialog.status = status;
    }

    private static String getStatusText() {
        switch (status) {
            case 0:
                return activity.getString(R.string.payment_in_progress);
            case 2:
                return activity.getString(R.string.payment_failure);
            case 1:
                return activity.getString(R.string.payment_successful);
            case 3:
                return activity.getString(R.string.cancel_order);
            default:
                return "";
        }
    }

    public static void show(Activity activity, Bitmap bitmap, final String title, int countDown, OnCountdownFinishedListener listener) {
        // Does nothing for a null or finishing activity; otherwise the listener is replaced on
        // every call, even when the dialog is reused.
        if (activity != null && !activity.isFinishing()) {
            countdownFinishedListener = listener;
            // 创建一个可复用的AlertDialog实例
            if (alertDialog == null) {
                ImageDialog.activity = activity;
                AlertDialog.Builder ab = new AlertDialog.Builder(activity);

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                ivQR = new ImageView(activity);
                ivQR.setImageBitmap(bitmap);
                linearLayout.addView(ivQR);

                tvCountDown = new TextView(activity);
                tvCountDown.setGravity(Gravity.CENTER);
                tvCountDown.setText(getStatusText());
                linearLayout.addView(tvCountDown);

                ab.setView(linearLayout);
                ab.setTitle(title);
                // Back presses and outside touches cannot close it; the button below is the only
                // built-in way out, and AlertDialog buttons dismiss the dialog once pressed.
                ab.setCancelable(false);
                ab.setPositiveButton(activity.getString(R.string.cancel_order), (dialog, which) -> {
                    if (countdownFinishedListener != null){
                        countdownFinishedListener.onCountdownFinished();
                    }
                });
                ab.setOnDismissListener(dialog -> {
                });
                alertDialog = ab.create();
            } else {
                // 如果对话框已经存在，更新QR码图像和支付状态
                ivQR.setImageBitmap(bitmap);
                tvCountDown.setText(getStatusText());
            }

            if (alertDialog != null) {
                alertDialog.show();
            }
        }
    }

    private static void countDownTimerClear() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public static boolean getShowing(){
        return alertDialog != null && alertDialog.isShowing();
    }

    public static void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Does not dismiss, so call dismiss first if the dialog is up; otherwise the window stays
     * shown with no reference left to close it.
     */
    public static void clear() {
        alertDialog = null;
        ivQR = null;
        tvCountDown = null;
    }


    public interface OnCountdownFinishedListener {
        void onCountdownFinished();
    }
}
