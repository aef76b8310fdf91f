/*
 * Reads and writes the SDK's persisted values in one private SharedPreferences file opened through
 * the application context. The typed put methods and remove use apply(), which updates memory at
 * once and writes to disk later, while the static flush forces a synchronous commit on the same
 * file. Session JSON and the installation id have helpers of their own, the latter creating and
 * storing a random UUID on first use. The key constants are the stored names, so renaming one
 * leaves data under the old name unread.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Centralizes SDK SharedPreferences keys so every persisted seam uses one namespace. */
public final class SdkPreferences {
    public static final String KEY_TELEMETRY_STOPPED = "telemetry_delivery_stopped";
    /**
     * Renaming this file makes all earlier stored state unreachable.
     */
    private static final String FILE = "chsdk_store";
    public static final String KEY_SESSION_JSON = "session_json";
    public static final String KEY_CLOUD_DIRTY = "cloud_dirty";
    public static final String KEY_CLOUD_DIRTY_REASON = "cloud_dirty_reason";
    public static final String KEY_INSTALLATION_ID = "installation_id";
    public static final String KEY_LAST_REMOTE_SNAPSHOT = "last_remote_snapshot";
    public static final String KEY_LAST_REDEEM_RESULT = "last_redeem_result";
    public static final String KEY_CONSENT_TIME = "consent_time";
    public static final String KEY_CONSENT_POLICY_SET = "consent_policy_set";

    private final SharedPreferences prefs;

    public SdkPreferences(Context context) {
        // Taking the application context avoids holding an Activity; this instance and flush open
        // the same file name and so see the same data.
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean fallback) {
        return prefs.getBoolean(key, fallback);
    }

    public String getString(String key, String fallback) {
        return prefs.getString(key, fallback);
    }

    public long getLong(String key, long fallback) {
        return prefs.getLong(key, fallback);
    }

    public void putBoolean(String key, boolean value) {
        // apply() returns before the disk write, so a process death right after can lose the value
        // unless flush has run.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public String loadSession() {
        // Returns null when no session was saved or it has been cleared.
        return prefs.getString(KEY_SESSION_JSON, null);
    }

    public void clearSession() {
        prefs.edit().remove(KEY_SESSION_JSON).apply();
    }

    public String getOrCreateInstallationId() {
        // The lock is this instance, so the check-then-create step is atomic only among callers
        // that share one SdkPreferences.
        synchronized (this) {
            String existing = prefs.getString(KEY_INSTALLATION_ID, null);
            // An empty stored id counts as missing and is replaced.
            if (existing != null && !existing.isEmpty()) {
                return existing;
            }
            String generated = UUID.randomUUID().toString();
            // apply() makes the new id visible to later reads from this file at once, even before
            // it reaches disk.
            prefs.edit().putString(KEY_INSTALLATION_ID, generated).apply();
            SdkLogger.i("installation id generated");
            return generated;
        }
    }

    public void saveSession(String json) {
        prefs.edit().putString(KEY_SESSION_JSON, json).apply();
    }

    public static void flush(Context context) {
        // A null context makes flush do nothing.
        if (context == null) return;
        try {
            // A synchronous commit waits for pending asynchronous writes to reach disk.
            context.getApplicationContext()
                    .getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().commit();
        } catch (RuntimeException e) {
            // Only the exception's class name is logged, not its message.
            SdkLogger.w("preferences flush failed: "
                    + e.getClass().getSimpleName());
        }
    }
}
