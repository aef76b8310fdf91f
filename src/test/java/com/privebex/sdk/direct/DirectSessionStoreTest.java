/*
 * Checks the direct-mode session store over real shared preferences: a saved session reads back
 * until its expiry time and is gone after clear().
 */
package com.privebex.sdk.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privebex.sdk.auth.SessionInfo;
import com.privebex.sdk.core.SdkPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectSessionStoreTest {
    private final DirectSessionStore store =
            new DirectSessionStore(new SdkPreferences(RuntimeEnvironment.getApplication()));

    @Test
    public void savedSessionReadsBackUntilItExpiresOrIsCleared() {
        store.saveAuthenticated(new SessionInfo("u-1", "Ann", 5000L, true, "jwt-1", "active", "gc-1"));
        // The expiry check is strict: with expiry 5000, time 4999 counts as signed in and 5000
        // does not.
        assertTrue(store.isSignedIn(4999L));
        assertFalse(store.isSignedIn(5000L));
        assertEquals("u-1", store.getUserId());
        // The telemetry user id follows the signed-in user id.
        assertEquals("u-1", store.getTelemetryUserId());
        assertEquals("Ann", store.getDisplayName());
        assertEquals("jwt-1", store.getDirectJwt());

        store.clear();
        assertFalse(store.isSignedIn(0L));
        // After clear the user id reads as an empty string, while the token reads as null.
        assertEquals("", store.getUserId());
        assertNull(store.getDirectJwt());
    }

    @Test
    public void sessionWithoutTokenIsSignedOut() {
        store.saveAuthenticated(new SessionInfo("u-2", "Bo", 0L, false, null, "", ""));
        // Both the missing token and the zero expiry, already past at time 1, stand against
        // sign-in here.
        assertFalse(store.isSignedIn(1L));
    }
}
