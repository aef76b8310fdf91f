package com.privebex.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.cocos.PriveBexSdkJsb;
import com.privebex.sdk.testing.GameHost;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudAndRedeemJobsTest {
    @Rule
    public final GameHost host = new GameHost();
    private String userId;

    private String cloudKey() {
        return host.app.getPackageName() + ".player_data";
    }

    /** Waits until the stand-in holds a cloud save containing that text. */
    private String awaitCloud(String text) {
        // Polls on wall-clock time for up to 15 s, pumping 100 ms between reads, then fails with
        // the last value it saw.
        long end = System.currentTimeMillis() + 15_000;
        String saved = host.server.gameData(userId, cloudKey());
        while ((saved == null || !saved.contains(text)) && System.currentTimeMillis() < end) {
            host.pump(100);
            saved = host.server.gameData(userId, cloudKey());
        }
        assertNotNull("no cloud save holding " + text, saved);
        assertTrue(saved, saved.contains(text));
        return saved;
    }

    private void firstStartSaving(String snapshot) throws Exception {
        host.launch();
        userId = host.signIn().getString("userId");
        PriveBexSdkJsb.updateSnapshot(snapshot);
        PriveBexSdkJsb.saveCloudNow("test");
        // Strips the snapshot's outer braces, so the check finds its fields inside whatever JSON
        // the stored save wraps around them.
        awaitCloud(snapshot.substring(1, snapshot.length() - 1));
    }

    /** The same account on a new install: the stand-in keeps its save, the app keeps nothing. */
    private void reinstallAndLaunch() throws Exception {
        host.endProcess();
        host.clearAppData();
        host.launch();
        host.await("TermsRequired");
    }

    @Test
    public void changedSnapshotsAreSavedNowAfterTheDebounceAndOnStop() throws Exception {
        host.launch();
        userId = host.signIn().getString("userId");
        // With the baseline equal to the snapshot there is no change, so saveCloudNow uploads
        // nothing and the stored value stays null.
        PriveBexSdkJsb.setSnapshotBaseline("{\"coins\":0}");
        PriveBexSdkJsb.updateSnapshot("{\"coins\":0}");
        PriveBexSdkJsb.saveCloudNow("unchanged");
        host.pump(1000);
        assertNull(host.server.gameData(userId, cloudKey()));

        PriveBexSdkJsb.updateSnapshot("{\"coins\":5}");
        PriveBexSdkJsb.saveCloudNow("manual");
        awaitCloud("\"coins\":5");

        PriveBexSdkJsb.updateSnapshot("{\"coins\":6}");
        // A dirty mark does not upload at once: after a 500 ms pump the cloud still holds 5, and
        // 11 s of looper time later it holds 6.
        PriveBexSdkJsb.markCloudDirty("level_done");
        host.pump(500);
        assertFalse(host.server.gameData(userId, cloudKey()).contains("\"coins\":6"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        awaitCloud("\"coins\":6");

        PriveBexSdkJsb.updateSnapshot("{\"coins\":7}");
        // Stopping the activity uploads the current snapshot without any save call.
        PriveBexSdkJsb.onActivityStopped(host.game.get());
        awaitCloud("\"coins\":7");
    }

    @Test
    public void newInstallOfTheSameAccountRestoresTheSave() throws Exception {
        firstStartSaving("{\"coins\":5,\"level\":3}");
        reinstallAndLaunch();
        host.signIn();
        // After the reinstall the stored save is restored; the cached remote snapshot holds the
        // same data.
        JSONObject applied = host.last("chgamesdk:ApplySnapshot");
        assertEquals(5, applied.getInt("coins"));
        assertEquals(3, new JSONObject(PriveBexSdkJsb.getCachedRemoteSnapshot()).getInt("level"));
    }

    @Test
    public void localAndRemoteDataAreMergedByTheRules() throws Exception {
        firstStartSaving("{\"coins\":5,\"level\":3,\"unlocked\":[\"a\"],\"profile\":{\"name\":\"cloud\"}}");
        reinstallAndLaunch();
        // Object fields go to the merge callback, which receives the field's path, here "profile".
        PriveBexSdk.setMergeCallback((path, local, remote) -> "{\"name\":\"" + path + "-merged\"}");
        PriveBexSdkJsb.updateSnapshot("{\"coins\":9,\"level\":1,\"unlocked\":[\"b\"],\"profile\":{\"name\":\"here\"}}");
        host.signIn();

        JSONObject merged = host.last("chgamesdk:ApplySnapshot");
        // In this data each number kept is the larger value: coins 9 (local) over 5, level 3
        // (remote) over 1. The arrays ["a"] and ["b"] combine into two entries. The merged result
        // is also uploaded.
        assertEquals(9, merged.getInt("coins"));
        assertEquals(3, merged.getInt("level"));
        assertEquals(2, merged.getJSONArray("unlocked").length());
        assertEquals("profile-merged", merged.getJSONObject("profile").getString("name"));
        awaitCloud("profile-merged");
    }

    @Test
    public void unmatchedLocalFieldKeepsLocalProgress() throws Exception {
        firstStartSaving("{\"coins\":5}");
        reinstallAndLaunch();
        String local = "{\"coins\":9,\"gems\":1}";
        PriveBexSdkJsb.updateSnapshot(local);
        host.signIn();
        // "gems" exists only locally, and no merge rule matches it, so the merge fails with
        // MERGE_RULE_INVALID. The local snapshot is kept unchanged, nothing is applied, and the
        // cloud save is not overwritten.
        host.await("CloudSyncStateChanged", p -> "MERGE_RULE_INVALID".equals(p.optString("errorCode")));
        assertEquals(local, PriveBexSdkJsb.SnapshotStore.getValue());
        assertFalse(host.names().contains("chgamesdk:ApplySnapshot"));
        assertFalse(host.server.gameData(userId, cloudKey()).contains("gems"));
    }

    @Test
    public void localCheckpointIsRestoredBeforeTheCloudAtTheNextStart() throws Exception {
        firstStartSaving("{\"coins\":5}");
        PriveBexSdkJsb.updateSnapshot("{\"coins\":8}");
        // The checkpoint is local only; the cloud still holds 5 when the process ends.
        assertTrue(PriveBexSdk.checkpointCloudLocal());
        host.endProcess();

        host.launch();
        // The relaunch keeps app data, so it reaches BootstrapReady without the sign-in step, and
        // the checkpoint's 8 is applied instead of the cloud's 5.
        host.await("BootstrapReady");
        JSONObject restored = host.last("chgamesdk:ApplySnapshot");
        assertEquals(8, restored.getInt("coins"));
    }

    @Test
    public void redeemCodesAreRewardedOnce() throws Exception {
        host.server.seedRedeemCode("WELCOME", "{\"gems\":50}");
        host.launch();
        host.signIn();

        PriveBexSdkJsb.redeemCode("WELCOME");
        JSONObject ok = host.await("RedeemResult");
        assertTrue(ok.toString(), ok.getBoolean("ok"));
        assertEquals(50, new JSONObject(ok.getString("rewardJson")).getInt("gems"));

        PriveBexSdkJsb.redeemCode("WELCOME");
        JSONObject again = host.await("RedeemResult");
        // Redeeming the same code again is refused by the server as SERVER_REJECTED.
        assertFalse(again.getBoolean("ok"));
        // A code that is only whitespace counts as empty and is refused with EMPTY_INPUT.
        PriveBexSdkJsb.redeemCode(" ");
        JSONObject empty = host.await("RedeemResult");
        assertFalse(empty.getBoolean("ok"));
        assertEquals("SERVER_REJECTED", again.getString("errorCode"));
        assertEquals("EMPTY_INPUT", empty.getString("errorCode"));
    }
}
