/*
 * Saves the direct-mode session as one JSON string under a single preferences key, holding the
 * JWT, user id, display name, expiry and new-user flag. Each getter reads and parses that string
 * again. A missing, empty or unparsable value therefore reads as no session: names come back
 * empty, the JWT as null, and isSignedIn as false. saveAuthenticated replaces the whole record,
 * and clear removes the key.
 */
package com.privebex.sdk.direct;

import com.privebex.sdk.auth.SessionInfo;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Direct-mode session persistence: user identity and backend JWT in SDK preferences.
 */
public final class DirectSessionStore implements SessionStore {

    private static final String KEY_DIRECT_SESSION = "direct_session";
    private static final String FIELD_JWT = "jwt";
    private static final String FIELD_USER_ID = "userId";
    private static final String FIELD_DISPLAY_NAME = "displayName";
    private static final String FIELD_EXPIRES_AT = "expiresAt";
    private static final String FIELD_IS_NEW_USER = "isNewUser";

    private final SdkPreferences prefs;

    public DirectSessionStore(SdkPreferences prefs) {
        this.prefs = prefs;
    }

    private JSONObject readSessionJson() {
        String raw = prefs.getString(KEY_DIRECT_SESSION, null);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public boolean isSignedIn(long now) {
        JSONObject session = readSessionJson();
        if (session == null) {
            return false;
        }
        // A record with an empty token counts as signed out, even if the user fields are set.
        if (getDirectJwt() == null) {
            return false;
        }
        long expiresAt = session.optLong(FIELD_EXPIRES_AT, 0L);
        // An expiresAt of 0 or less means no expiry. Otherwise now must be strictly before it, in
        // the same unit that was saved. Example: expiresAt 1000 with now 999 is signed in, and
        // with now 1000 it is not.
        return expiresAt <= 0 || now < expiresAt;
    }

    @Override
    public String getUserId() {
        JSONObject session = readSessionJson();
        if (session == null) {
            return "";
        }
        return session.optString(FIELD_USER_ID, "");
    }

    @Override
    public String getTelemetryUserId() {
        return getUserId();
    }

    @Override
    public String getDisplayName() {
        JSONObject session = readSessionJson();
        if (session == null) {
            return "";
        }
        return session.optString(FIELD_DISPLAY_NAME, "");
    }

    @Override
    public void saveAuthenticated(SessionInfo session) {
        try {
            JSONObject json = new JSONObject();
            // Null fields are saved as empty strings. An empty token makes getDirectJwt return
            // null, so the saved session reads as signed out.
            json.put(FIELD_JWT, session.sessionToken == null ? "" : session.sessionToken);
            json.put(FIELD_USER_ID, session.userId == null ? "" : session.userId);
            json.put(FIELD_DISPLAY_NAME, session.displayName == null ? "" : session.displayName);
            json.put(FIELD_EXPIRES_AT, session.expiresAt);
            json.put(FIELD_IS_NEW_USER, session.isNewUser);
            prefs.putString(KEY_DIRECT_SESSION, json.toString());
        } catch (JSONException e) {
            // If building the JSON fails, the previously stored record is left in place and the
            // error is only logged.
            SdkLogger.e("direct session persist failed", e);
        }
    }

    @Override
    public void clear() {
        prefs.remove(KEY_DIRECT_SESSION);
    }

    /** Returns the backend-issued JWT for authenticated direct-mode requests, or null. */
    public String getDirectJwt() {
        JSONObject session = readSessionJson();
        if (session == null) {
            return null;
        }
        String jwt = session.optString(FIELD_JWT, "");
        return jwt.isEmpty() ? null : jwt;
    }
}
