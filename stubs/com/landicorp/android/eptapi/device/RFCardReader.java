/*
 * Stand-in for the Landi EPT SDK's contactless reader (com.landicorp.android.eptapi.device.RFCardReader).
 * searchCard polls the simulated field (standin.card.Terminal) on its own thread until a card is there
 * (onCardPass: 0 Mifare S50, 2 PRO/CPU) or stopSearch; activate hands the matching driver to onCardActivate.
 * The listeners are called on the main thread, where the screens show dialogs and toasts from them.
 */
package com.landicorp.android.eptapi.device;

import android.os.Handler;
import android.os.Looper;

import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.exception.RequestException;

import standin.card.Card;
import standin.card.CpuCard;
import standin.card.M1Card;
import standin.card.Terminal;

public class RFCardReader {

    /** Activation failures: 163 the card does not answer as the driver expects, 167 no response. */
    public static final int ERROR_PROTOCOL = 163;
    public static final int ERROR_NO_RESPONSE = 167;
    private static final long POLL_MS = 50;
    private static RFCardReader instance;

    private Thread search;

    public static synchronized RFCardReader getInstance() {
        if (instance == null) {
            instance = new RFCardReader();
        }
        return instance;
    }

    public synchronized void searchCard(final OnSearchListener listener) throws RequestException {
        stopSearch();
        Thread t = new Thread("RFCardReader-search") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    Card card = Terminal.card();
                    if (card != null) {
                        if (ended(this)) {
                            card.reset();
                            onMain(() -> listener.onCardPass(card.landiCardType()));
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

    private synchronized boolean ended(Thread t) {
        if (search != t) {
            return false;
        }
        search = null;
        return true;
    }

    public synchronized void stopSearch() throws RequestException {
        if (search != null) {
            search.interrupt();
            search = null;
        }
    }

    /** Activates the card in the field with driver "S50"/"S70" (Mifare) or "PRO" (CPU). */
    public void activate(final String driverName, final OnActiveListener listener) throws RequestException {
        onMain(new Runnable() {
            @Override
            public void run() {
                Card card = Terminal.card();
                RFDriver driver = null;
                if (!"PRO".equals(driverName) && !"S50".equals(driverName) && !"S70".equals(driverName)) {
                    listener.onUnsupport(driverName);
                    return;
                } else if (card == null) {
                    listener.onActivateError(ERROR_NO_RESPONSE);
                    return;
                } else if ("PRO".equals(driverName) && card instanceof CpuCard) {
                    driver = new RFCpuCardDriver((CpuCard) card);
                } else if (!"PRO".equals(driverName) && card instanceof M1Card) {
                    driver = new MifareDriver((M1Card) card);
                }
                if (driver == null) {
                    listener.onActivateError(ERROR_PROTOCOL);
                    return;
                }
                card.reset();
                listener.serialNo = card.uid();
                listener.onCardActivate(driver);
            }
        });
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A card is in the field. */
    public boolean exists() throws RequestException {
        return Terminal.card() != null;
    }

    public abstract static class OnSearchListener {

        public abstract void onCardPass(int cardType);

        public abstract void onFail(int cause);

        public abstract void onCrash();
    }

    public abstract static class OnActiveListener {

        private volatile byte[] serialNo = new byte[0];

        /** UID of the card last activated for this listener. */
        public byte[] getLastCardSerialNo() {
            return serialNo.clone();
        }

        public abstract void onCardActivate(RFDriver driver);

        public abstract void onActivateError(int cause);

        public abstract void onUnsupport(String driverName);

        public abstract void onCrash();
    }
}
