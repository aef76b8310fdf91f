/*
 * Ends the host process from any thread: exitNow wraps the work in a runnable that runs at once on
 * the main thread or is posted there. The runnable logs the reason and looks for an activity,
 * first by unwrapping the given context and then in CurrentActivityHolder. It finishes that
 * activity's affinity when one is found and kills the process on every path. CurrentActivityHolder
 * is a static slot holding one activity reference, read here only as the fallback.
 */
package com.privebex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.privebex.sdk.core.SdkLogger;

/**
 * Exits the host app: finishes the current task's activities on the main thread
 * and then kills the process.
 */
final class HostExit {
    static final String REASON_BOOTSTRAP_QUIT = "bootstrap_quit";

    private HostExit() {
    }

    static void exitNow(final Context anyContext, final String reason) {
        Runnable exit = new Runnable() {
            @Override
            public void run() {
                SdkLogger.w("host exit requested: " + safe(reason));

                Activity activity = findActivity(anyContext);
                if (activity == null) {
                    activity = CurrentActivityHolder.peek();
                }
                if (activity != null) {
                    try {
                        // A failure here is only logged, so the process kill below still happens.
                        activity.finishAffinity();
                    } catch (Throwable error) {
                        SdkLogger.w("host exit finishAffinity failed: " + error.getClass().getSimpleName());
                    }
                } else {
                    SdkLogger.w("host exit without activity; killing process directly");
                }

                // Reached on every path, with or without an activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        // The runnable calls finishAffinity, which belongs on the main thread, so callers on other
        // threads have it posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            exit.run();
        } else {
            new Handler(Looper.getMainLooper()).post(exit);
        }
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        // Walks the base-context chain. A context that is not a ContextWrapper, or a null one,
        // ends the search with null.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    private static String safe(String value) {
        // A null reason is logged as an empty string.
        return value == null ? "" : value;
    }

    static final class CurrentActivityHolder {
        /**
         * volatile, so a value set on one thread is visible to exitNow's runnable on the main
         * thread.
         */
        private static volatile Activity current;

        private CurrentActivityHolder() {
        }

        static void clear(Activity activity) {
            // Compares by identity, so a late clear from an older activity does not erase a newer
            // one that has already been set.
            if (current == activity) {
                current = null;
            }
        }

        static Activity peek() {
            return current;
        }

        static void set(Activity activity) {
            current = activity;
        }
    }
}
