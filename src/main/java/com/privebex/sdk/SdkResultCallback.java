/*
 * Single-method callback, so an asynchronous result can be taken by a lambda.
 */
package com.privebex.sdk;

/** Receives one JSON result. */
public interface SdkResultCallback {
    void onResult(String resultJson);
}
