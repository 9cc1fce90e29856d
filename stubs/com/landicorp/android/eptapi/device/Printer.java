/*
 * Stand-in for the Landi EPT SDK's printer (com.landicorp.android.eptapi.device.Printer). A Progress's
 * start() runs doPrint on its own thread, then writes the job's lines to the log and to receipts.txt in the
 * app's files folder (standin.card.Terminal) and calls onFinish(0), or onFinish(OUT_OF_PAPER) when
 * Terminal.outOfPaper is set.
 */
package com.landicorp.android.eptapi.device;

import android.util.Log;

import com.landicorp.android.eptapi.exception.RequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.card.Terminal;

public class Printer {

    public static final int OUT_OF_PAPER = 1;
    public static final int PRINT_FAILED = 2;

    private final StringBuilder text = new StringBuilder();

    public void setFormat(Format format) throws RequestException {
        // plain-text printer: the format does not change the text
    }

    public void printText(String s) throws RequestException {
        text.append(s);
    }

    public void printMid(String s) throws RequestException {
        text.append(s);
    }

    public void feedLine(int lines) throws RequestException {
        for (int i = 0; i < lines; i++) {
            text.append('\n');
        }
    }

    List<String> lines() {
        String s = text.toString();
        if (s.endsWith("\n")) {
            s = s.substring(0, s.length() - 1);
        }
        return new ArrayList<>(Arrays.asList(s.split("\n", -1)));
    }

    public static class Format {

        public static final String ASC_DOT5x7 = "ASC_DOT5x7";
        public static final String ASC_SC1x1 = "ASC_SC1x1";
        public static final String ASC_SC1x2 = "ASC_SC1x2";

        public void setAscSize(String ascSize) {
        }

        public void setAscScale(String ascScale) {
        }
    }

    public abstract static class Progress {

        public abstract void doPrint(Printer printer) throws Exception;

        public abstract void onFinish(int errCode);

        public abstract void onCrash();

        public void start() throws RequestException {
            Thread t = new Thread("Printer-progress") {
                @Override
                public void run() {
                    Printer printer = new Printer();
                    try {
                        doPrint(printer);
                    } catch (Exception e) {
                        Log.e("Printer", "doPrint failed", e);
                        onFinish(PRINT_FAILED);
                        return;
                    }
                    if (Terminal.outOfPaper) {
                        onFinish(OUT_OF_PAPER);
                        return;
                    }
                    Terminal.print(printer.lines());
                    onFinish(0);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }
}
