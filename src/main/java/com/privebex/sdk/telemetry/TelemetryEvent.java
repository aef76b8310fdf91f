/*
 * Immutable record of one queued event; toJson builds the object sent in a batch and leaves
 * createdAt out.
 */
package com.privebex.sdk.telemetry;

import com.privebex.sdk.core.Json;

import org.json.JSONObject;

/** One telemetry event as queued and sent; createdAt is epoch millis and stays on the device. */
public final class TelemetryEvent {
    public final String name;
    public final String deviceId;
    public final String userId;
    public final String propertiesJson;
    /**
     * TelemetryManager fills clientTime and createdAt from the same instant, one as formatted text
     * and the other as epoch millis.
     */
    public final String clientTime;
    public final long createdAt;

    /**
     * Package-private: events are built only inside the telemetry package.
     */
    TelemetryEvent(String name, String deviceId, String userId, String propertiesJson,
                   String clientTime, long createdAt) {
        this.name = name;
        this.deviceId = deviceId;
        this.userId = userId;
        this.propertiesJson = propertiesJson;
        this.clientTime = clientTime;
        this.createdAt = createdAt;
    }

    /** One element of the batch's "events" array; a missing user id is sent as "". */
    JSONObject toJson() {
        return Json.object().put("name", name)
                .put("properties", Json.parse(propertiesJson))
                .put("device_id", deviceId)
                .put("user_id", userId == null ? "" : userId)
                .put("client_time", clientTime);
    }
}
