/*
 * Stand-in for Fabric Crashlytics (a crash-reporting service, not served): it prints each
 * reported exception with its frames and keeps the last one.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static Throwable lastException;

    public static void logException(Throwable t) {
        lastException = t;
        System.out.println("Crashlytics.logException " + t);
        for (StackTraceElement frame : t.getStackTrace()) {
            System.out.println("\tat " + frame);
        }
    }
}
