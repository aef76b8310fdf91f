/*
 * Checks two startup rules. First, each startup error code maps to a title and a tip string key
 * that both exist as resources, and unknown codes fall back to a generic pair. Second,
 * StartupWatchdog schedules only one live timeout at a time, and only the most recently armed task
 * can fire its callback. The watchdog test records scheduled and cancelled tasks through a fake
 * scheduler and runs them by hand.
 */
package com.privebex.sdk.bootstrap;

import static org.junit.Assert.*;

import com.privebex.sdk.ui.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupRulesTest {
    @Test
    public void everyCodeGetsItsCopyAndUnknownCodesFallBack() throws Exception {
        // {title, tip, codes...}; every key must also be a string resource.
        String[][] table = {
                {"chsdk_error_startup_timeout", "chsdk_error_startup_timeout_tip", "STARTUP_TIMEOUT"},
                {"chsdk_error_config", "chsdk_error_config_tip", "CONFIG_INVALID", "DEPENDENCY_INVALID", "CATALOG_INVALID", "MERGE_RULE_INVALID", "ADAPTER_NOT_REGISTERED"},
                {"chsdk_error_google", "chsdk_error_google_timeout_tip", "GOOGLE_SILENT_TIMEOUT", "GOOGLE_INTERACTIVE_TIMEOUT"},
                {"chsdk_error_google", "chsdk_error_google_failed_tip", "GOOGLE_CREDENTIAL_UNAVAILABLE", "GOOGLE_INTERACTIVE_FAILED"},
                {"chsdk_error_user_center", "chsdk_error_auth_network_tip", "NETWORK_ERROR", "AUTH_NETWORK"},
                {"chsdk_error_user_center", "chsdk_error_auth_server_tip", "AUTH_FAILED", "AUTH_SERVER", "RESPONSE_INVALID", "SERVER_REJECTED"},
                {"chsdk_error_user_center", "chsdk_error_auth_token_tip", "UNAUTHORIZED", "AUTH_TOKEN_EXPIRED"},
                {"chsdk_error_user_center", "chsdk_error_legal_load_tip", "LEGAL_LOAD_FAILED"},
                {"chsdk_error_user_center", "chsdk_error_legal_invalid_tip", "LEGAL_CONTENT_INVALID"},
                {"chsdk_error_ui", "chsdk_error_ui_tip", "UI_CREATE_FAILED"},
                {"chsdk_bootstrap_error_title", "chsdk_bootstrap_error_tip", null, "", "startup_timeout", "BILLING_UNAVAILABLE"},
                {StartupErrorCopy.NETWORK_UNAVAILABLE.titleKey, StartupErrorCopy.NETWORK_UNAVAILABLE.tipKey},
        };
        for (String[] row : table) {
            // getField throws NoSuchFieldException when a key has no string resource, which fails
            // the test.
            R.string.class.getField(row[0]);
            R.string.class.getField(row[1]);
            // Codes start at index 2. The last row has none, so only its two resource keys are
            // checked.
            for (int i = 2; i < row.length; i++) {
                assertEquals(row[i], row[0], StartupErrorCopy.titleKeyFor(row[i]));
                assertEquals(row[i], row[1], StartupErrorCopy.tipKeyFor(row[i]));
            }
        }
    }

    private final List<Runnable> scheduled = new ArrayList<>();
    private final List<Runnable> cancelled = new ArrayList<>();
    private int fired;
    private final StartupWatchdog.Scheduler scheduler = new StartupWatchdog.Scheduler() {
        // Only tasks with the 5000 ms delay are recorded; if the watchdog used another delay,
        // scheduled would stay empty and the later get(0) would fail.
        @Override public void schedule(Runnable task, long delayMillis) { if (delayMillis == 5000L) scheduled.add(task); }
        @Override public void cancel(Runnable task) { cancelled.add(task); }
    };

    @Test
    public void onlyTheLatestArmCanFireAndAnUnusableWatchdogNeverArms() {
        // A null scheduler, a null callback or a zero timeout each leave the watchdog unarmed, and
        // nothing is scheduled.
        for (StartupWatchdog unusable : new StartupWatchdog[] {new StartupWatchdog(null, 5000L, () -> fired++),
                new StartupWatchdog(scheduler, 5000L, null), new StartupWatchdog(scheduler, 0L, () -> fired++)}) {
            unusable.arm();
            assertFalse(unusable.isArmed());
        }
        assertTrue(scheduled.isEmpty());
        StartupWatchdog watchdog = new StartupWatchdog(scheduler, 5000L, () -> fired++);
        watchdog.arm();
        // Arming again cancels the earlier task and schedules a new one, so cancelled holds
        // exactly the first task.
        watchdog.arm();
        assertEquals(List.of(scheduled.get(0)), cancelled);
        // The superseded task runs without firing, so the watchdog checks which task is current
        // itself rather than relying on the cancel.
        scheduled.get(0).run();
        assertEquals(0, fired);
        assertTrue(watchdog.isArmed());
        // The current task fires the callback once and leaves the watchdog disarmed.
        scheduled.get(1).run();
        assertEquals(1, fired);
        assertFalse(watchdog.isArmed());
        // A task the scheduler already started when disarm() came must not fire.
        watchdog.arm();
        watchdog.disarm();
        assertEquals(scheduled.get(2), cancelled.get(1));
        assertFalse(watchdog.isArmed());
        // The task was cancelled but still runs, as a task already started would; the callback
        // count stays at 1.
        scheduled.get(2).run();
        assertEquals(1, fired);
    }
}
