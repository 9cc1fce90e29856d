/*
 * Stand-in for the Z90 SDK's contactless card access (com.fentavel.sdk.card.RfCard): APDU exchange with a
 * CPU card and Mifare Classic key/block calls, served by the card at the simulated reader
 * (standin.card.Terminal). Results: 0 = success.
 */
package com.fentavel.sdk.card;

import standin.card.Card;
import standin.card.CpuCard;
import standin.card.M1Card;
import standin.card.Terminal;

public class RfCard {

    /** No card in the field / the card can't do this. */
    public static final int NO_CARD = -2;

    /** 0 with the card's type in cardType[0] and its UID in uid when a card is in the field. */
    public int rfSearchCard(byte mode, byte[] cardType, byte[] uid) {
        Card card = Terminal.card();
        if (card == null) {
            return NO_CARD;
        }
        if (cardType != null && cardType.length > 0) {
            cardType[0] = card.rfCardType();
        }
        if (uid != null) {
            byte[] u = card.uid();
            System.arraycopy(u, 0, uid, 0, Math.min(u.length, uid.length));
        }
        return 0;
    }

    public int rfReset() {
        Card card = Terminal.card();
        if (!(card instanceof CpuCard)) {
            return NO_CARD;
        }
        card.reset();
        return 0;
    }

    /** Sends apdu; resp[0..respLen[0]) gets the response data ‖ SW1 SW2. */
    public int rfExchangeAPDU(byte[] apdu, byte[] resp, int[] respLen) {
        Card card = Terminal.card();
        if (!(card instanceof CpuCard)) {
            respLen[0] = 0;
            return NO_CARD;
        }
        byte[] r = ((CpuCard) card).transmit(apdu);
        int n = Math.min(r.length, resp.length);
        System.arraycopy(r, 0, resp, 0, n);
        respLen[0] = n;
        return 0;
    }

    /** Authenticates the sector of block with key A (keyType 0) or B (1). */
    public byte m1VerifyKey(byte block, byte keyType, byte[] key) {
        Card card = Terminal.card();
        return (byte) (card instanceof M1Card ? ((M1Card) card).authenticate(block & 0xFF, keyType, key) : NO_CARD);
    }

    public int m1ReadBlock(byte block, byte[] out) {
        Card card = Terminal.card();
        return card instanceof M1Card ? ((M1Card) card).read(block & 0xFF, out) : NO_CARD;
    }

    public int m1WirteBlock(byte block, byte[] data) {
        Card card = Terminal.card();
        return card instanceof M1Card ? ((M1Card) card).write(block & 0xFF, data) : NO_CARD;
    }
}
