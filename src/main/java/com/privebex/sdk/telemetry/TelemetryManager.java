/*
 * Collects telemetry events from the host and the SDK, checks each one, and hands it to a single
 * background thread that writes it to TelemetryQueueStore and posts batches over the HTTP
 * transport. Queueing, trimming, sending and back-off all run in order on that one thread; only
 * stopped and contextProvider are read elsewhere, hence volatile. Each delivery outcome goes to
 * the DedupStateTracker, which emits TELEMETRY_STATE_CHANGED through the dispatcher. A 401 or 403
 * saves a stop flag, so later instances also start stopped.
 */
package com.privebex.sdk.telemetry;

import android.content.Context;

import com.privebex.sdk.SdkErrorCodes;
import com.privebex.sdk.SdkEvents;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.IsoTime;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.net.HttpResult;
import com.privebex.sdk.net.HttpTransportPort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues telemetry events in {@link TelemetryQueueStore} and posts them in batches of at most
 * flushThreshold events to {telemetry.baseUrl}/api/v1/telemetry/batch. With telemetry disabled
 * every call does nothing.
 */
public final class TelemetryManager {
    /**
     * Supplies a Context only when one is needed; if none was set, context() yields null.
     */
    public interface ContextProvider { Context get(); }

    private static final String BATCH_PATH = "/api/v1/telemetry/batch";
    /**
     * A name must start with a letter and hold 1 to 64 letters, digits or underscores: "level_up"
     * passes, while "1st" and "a-b" fail.
     */
    private static final Pattern EVENT_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,63}");
    // The key names SdkLogger redacts; app_secret and order_secret are caught by "secret".
    private static final Pattern SENSITIVE_KEY = Pattern.compile("(?i)(secret|jwt|id[-_]?token|"
            + "purchase[-_]?token|access[-_]?token|refresh[-_]?token|authorization|event[-_]?key|"
            + "password|full[-_]?order[-_]?id)");
    /**
     * Back-off doubles per failed attempt from 30 s: attempts 0 to 6 give 30, 60, ... 1920 s, and
     * attempt 7 would be 3840 s, so it is clamped to 3600 s.
     */
    private static final long RETRY_BASE_MS = 30_000L;
    private static final long RETRY_MAX_MS = 3_600_000L;
    /**
     * One telemetry thread per process, apart from MainThreadExecutor.io: queue writes and
     * deliveries of every instance run on it in order, so no batch is sent twice at once.
     */
    private static final ScheduledExecutorService EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(task -> {
                // Daemon thread, so a pending scheduled flush never keeps the process's JVM
                // running.
                Thread thread = new Thread(task, "chsdk-telemetry");
                thread.setDaemon(true);
                return thread;
            });

    private final CommonSdkConfig config;
    private final HttpTransportPort transport;
    private final TelemetryQueueStore store;
    private final SdkPreferences prefs;
    private final SessionStore sessionStore;
    private final DedupStateTracker tracker;
    private volatile ContextProvider contextProvider;
    /** A refused event key stops delivery for good (KEY_TELEMETRY_STOPPED). */
    private volatile boolean stopped;
    /** Only touched on EXECUTOR: an interval flush is pending. */
    private boolean flushArmed;

    public TelemetryManager(CommonSdkConfig config, final EventDispatcher dispatcher,
                            HttpTransportPort transport, TelemetryQueueStore store,
                            SdkPreferences prefs, SessionStore sessionStore) {
        this.config = config;
        this.transport = transport;
        this.store = store;
        this.prefs = prefs;
        this.sessionStore = sessionStore;
        // httpStatus is the delivery's HTTP status (-1: no answer, 0: none).
        this.tracker = new DedupStateTracker((state, httpStatus, errorCode) ->
                dispatcher.emit(SdkEvents.TELEMETRY_STATE_CHANGED, Json.object()
                        .put("ok", errorCode.isEmpty()).put("state", state)
                        .put("errorCode", errorCode).put("httpStatus", httpStatus)));
        // A corrupt store is reported as dropped, with status 0.
        store.setCorruptionListener(() -> tracker.updateState("dropped", 0, SdkErrorCodes.TELEMETRY_DROPPED));
        // Restores a stop saved by an earlier run; when telemetry is enabled the stopped state is
        // emitted at once, before any event is tracked.
        this.stopped = prefs.getBoolean(SdkPreferences.KEY_TELEMETRY_STOPPED, false);
        if (config.telemetryEnabled && stopped) {
            tracker.updateState("stopped", 0, SdkErrorCodes.TELEMETRY_KEY_INVALID);
        }
    }

    public void setApplicationContextProvider(ContextProvider provider) {
        this.contextProvider = provider;
    }

    /**
     * Queues a host event. Returns null when queued, else the refusing code: TELEMETRY_DISABLED,
     * TELEMETRY_EVENT_INVALID (bad name, properties not a JSON object, or larger than the
     * queue), TELEMETRY_SENSITIVE_FIELD, or TELEMETRY_KEY_INVALID once delivery has stopped.
     */
    public String track(String name, String propsJson) {
        if (!config.telemetryEnabled) return SdkErrorCodes.TELEMETRY_DISABLED;
        JSONObject props = null;
        try {
            // Null or blank input becomes an empty object. Unparseable text or a non-object leaves
            // props null, which enqueue refuses as invalid.
            props = new JSONObject(propsJson == null || propsJson.trim().isEmpty() ? "{}" : propsJson);
        } catch (Exception ignored) {
        }
        return enqueue(name, props);
    }

    /**
     * The refusal code is discarded; for SDK events only content refusals are logged, through
     * refuse.
     */
    public void trackBuiltIn(String name, JSONObject props) {
        enqueue(name, props);
    }

    /**
     * Nulls become empty strings, so the properties object always holds all three keys.
     */
    public void trackTransportError(String operation, String errorCode, int httpStatus) {
        enqueue("sdk_transport_error", Json.object().put("operation", operation == null ? "" : operation)
                .put("error_code", errorCode == null ? "" : errorCode).put("http_status", httpStatus));
    }

    /** force sends everything queued, back-off included; otherwise only a full due batch. */
    public void maybeFlush(boolean force) {
        if (!config.telemetryEnabled || stopped) return;
        // With force, a dueBy of Long.MAX_VALUE and a minimum of 1 send every queued row.
        // Otherwise only rows due now are sent, and only when a full threshold batch is available.
        final long dueBy = force ? Long.MAX_VALUE : System.currentTimeMillis();
        EXECUTOR.execute(() -> deliver(dueBy, force ? 1 : config.telemetryFlushThreshold));
    }

    /**
     * Sends everything queued. On the main thread it only starts the work; elsewhere it returns
     * once sending has finished (TelemetryRetryJobService relies on that).
     */
    public void flushTelemetry() {
        if (!config.telemetryEnabled || stopped) return;
        Future<?> done = EXECUTOR.submit(() -> deliver(Long.MAX_VALUE, 1));
        // The main thread must not block, so the future is left to run on its own.
        if (MainThreadExecutor.isMainThread()) return;
        try {
            // Waits for this delivery and for any work queued before it, because the executor runs
            // tasks one at a time in order.
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // A failure inside deliver is logged here, not rethrown.
            SdkLogger.e("telemetry flush failed", e.getCause());
        }
    }

    private String enqueue(String name, JSONObject props) {
        if (!config.telemetryEnabled) return SdkErrorCodes.TELEMETRY_DISABLED;
        // The check order decides which code wins: disabled, then name and props, then sensitive
        // keys, then size, and only then stopped. A malformed event is therefore reported as
        // invalid even after delivery has stopped.
        if (name == null || props == null || !EVENT_NAME.matcher(name).matches()) {
            return refuse(SdkErrorCodes.TELEMETRY_EVENT_INVALID);
        }
        if (hasSensitiveKey(props)) return refuse(SdkErrorCodes.TELEMETRY_SENSITIVE_FIELD);
        String json = props.toString();
        // The store's size estimate; an event alone over the byte limit would empty the queue.
        if (json.length() + name.length() > config.telemetryMaxQueueBytes) {
            return refuse(SdkErrorCodes.TELEMETRY_EVENT_INVALID);
        }
        // This refusal skips refuse, so it is not logged.
        if (stopped) return SdkErrorCodes.TELEMETRY_KEY_INVALID;
        long now = System.currentTimeMillis();
        // The device and user ids are read now, on the caller's thread, but the store write waits
        // for EXECUTOR. A null return means the event was accepted for queueing, not that it is
        // already stored.
        final TelemetryEvent event = new TelemetryEvent(name, prefs.getOrCreateInstallationId(),
                sessionStore.getTelemetryUserId(), json, IsoTime.format(now), now);
        EXECUTOR.execute(() -> queue(event));
        return null;
    }

    private static String refuse(String code) {
        SdkLogger.w("telemetry event refused: " + code);
        return code;
    }

    /**
     * Recurses into objects and into objects inside arrays, and any other value ends the search.
     * find, not matches, is used, so a key only has to contain a sensitive word:
     * "my_access_token_hint" and a nested "user_password" are both refused.
     */
    private static boolean hasSensitiveKey(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (SENSITIVE_KEY.matcher(key).find() || hasSensitiveKey(object.opt(key))) return true;
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (hasSensitiveKey(array.opt(i))) return true;
            }
        }
        return false;
    }

    /** On EXECUTOR: stores the event within the limits, then sends a full batch or arms the interval flush. */
    private void queue(TelemetryEvent event) {
        // Expired rows are removed first, so they do not count toward the count and byte limits
        // checked below.
        store.deleteExpired(System.currentTimeMillis() - config.telemetryMaxLocalRetentionHours * 3_600_000L);
        // A failed write loses the event; it is not retried and no state change is emitted.
        if (!store.enqueue(event)) {
            SdkLogger.w("telemetry event could not be queued");
            return;
        }
        boolean dropped = false;
        // Deletes the oldest rows until both limits hold. With a 500-event limit and 501 rows
        // queued, one row goes. The deleteOldest() > 0 guard ends the loop when nothing more can
        // be removed.
        while ((store.count() > config.telemetryMaxQueueEvents
                || store.totalBytes() > config.telemetryMaxQueueBytes) && store.deleteOldest() > 0) {
            dropped = true;
        }
        if (dropped) tracker.updateState("dropped", 0, SdkErrorCodes.TELEMETRY_DROPPED);
        // Sends now only when a full batch is due; smaller queues wait for the interval flush
        // armed below.
        deliver(System.currentTimeMillis(), config.telemetryFlushThreshold);
        // At most one interval flush is pending at a time; it clears the flag when it fires, so
        // the next queued event arms another.
        if (!flushArmed) {
            flushArmed = true;
            EXECUTOR.schedule(() -> {
                flushArmed = false;
                // With a minimum of 1, the interval flush sends whatever is due, even a partial
                // batch.
                deliver(System.currentTimeMillis(), 1);
            }, config.telemetryFlushIntervalSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * On EXECUTOR: sends batches of rows due by dueBy until none are left, fewer than minimum are
     * due, or a send fails. The round cap only guards against rows that cannot be deleted.
     */
    private void deliver(long dueBy, int minimum) {
        // Checked again on EXECUTOR because a send that ran before this task may have stopped
        // delivery after the task was submitted.
        if (stopped) return;
        store.deleteExpired(System.currentTimeMillis() - config.telemetryMaxLocalRetentionHours * 3_600_000L);
        int threshold = config.telemetryFlushThreshold;
        // With maxQueueEvents 500 and threshold 50, this allows 11 rounds: one more than a full
        // queue needs, so rows that keep reappearing cannot loop forever.
        for (int round = 0; round <= config.telemetryMaxQueueEvents / threshold; round++) {
            List<TelemetryQueueStore.QueueRecord> batch = store.peekDue(dueBy, threshold);
            // Stops at the first empty or short batch, or when send leaves the batch queued, since
            // the next peek would return the same rows.
            if (batch.isEmpty() || batch.size() < minimum || !send(batch)) return;
        }
    }

    /** Returns true when the batch left the queue (delivered or refused for its content). */
    private boolean send(List<TelemetryQueueStore.QueueRecord> batch) {
        // The ids are collected in batch order, so exactly these rows are removed on success or on
        // a content refusal.
        JSONArray events = new JSONArray();
        List<Long> ids = new ArrayList<>();
        for (TelemetryQueueStore.QueueRecord record : batch) {
            events.put(record.toTelemetryEvent().toJson());
            ids.add(record.id);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        // The event key travels only in the x-event-key header, never in the body.
        headers.put("x-event-key", config.telemetryEventKey);
        HttpResult result = transport.postJson(config.telemetryBaseUrl + BATCH_PATH, headers,
                Json.object().put("events", events).toString());
        int status = result.status;
        if (status >= 200 && status < 300) {
            store.deleteIds(ids);
            tracker.updateState("ok", status, "");
            return true;
        }
        if (status == 401 || status == 403) {
            // stopped is set before anything is persisted, so the next deliver on EXECUTOR already
            // returns. The preference keeps delivery stopped in later runs, and flush is called
            // with whatever context() gives, which may be null.
            stopped = true;
            prefs.putBoolean(SdkPreferences.KEY_TELEMETRY_STOPPED, true);
            SdkPreferences.flush(context());
            SdkLogger.w("telemetry event key refused (HTTP " + status + "); delivery stopped");
            tracker.updateState("stopped", status, SdkErrorCodes.TELEMETRY_KEY_INVALID);
            return false;
        }
        // For example, 400 or 413 drop the batch, while 408 and 429 fall through to the retry path
        // like server errors.
        if (status >= 400 && status < 500 && status != 408 && status != 429) {
            // The server refused the batch itself and would refuse it again.
            store.deleteIds(ids);
            SdkLogger.w("telemetry batch refused (HTTP " + status + "); " + ids.size() + " events dropped");
            tracker.updateState("dropped", status, SdkErrorCodes.TELEMETRY_DROPPED);
            return true;
        }
        // No answer, 408, 429 or 5xx: keep the events, back off, and let the retry job flush.
        long now = System.currentTimeMillis();
        // delay ends as the smallest back-off in the batch. Rows at attempts 0 and 2 get 30 s and
        // 120 s, so the retry job is scheduled for 30 s.
        long delay = RETRY_MAX_MS;
        for (TelemetryQueueStore.QueueRecord record : batch) {
            // The shift count is capped at 7 so the long stays far from overflow, and the result
            // is then clamped to one hour.
            long backoff = Math.min(RETRY_BASE_MS << Math.min(record.attempts, 7), RETRY_MAX_MS);
            store.markAttempt(record.id, record.attempts + 1, now + backoff);
            delay = Math.min(delay, backoff);
        }
        TelemetryRetryJobService.schedule(context(), delay);
        // A 429 is reported as rate limited; every other retryable status, including -1 for no
        // answer, is reported as unavailable.
        tracker.updateState("retrying", status, status == 429
                ? SdkErrorCodes.TELEMETRY_RATE_LIMITED : SdkErrorCodes.TELEMETRY_UNAVAILABLE);
        return false;
    }

    /**
     * Reads the volatile provider once, so a concurrent change cannot swap it between the null
     * check and get.
     */
    private Context context() {
        ContextProvider provider = contextProvider;
        return provider == null ? null : provider.get();
    }
}
