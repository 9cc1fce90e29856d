/*
 * Stand-in for the Z90 SDK's card search callback (com.fentavel.sdk.listener.OnSearchCardListener); called
 * on the reader's search thread.
 */
package com.fentavel.sdk.listener;

import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;

public interface OnSearchCardListener {

    void onCardInfo(CardInfoEntity cardInfoEntity);

    void onNoCard(CardReaderTypeEnum cardReaderTypeEnum, boolean isMcuHasCard);

    void onError(int errorCode);
}
