package com.privebex.sdk.core;

import android.app.Activity;
import android.os.Looper;

import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;

/**
 * Kernel-side bridge to the UI module facade ({@code com.privebex.sdk.ui.PriveBexSdkUi}) and the
 * main SDK facade, both reached reflectively so builds without the UI module still work.
 */
public final class UiModuleBridge {

    private static final String FACADE = "com.privebex.sdk.PriveBexSdk";
    private static final String UI_FACADE = "com.privebex.sdk.ui.PriveBexSdkUi";
    private static final Object LOCK = new Object();
    /**
     * Null means not yet probed. Volatile so the unlocked first read in probeUiModule sees a value
     * published under LOCK.
     */
    private static volatile Boolean uiModulePresent;
    /**
     * Volatile because the main-thread runnable in scheduleConnectivityPush and any caller thread
     * read it.
     */
    private static volatile PriveBexSdkListener connectivityUiListener;

    /** Kernel-side sink for UI-module health events. */
    public interface UiHealthSink {
        void onUiAvailable();

        void onUiUnavailable(String methodSignature, String unmappedCode);
    }

    private static volatile UiHealthSink uiHealthSink;

    public static void setUiHealthSink(UiHealthSink sink) {
        uiHealthSink = sink;
    }

    public static void reportUiAvailable() {
        // The field is copied once so a concurrent setUiHealthSink cannot null it between the
        // check and the call.
        UiHealthSink sink = uiHealthSink;
        if (sink != null) {
            try {
                sink.onUiAvailable();
            } catch (RuntimeException e) {
                SdkLogger.w("ui health sink failed: " + e.getClass().getSimpleName());
            }
        }
    }

    public static void reportUiUnavailable(String methodSignature, String unmappedCode) {
        UiHealthSink sink = uiHealthSink;
        // Unlike reportUiAvailable, a missing sink is logged, since an unavailable event sent now
        // is lost.
        if (sink == null) {
            SdkLogger.w("ui unavailable reported before bootstrap state machine was ready");
            return;
        }
        try {
            sink.onUiUnavailable(methodSignature, unmappedCode);
        } catch (RuntimeException e) {
            SdkLogger.w("ui health sink failed: " + e.getClass().getSimpleName());
        }
    }

    /** @return whether the ui module is visible to the current classpath; probed once. */
    public static boolean isUiModuleAvailable() {
        return probeUiModule();
    }

    /**
     * Double-checked probe: the result is cached for the life of the class, so a failed probe is
     * never retried.
     */
    private static boolean probeUiModule() {
        Boolean present = uiModulePresent;
        if (present == null) {
            synchronized (LOCK) {
                if (uiModulePresent == null) {
                    boolean ok;
                    try {
                        Class.forName(UI_FACADE);
                        ok = true;
                    } catch (Throwable t) {
                        ok = false;
                    }
                    uiModulePresent = ok;
                }
                present = uiModulePresent;
            }
        }
        return present;
    }

    /** Installs the built-in UI; returns false when the ui module is absent or install fails. */
    public static boolean installBuiltInUi() {
        if (!probeUiModule()) {
            return false;
        }
        try {
            // Runs on the calling thread, unlike attach and detach, which go to the main thread.
            Class.forName(UI_FACADE).getMethod("install").invoke(null);
            return true;
        } catch (Throwable t) {
            SdkLogger.w("built-in ui install failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    public static void onActivityAttached(@androidx.annotation.Nullable final Activity activity) {
        if (activity == null || !probeUiModule()) {
            return;
        }
        Runnable attachTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Class.forName(UI_FACADE)
                            .getMethod("attach", Activity.class)
                            .invoke(null, activity);
                } catch (Throwable ignored) {
                    // UI module unavailable: nothing to attach.
                }
            }
        };
        // On the main thread, attach finishes before this returns. From other threads it is posted
        // and may run after the return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            attachTask.run();
        } else {
            activity.runOnUiThread(attachTask);
        }
    }

    public static void onActivityDetached(@androidx.annotation.Nullable final Activity activity) {
        if (activity == null || !probeUiModule()) {
            return;
        }
        Runnable detachTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Class.forName(UI_FACADE)
                            .getMethod("detach", Activity.class)
                            .invoke(null, activity);
                } catch (Throwable ignored) {
                    // ignored
                }
            }
        };
        // Same threading rule as onActivityAttached, so detach may be queued behind an earlier
        // attach.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            detachTask.run();
        } else {
            activity.runOnUiThread(detachTask);
        }
    }

    // ---- Connectivity UI bridge ----

    /**
     * Binds the listener that receives connectivity snapshots as
     * {@code onEvent("ConnectivityStateChanged", json)} calls, and schedules a catch-up push
     * when a listener is bound.
     */
    public static void setConnectivityUiListener(@androidx.annotation.Nullable PriveBexSdkListener listener) {
        // Stored before the null check, so passing null unbinds the listener and schedules no
        // push.
        connectivityUiListener = listener;
        if (listener == null) {
            return;
        }
        scheduleConnectivityPush();
    }

    /** Posts a catch-up push request to the ui facade on the main thread. */
    private static void scheduleConnectivityPush() {
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // Read again when the task runs, so a listener unbound after posting gets no push.
                if (connectivityUiListener == null) {
                    return;
                }
                try {
                    Class<?> facadeClass = Class.forName(UI_FACADE);
                    facadeClass.getMethod("onConnectivityPush").invoke(null);
                } catch (Throwable ignored) {
                    // UI module unavailable: catch-up is best-effort only.
                }
            }
        });
    }

    /** Hands one connectivity snapshot JSON to the bound listener. */
    public static void publishConnectivitySnapshot(final String paramsJson) {
        // Local copy so a concurrent unbind cannot null the listener between the check and
        // onEvent.
        final PriveBexSdkListener listener = connectivityUiListener;
        if (listener == null || paramsJson == null) {
            return;
        }
        // A faulty UI listener must not propagate into the caller.
        try {
            listener.onEvent("ConnectivityStateChanged", paramsJson);
        } catch (RuntimeException e) {
            SdkLogger.w("connectivity ui dispatch failed: " + e.getClass().getSimpleName());
        }
    }

    /** Schedules a catch-up push when a connectivity UI listener is bound; otherwise does nothing. */
    public static void ensureConnectivityUiListener() {
        if (connectivityUiListener == null) {
            return;
        }
        scheduleConnectivityPush();
    }

    // ---- Main-facade shims (failures yield a safe default) ----

    public static void sdkSetUiDelegate(final PriveBexSdkUiDelegate delegate) {
        // Null is ignored, so this cannot clear a delegate already set on the facade.
        if (delegate == null) {
            return;
        }
        try {
            Class.forName(FACADE)
                    .getMethod("setUiDelegate", PriveBexSdkUiDelegate.class)
                    .invoke(null, delegate);
        } catch (Throwable ignored) {
            // facade unavailable: nothing to bridge.
        }
    }

    public static void sdkRequestBootstrapExit(String action) {
        try {
            Class.forName(FACADE)
                    .getMethod("requestBootstrapExit", String.class)
                    .invoke(null, action);
        } catch (Throwable t) {
            SdkLogger.w("requestBootstrapExit dispatch failed: " + t.getClass().getSimpleName());
        }
    }

    public static boolean sdkHasAcceptedCurrentTerms() {
        try {
            Object result = Class.forName(FACADE).getMethod("hasAcceptedCurrentTerms").invoke(null);
            // A null or non-Boolean result counts as not accepted, the same as a reflection
            // failure.
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void sdkAcceptLegalDocuments() {
        try {
            Class.forName(FACADE).getMethod("acceptLegalDocuments").invoke(null);
        } catch (Throwable ignored) {
            // failures are no-ops
        }
    }

    public static void sdkShowTip(String text) {
        try {
            Class.forName(FACADE).getMethod("showTip", String.class).invoke(null, text);
        } catch (Throwable ignored) {
            // failures are no-ops
        }
    }

    public static void sdkLoginInteractive() {
        try {
            Class.forName(FACADE).getMethod("loginInteractive").invoke(null);
        } catch (Throwable ignored) {
            // failures are no-ops
        }
    }

    /** @return JSON snapshot, or {@code "{}"} when unavailable. */
    public static String sdkGetUiConfiguration() {
        try {
            Object result = Class.forName(FACADE).getMethod("getUiConfiguration").invoke(null);
            // A null result and a failed call both yield "{}", so callers cannot tell them apart.
            return result == null ? "{}" : result.toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    public static void sdkRetryBootstrap() {
        try {
            Class.forName(FACADE).getMethod("retryBootstrap").invoke(null);
        } catch (Throwable ignored) {
            // failures are no-ops
        }
    }

    public static void sdkFlushTelemetry() {
        try {
            Class.forName(FACADE).getMethod("flushTelemetry").invoke(null);
        } catch (Throwable ignored) {
            // telemetry flush is best-effort.
        }
    }

    public static String sdkGetConnectivityStatus() {
        try {
            Object status = Class.forName(FACADE).getMethod("getConnectivityStatus").invoke(null);
            return status == null ? "{}" : status.toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }
}
