/*
 * Stand-in for the Z90 SDK's card reader (com.fentavel.sdk.card.CardReaderManager). searchCard polls the
 * simulated field (standin.card.Terminal) on its own thread and calls back onCardInfo when a card is there,
 * onNoCard when the timeout (ms, 0 = none) passes without one; cancelSearchCard stops it without a callback.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.listener.OnSearchCardListener;

import standin.card.Card;
import standin.card.Terminal;

public class CardReaderManager {

    private static final long POLL_MS = 50;

    private final RfCard rfCard = new RfCard();
    private Thread search;

    public RfCard getRFCard() {
        return rfCard;
    }

    public synchronized void searchCard(final CardReaderTypeEnum type, final int timeoutMs,
                                        final OnSearchCardListener listener) {
        cancelSearchCard();
        Thread t = new Thread("CardReaderManager-search") {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + timeoutMs;
                while (!isInterrupted()) {
                    Card card = type == CardReaderTypeEnum.RF_CARD ? Terminal.card() : null;
                    if (card != null) {
                        card.reset();
                        if (ended(this)) {
                            listener.onCardInfo(new CardInfoEntity(CardReaderTypeEnum.RF_CARD, card.uid(),
                                    card.rfCardType()));
                        }
                        return;
                    }
                    if (timeoutMs > 0 && System.currentTimeMillis() >= end) {
                        if (ended(this)) {
                            listener.onNoCard(type, false);
                        }
                        return;
                    }
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        search = t;
        t.start();
    }

    /** Ends the search of thread t; false when it was cancelled meanwhile. */
    private synchronized boolean ended(Thread t) {
        if (search != t) {
            return false;
        }
        search = null;
        return true;
    }

    public synchronized void cancelSearchCard() {
        if (search != null) {
            search.interrupt();
            search = null;
        }
    }

    /** Stops searching and powers the field down (the card loses its selection and authentication). */
    public void closeCard() {
        cancelSearchCard();
        Card card = Terminal.card();
        if (card != null) {
            card.reset();
        }
    }
}
