/*
 * Stand-in for the Z90 SDK's thermal printer (com.fentavel.sdk.Printer): collects a job's lines (text; QR
 * code and bitmap as a placeholder line) and on setPrintStart writes them to the log and to receipts.txt in
 * the app's files folder (standin.card.Terminal). Status 0 = idle/done, -1403 = out of paper
 * (Terminal.outOfPaper).
 */
package com.fentavel.sdk;

import android.graphics.Bitmap;
import android.text.Layout;

import com.fentavel.sdk.print.PrnStrFormat;

import java.util.ArrayList;
import java.util.List;

import standin.card.Terminal;

public class Printer {

    public static final int OUT_OF_PAPER = -1403;

    private final List<String> job = new ArrayList<>();

    public synchronized int setPrintAppendString(String text, PrnStrFormat format) {
        job.add(text == null ? "" : text);
        return 0;
    }

    public synchronized int setPrintAppendQRCode(String text, int width, int height, Layout.Alignment align) {
        job.add("[QR code " + width + "x" + height + ": " + text + "]");
        return 0;
    }

    public synchronized int setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment align, int width) {
        job.add("[bitmap " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()) + "]");
        return 0;
    }

    /** Prints the collected job; with no paper nothing is printed and the job is dropped. */
    public synchronized int setPrintStart() {
        List<String> lines = new ArrayList<>(job);
        job.clear();
        if (Terminal.outOfPaper) {
            return OUT_OF_PAPER;
        }
        Terminal.print(lines);
        return 0;
    }

    public int getPrinterStatus() {
        return Terminal.outOfPaper ? OUT_OF_PAPER : 0;
    }
}
