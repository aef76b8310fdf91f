/*
 * Carries the raw outcome of one HTTP call. That is a status and body when the server answered, or
 * status -1 with a short reason when it did not. The private constructor and two factories keep
 * the cases apart: any received status, 4xx and 5xx included, goes through success.
 */
package com.privebex.sdk.net;

/** Transport-level result of one HTTP call. {@code status == -1} means the request
 *  never completed (network failure), in which case {@code body} is null. */
public final class HttpResult {
    public final int status;          // HTTP status code, or -1 on network failure
    public final String body;         // response body text, or null on network failure
    public final String networkError; // short reason when status == -1

    private HttpResult(int status, String body, String networkError) {
        this.status = status;
        this.body = body;
        this.networkError = networkError;
    }

    public static HttpResult failure(String networkError) {
        return new HttpResult(-1, null, networkError);
    }

    public static HttpResult success(int status, String body) {
        return new HttpResult(status, body, null);
    }

    public boolean isNetworkFailure() {
        // Any negative status counts, though failure only ever uses -1.
        return status < 0;
    }
}
