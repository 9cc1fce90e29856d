/*
 * Stand-in for the Landi EPT SDK's Mifare Classic driver (com.landicorp.android.eptapi.card.MifareDriver);
 * the app only recognises it (instanceof) and turns the card away.
 */
package com.landicorp.android.eptapi.card;

import standin.card.M1Card;

public class MifareDriver extends RFDriver {

    public MifareDriver(M1Card card) {
        super(card);
    }
}
