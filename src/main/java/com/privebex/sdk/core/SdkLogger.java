package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The SDK's single logging chokepoint. Routes through a swappable {@link Sink} (a no-op by default)
 * at a runtime minimum level, and redacts sensitive material out of every message before it leaves
 * the app. Secrets — the app secret, JWTs, purchase tokens — must never reach the log, so all
 * output is passed through {@link #sanitize(String)}.
 */
public final class SdkLogger {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_ERROR = 3;
    public static final String TAG = "PriveBexSDK";

    /** Raw log backend. {@code tr} is null when there is no throwable to attach. */
    public interface Sink {
        void log(int level, String tag, String msg, Throwable tr);
    }

    // `key=value`, `key: value` and `"key": "value"` shaped secrets. Value runs to the next
    // comma/semicolon, whitespace, `}`, or end — stray trailing quotes/braces on a JSON fragment
    // are left outside the value, which is acceptable for a defensive last line.
    private static final Pattern SENSITIVE_KV = Pattern.compile(
            "(?i)((?:app[-_]?secret|secret|jwt|id[-_]?token|purchase[-_]?token|"
                    + "access[-_]?token|refresh[-_]?token|authorization|event[-_]?key|"
                    + "x-event-key|password|full[-_]?order[-_]?id|order[-_]?secret)"
                    // Keep a JSON key's leading quote outside the redacted span; consume a value's own
                    // quotes so they cannot become unmatched quote+redaction fragments in the log. An
                    // authorization scheme word ("Bearer x") is redacted together with its credential.
                    + "(?:\\s*[\"']?\\s*[:=]\\s*))(\"[^\"\\n]*\"|'[^'\\n]*'|(?:(?:bearer|basic)\\s+)?[^,;\\s}]+)");
    // A JWT-shaped triple (header.payload.signature) appearing bare, without a recognised key.
    private static final Pattern JWT_LIKE = Pattern.compile(
            "eyJ[A-Za-z0-9_\\-]{8,}\\.[A-Za-z0-9_\\-]{4,}\\.[A-Za-z0-9_\\-]{4,}");

    // Default sink is a no-op so nothing is logged until the host installs a sink.
    private static volatile Sink sink = new Sink() {
        @Override public void log(int level, String tag, String msg, Throwable tr) {
        }
    };
    /**
     * Verbose output is dropped until the level is lowered.
     */
    private static volatile int minLevel = LEVEL_INFO;
    /** Host-registered listeners that also receive WARN/ERROR SdkLog events from this logger. */
    private static final CopyOnWriteArrayList<PriveBexSdkListener> logMirrors =
            new CopyOnWriteArrayList<PriveBexSdkListener>();
    /** Best-effort re-entrancy guard for logging emitted while an event handler is already logging. */
    private static final ThreadLocal<Boolean> mirroring = new ThreadLocal<Boolean>();

    /**
     * Installs the log sink and minimum level. A null sink is ignored (the prior sink is kept), so
     * the level can still be tightened without re-supplying a sink.
     */
    public static void install(Sink newSink, int level) {
        if (newSink != null) {
            sink = newSink;
        }
        // Not range-checked; any value above LEVEL_ERROR suppresses all output.
        minLevel = level;
    }

    /** Registers a listener that also receives WARN/ERROR SdkLog events. */
    public static void addMirror(PriveBexSdkListener listener) {
        if (listener != null) {
            logMirrors.addIfAbsent(listener);
        }
    }

    public static void removeMirror(PriveBexSdkListener listener) {
        logMirrors.remove(listener);
    }

    /** Maps a wire level (verbose|info|warn|error) onto a constant; unknown values leave it unchanged. */
    public static void setLevel(String level) {
        if ("verbose".equals(level)) {
            minLevel = LEVEL_VERBOSE;
        } else if ("info".equals(level)) {
            minLevel = LEVEL_INFO;
        } else if ("warn".equals(level)) {
            minLevel = LEVEL_WARN;
        } else if ("error".equals(level)) {
            minLevel = LEVEL_ERROR;
        }
    }

    public static void v(String msg) {
        emitLog(LEVEL_VERBOSE, msg, null, false);
    }

    public static void i(String msg) {
        emitLog(LEVEL_INFO, msg, null, false);
    }

    public static void w(String msg) {
        emitLog(LEVEL_WARN, msg, null, true);
    }

    /** Logs an error with its throwable passed on to the sink. */
    public static void e(String msg, Throwable t) {
        emitLog(LEVEL_ERROR, msg, t, true);
    }

    private static void emitLog(int level, String msg, Throwable tr, boolean mirror) {
        // Filtered before sanitizing, so suppressed messages cost no regex work.
        if (level < minLevel) {
            return;
        }
        // Sanitized once; the sink and every mirror receive the same redacted text.
        String safe = sanitize(msg);
        sink.log(level, TAG, safe, tr);
        // Only w and e pass mirror=true, so verbose and info never reach mirrors.
        if (mirror && !Boolean.TRUE.equals(mirroring.get())) {
            mirroring.set(Boolean.TRUE);
            try {
                for (PriveBexSdkListener listener : logMirrors) {
                    try {
                        // Mirrors are called synchronously on the logging thread, not posted to
                        // the main thread.
                        listener.onEvent("SdkLog", LogEntryJson.build(
                                levelName(level), TAG, safe));
                    } catch (Exception ignored) {
                        // Continue mirroring; logging must never affect SDK or host callback flow.
                    }
                }
            } finally {
                mirroring.set(Boolean.FALSE);
            }
        }
    }

    private static String levelName(int level) {
        switch (level) {
            case LEVEL_VERBOSE:
                return "verbose";
            case LEVEL_WARN:
                return "warn";
            case LEVEL_ERROR:
                return "error";
            default:
                return "info";
        }
    }

    /**
     * Replaces sensitive values with {@code <redacted>}, preserving the key so the shape of the log
     * stays readable. Idempotent: running it on already-redacted text makes no further change.
     */
    static String sanitize(String msg) {
        if (msg == null || msg.isEmpty()) {
            // Sinks never receive a null message.
            return msg == null ? "" : msg;
        }
        // Keeps the key and separator, e.g. "app_secret=abc123, x" becomes "app_secret=<redacted>,
        // x", and "\"password\": \"p w\"" becomes "\"password\": <redacted>".
        String redacted = SENSITIVE_KV.matcher(msg).replaceAll("$1<redacted>");
        // Runs after the key pass to catch tokens that appear with no recognized key.
        redacted = JWT_LIKE.matcher(redacted).replaceAll("<redacted>");
        return redacted;
    }

    /** Returns the key with a redacted placeholder value, for callers that build messages manually. */
    public static String redact(String key) {
        return key + "=<redacted>";
    }
}
