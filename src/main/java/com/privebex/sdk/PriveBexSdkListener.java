/*
 * Single-method listener, so it can be given as a lambda taking the name and payload.
 */
package com.privebex.sdk;

/** Receives every SDK event as its name and a JSON payload. */
public interface PriveBexSdkListener {
    void onEvent(String eventName, String payloadJson);
}
