/*
 * Mirrors the d, i, w and e overloads of android.util.Log, and every overload passes its level to
 * the single private log method. That method merges the message with any stack trace, records a
 * copy in the Crashlytics breadcrumb log and then prints it to logcat. As a result, each line
 * shown in logcat also appears in crash reports.
 */
package it.vodafone.reteunica.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * A drop-in replacement for {@link android.util.Log}.
 */
public class Log {

    public static void d(String tag, String message) {
        log(android.util.Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, Throwable throwable) {
        log(android.util.Log.DEBUG, tag, null, throwable);
    }

    public static void d(String tag, String message, Throwable throwable) {
        log(android.util.Log.DEBUG, tag, message, throwable);
    }

    public static void i(String tag, String message) {
        log(android.util.Log.INFO, tag, message, null);
    }

    public static void i(String tag, Throwable throwable) {
        log(android.util.Log.INFO, tag, null, throwable);
    }

    public static void i(String tag, String message, Throwable throwable) {
        log(android.util.Log.INFO, tag, message, throwable);
    }

    public static void w(String tag, String message) {
        log(android.util.Log.WARN, tag, message, null);
    }

    public static void w(String tag, Throwable throwable) {
        log(android.util.Log.WARN, tag, null, throwable);
    }

    public static void w(String tag, String message, Throwable throwable) {
        log(android.util.Log.WARN, tag, message, throwable);
    }

    public static void e(String tag, String message) {
        log(android.util.Log.ERROR, tag, message, null);
    }

    public static void e(String tag, Throwable throwable) {
        log(android.util.Log.ERROR, tag, null, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        log(android.util.Log.ERROR, tag, message, throwable);
    }

    /**
     * A null message becomes "". With a throwable, the stack trace is appended after a newline, or
     * it is used alone when the message is empty. For example, e(tag, "fail", ex) produces "fail",
     * a newline, then the trace of ex.
     */
    private static void log(int level, String tag, String message, Throwable throwable) {
        if(message == null) message = "";
        if(throwable != null){
            if(message.length() == 0) message = android.util.Log.getStackTraceString(throwable);
            else message += '\n' + android.util.Log.getStackTraceString(throwable);
        }

        StringBuilder logMessage = new StringBuilder();
        switch(level){
            case android.util.Log.DEBUG:
                logMessage.append('D');
                break;
            case android.util.Log.INFO:
                logMessage.append('I');
                break;
            case android.util.Log.WARN:
                logMessage.append('W');
                break;
            case android.util.Log.ERROR:
                logMessage.append('E');
                break;
        }
        // The Crashlytics entry carries its own level letter and tag, so a WARN call with tag
        // "Net" and message "slow" is recorded as "W/Net: slow".
        logMessage.append('/');
        logMessage.append(tag);
        logMessage.append(": ");
        logMessage.append(message);

        FirebaseCrashlytics.getInstance().log(logMessage.toString());

        // Logcat gets only the message, because it shows the level and tag itself.
        android.util.Log.println(level, tag, message);
    }
}
