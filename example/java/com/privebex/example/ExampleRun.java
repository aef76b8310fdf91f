/*
 * Runs the example as one JUnit test. It reads the game-center and telemetry settings from the
 * config asset and starts GameCenterStandIn on the base URL's port. It then registers a JsbBridge
 * receiver that prints every message and sets waitingForPlayer, builds the activity, and pumps the
 * main looper until the flag is set or the minute runs out. The finally block always clears the
 * receiver and stops the server, even when activity setup throws.
 */
package com.privebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cocos.lib.JsbBridge;
import com.privebex.sdk.core.AssetReader;
import com.privebex.stubs.GameCenterStandIn;

import java.net.URI;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game-center stand-in where the config asset points, then the game activity under
 * Robolectric, and prints each message the SDK sends to script until the login overlay waits for
 * the player (or a minute passes). Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Written by the JsbBridge receiver and read by the polling loop; volatile keeps the write
     * visible if the receiver runs on another thread.
     */
    private volatile boolean waitingForPlayer;

    /**
     * Depth-first search of the view tree: true as soon as any view's class name starts with the
     * com.privebex.sdk.ui. prefix, false for a leaf or a subtree without one.
     */
    private static boolean hasSdkUi(View view) {
        if (view.getClass().getName().startsWith("com.privebex.sdk.ui.")) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasSdkUi(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject config = new JSONObject(AssetReader.read(app, ExampleGameActivity.CONFIG_ASSET));
        JSONObject gameCenter = config.getJSONObject("directGameCenter");
        GameCenterStandIn server = new GameCenterStandIn(gameCenter.getString("appId"),
                gameCenter.getString("appSecret"), config.getJSONObject("telemetry").getString("eventKey"))
                .start(URI.create(gameCenter.getString("baseUrl")).getPort())
                // terms that need no checkbox: the start goes straight on to sign-in
                .publishPolicy("1", false);
        JsbBridge.setReceiver((name, json) -> {
            System.out.println("[to script] " + name + " " + json);
            // Only a LoginStateChanged message whose JSON text contains interactive_required ends
            // the wait; this is a substring match on the raw text, not a parsed field.
            if ("LoginStateChanged".equals(name) && json.contains("interactive_required")) {
                waitingForPlayer = true;
            }
        });
        try {
            ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            long end = System.currentTimeMillis() + 60_000;
            while (!waitingForPlayer && System.currentTimeMillis() < end) {
                // Robolectric's main looper runs posted work only when idled, so each pass
                // advances it by 50 ms; the short real sleep gives background threads time before
                // the flag is checked again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            System.out.println(waitingForPlayer ? "[example] login overlay is waiting for the player"
                    : "[example] stopped after a minute without the login overlay");
            System.out.println("[example] built-in UI mounted: " + hasSdkUi(game.getWindow().getDecorView()));
        } finally {
            JsbBridge.setReceiver(null);
            server.stop();
        }
    }
}
