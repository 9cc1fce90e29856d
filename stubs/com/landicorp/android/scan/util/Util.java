// Stand-in for com.landicorp.android.scan.util.Util (Landi scan SDK): log helper naming the caller.
package com.landicorp.android.scan.util;

public class Util {
    /** "[file:line method] " of the method that called this one. */
    public static String getMethodLine() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 2) {
            return "";
        }
        StackTraceElement caller = trace[1];
        return "[" + caller.getFileName() + ":" + caller.getLineNumber() + " " + caller.getMethodName() + "] ";
    }
}
