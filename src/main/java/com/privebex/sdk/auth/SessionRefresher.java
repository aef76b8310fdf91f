/*
 * Single method; the implementation decides whether a refresh is needed at all.
 */
package com.privebex.sdk.auth;

/** Renews the session when it is about to expire. */
public interface SessionRefresher {
    void refreshIfNeeded();
}
