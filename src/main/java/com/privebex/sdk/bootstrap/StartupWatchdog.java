/*
 * Runs onTimeout once after budgetMillis unless the watchdog is disarmed or re-armed first. arm()
 * cancels any earlier task, increments generation and schedules a task that captures that value.
 * When the task fires, it checks under the instance lock that generation is unchanged, then clears
 * state and calls onTimeout. disarm() also increments generation, so a task the scheduler fails to
 * cancel still returns early.
 */
package com.privebex.sdk.bootstrap;

/**
 * Startup watchdog state machine bound to an injected scheduler and to a
 * single generation counter so a stale timeout from an earlier arm can
 * never fire after disarm()/re-arm.
 */
public final class StartupWatchdog {
    public interface Scheduler {
        void schedule(Runnable task, long delayMillis);

        void cancel(Runnable task);
    }

    private final Scheduler scheduler;
    private final long budgetMillis;
    private final Runnable onTimeout;
    private int generation;
    private Runnable pending;
    private boolean armed;

    public StartupWatchdog(Scheduler scheduler, long budgetMillis, Runnable onTimeout) {
        this.scheduler = scheduler;
        this.budgetMillis = budgetMillis;
        this.onTimeout = onTimeout;
    }

    private void cancelPending() {
        if (pending != null && scheduler != null) {
            scheduler.cancel(pending);
        }
        pending = null;
        armed = false;
    }

    public synchronized void arm() {
        cancelPending();
        // Without a scheduler, a callback or a positive budget, arm() leaves the watchdog disarmed
        // and schedules nothing.
        if (scheduler == null || onTimeout == null || budgetMillis <= 0L) {
            return;
        }
        final int current = ++generation;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (StartupWatchdog.this) {
                    if (current != generation) {
                        return;
                    }
                    pending = null;
                    armed = false;
                }
                // The callback runs outside the monitor, so other threads calling arm, disarm or
                // isArmed are not blocked while it runs.
                onTimeout.run();
            }
        };
        pending = task;
        armed = true;
        scheduler.schedule(task, budgetMillis);
    }

    public synchronized void disarm() {
        cancelPending();
        generation = generation + 1;
    }

    public synchronized boolean isArmed() {
        return armed;
    }
}
