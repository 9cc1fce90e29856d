/*
 * Stand-in for the Z90 SDK's card slot type (com.fentavel.sdk.card.CardReaderTypeEnum).
 */
package com.fentavel.sdk.card;

public enum CardReaderTypeEnum {
    RF_CARD(1), SAM_CARD(2);

    private final int type;

    CardReaderTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
