/*
 * Wraps event data in a JSON envelope and hands the serialized text to every registered listener
 * on the main thread. Each envelope gets a fresh random requestId, the current millisecond
 * timestamp and an "ok" flag, then the event's own fields. dispatch posts the delivery through
 * MainThreadExecutor, so every emit method returns before any listener runs. A RuntimeException
 * from one listener is logged and the loop moves on to the next listener. The dispatching flag is
 * true only while that posted loop is running.
 */
package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** Posts event envelopes to listeners on the main thread and isolates listener failures. */
public final class EventDispatcher {
    /**
     * A listener can add or remove listeners while a delivery is running; the loop keeps iterating
     * the snapshot it started with.
     */
    private final CopyOnWriteArrayList<PriveBexSdkListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written only inside the posted runnable, so it reads true only while the main thread is
     * delivering an event.
     */
    private boolean dispatching;

    public void addListener(PriveBexSdkListener listener) {
        // A null listener is ignored, and a listener registered twice is stored once, so it is
        // called once per event.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void removeListener(PriveBexSdkListener listener) {
        listeners.remove(listener);
    }

    public boolean isDispatching() {
        return dispatching;
    }

    public void emit(String event, JSONObject data) {
        Json.Obj payload = createEnvelope();
        if (data != null) {
            // A data object with no "ok" key produces ok=true.
            payload.put("ok", data.optBoolean("ok", true));
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The envelope's own requestId and timestamp always win over values carried in
                // data, and "ok" keeps its boolean form from above.
                if ("requestId".equals(key) || "timestamp".equals(key) || "ok".equals(key)) continue;
                // Any other key is copied as is: data {"ok":false,"requestId":"x","code":5} yields
                // this envelope's own requestId and timestamp, plus ok=false and code=5.
                payload.put(key, data.opt(key));
            }
        } else {
            payload.put("ok", true);
        }
        // The payload is turned into text here on the caller's thread, so changes made to data
        // after emit returns do not reach listeners.
        dispatch(event, payload.toString());
    }

    public void emit(String event, String key, Object value) {
        // Unlike the JSONObject overload, key is not filtered, so passing "ok", "requestId" or
        // "timestamp" replaces that envelope value.
        dispatch(event, createEnvelope().put("ok", true).put(key, value).toString());
    }

    private Json.Obj createEnvelope() {
        // A new random UUID is made on each call, so two emits of the same event get different
        // ids.
        return Json.object().put("requestId", UUID.randomUUID().toString())
                .put("timestamp", System.currentTimeMillis());
    }

    private void dispatch(String event, String payload) {
        // Delivery is queued even when the caller is already on the main thread, so listeners
        // never run inside emit itself.
        MainThreadExecutor.post(new Runnable() {
            @Override public void run() {
                dispatching = true;
                try {
                    for (PriveBexSdkListener listener : listeners) {
                        try {
                            listener.onEvent(event, payload);
                        } catch (RuntimeException error) {
                            // One host callback failure must not affect the SDK or subsequent listeners.
                            SdkLogger.e("listener threw for event " + event, error);
                        }
                    }
                } finally {
                    // The finally block resets the flag even if an Error escapes a listener.
                    dispatching = false;
                }
            }
        });
    }

    public void emitError(String event, String code, String message, boolean retryable) {
        // A null code or message becomes an empty string, so errorCode and message are present in
        // every error envelope.
        dispatch(event, createEnvelope()
                .put("ok", false)
                .put("errorCode", code == null ? "" : code)
                .put("message", message == null ? "" : message)
                .put("retryable", retryable).toString());
    }

    public void emitSuccess(String event) {
        // Carries only requestId, timestamp and ok=true.
        dispatch(event, createEnvelope().put("ok", true).toString());
    }
}
