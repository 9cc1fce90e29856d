/*
 * Stand-in for the Z90 SDK's search result (com.fentavel.sdk.card.CardInfoEntity): the slot the card was
 * found in, its UID and RF card type (0x04 Mifare Classic, other values CPU).
 */
package com.fentavel.sdk.card;

public class CardInfoEntity {

    private final CardReaderTypeEnum slot;
    private final byte[] uid;
    private final byte rfCardType;

    public CardInfoEntity(CardReaderTypeEnum slot, byte[] uid, byte rfCardType) {
        this.slot = slot;
        this.uid = uid;
        this.rfCardType = rfCardType;
    }

    public CardReaderTypeEnum getCardExistslot() {
        return slot;
    }

    public byte[] getRFuid() {
        return uid;
    }

    public byte getRfCardType() {
        return rfCardType;
    }
}
