package com.alrato.changdu;

import android.content.DialogInterface;

import com.alrato.changdu.utils.CardReader;

class CardRegistrationActivity$10 implements DialogInterface.OnClickListener {
    final CardRegistrationActivity activity;

    CardRegistrationActivity$10(CardRegistrationActivity cardRegistrationActivity) {
        this.activity = cardRegistrationActivity;
    }

    /**
     * Restarts the shared card search first, so reading resumes once this prompt is closed.
     */
    public void onClick(DialogInterface dialog, int witch) {
        CardReader.getInstance().reSearch();
        dialog.dismiss();
    }
}
