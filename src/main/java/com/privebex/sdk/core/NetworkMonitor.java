/*
 * Registers an Android connectivity callback for internet-capable networks and forwards each
 * availability report to a Listener, moving the call onto the main thread through
 * MainThreadExecutor.post. register returns a Registration that holds the manager and the exact
 * callback instance needed to unregister later. It returns null when the system service is missing
 * or registration throws, so callers must check for null before using it.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/** Notifies a listener on the main thread when Android reports an internet-capable network. */
public final class NetworkMonitor {
    /**
     * Invoked on the main thread, never on the connectivity callback's own thread.
     */
    public interface Listener { void onNetworkRestored(); }

    /** Registers a network callback; returns null when monitoring is unavailable. */
    public static Registration register(Context context, final Listener listener) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // A missing service is reported the same way as a failure, by returning null.
            if (manager == null) return null;
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                // Can fire once for each matching network, including networks already connected at
                // registration, so the listener may be called several times.
                @Override public void onAvailable(Network network) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() { listener.onNetworkRestored(); }
                    });
                }
            };
            manager.registerNetworkCallback(request, callback);
            return new Registration(manager, callback);
        } catch (Exception e) {
            // A platform failure only disables network-restore notifications.
            SdkLogger.v("network monitor unavailable");
            return null;
        }
    }

    /**
     * Holds the same callback object that was registered, because unregistering needs that exact
     * instance.
     */
    public static final class Registration {
        private final ConnectivityManager manager;
        private final ConnectivityManager.NetworkCallback callback;
        private Registration(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        /** Unregisters the network callback, ignoring platform failures. */
        public void unregister() {
            // Swallowing the exception means that a repeated unregister, or one for a callback the
            // platform no longer holds, does not throw.
            try { manager.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
        }
    }
}
