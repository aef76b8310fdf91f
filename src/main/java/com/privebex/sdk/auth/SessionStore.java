/*
 * Session storage contract; isSignedIn takes the current time from the caller, so expiry is judged
 * against that value.
 */
package com.privebex.sdk.auth;

/** Keeps the signed-in account's session. */
public interface SessionStore {
    boolean isSignedIn(long now);

    String getUserId();

    String getTelemetryUserId();

    String getDisplayName();

    void saveAuthenticated(SessionInfo session);

    void clear();
}
