package com.privebex.sdk.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.testing.GameHost;
import com.privebex.stubs.GoogleSignInStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void firstStartAcceptsTermsSignsInAndGetsReady() throws Exception {
        host.launch();
        assertTrue(host.await("OnInitResult").getBoolean("ok"));
        host.await("TermsRequired");
        host.pump(200);

        ((CheckBox) host.find("Agree to the terms")).setChecked(true);
        host.find("Sign in with Google").performClick();

        host.await("TermsAccepted");
        JSONObject ready = host.await("BootstrapReady");
        String userId = host.server.userIdForSub(GoogleSignInStandIn.DEFAULT_SUB);
        assertEquals(userId, ready.getString("userId"));
        assertEquals(GoogleSignInStandIn.DEFAULT_NAME, ready.getString("displayName"));
        assertTrue(PriveBexSdk.isSignedIn());
        assertEquals(userId, PriveBexSdkJsb.getUserId());
        assertEquals(GoogleSignInStandIn.DEFAULT_NAME, PriveBexSdkJsb.getDisplayName());
        assertTrue(PriveBexSdk.hasAcceptedCurrentTerms());
    }
}
