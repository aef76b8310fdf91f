/*
 * Drives the SDK's built-in UI under Robolectric through the GameHost rule, and checks what the UI
 * shows by searching the game window's view tree for visible text. Each test starts the flow,
 * waits for named events the SDK reports (progress, terms, ready, blocked, redeem and payment
 * states), runs the main looper for a while, then asserts on overlays and text. Holding
 * host.server's monitor stops a server call partway, so the in-flight screen can be checked, and
 * leaving the block lets the flow go on. Helpers find the PriveBexSdkUiRoot among the decor view's
 * children and read the loading spinner's private rotation by reflection.
 */
package com.privebex.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privebex.example.ExampleGameActivity;
import com.privebex.sdk.PriveBexSdk;
import com.privebex.sdk.cocos.PriveBexSdkJsb;
import com.privebex.sdk.core.AssetReader;
import com.privebex.sdk.testing.GameHost;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The built-in UI as the real SDK flow drives it (through its UiCoordinator) against the
 * stand-ins. Holding the game-center stand-in's lock keeps a request to it in flight.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltinUiJobsTest {
    @Rule
    public final GameHost host = new GameHost();

    @After
    public void tearDown() throws Exception {
        // The configured assets outlive the SDK in this process; back to the built-in ones.
        Theme.setAssetPath("config/chgamesdk_theme.json");
        StringsOverride.load(host.app, "");
    }

    @Test
    public void progressLoginTermsReadyAndProcessingBlocker() throws Exception {
        // Progress: the legal request is held, so the start stays at legal_fetching.
        synchronized (host.server) {
            // Launching inside the lock holds the legal request from its first attempt, so the
            // start cannot pass legal_fetching before the await sees it.
            host.launch();
            host.await("BootstrapProgress", p -> "legal_fetching".equals(p.optString("stage")));
            host.pump(500);
            assertNotNull(textStarting("Loading terms"));
            // The percent comes from the stage's progress; the same legal_fetching payload passed
            // to showProgress further down carries progress 15.
            assertNotNull(textStarting("15%"));
        }
        // Leaving the synchronized block releases the held request, so the start goes on to the
        // terms gate.
        host.await("TermsRequired");
        host.pump(200);
        // textStarting skips views that are not VISIBLE, so a hidden loading overlay reads as null
        // here.
        assertNull(textStarting("Loading terms"));

        // Unticked: the hint, and nothing signed in.
        CheckBox agree = (CheckBox) host.find("Agree to the terms");
        assertFalse(agree.isChecked());
        host.find("Sign in with Google").performClick();
        host.pump(300);
        assertNotNull(textStarting("Please read and accept the terms first."));
        // Both the recorded events and the SDK's own state are checked, so the hint must be the
        // click's only effect.
        assertFalse(host.names().contains("TermsAccepted"));
        assertFalse(PriveBexSdk.hasAcceptedCurrentTerms());
        assertFalse(PriveBexSdk.isSignedIn());

        // A document link opens the terms dialog; its close button hides it.
        host.find("Open document: Terms of Service").performClick();
        host.pump(100);
        assertNotNull(textStarting("Terms of Service, version 1."));
        host.find("Close the document").performClick();
        host.pump(100);
        assertNull(textStarting("Terms of Service, version 1."));
        // The sign-in button is still found after the dialog closes, so closing the document
        // leaves the login screen in place.
        assertNotNull(host.find("Sign in with Google"));

        // Ticked: terms accepted, interactive sign-in, ready; the loading overlay is dismissed.
        agree.setChecked(true);
        host.find("Sign in with Google").performClick();
        host.await("TermsAccepted");
        host.await("BootstrapReady");
        host.pump(500);
        assertTrue(PriveBexSdk.isSignedIn());
        // The prefix "Loading" also matches "Loading terms", so no loading text of any kind may
        // remain.
        assertNull(textStarting("Loading"));
        assertNull(host.find("Sign in with Google"));
        // Progress shown again while the dismiss fade runs stays shown.
        LoadingOverlay overlay = root(host.game.get()).loadingOverlay();
        overlay.dismiss();
        overlay.showProgress("{\"stage\":\"legal_fetching\",\"progress\":15,\"statusKey\":\"legal_fetching\"}");
        // The pump lets the dismiss fade run its course; if the fade still finished, the text
        // would be hidden and textStarting would return null.
        host.pump(300);
        assertNotNull(textStarting("Loading terms"));
        // Hiding the overlay keeps loading text out of the way before the blocker checks below.
        overlay.hide();

        // A redeem in flight blocks with the redeem message, a payment with the payment message.
        synchronized (host.server) {
            // The outcome of this code does not matter here; only the REQUESTING state and the
            // later return to IDLE are checked.
            PriveBexSdkJsb.redeemCode("NO-SUCH-CODE");
            host.await("RedeemStateChanged", p -> "REQUESTING".equals(p.optString("state")));
            host.pump(100);
            assertNotNull(textStarting("Redeeming your code…"));
        }
        // With the lock released the redeem finishes, whatever its result, and IDLE must remove
        // the blocker.
        host.await("RedeemStateChanged", p -> "IDLE".equals(p.optString("state")));
        host.pump(100);
        assertNull(textStarting("Redeeming your code…"));
        synchronized (host.server) {
            PriveBexSdkJsb.startPurchase("gems_100");
            host.await("PaymentUiStateChanged", p -> p.optBoolean("visible"));
            host.pump(100);
            assertNotNull(textStarting("Processing your payment…"));
        }
        host.await("PaymentUiStateChanged", p -> !p.optBoolean("visible"));
        host.pump(100);
        assertNull(textStarting("Processing your payment…"));
    }

    @Test
    public void blockedStartShowsItsCopyAndRetryGoesOn() throws Exception {
        // The server is down before launch, so the very first legal request fails and the start
        // ends blocked.
        host.server.setDown(true);
        host.launch();
        assertEquals("LEGAL_LOAD_FAILED", host.await("BootstrapBlocked").getString("errorCode"));
        host.pump(200);
        assertNotNull(textStarting("Unable to reach the game service"));
        assertNotNull(textStarting("The terms could not be loaded."));

        // The server must be up before the click, or the retry would fail again and TermsRequired
        // would never arrive.
        host.server.setDown(false);
        host.find("Retry start-up").performClick();
        // terms_gate is the stage after the legal fetch, so the retry went on rather than
        // restarting into a new block.
        host.await("BootstrapProgress", p -> "terms_gate".equals(p.optString("stage")));
        host.await("TermsRequired");
        host.pump(200);
        assertNull(textStarting("Unable to reach the game service"));
        assertNotNull(host.find("Sign in with Google"));
    }

    @Test
    public void uiMovesToAnActivityResumedBeforeTheOldOneEnds() throws Exception {
        // Declared outside the lock so the new activity can still be checked after the held
        // request is released.
        Activity next;
        synchronized (host.server) {
            host.launch();
            host.await("BootstrapProgress", p -> "legal_fetching".equals(p.optString("stage")));
            host.pump(200);
            // The host forwards the new activity's resume, before its window shows.
            ActivityController<Activity> resumed = Robolectric.buildActivity(Activity.class)
                    .create().start().postCreate(null).resume();
            next = resumed.get();
            // The resume is forwarded before visible(), so the UI has to attach to a window that
            // is not yet showing.
            PriveBexSdkJsb.onActivityResumed(next);
            resumed.visible();
            // The old activity ends only after the new one has resumed, the order the test name
            // describes.
            host.game.pause().stop().destroy();
            host.pump(200);
            // A root among the new activity's decor children shows that the UI moved there.
            assertNotNull(root(next));
            // Moved while loading, the spinner keeps one ticker: 8 degrees a frame.
            assertEquals(8f, spinnerTurnInOneFrame(next), 0.01f);
        }
        host.await("TermsRequired");
        host.pump(200);
        // After the release, the login screen must come up on the new activity, not the destroyed
        // one.
        assertEquals(View.VISIBLE, root(next).loginOverlay().getVisibility());
    }

    @Test
    public void configuredThemeAndStringsTakeEffectInCocosHostOrder() throws Exception {
        // The config names the test assets; the SDK is inited with it before the bridge's init.
        JSONObject config = new JSONObject(AssetReader.read(host.app, ExampleGameActivity.CONFIG_ASSET))
                .put("ui", new JSONObject().put("themeAsset", "config/test_theme.json")
                        .put("stringsOverrideAsset", "config/test_strings.json"));
        // The SDK is inited with the edited config before any activity exists, as a Cocos host
        // would do it.
        PriveBexSdk.init(host.app, config.toString());
        // The game activity is in front before script inits: init attaches it and builds the root,
        // then installBuiltinUi applies the configuration.
        host.game = Robolectric.buildActivity(ExampleGameActivity.class);
        // Robolectric.buildActivity only creates the instance, so this resume is forwarded before
        // setup runs create, start, resume and visible.
        PriveBexSdkJsb.onActivityResumed(host.game.get());
        host.game.setup();
        host.await("TermsRequired");
        host.pump(200);

        TextView title = textStarting("Hello, tester");
        assertNotNull(title);
        // The title carries this ARGB color only if the configured theme was applied to it.
        assertEquals(0xFF00AA00, title.getCurrentTextColor());
        // No text starting "Welcome" may remain, so the override text does not stand next to other
        // text.
        assertNull(textStarting("Welcome"));
    }

    /**
     * Scans only the decor view's direct children, so a root nested deeper is not found; gives
     * null when nothing is attached.
     */
    private static PriveBexSdkUiRoot root(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof PriveBexSdkUiRoot) return (PriveBexSdkUiRoot) decor.getChildAt(i);
        }
        return null;
    }

    private static float spinnerTurnInOneFrame(Activity activity) throws Exception {
        ViewGroup overlay = root(activity).loadingOverlay();
        // Walks fixed child indices (overlay child 1, then its first child, then that child's
        // first child); a change in LoadingOverlay's layout breaks this lookup.
        View spinner = ((ViewGroup) ((ViewGroup) overlay.getChildAt(1)).getChildAt(0)).getChildAt(0);
        Field rotation = spinner.getClass().getDeclaredField("rotation");
        rotation.setAccessible(true);
        // The first 16 ms idle lets a pending frame run before the baseline is read, and the
        // second idle measures exactly one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        float before = rotation.getFloat(spinner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // Adding 360 before the modulo handles wrap-around: a reading of 356 before and 4 after
        // gives (4 - 356 + 360) % 360 = 8.
        return (rotation.getFloat(spinner) - before + 360f) % 360f;
    }

    /** The first visible TextView under the game's window whose text starts with prefix. */
    private TextView textStarting(String prefix) {
        // Searches only host.game's window, so text shown in another activity is never found.
        return textStarting(host.game.get().getWindow().getDecorView(), prefix);
    }

    /**
     * Depth-first and in child order, it returns the first match; a view that is not VISIBLE hides
     * its whole subtree, even children that are VISIBLE.
     */
    private static TextView textStarting(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        // The instanceof check sits in the loop condition, so a plain View gets zero iterations
        // and no cast is attempted.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textStarting(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }
}
