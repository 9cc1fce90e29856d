package com.alrato.changdu;

import android.content.DialogInterface;

/**
 * Dismisses the dialog when cancelled. The stored activity reference is never read.
 */
class DismissOnCancelListener68 implements DialogInterface.OnCancelListener {
    final com.alrato.changdu.MainNewActivity mainActivity;

    DismissOnCancelListener68(com.alrato.changdu.MainNewActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
