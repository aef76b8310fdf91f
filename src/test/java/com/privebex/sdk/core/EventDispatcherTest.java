/*
 * Checks that the dispatcher hands each event to listeners as its own JSON envelope, only once the
 * main looper runs. One listener's exception does not keep the event from the others. Envelope
 * fields are fixed when emit is called, so later changes to the caller's object are never seen.
 */
package com.privebex.sdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
    @Test
    public void envelopesAreSnapshottedAndListenerFailuresAreIsolated() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher();
        List<JSONObject> seen = new ArrayList<>();
        // Records each delivery as its parsed payload plus the event name, and checks that the
        // dispatcher reports itself as dispatching while listeners run.
        PriveBexSdkListener recorder = (event, json) -> {
            assertTrue(dispatcher.isDispatching());
            seen.add(Json.parseObj(json).put("event", event));
        };
        // Runs first and throws on every event; during C it also removes the recorder.
        dispatcher.addListener((event, json) -> {
            if ("C".equals(event)) dispatcher.removeListener(recorder);
            throw new IllegalStateException("host bug");
        });
        dispatcher.addListener(recorder);
        // Added twice, yet the final count of three for A, Err and C shows each event reaches it
        // only once.
        dispatcher.addListener(recorder);
        JSONObject data = new JSONObject().put("requestId", "mine").put("timestamp", 1L).put("x", 1);
        dispatcher.emit("A", data);
        // Changing the caller's object after emit must not reach listeners; A is later read with x
        // still 1.
        data.put("x", 2);
        dispatcher.emitError("Err", null, null, true);
        // Nothing has been delivered yet, because delivery waits for the main looper to run.
        assertTrue(seen.isEmpty());
        dispatcher.emitSuccess("C");
        shadowOf(Looper.getMainLooper()).idle();
        // Removed during C, the recorder still got C but not D.
        dispatcher.emitSuccess("D");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, seen.size());
        JSONObject a = seen.get(0);
        assertTrue(a.getBoolean("ok"));
        assertEquals(1, a.getInt("x"));
        // The dispatcher sets its own requestId and timestamp, replacing the caller's "mine" and
        // 1.
        assertNotEquals("mine", a.getString("requestId"));
        assertTrue(a.getLong("timestamp") > 1L);
        JSONObject error = seen.get(1);
        assertFalse(error.getBoolean("ok"));
        // A null code and a null message are both delivered as empty strings, so joined they are
        // empty.
        assertEquals("", error.getString("errorCode") + error.getString("message"));
        assertTrue(error.getBoolean("retryable"));
        assertEquals("C", seen.get(2).getString("event"));
        // After the looper drains, the dispatching flag is cleared again.
        assertFalse(dispatcher.isDispatching());
    }
}
