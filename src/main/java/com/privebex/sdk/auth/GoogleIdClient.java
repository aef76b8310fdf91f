/*
 * Runs Google sign-in through Credential Manager, in silent or interactive mode, and posts the raw
 * ID token and a per-request nonce to a callback on the main thread. Both sign-in methods are
 * synchronized and go through requestCredential. That method records the pending
 * CancellationSignal and, for interactive requests only, the host activity and its task. Each
 * completion clears this state only if its own signal is still the pending one. cancelPending and
 * abortInteractiveFlow tear the state down early, and abortInteractiveFlow also finishes
 * credentials shim activities that it finds by reflection.
 */
package com.privebex.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.ActivityReferenceProvider;
import com.privebex.sdk.core.SdkLogger;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Runs the Credential Manager Google-identity request and delivers the raw
 * ID token together with its nonce. It never parses the token.
 */
public final class GoogleIdClient {
    /** A null outcome means the credential request succeeded. */
    public static final String OUTCOME_FAILED = "FAILED";
    /**
     * Outcomes arrive as the callback's third argument. CANCELED and NO_CREDENTIAL come from the
     * two exception subtypes checked in onError. Every other error becomes FAILED, and so does a
     * missing foreground activity.
     */
    public static final String OUTCOME_CANCELED = "CANCELED";
    public static final String OUTCOME_NO_CREDENTIAL = "NO_CREDENTIAL";

    /**
     * Every onResult call is posted to the main looper by deliverResult, so it never runs inside
     * the sign-in call that started the request.
     */
    public interface Callback {
        /**
         * Silent no-credential and cancellation have their own outcomes;
         * ordinary failures use FAILED. The token is only set when the
         * outcome is null; the nonce is always delivered.
         */
        void onResult(String idToken, String nonce, String outcome);
    }

    private final Context applicationContext;
    private final CredentialManager credentialManager;
    /** Executor on which CredentialManager delivers its callbacks. */
    private final Executor mainExecutor;
    private final ActivityReferenceProvider activityProvider;
    private final CommonSdkConfig config;
    /**
     * Holds the signal of the latest request. Only cancelPending, or the completion whose signal
     * it is, sets it back to null. Every writer is synchronized or is called from a synchronized
     * method.
     */
    private CancellationSignal pendingSignal;
    /** Task of the activity hosting the interactive flow, or -1. */
    private int interactiveTaskId = -1;
    /** Always read and written under this object's monitor. */
    private WeakReference<Activity> interactiveActivityRef;

    /**
     * With no activity provider, requestCredential never finds an activity, so every sign-in on a
     * client built this way ends immediately with OUTCOME_FAILED.
     */
    @Deprecated
    public GoogleIdClient(Context applicationContext, CommonSdkConfig config, Executor mainExecutor) {
        this(applicationContext, config, mainExecutor, null);
    }

    public GoogleIdClient(Context applicationContext, CommonSdkConfig config, Executor mainExecutor,
                          ActivityReferenceProvider activityProvider) {
        this.applicationContext = applicationContext;
        this.config = config;
        this.activityProvider = activityProvider;
        this.credentialManager = CredentialManager.Companion.create(applicationContext);
        this.mainExecutor = mainExecutor;
    }

    /** Silent Sign In: filter authorized accounts, keep no-account as a normal fallback. */
    public synchronized void signInSilently(Callback callback) {
        // Both the authorized-accounts filter and auto-select are on. Because this request is
        // filtered, it never records interactive activity state.
        requestCredential(true, true, callback);
    }

    /** User-driven Google Sign In. */
    public synchronized void signInInteractively(Callback callback) {
        // Both flags are false, so no account filter or auto-select is requested, and
        // requestCredential records the host activity for abortInteractiveFlow.
        requestCredential(false, false, callback);
    }

    /** Cancels a pending request locally. */
    public synchronized void cancelPending() {
        // After the signal is cancelled, any completion that still arrives finds pendingSignal no
        // longer equal to its own signal and leaves the state alone.
        if (pendingSignal != null) {
            pendingSignal.cancel();
            pendingSignal = null;
        }
        interactiveTaskId = -1;
        interactiveActivityRef = null;
    }

    private synchronized void clearPendingState(CancellationSignal finished) {
        // A newer request owns the pending state; only the request that set it clears it.
        if (pendingSignal != finished) return;
        // The check is by identity. If request B has replaced request A, A's late callback sees
        // B's signal and returns early, so B's task and activity stay recorded.
        pendingSignal = null;
        interactiveTaskId = -1;
        interactiveActivityRef = null;
    }

    private synchronized boolean hasInteractiveFocus() {
        // The weak reference lets a finished host activity be garbage collected. A cleared
        // reference and a window without focus both report false.
        Activity activity = interactiveActivityRef == null ? null : interactiveActivityRef.get();
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Abandons the interactive flow: cancels the pending request and tries
     * to close the play-services credentials shim activity.
     */
    public void abortInteractiveFlow() {
        int task;
        boolean focus;
        synchronized (this) {
            // Task and focus are read before cancelPending resets them to -1 and null, so the log
            // line reports the abandoned flow's values.
            task = interactiveTaskId;
            focus = hasInteractiveFocus();
            cancelPending(); // synchronized: clears pendingSignal + interactive state
        }
        SdkLogger.w("interactive flow abandoned, task=" + task + ", hostWindowFocused=" + focus);
        // This runs after the monitor is released. The shim lookup uses no instance state and
        // returns false if it is called off the main thread.
        if (!closeCredentialsShim()) {
            SdkLogger.w("credentials shim not closed; host window stays covered until play services completes");
        }
    }

    /**
     * Finds live activities through ActivityThread reflection and finishes
     * those whose class lies in the credentials shim package prefixes.
     * Only runs on the main thread. Returns whether any shim activity was
     * finished.
     */
    @SuppressWarnings("PrivateApi")
    private static boolean closeCredentialsShim() {
        // The reflected activity map and the finish calls are used only on the main thread. Any
        // other thread gets false immediately.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkLogger.w("credentials shim lookup skipped: not on main thread");
            return false;
        }
        try {
            // This framework class is reached by reflection. A missing class, method or field
            // raises a Throwable, which the catch below turns into false.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            if (activityThread == null) {
                SdkLogger.w("credentials shim lookup skipped: no activity thread");
                return false;
            }
            Object activities = readField(activityThread, "mActivities");
            if (!(activities instanceof Map<?, ?>)) {
                SdkLogger.w("credentials shim lookup skipped: mActivities unavailable");
                return false;
            }
            boolean closed = false;
            // Every record in the map is checked, so several shim activities in the process are
            // all finished in one pass.
            for (Object record : ((Map<?, ?>) activities).values()) {
                if (record == null) {
                    continue;
                }
                Object activity = readField(record, "activity");
                if (!(activity instanceof Activity)) {
                    continue;
                }
                String className = activity.getClass().getName();
                // Activities that are already finishing are skipped, so finish is not called on
                // them again and they do not set closed.
                if (isCredentialsShimActivity(className) && !((Activity) activity).isFinishing()) {
                    SdkLogger.w("closing credentials shim: " + className);
                    ((Activity) activity).finish();
                    closed = true;
                }
            }
            if (!closed) {
                SdkLogger.w("no live credentials shim activity found");
            }
            return closed;
        } catch (Throwable throwable) {
            SdkLogger.w("credentials shim lookup failed: " + throwable.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Matches on package prefix only, so any activity class under either package counts, whatever
     * its simple name.
     */
    private static boolean isCredentialsShimActivity(String className) {
        // package prefixes only
        return className.startsWith("androidx.credentials.playservices.")
                || className.startsWith("com.google.android.gms.auth.api.credentials.assistedsignin.ui.");
    }

    private static Object readField(Object instance, String name) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField looks at a single class, so this loop climbs through superclasses. A
        // field declared on the parent class is found on the second pass.
        Class<?> type = instance.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (NoSuchFieldException missing) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name + " on " + instance.getClass().getName());
    }

    /** Best-effort credential-state clear; never throws. */
    public void clearCredentialState() {
        try {
            // Both results and errors are ignored, and a synchronous exception is only logged, so
            // callers never see a failure from this method.
            credentialManager.clearCredentialStateAsync(
                    new ClearCredentialStateRequest(),
                    null,
                    mainExecutor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void result) {}
                        @Override public void onError(ClearCredentialException error) {}
                    }
            );
        } catch (Exception error) {
            SdkLogger.v("clear credential state skipped");
        }
    }

    private void requestCredential(boolean filterByAuthorizedAccounts, boolean autoSelect, Callback callback) {
        // A fresh random nonce is created for each call, placed in the Google ID option, and
        // returned on every path, including the early failure below.
        final String nonce = UUID.randomUUID().toString();
        final Activity activity = activityProvider == null ? null : activityProvider.activity();
        // Credential Manager is started from a foreground activity.
        if (activity == null) {
            SdkLogger.w("google credential failed: no foreground activity");
            deliverResult(callback, null, nonce, OUTCOME_FAILED);
            return;
        }
        if (!filterByAuthorizedAccounts) {
            synchronized (this) {
                // Only interactive requests record the task and a weak reference to the activity.
                // abortInteractiveFlow later logs the task and checks the activity's window focus.
                interactiveTaskId = activity.getTaskId();
                interactiveActivityRef = new WeakReference<>(activity);
            }
        }
        // The configured web client ID becomes the server client ID, while the nonce and both
        // flags come from this call.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setServerClientId(config.googleWebClientId)
                .setNonce(nonce)
                .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
                .setAutoSelectEnabled(autoSelect)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        CancellationSignal signal = new CancellationSignal();
        // Replaces any earlier pending signal without cancelling it. The earlier request keeps its
        // own signal, which clearPendingState then ignores.
        pendingSignal = signal;
        credentialManager.getCredentialAsync(
                activity,
                request,
                signal,
                mainExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        // Pending state is cleared before delivery, so a new sign-in started from
                        // the callback finds no leftover signal.
                        clearPendingState(signal);
                        deliverResult(callback, extractIdToken(result), nonce, null);
                    }

                    @Override
                    public void onError(GetCredentialException error) {
                        clearPendingState(signal);
                        // Cancellation is tested first and the no-credential case second. Every
                        // other exception is logged with its class and message and reported as
                        // FAILED.
                        if (error instanceof GetCredentialCancellationException) {
                            deliverResult(callback, null, nonce, OUTCOME_CANCELED);
                        } else if (error instanceof NoCredentialException) {
                            deliverResult(callback, null, nonce, OUTCOME_NO_CREDENTIAL);
                        } else {
                            SdkLogger.w("google credential failed: "
                                    + error.getClass().getSimpleName()
                                    + ": " + error.getMessage());
                            deliverResult(callback, null, nonce, OUTCOME_FAILED);
                        }
                    }
                }
        );
    }

    private static String extractIdToken(GetCredentialResponse response) {
        // Any credential that is not a Google ID token custom credential yields null. In that case
        // a successful request reaches the callback with both a null token and a null outcome.
        Credential credential = response.getCredential();
        if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            GoogleIdTokenCredential googleId =
                    GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
            return googleId.getIdToken();
        }
        return null;
    }

    private static Executor mainThreadExecutor() {
        // Each execute call posts through a new Handler on the main looper, so even a call made on
        // the main thread runs later rather than inline.
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                new Handler(Looper.getMainLooper()).post(command);
            }
        };
    }

    private static void deliverResult(Callback callback, String token, String nonce, String outcome) {
        // Every result goes through here, including the immediate no-activity failure, so the
        // callback never runs while a sign-in method holds the monitor.
        mainThreadExecutor().execute(() -> callback.onResult(token, nonce, outcome));
    }
}
