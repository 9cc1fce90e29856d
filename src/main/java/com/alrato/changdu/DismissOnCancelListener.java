/*
 * Dismisses the dialog it listens to whenever that dialog is cancelled, for example by the back
 * key, and stores the main activity it was built with.
 */
package com.alrato.changdu;

import android.content.DialogInterface;

class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final com.alrato.changdu.MainNewActivity mainActivity;

    DismissOnCancelListener(com.alrato.changdu.MainNewActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
