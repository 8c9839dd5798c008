/*
 * Installs a process-wide uncaught-exception handler that logs the crashing throwable's full stack
 * trace and then ends the process with status 1; calling init replaces whatever default handler
 * was set before.
 */
package com.selsavan.reporting;

import android.content.Context;

import com.selsavan.libcommon.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashReporter";
    private String mProjectKey;
    private Context mContext;

    public static void init(String projectKey, Context context) {

        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(projectKey, context));
    }

    private CrashReporter(String projectKey, Context aContext) {
        // Keeps the application context when there is one, so the handler does not hold an
        // Activity for the life of the process.
        Context appContext = aContext.getApplicationContext();
        this.mContext = appContext != null ? appContext : aContext;
        this.mProjectKey = projectKey;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable mainError) {
        // The stack trace is rendered into a string and logged on a fresh thread; the join below
        // waits for that before the exit.
        Thread handlerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringWriter stringWriter1 = new StringWriter();

                PrintWriter printWriter1 = new PrintWriter(stringWriter1);

                mainError.printStackTrace(printWriter1);

                String errorStr1 = stringWriter1.toString();

                Logger.e(TAG, errorStr1);


            }
        });
        handlerThread.start();
        try {
            handlerThread.join();
        } catch (InterruptedException exception) {
            Logger.e(TAG, "uncaughtException() Error: " + exception.getMessage());
        }

        // Exit status 1 ends the process here; the earlier default handler is never called.
        System.exit(1);
    }
}
