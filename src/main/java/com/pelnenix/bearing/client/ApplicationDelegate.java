/*
 * Keeps the application context in a static field once onCreate runs, so code with no Context of
 * its own, such as the model classes reading preferences, can reach one. It also wraps the default
 * uncaught-exception handler so a crash report is saved before the earlier handler runs.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

public class ApplicationDelegate extends Application {

    /**
     * Null until onCreate has run, so getContext returns null if it is called before the
     * application is created.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Saves a report of any uncaught exception, then lets the handler set before it go on.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CrashReporter.getInstance().saveCrashReportToFile(throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
