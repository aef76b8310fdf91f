/*
 * Remote key-value transport for save snapshots: load reports one of five status strings with the
 * value, update time, error code and a retryable hint, and save reports success, an error code and
 * the hint.
 */
package com.privebex.sdk.cloud;

public interface CloudSaveRoute {
    String STATUS_SUCCESS = "SUCCESS";
    String STATUS_NOT_FOUND = "NOT_FOUND";
    String STATUS_AUTH_ERROR = "AUTH_ERROR";
    String STATUS_TRANSPORT_ERROR = "TRANSPORT_ERROR";
    String STATUS_QUERY_ERROR = "QUERY_ERROR";

    interface LoadCallback {
        void onResult(String status, String value, String updatedAt, String errorCode, boolean retryable);
    }

    interface SaveCallback {
        void onResult(boolean ok, String errorCode, boolean retryable);
    }

    /** Completion is always delivered on MainThreadExecutor. */
    void load(String key, LoadCallback callback);

    /** Completion is always delivered on MainThreadExecutor. */
    void save(String key, String value, SaveCallback callback);
}
