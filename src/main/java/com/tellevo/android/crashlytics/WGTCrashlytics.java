package com.tellevo.android.crashlytics;

import com.crashlytics.android.Crashlytics;

public class WGTCrashlytics {
    public static void HandleUnityException (String msg, String stackTrace) {
        // Split takes a regex, so the pipe is escaped; an empty trace still yields one frame.
        String[] stackElementStrings = stackTrace.split("\\|");
        int nElements = stackElementStrings.length;
        Throwable t = new Throwable(msg);
        StackTraceElement[] stack = new StackTraceElement[nElements];
        //This (for i..nElements) bootstraps the stracktrace with Unity information
        //The variables here are String declaringClass, String methodName, String fileName and int lineNumber
        for (int i = 0; i < nElements; i++) {
            stack[i] = new StackTraceElement("Unity", stackElementStrings[i], "unknown", -1);
        }
        // Replaces the Java frames captured when the Throwable was constructed.
        t.setStackTrace(stack);
        Crashlytics.logException(t);
    }
}
