/*
 * Stand-in for the terminal's hardware state that both device SDK stand-ins (com.fentavel.sdk,
 * com.landicorp.android.eptapi) serve: the card held to the contactless reader, the printer's paper and
 * output (receipts.txt in the app's files folder, and the log), and the beeps. A run or a test places a
 * card with placeCpu/placeM1/place and takes it away with removeCard.
 */
package standin.card;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class Terminal {

    private static final String TAG = "Terminal";
    /**
     * Issuer code of the simulated cards (MF SFI 06 of a CPU card, start of an M1 card's city code), as
     * decimal digits: the stand-in server hands it to the terminal at operator sign-in (RunParamsManager.cardCode).
     */
    public static final String ISSUER_CODE = "43100001";
    /** Name of the file in the app's files folder that each print job's lines are appended to. */
    public static final String RECEIPTS = "receipts.txt";

    private static volatile Card card;
    /** Set true to have the printers report "out of paper" (Z90 status -1403, Landi onFinish error). */
    public static volatile boolean outOfPaper;

    private Terminal() {
    }

    /** Holds card to the reader (replacing any other). */
    public static void place(Card c) {
        if (c != null) {
            c.reset();
        }
        card = c;
    }

    /** Holds a new CPU purse card (cardNo 16 hex digits, balance in cents) to the reader and returns it. */
    public static CpuCard placeCpu(String cardNo, int balance) {
        CpuCard c = new CpuCard(cardNo, balance);
        place(c);
        return c;
    }

    /** Holds a new M1 card (cardNo 16 hex digits, balance in cents) to the reader and returns it. */
    public static M1Card placeM1(String cardNo, int balance) {
        M1Card c = new M1Card(cardNo, balance);
        place(c);
        return c;
    }

    /** Takes the card away from the reader. */
    public static void removeCard() {
        card = null;
    }

    /** The card at the reader, or null. */
    public static Card card() {
        return card;
    }

    /** receipts.txt in the application's files folder (the working folder when no application runs). */
    public static File receiptsFile() {
        Application app = null;
        try {
            app = android.app.ActivityThread.currentApplication();
        } catch (Throwable ignored) {
            // not under an Android runtime
        }
        return app != null ? new File(app.getFilesDir(), RECEIPTS) : new File(RECEIPTS);
    }

    /** Everything printed so far, as text ("" when nothing was printed). */
    public static String receipts() {
        File f = receiptsFile();
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints one job: its lines go to the log and are appended to receipts.txt, then a blank separator line. */
    public static synchronized void print(List<String> lines) {
        File f = receiptsFile();
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                Log.i(TAG, "print: " + line);
                w.write(line);
                w.write('\n');
            }
            w.write('\n');
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs a beep of the given length; no sound. */
    public static void beep(int ms) {
        Log.i(TAG, "beep " + ms + " ms");
    }
}
