/*
 * Stand-in for the Landi EPT SDK's activated contactless card (com.landicorp.android.eptapi.card.RFDriver),
 * bound to the card at the simulated reader (standin.card.Terminal).
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;

import standin.card.Card;
import standin.card.Terminal;

public class RFDriver {

    protected final Card card;

    protected RFDriver(Card card) {
        this.card = card;
    }

    /** The activated card is still in the field. */
    public boolean exists() throws RequestException {
        return Terminal.card() == card;
    }

    /** Halts the card: its selection and authentication are lost. */
    public int halt() throws RequestException {
        card.reset();
        return 0;
    }
}
