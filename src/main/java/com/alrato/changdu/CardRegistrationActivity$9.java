package com.alrato.changdu;

import android.content.DialogInterface;

class CardRegistrationActivity$9 implements DialogInterface.OnCancelListener {
    final CardRegistrationActivity activity;

    CardRegistrationActivity$9(CardRegistrationActivity cardRegistrationActivity) {
        this.activity = cardRegistrationActivity;
    }

    /**
     * Cancelling only closes the dialog; the card search is not restarted here.
     */
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
