/*
 * JUnit rule that sets up one in-process run of the example game for an integration test and tears
 * it down afterwards. before() clears SDK and static state and starts GameCenterStandIn on the
 * port and credentials from the example config. It seeds the server with the recharge catalog,
 * registers the game activity as launcher, and hooks the bridge so every message is kept. Tests
 * then use launch, signIn, await and pump, which all advance the main looper from the test thread.
 * endProcess and clearAppData mimic a process restart and a reinstall.
 */
package com.privebex.sdk.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.cocos.lib.JsbBridge;
import com.privebex.example.ExampleGameActivity;
import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.cocos.PriveBexSdkJsb;
import com.privebex.sdk.core.AssetReader;
import com.privebex.stubs.GameCenterStandIn;
import com.privebex.stubs.GoogleSignInStandIn;
import com.privebex.stubs.PlayBillingStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Cocos host for a test: the game-center stand-in where the example's config asset
 * points, the sign-in and billing stand-ins, the example's game activity, and every message the
 * SDK sends to script.
 */
public final class GameHost extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public GameCenterStandIn server;
    /**
     * Every name and JSON pair sent to script, in arrival order; copy-on-write so await can walk
     * it by index while messages are added.
     */
    public final List<String[]> messages = new CopyOnWriteArrayList<>();
    public ActivityController<ExampleGameActivity> game;
    /**
     * Index just past the last message await returned; later awaits search only from here, and
     * endProcess moves it to the end.
     */
    private int seen;

    @Override
    protected void before() throws Exception {
        // Ends any SDK left running by an earlier test before the statics are reset.
        PriveBexSdk.shutdown();
        resetProcessState();
        JSONObject config = new JSONObject(AssetReader.read(app, ExampleGameActivity.CONFIG_ASSET));
        JSONObject gameCenter = config.getJSONObject("directGameCenter");
        // Credentials and event key come from the same config the SDK reads, so server and SDK
        // agree.
        server = new GameCenterStandIn(gameCenter.getString("appId"), gameCenter.getString("appSecret"),
                config.getJSONObject("telemetry").getString("eventKey"));
        // Listens on the port of the config's baseUrl, where the SDK will send its requests.
        server.start(URI.create(gameCenter.getString("baseUrl")).getPort());
        JSONObject catalog = new JSONObject(AssetReader.read(app, "config/recharge_catalog.json"));
        // Seeds each catalog product; a product without extra is seeded with {}.
        for (int i = 0; i < catalog.getJSONArray("products").length(); i++) {
            JSONObject product = catalog.getJSONArray("products").getJSONObject(i);
            server.seedProduct(product.getString("productId"), product.getString("productKind"),
                    product.optJSONObject("extra") == null ? "{}" : product.getJSONObject("extra").toString());
        }
        // the game activity is the app's launch activity, as the game's manifest would declare it
        ComponentName launcher = new ComponentName(app, ExampleGameActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Clears the sign-in and billing helpers' shared state, then installs billing into the
        // app.
        GoogleSignInStandIn.reset();
        PlayBillingStandIn.reset();
        PlayBillingStandIn.install(app);
        // From here every message the SDK sends to script is appended to messages.
        JsbBridge.setReceiver((name, json) -> messages.add(new String[] {name, json}));
    }

    /** Creates and resumes the game activity, which inits the SDK and starts bootstrap. */
    public GameHost launch() {
        // setup() takes the activity through create, start and resume, so the SDK is running when
        // this returns.
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        return this;
    }

    /** Signs in from the login overlay as a player does (ticking the terms box if shown). */
    public JSONObject signIn() throws Exception {
        // Polls up to 30 s of wall-clock time for the sign-in button to appear.
        long end = System.currentTimeMillis() + 30_000;
        while (find("Sign in with Google") == null && System.currentTimeMillis() < end) {
            pump(50);
        }
        View agree = find("Agree to the terms");
        // The terms box is ticked only when shown, so the flow works whether or not consent is
        // required.
        if (agree instanceof CheckBox) {
            ((CheckBox) agree).setChecked(true);
        }
        find("Sign in with Google").performClick();
        // Returns the BootstrapReady payload that follows a successful sign-in.
        return await("BootstrapReady");
    }

    /** As launch(), with the SDK first initialized from the example's config with that entry set. */
    public GameHost launch(String configKey, Object value) throws Exception {
        JSONObject config = new JSONObject(AssetReader.read(app, ExampleGameActivity.CONFIG_ASSET));
        // The SDK is initialized with the edited config before the activity is created.
        PriveBexSdk.init(app, config.put(configKey, value).toString());
        return launch();
    }

    /** Runs the main looper for a while, letting background work hand back its results. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Alternates 20 ms of looper time with 10 ms of real sleep so background threads get real
        // time to post results; runs at least once, even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits for the next message of that name (after those already awaited) whose payload passes. */
    public JSONObject await(String name, Predicate<JSONObject> test) throws Exception {
        // Gives up after 30 s of wall-clock time.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            // Messages whose payload fails the test are skipped; once a later one matches, the
            // cursor moves past both.
            for (int i = seen; i < messages.size(); i++) {
                String[] message = messages.get(i);
                if (message[0].equals(name)) {
                    JSONObject payload = new JSONObject(message[1]);
                    if (test.test(payload)) {
                        seen = i + 1;
                        return payload;
                    }
                }
            }
            pump(30);
        }
        // fail throws, so the return below is never reached.
        fail("no " + name + " message; got " + names());
        return null;
    }

    public JSONObject await(String name) throws Exception {
        return await(name, payload -> true);
    }

    /** The latest message of that name so far, in whatever order it came. */
    public JSONObject last(String name) throws Exception {
        // Searches backwards, ignoring and not moving the await cursor.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i)[0].equals(name)) {
                return new JSONObject(messages.get(i)[1]);
            }
        }
        fail("no " + name + " message; got " + names());
        return null;
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (String[] message : messages) {
            names.add(message[0]);
        }
        return names;
    }

    /** The first visible view under the game's window with that content description. */
    public View find(String contentDescription) {
        // Matches the whole content description exactly, searching from the decor view down.
        return find(game.get().getWindow().getDecorView(),
                view -> contentDescription.contentEquals(String.valueOf(view.getContentDescription())));
    }

    private static View find(View view, Predicate<View> test) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under a hidden parent is
        // found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        // Depth-first, children in index order; the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ends the game as a killed process would, keeping the app's stored data; launch() starts anew. */
    public void endProcess() throws Exception {
        // Runs the activity's teardown callbacks before the SDK is shut down.
        game.pause().stop().destroy();
        PriveBexSdk.shutdown();
        resetProcessState();
        // Messages from before the restart are treated as already seen.
        seen = messages.size();
    }

    /** Clears the static state that a new process would not have. */
    private static void resetProcessState() throws Exception {
        resetStatics(PriveBexSdkJsb.class);
        resetStatics(Class.forName("com.privebex.sdk.ui.PriveBexSdkUi"));
        // After the reflective reset, the snapshot and its baseline are both set to an empty JSON
        // object.
        PriveBexSdkJsb.updateSnapshot("{}");
        PriveBexSdkJsb.setSnapshotBaseline("{}");
    }

    /** After endProcess: the app is installed anew, with none of its stored data. */
    public void clearAppData() {
        // Clears only the "chsdk_store" preferences file; the files and no-backup directories are
        // emptied below.
        app.getSharedPreferences("chsdk_store", 0).edit().clear().commit();
        delete(app.getFilesDir());
        delete(app.getNoBackupFilesDir());
    }

    /**
     * Empties the directory but keeps it; each child is emptied before it is deleted, since a
     * directory with entries cannot be deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
                child.delete();
            }
        }
    }

    @Override
    protected void after() {
        try {
            close();
        } catch (Exception e) {
            // after() cannot throw checked exceptions, so any failure is rethrown unchecked and
            // fails the test.
            throw new IllegalStateException(e);
        }
    }

    /** Ends the SDK and the stand-ins, and clears the static state a new process would not have. */
    private void close() throws Exception {
        // Detaches the receiver first so messages sent during teardown are not recorded.
        JsbBridge.setReceiver(null);
        PriveBexSdkJsb.signOut();
        PriveBexSdk.shutdown();
        server.stop();
        PlayBillingStandIn.reset();
        GoogleSignInStandIn.reset();
        resetProcessState();
    }

    private static void resetStatics(Class<?> type) throws Exception {
        // fresh stays null, so fields of other reference types are set to null.
        Object fresh = null;
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only non-final statics are reset; final ones are left as they are.
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            field.setAccessible(true);
            Class<?> t = field.getType();
            // boolean, int and long fields get their zero values and String fields the empty
            // string.
            field.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0)
                    : t == long.class ? Long.valueOf(0) : t == String.class ? "" : fresh);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; pump's loop goes on
            // regardless.
            Thread.currentThread().interrupt();
        }
    }
}
