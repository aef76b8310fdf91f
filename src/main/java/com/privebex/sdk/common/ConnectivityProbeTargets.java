/*
 * Immutable pair of the app id and the base URL, stored as given.
 */
package com.privebex.sdk.common;

/** What the connectivity monitor probes: the app id and the game server's base URL. */
public final class ConnectivityProbeTargets {
    public final String appId;
    public final String serverBaseUrl;

    public ConnectivityProbeTargets(String appId, String serverBaseUrl) {
        this.appId = appId;
        this.serverBaseUrl = serverBaseUrl;
    }

    /**
     * Returns a new instance on each call, with both fields set to empty strings rather than null.
     */
    public static ConnectivityProbeTargets none() {
        return new ConnectivityProbeTargets("", "");
    }
}
