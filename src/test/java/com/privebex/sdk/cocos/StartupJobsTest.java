package com.privebex.sdk.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.testing.GameHost;
import com.privebex.stubs.GoogleSignInStandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
    @Rule
    public final GameHost host = new GameHost();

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

    @Test
    public void hostLocaleProviderAnswersForAnAutoLocale() throws Exception {
        PriveBexSdkJsb.holdApplicationContext(host.app);
        PriveBexSdkJsb.init(com.privebex.example.ExampleGameActivity.CONFIG_ASSET);
        PriveBexSdk.setLocaleProvider(() -> "zh-CN");
        host.launch();
        JSONObject terms = new JSONObject(host.await("TermsRequired").getString("documentsJson"));
        assertEquals("zh-CN", terms.getJSONArray("documents").getJSONObject(0).getString("locale"));
    }

    @Test
    public void nextStartSignsInSilentlyWithTheStoredSession() throws Exception {
        host.launch();
        host.signIn();
        host.endProcess();

        host.launch();
        host.await("LoginStateChanged", p -> "silent_signing_in".equals(p.optString("state")));
        host.await("BootstrapReady");
        assertNull(host.find("Sign in with Google"));
        assertTrue(PriveBexSdkJsb.isSignedIn());
    }

    @Test
    public void canceledSignInReturnsToTheLoginOverlay() throws Exception {
        host.launch();
        host.await("TermsRequired");
        host.pump(200);
        ((CheckBox) host.find("Agree to the terms")).setChecked(true);
        GoogleSignInStandIn.cancelNext();
        host.find("Sign in with Google").performClick();

        JSONObject canceled = host.await("LoginStateChanged", p -> "canceled".equals(p.optString("state")));
        assertEquals("user_canceled", canceled.getString("message"));
        host.pump(200);
        assertTrue(host.find("Sign in with Google").isEnabled());
        assertFalse(PriveBexSdk.isSignedIn());
    }

    @Test
    public void serverDownBlocksUntilRetryAndExitIsRequested() throws Exception {
        host.server.setDown(true);
        host.launch();
        JSONObject blocked = host.await("BootstrapBlocked");
        assertEquals("LEGAL_LOAD_FAILED", blocked.getString("errorCode"));
        host.pump(200);
        assertNotNull(host.find("Retry start-up"));

        PriveBexSdk.requestBootstrapExit("test");
        host.await("BootstrapExitRequested");

        host.server.setDown(false);
        PriveBexSdkJsb.retryBootstrap();
        host.await("TermsRequired");
        host.signIn();
    }

    @Test
    public void signOutClearsTheAccountAndTheBridgeCanInitAgain() throws Exception {
        host.launch();
        host.signIn();

        assertTrue(PriveBexSdkJsb.signOut());
        assertFalse(PriveBexSdk.isSignedIn());
        assertFalse(PriveBexSdk.isInitialized());
        assertTrue(PriveBexSdkJsb.init(com.privebex.example.ExampleGameActivity.CONFIG_ASSET));
        assertTrue(host.await("OnInitResult").getBoolean("ok"));
        assertFalse(PriveBexSdk.isSignedIn());

        PriveBexSdk.attachActivity(host.game.get());
        assertTrue(PriveBexSdk.signOutAndRestart());
        assertNotNull(shadowOf(host.game.get()).getNextStartedActivity());
    }

    @Test
    public void bridgeReportsMisuseToScript() throws Exception {
        assertFalse(PriveBexSdkJsb.installBuiltinUi());
        assertEquals("UI_INSTALL_BEFORE_INIT", host.await("BridgeError").getString("code"));
        assertFalse(PriveBexSdkJsb.init("data/sdk/privebex-sdk.json"));
        assertEquals("APPLICATION_CONTEXT_UNAVAILABLE", host.await("BridgeError").getString("code"));
        assertFalse(PriveBexSdkJsb.init(host.app, "data/sdk/missing.json"));
        JSONObject result = host.await("OnInitResult");
        assertFalse(result.getBoolean("ok"));
        assertEquals("CONFIG_ASSET_MISSING", result.getString("errorCode"));
    }

    @Test
    public void connectivityFollowsTheServer() throws Exception {
        host.launch();
        host.await("ConnectivityStateChanged", p -> "up".equals(p.optString("serverStatus")));
        assertEquals("up", new JSONObject(PriveBexSdk.getConnectivityStatus()).getString("serverStatus"));

        host.server.setDown(true);
        host.await("ConnectivityStateChanged", p -> "down".equals(p.optString("serverStatus")));
        assertEquals("down", new JSONObject(PriveBexSdk.getConnectivityStatus()).getString("serverStatus"));
    }

    @Test
    public void hostLifecycleReachesTheSdkForTheTrackedActivityOnly() throws Exception {
        host.launch();
        String userId = host.signIn().getString("userId");
        String cloudKey = host.app.getPackageName() + ".player_data";
        PriveBexSdkJsb.updateSnapshot("{\"coins\":5}");
        PriveBexSdk.trackEvent("level_done", "{\"level\":3}");

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        PriveBexSdkJsb.onActivityPaused(other);
        PriveBexSdkJsb.onActivityStopped(other);
        host.pump(1000);
        assertNull(host.server.gameData(userId, cloudKey));

        PriveBexSdkJsb.onActivityPaused(host.game.get());
        PriveBexSdkJsb.onActivityStopped(host.game.get());
        long end = System.currentTimeMillis() + 10_000;
        while ((host.server.gameData(userId, cloudKey) == null
                || !String.join("", host.server.telemetryBatches()).contains("level_done"))
                && System.currentTimeMillis() < end) {
            host.pump(100);
        }
        assertTrue(host.server.gameData(userId, cloudKey).contains("\"coins\":5"));
        assertTrue(String.join("", host.server.telemetryBatches()).contains("level_done"));

        PriveBexSdkJsb.onActivityDestroyed(other);
        assertTrue(PriveBexSdkJsb.isSignedIn());
        PriveBexSdkJsb.onActivityDestroyed(host.game.get());
        assertFalse(PriveBexSdkJsb.restartApplication());
    }
}
