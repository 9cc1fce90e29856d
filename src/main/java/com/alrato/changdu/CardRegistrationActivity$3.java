package com.alrato.changdu;

import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.utils.MyToastUtil;

import alrato.com.customui.dialog.loading.LoadingDialog;

class CardRegistrationActivity$3 implements Runnable {
    final CardRegistrationActivity activity;
    final LoadingDialog dialog;

    CardRegistrationActivity$3(CardRegistrationActivity cardRegistrationActivity, LoadingDialog loadingDialog) {
        this.activity = cardRegistrationActivity;
        dialog = loadingDialog;
    }

    /**
     * Runs off the UI thread. It fetches the server parameters and stores the total recharge
     * amount under the current user name. All dialog work is posted back to the UI thread.
     */
    public void run() {
        ComIso8583  iso8583 = new ComIso8583(this.activity);
        try {
            this.activity.serverParams = iso8583.runParaFromServer();
            Log.d(CardRegistrationActivity.TAG, "serverParams: " + this.activity.serverParams.toString());
            ServerParamsManager.saveTotalRechargeMoney(activity, this.activity.user_name, this.activity.serverParams.totalRechargeMoney);
            this.activity.runOnUiThread(new Runnable() {

                public void run() {
                    CardRegistrationActivity$3.this.dialog.cancel();
                }
            });
        } catch (ComIso8583Exception e) {
            // Without these parameters the screen cannot go on. Confirming the prompt finishes the
            // activity, and so does cancelling it with back or an outside tap.
            this.activity.runOnUiThread(() -> {
                dialog.cancel();
                MyToastUtil.showToast(activity, e.getMessage());
                new AlertDialog.Builder(this.activity).setTitle(R.string.prompt).setMessage(R.string.failed_to_get_the_necessary_parameters).setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                }).show();
            });
        }
    }
}
