/*
 * Stand-in for the Landi EPT SDK's CPU card driver (com.landicorp.android.eptapi.card.RFCpuCardDriver):
 * APDU exchange with the simulated CPU card (standin.card.CpuCard).
 */
package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import standin.card.CpuCard;

public class RFCpuCardDriver extends RFDriver {

    /** Status when the card has left the field (167: no response). */
    public static final int NO_RESPONSE = 167;

    public RFCpuCardDriver(CpuCard card) {
        super(card);
    }

    /** Sends apdu; 0 with response data ‖ SW1 SW2 in out, or NO_RESPONSE without the card. */
    public int exchangeApdu(byte[] apdu, BytesBuffer out) throws RequestException {
        if (!exists()) {
            out.setData(null);
            return NO_RESPONSE;
        }
        out.setData(((CpuCard) card).transmit(apdu));
        return 0;
    }
}
