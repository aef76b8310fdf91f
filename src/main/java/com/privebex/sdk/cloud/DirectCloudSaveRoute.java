/*
 * Implements CloudSaveRoute with GameCenterClient: each request is handed to
 * MainThreadExecutor.io, and its result is posted back with MainThreadExecutor.post, so callbacks
 * arrive on the main thread as the interface requires.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.GameCenterClient;

public final class DirectCloudSaveRoute implements CloudSaveRoute {
    public interface JwtProvider { boolean hasJwt(); }
    private final DirectSdkConfig config;
    private final GameCenterClient client;
    private final JwtProvider jwtProvider;

    public DirectCloudSaveRoute(DirectSdkConfig config, GameCenterClient client, JwtProvider jwtProvider) {
        this.config = config; this.client = client; this.jwtProvider = jwtProvider;
    }

    @Override public void load(final String key, final LoadCallback callback) {
        MainThreadExecutor.io(new Runnable() { @Override public void run() {
            final ApiResponse response = client.loadGameData(key);
            MainThreadExecutor.post(new Runnable() { @Override public void run() {
                // Maps the response to a load status. ok gives SUCCESS with data's value and
                // updated_at, each empty when absent. An HTTP 200 body code of 404 gives
                // NOT_FOUND, 500 gives a retryable QUERY_ERROR with CLOUD_QUERY_FAILED, and 401 or
                // 403 gives a non-retryable AUTH_ERROR with the server's errorCode. Anything else
                // gives TRANSPORT_ERROR with the response's own retryable flag. For example, an
                // HTTP 200 carrying code 404 makes CloudSaveManager treat the key as never saved.
                if (response.ok) callback.onResult(STATUS_SUCCESS, response.data.optString("value", ""),
                        response.data.optString("updated_at", ""), "", false);
                else if (response.httpStatus == 200 && response.code == 404) callback.onResult(STATUS_NOT_FOUND, null, "", "", false);
                else if (response.httpStatus == 200 && response.code == 500)
                    callback.onResult(STATUS_QUERY_ERROR, null, "", "CLOUD_QUERY_FAILED", true);
                else if (response.httpStatus == 200 && (response.code == 401 || response.code == 403))
                    callback.onResult(STATUS_AUTH_ERROR, null, "", response.errorCode, false);
                else callback.onResult(STATUS_TRANSPORT_ERROR, null, "", "CLOUD_TRANSPORT_ERROR", response.retryable());
            }});
        }});
    }

    @Override public void save(final String key, final String value, final SaveCallback callback) {
        MainThreadExecutor.io(new Runnable() { @Override public void run() {
            final ApiResponse response = client.saveGameData(key, value);
            MainThreadExecutor.post(new Runnable() { @Override public void run() {
                // Save errors are not classified: the callback gets ok, an empty error code on
                // success, and the response's retryable flag.
                callback.onResult(response.ok, response.ok ? "" : response.errorCode, response.retryable());
            }});
        }});
    }
}
