/*
 * Immutable holder of the login session's fields: all are public and final, and all are set in one
 * constructor call.
 */
package com.privebex.sdk.auth;

/** The session the game server gave at login. */
public final class SessionInfo {
    public final String userId;
    public final String displayName;
    public final long expiresAt;
    public final boolean isNewUser;
    public final String sessionToken;
    public final String sessionState;
    public final String gameCenterUserId;

    /**
     * Every argument is stored as given; no null, range or expiry checks are made here.
     */
    public SessionInfo(String userId, String displayName, long expiresAt, boolean isNewUser,
                       String sessionToken, String sessionState, String gameCenterUserId) {
        this.userId = userId;
        this.displayName = displayName;
        this.expiresAt = expiresAt;
        this.isNewUser = isNewUser;
        this.sessionToken = sessionToken;
        this.sessionState = sessionState;
        this.gameCenterUserId = gameCenterUserId;
    }
}
