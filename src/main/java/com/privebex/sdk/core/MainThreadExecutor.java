package com.privebex.sdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Central SDK scheduler: event callbacks stay on the UI thread while blocking IO runs on a single
 * daemon background thread.
 */
public final class MainThreadExecutor {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the lock-free path in io() sees an executor replaced by shutdown() or a rebuild.
     */
    private static volatile ExecutorService ioExecutor = newIoExecutor();

    public static void post(Runnable task) {
        if (task != null) MAIN.post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        // Negative delays are clamped to run as soon as possible.
        if (task != null) MAIN.postDelayed(task, Math.max(0L, delayMillis));
    }

    public static void removeCallbacks(Runnable task) {
        if (task != null) MAIN.removeCallbacks(task);
    }

    public static void io(Runnable task) {
        if (task == null) return;
        ExecutorService executor = ioExecutor;
        // Checked again under the lock so concurrent callers after a shutdown share one new
        // executor instead of each creating one.
        if (executor == null || executor.isShutdown()) {
            synchronized (MainThreadExecutor.class) {
                executor = ioExecutor;
                if (executor == null || executor.isShutdown()) {
                    executor = newIoExecutor();
                    ioExecutor = executor;
                }
            }
        }
        // One thread, so IO tasks run one at a time in submission order.
        try {
            executor.execute(task);
        } catch (RejectedExecutionException shutDownMeanwhile) {
            // shutdown() ran after the executor was read; the task goes to the rebuilt one.
            io(task);
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Stops the IO executor and discards it so the next {@link #io(Runnable)} rebuilds a fresh one.
     */
    public static void shutdown() {
        ExecutorService executor = ioExecutor;
        // Cleared before shutting down so later io() calls build a new executor; tasks already
        // queued on the old one still run.
        ioExecutor = null;
        if (executor != null) executor.shutdown();
    }

    /** Tears down only the IO executor; the main-thread handler is kept. */
    public static void resetForTest() {
        shutdown();
    }

    private static ExecutorService newIoExecutor() {
        return Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "chsdk-io");
            // Daemon, so a pending IO task does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        });
    }
}
