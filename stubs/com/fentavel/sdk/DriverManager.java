/*
 * Stand-in for the Z90 smart-POS SDK's device entry point (com.fentavel.sdk.DriverManager): hands out the
 * system device, card reader, printer, beeper and a single-thread executor. The devices are simulated
 * (see standin.card.Terminal).
 */
package com.fentavel.sdk;

import com.fentavel.sdk.card.CardReaderManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DriverManager {

    private static DriverManager instance;

    private final Sys sys = new Sys();
    private final CardReaderManager cardReaderManager = new CardReaderManager();
    private final Printer printer = new Printer();
    private final Beeper beeper = new Beeper();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DriverManager");
        t.setDaemon(true);
        return t;
    });

    public static synchronized DriverManager getInstance() {
        if (instance == null) {
            instance = new DriverManager();
        }
        return instance;
    }

    public Sys getBaseSysDevice() {
        return sys;
    }

    public CardReaderManager getCardReadManager() {
        return cardReaderManager;
    }

    public Printer getPrinter() {
        return printer;
    }

    public Beeper getBeeper() {
        return beeper;
    }

    public ExecutorService getSingleThreadExecutor() {
        return executor;
    }
}
