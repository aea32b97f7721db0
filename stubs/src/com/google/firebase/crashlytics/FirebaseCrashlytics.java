package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the crash reporting service's client, which is not served here: it keeps the lines
 * logged in memory instead of sending them with a crash report.
 */
public class FirebaseCrashlytics {
    private static final int MAX_LINES = 1000;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final List<String> lines = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        // Drops the oldest line by count, unlike the real client, which caps logs by size.
        if (lines.size() == MAX_LINES) {
            lines.remove(0);
        }
        lines.add(message);
    }
}
