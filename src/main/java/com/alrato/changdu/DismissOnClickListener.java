/*
 * Dismisses the dialog it listens to on a click of any of its buttons, whichever button it was,
 * and stores the main activity it was built with.
 */
package com.alrato.changdu;

import android.content.DialogInterface;

class DismissOnClickListener implements DialogInterface.OnClickListener {
    final com.alrato.changdu.MainNewActivity mainActivity;

    DismissOnClickListener(com.alrato.changdu.MainNewActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
