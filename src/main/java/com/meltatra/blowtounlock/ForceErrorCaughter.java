package com.meltatra.blowtounlock;

import android.app.Activity;
import android.util.Log;

/**
 * Catches any uncaught exception of the app: logs it, finishes the activity and ends the process,
 * so that the app closes quietly instead of with a crash dialog.
 */
public class ForceErrorCaughter implements Thread.UncaughtExceptionHandler {
    private Activity activity;

    public ForceErrorCaughter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("ForceErrorCaughter", "Uncaught exception in " + thread.getName(), ex);
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
