/*
 * Drives the SDK's static init, shutdown and restart API under Robolectric. A listener records
 * only OnInitResult payloads. These reach the listener only after the main looper is idled, so
 * every check on them comes after an idle. tearDown shuts the SDK down, so no state carries over
 * into the next test.
 */
package com.privebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class PriveBexSdkInitTest {
    /**
     * The smallest config the tests treat as valid. The failure cases edit this string, so
     * changing it changes what each of them tests.
     */
    static final String GOOD = "{\"googleWebClientId\":\"web-client\","
            + "\"directGameCenter\":{\"baseUrl\":\"https://127.0.0.1:9\",\"appId\":\"app\",\"appSecret\":\"secret\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> initResults = new ArrayList<>();
    private final PriveBexSdkListener recorder = (name, payload) -> {
        if ("OnInitResult".equals(name)) {
            initResults.add(payload);
        }
    };

    @After
    public void tearDown() {
        PriveBexSdk.shutdown();
    }

    /**
     * Runs one init that must fail. It checks that exactly one OnInitResult arrived, with ok false
     * and the same errorCode the exception carries, and that the SDK stays uninitialized. It then
     * shuts down, so the next call in the same test starts clean.
     */
    private String initFailure(String config) throws Exception {
        initResults.clear();
        PriveBexSdk.addListener(recorder);
        SdkInitException error = assertThrows(SdkInitException.class, () -> PriveBexSdk.init(app, config));
        shadowOf(Looper.getMainLooper()).idle();
        // Counted only after the idle, because the result is delivered through the main looper.
        assertEquals(1, initResults.size());
        JSONObject result = new JSONObject(initResults.get(0));
        assertFalse(result.getBoolean("ok"));
        assertEquals(error.getErrorCode(), result.getString("errorCode"));
        assertFalse(PriveBexSdk.isInitialized());
        PriveBexSdk.shutdown();
        return error.getErrorCode();
    }

    @Test
    public void badConfigIsReportedWithItsCode() throws Exception {
        assertEquals("CONFIG_INVALID", initFailure(""));
        // Adding an unknown top-level key such as "colour" makes the config invalid.
        assertEquals("CONFIG_INVALID", initFailure(GOOD.replace("{\"google", "{\"colour\":1,\"google")));
        // A plain http base URL is refused with the same code.
        assertEquals("CONFIG_INVALID", initFailure(GOOD.replace("https://", "http://")));
        // A config without the directGameCenter block is refused.
        assertEquals("CONFIG_INVALID", initFailure("{\"googleWebClientId\":\"web-client\"}"));
        // The app id "your_app_id" passes the config check but fails later, as CATALOG_INVALID.
        assertEquals("CATALOG_INVALID", initFailure(GOOD.replace("\"app\"", "\"your_app_id\"")));
    }

    @Test
    public void goodConfigInitializesUntilShutdown() throws Exception {
        PriveBexSdk.addListener(recorder);
        PriveBexSdk.init(app, GOOD);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new JSONObject(initResults.get(0)).getBoolean("ok"));
        assertTrue(PriveBexSdk.isInitialized());
        PriveBexSdk.shutdown();
        assertFalse(PriveBexSdk.isInitialized());
    }

    @Test
    public void restartStartsTheLaunchActivityAnewOnlyWithAnActivity() throws Exception {
        // With no activity attached there is nothing to restart from, so the call returns false.
        assertFalse(PriveBexSdk.restartApplication());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName launcher = new ComponentName(app, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher activity and its MAIN/LAUNCHER filter are registered so the package manager
        // can resolve a launch intent for the restart.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        PriveBexSdk.attachActivity(activity);

        assertTrue(PriveBexSdk.restartApplication());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        // The restart starts a new task, kills the current process and starts exactly one
        // activity; the second getNextStartedActivity returns null.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
