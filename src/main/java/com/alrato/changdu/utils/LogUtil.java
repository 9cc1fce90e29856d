/*
 * Mirrors each log call to logcat and appends it to a text file per day under the external-storage
 * folder "lingyi". Each write opens the file in append mode and closes it again.
 */
package com.alrato.changdu.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    private static final String LOG_TAG = "AppLog";
    private static final String LOG_FILE_EXTENSION = ".txt";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        writeLogToFile("DEBUG", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        writeLogToFile("INFO", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        writeLogToFile("WARN", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        writeLogToFile("ERROR", tag, msg);
    }

    private static void writeLogToFile(String level, String tag, String msg) {
        File logDir = new File(Environment.getExternalStorageDirectory(), "lingyi");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // The name is the day as yyyy-MM-dd plus .txt, so entries go to a new file when the date
        // changes.
        String logFileName = DATE_FORMAT.format(new Date()) + LOG_FILE_EXTENSION;
        File logFile = new File(logDir, logFileName);

        try (FileWriter writer = new FileWriter(logFile, true)) {
            // Each entry is one line: time, LEVEL/tag, then the message.
            String logMessage = TIME_FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n";
            writer.append(logMessage);
        } catch (IOException e) {
            // Write failures, including a folder that mkdirs could not create, only go to logcat;
            // the caller is not told.
            Log.e(LOG_TAG, "Error writing log to file", e);
        }
    }
}
