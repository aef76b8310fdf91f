// Stands for the Google sign-in service: the Credential Manager provider behind the framework
// android.credentials.CredentialManager (API 34+), which the real androidx.credentials library calls.
package com.privebex.stubs;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

/** A Robolectric shadow; enable it with shadows=com.privebex.stubs.GoogleSignInStandIn. */
@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleSignInStandIn {
    public static final String DEFAULT_SUB = "100000000000000000001";
    public static final String DEFAULT_EMAIL = "test.player@example.com";
    public static final String DEFAULT_NAME = "Test Player";

    private static String sub = DEFAULT_SUB;
    private static String email = DEFAULT_EMAIL;
    private static String name = DEFAULT_NAME;
    /** Error type the next request ends with, or null to answer with a credential. */
    private static String nextError;
    private static GetGoogleIdOption lastRequest;

    public static synchronized void setAccount(String accountSub, String accountEmail, String accountName) {
        sub = accountSub;
        email = accountEmail;
        name = accountName;
    }

    /** The user dismisses the next request. */
    public static synchronized void cancelNext() {
        nextError = GetCredentialException.TYPE_USER_CANCELED;
    }

    /** The next request finds no account (as a silent request with no authorized account). */
    public static synchronized void noCredentialNext() {
        nextError = GetCredentialException.TYPE_NO_CREDENTIAL;
    }

    /** The last Google ID request received, or null. */
    public static synchronized GetGoogleIdOption lastRequest() {
        return lastRequest;
    }

    public static synchronized void reset() {
        setAccount(DEFAULT_SUB, DEFAULT_EMAIL, DEFAULT_NAME);
        nextError = null;
        lastRequest = null;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                 Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (signal != null && signal.isCanceled()) {
            return; // as the framework: a request canceled before it starts gets no answer
        }
        GetCredentialException error = null;
        GetCredentialResponse response = null;
        synchronized (GoogleSignInStandIn.class) {
            GetGoogleIdOption option = null;
            for (CredentialOption candidate : request.getCredentialOptions()) {
                if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(candidate.getType())) {
                    option = GetGoogleIdOption.createFrom(candidate.getCredentialRetrievalData());
                }
            }
            if (option != null) {
                lastRequest = option;
            }
            // Settings of the Google ID option such as filterByAuthorizedAccounts are never read,
            // so unlike Google's service, which fails a filtered request when no account has
            // authorized the app, this stub answers with the set account unless noCredentialNext
            // was called; a request with no Google ID option fails with TYPE_NO_CREDENTIAL.
            if (option == null || nextError != null) {
                String type = option == null ? GetCredentialException.TYPE_NO_CREDENTIAL : nextError;
                error = new GetCredentialException(type, "stand-in: " + type);
                nextError = null;
            } else {
                Bundle data = new Bundle();
                data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", email);
                data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken(option));
                data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME", name);
                response = new GetCredentialResponse(
                        new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
            }
        }
        final GetCredentialException failure = error;
        final GetCredentialResponse result = response;
        executor.execute(() -> {
            if (failure != null) {
                callback.onError(failure);
            } else {
                callback.onResult(result);
            }
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal,
                                        Executor executor,
                                        OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    /** An unsigned JWT (alg none) for the current account, bound to the request's client id and nonce. */
    private static String idToken(GetGoogleIdOption option) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", option.getServerClientId())
                    .put("azp", option.getServerClientId())
                    .put("sub", sub)
                    .put("email", email)
                    .put("email_verified", true)
                    .put("name", name)
                    .put("iat", now)
                    .put("exp", now + 3600);
            if (option.getNonce() != null) {
                payload.put("nonce", option.getNonce());
            }
            // The token has alg none and an empty signature part, unlike real Google ID tokens,
            // which Google signs with RS256, so a verifier that checks the signature against
            // Google's keys rejects it.
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + ".";
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
