/*
 * End-to-end telemetry tests run through GameHost. The example game is launched against the local
 * game-center server and events are tracked through the SDK. What the server received is then read
 * back from its recorded batches. Each test forces a send with flushTelemetry on a worker thread,
 * and follows TELEMETRY_STATE_CHANGED messages to see the sender's state. The cases cover event
 * fields, a refused event key that stops delivery even across a restart, an outage handed to the
 * retry job, and events refused before they are queued.
 */
package com.privebex.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

import com.privebex.example.ExampleGameActivity;
import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.SdkErrorCodes;
import com.privebex.sdk.SdkEvents;
import com.privebex.sdk.cocos.PriveBexSdkJsb;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.testing.GameHost;
import com.privebex.stubs.GameCenterStandIn;
import com.privebex.stubs.GoogleSignInStandIn;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryJobsTest {
    @Rule
    public final GameHost host = new GameHost();

    @Test
    public void trackedAndBuiltInEventsAreDelivered() throws Exception {
        host.launch();
        host.signIn();

        // Taken before tracking so client_time can be bounded between this and the time after the
        // flush.
        long before = System.currentTimeMillis();
        PriveBexSdk.trackEvent("level_up", "{\"level\":3}");
        flushOffMainThread();

        JSONObject event = delivered("level_up");
        assertEquals(3, event.getJSONObject("properties").getInt("level"));
        // user_id is the id the server gave to the default signed-in account.
        assertEquals(host.server.userIdForSub(GoogleSignInStandIn.DEFAULT_SUB), event.getString("user_id"));
        // device_id must be the installation id the SDK keeps in its shared preferences file.
        String deviceId = host.app.getSharedPreferences("chsdk_store", Context.MODE_PRIVATE)
                .getString(SdkPreferences.KEY_INSTALLATION_ID, null);
        assertEquals(deviceId, event.getString("device_id"));
        // client_time is an ISO-8601 instant, parsed here to compare it with the wall clock.
        long clientTime = Instant.parse(event.getString("client_time")).toEpochMilli();
        assertTrue(clientTime >= before && clientTime <= System.currentTimeMillis());
        // Built-in bootstrap events are sent as well and carry the same device id.
        JSONObject started = delivered("sdk_bootstrap_started");
        assertEquals(deviceId, started.getString("device_id"));
        assertEquals("DIRECT_GAMECENTER", started.getJSONObject("properties").getString("integration_mode"));
    }

    @Test
    public void refusedKeyStopsDeliveryAcrossRestart() throws Exception {
        // Reuses the configured port so the SDK's base URL reaches the replacement server.
        int port = URI.create(host.server.baseUrl()).getPort();
        host.server.stop();
        // Same app id and secret but a different event key, so the SDK's key is refused with HTTP
        // 401.
        GameCenterStandIn otherKey = new GameCenterStandIn(GameCenterStandIn.DEFAULT_APP_ID,
                GameCenterStandIn.DEFAULT_APP_SECRET, "another-event-key").start(port);
        try {
            host.launch();
            host.await("OnInitResult");
            PriveBexSdk.trackEvent("level_up", "{}");
            flushOffMainThread();
            // The sender reports "stopped" with TELEMETRY_KEY_INVALID and keeps the 401 status.
            JSONObject stopped = awaitState("stopped");
            assertEquals(SdkErrorCodes.TELEMETRY_KEY_INVALID, stopped.getString("errorCode"));
            assertEquals(401, stopped.getInt("httpStatus"));
        } finally {
            otherKey.stop();
        }

        // The right key is served again, but the stop is kept across a shutdown and a new init.
        host.server.start(port);
        // Signs out and inits again from the same config asset, keeping stored data.
        PriveBexSdkJsb.signOut();
        assertTrue(PriveBexSdkJsb.init(ExampleGameActivity.CONFIG_ASSET));
        // The new init reports "stopped" again although the key would now be accepted, so the
        // refusal was kept.
        assertEquals(SdkErrorCodes.TELEMETRY_KEY_INVALID, awaitState("stopped").getString("errorCode"));
        PriveBexSdk.trackEvent("level_up", "{}");
        flushOffMainThread();
        // Nothing reached the server after the restart.
        assertTrue(host.server.telemetryBatches().isEmpty());
    }

    @Test
    public void downStandInKeepsEventsForTheRetryJob() throws Exception {
        host.launch();
        // Waits until bootstrap asks for terms; no sign-in happens in this test.
        host.await("TermsRequired");
        host.server.setDown(true);
        PriveBexSdk.trackEvent("level_up", "{}");
        flushOffMainThread();
        // With the server down the sender moves to "retrying" with TELEMETRY_UNAVAILABLE and keeps
        // the event queued.
        assertEquals(SdkErrorCodes.TELEMETRY_UNAVAILABLE, awaitState("retrying").getString("errorCode"));
        assertTrue(host.server.telemetryBatches().isEmpty());
        // Exactly one job is pending, and it targets the retry job service.
        List<JobInfo> jobs = host.app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(TelemetryRetryJobService.class.getName(), jobs.get(0).getService().getClassName());

        host.server.setDown(false);
        // Creates the service and calls onStartJob directly with the pending job's id.
        TelemetryRetryJobService service = Robolectric.buildService(TelemetryRetryJobService.class).create().get();
        // true from onStartJob means the work goes on in the background until jobFinished is
        // called.
        assertTrue(service.onStartJob(new JobParameters(null, null, jobs.get(0).getId(),
                new PersistableBundle(), null, null, 0, false, false, false, null, null, null)));
        awaitState("ok");
        // Pumps the main looper for at least about five seconds, or until the service reports the
        // job finished.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            host.pump(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        // It finished without asking to be rescheduled, because delivery succeeded.
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        delivered("level_up");
    }

    @Test
    public void invalidEventsAreRefusedAndNotQueued() throws Exception {
        host.launch();
        host.await("OnInitResult");
        // A name with a space and '!' is refused, and the refusal shows up in the SDK log as
        // TELEMETRY_EVENT_INVALID.
        PriveBexSdk.trackEvent("level up!", "{}");
        host.await(SdkEvents.SDK_LOG, p -> p.optString("message").contains(SdkErrorCodes.TELEMETRY_EVENT_INVALID));
        // A property holding an id_token is refused as TELEMETRY_SENSITIVE_FIELD.
        PriveBexSdk.trackEvent("login_done", "{\"auth\":{\"id_token\":\"x\"}}");
        host.await(SdkEvents.SDK_LOG, p -> p.optString("message").contains(SdkErrorCodes.TELEMETRY_SENSITIVE_FIELD));
        // A valid event is flushed so there is a delivery to compare the refused ones against.
        PriveBexSdk.trackEvent("level_up", "{}");
        flushOffMainThread();

        List<String> names = new ArrayList<>();
        for (JSONObject event : deliveredEvents()) {
            names.add(event.getString("name"));
        }
        // The message lists what did arrive if the assertion fails.
        assertTrue(names.toString(), names.contains("level_up"));
        assertFalse(names.contains("level up!"));
        assertFalse(names.contains("login_done"));
    }

    /** flushTelemetry on the main thread only starts the flush; off it, it returns when sent. */
    private static void flushOffMainThread() throws InterruptedException {
        Thread flush = new Thread(PriveBexSdk::flushTelemetry);
        flush.start();
        // Waits at most 30 s; the test goes on even if the flush has not returned by then.
        flush.join(30_000);
    }

    private JSONObject awaitState(String state) throws Exception {
        // Waits for the next state change with that state, skipping messages already consumed by
        // earlier awaits.
        return host.await(SdkEvents.TELEMETRY_STATE_CHANGED, p -> state.equals(p.optString("state")));
    }

    private List<JSONObject> deliveredEvents() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Flattens every recorded batch's events array in arrival order.
        for (String batch : host.server.telemetryBatches()) {
            JSONArray array = new JSONObject(batch).getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                events.add(array.getJSONObject(i));
            }
        }
        return events;
    }

    private JSONObject delivered(String name) throws Exception {
        for (JSONObject event : deliveredEvents()) {
            if (name.equals(event.getString("name"))) {
                return event;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + name + " event delivered; got " + host.server.telemetryBatches());
        return null;
    }
}
