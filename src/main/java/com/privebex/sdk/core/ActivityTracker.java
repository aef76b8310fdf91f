/*
 * Keeps a set of attached activities, the current one, and the most recently paused one with its
 * pause time. attach and onResume register an activity and make it current. onPause records the
 * paused activity without touching current. detach drops an activity and, if it was current,
 * promotes another attached one. activity() hides a current activity that is finishing.
 */
package com.privebex.sdk.core;

import android.app.Activity;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActivityTracker implements ActivityReferenceProvider {
    /**
     * Used as a concurrent set; every value stored is TRUE.
     */
    private final Map<Activity, Boolean> attached = new ConcurrentHashMap<>();
    private volatile Activity current;
    private volatile Activity pausedActivity;
    private volatile long lastPauseAtMillis;

    public synchronized void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        attached.put(activity, Boolean.TRUE);
        current = activity;
        if (pausedActivity == activity) {
            pausedActivity = null;
        }
    }

    @Override
    public Activity activity() {
        Activity activity = current;
        // A finishing current activity yields null rather than falling back to another attached
        // activity.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    public Activity pausedActivity() {
        return pausedActivity;
    }

    public long lastPauseAtMillis() {
        return lastPauseAtMillis;
    }

    public void onPause(Activity activity) {
        if (activity == null) {
            return;
        }
        // Current stays unchanged here; a later attach of the same activity clears pausedActivity
        // again.
        pausedActivity = activity;
        lastPauseAtMillis = System.currentTimeMillis();
    }

    public void onResume(Activity activity) {
        attach(activity);
    }

    public synchronized void detach(Activity activity) {
        if (activity == null) {
            return;
        }
        attached.remove(activity);
        if (current == activity) {
            current = null;
            // The replacement is whichever key the ConcurrentHashMap iterator yields first, which
            // has no defined order, so it need not be the most recently attached activity.
            Iterator<Activity> remaining = attached.keySet().iterator();
            if (remaining.hasNext()) {
                current = remaining.next();
            }
        }
        if (pausedActivity == activity) {
            pausedActivity = null;
        }
    }
}
