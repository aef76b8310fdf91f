/*
 * Holds the SDK settings shared by all flavours in public final fields, set once by a single long
 * constructor; subclasses such as DirectSdkConfig pass the same values through super and add their
 * own. Durations use mixed units: timeout and cloud-save debounce are seconds with millisecond
 * helpers, the recovery retry interval is already milliseconds, and telemetry uses seconds for the
 * flush interval and hours for retention.
 */
package com.privebex.sdk.config;

/**
 * The parsed config fields shared by every flavour. Times are kept as the config gives them; the
 * millisecond forms are derived.
 */
public class CommonSdkConfig {
    public final String googleWebClientId;
    public final String cloudSaveDataKey;
    public final String productCatalogAsset;
    public final String mergeRulesAsset;
    public final int timeoutSeconds;
    public final String locale;
    public final boolean allowLoginWhenNoLegalDocument;
    public final boolean requireAgreementCheckbox;
    public final int cloudSaveDebounceSeconds;
    public final long cloudSaveMaxBytes;
    public final int recoveryMaxRetries;
    /**
     * Already in milliseconds, unlike the other durations in this class.
     */
    public final long recoveryRetryIntervalMs;
    public final boolean secureStoreEnabled;
    public final String logLevel;
    public final PaymentBackendMode paymentBackendMode;
    public final boolean uiEnabled;
    public final String uiThemeAsset;
    public final String uiStringsOverrideAsset;
    public final boolean telemetryEnabled;
    public final String telemetryBaseUrl;
    public final String telemetryEventKey;
    public final int telemetryFlushIntervalSeconds;
    /**
     * TelemetryManager uses this as the batch size and divides by it for its delivery round cap,
     * so it must be positive.
     */
    public final int telemetryFlushThreshold;
    public final int telemetryMaxQueueEvents;
    /**
     * Compared with the queue's total bytes and, before queueing, with one event's name length
     * plus its JSON length.
     */
    public final long telemetryMaxQueueBytes;
    /**
     * Hours; TelemetryManager multiplies this by 3,600,000 as a long to get the age cutoff, so 72
     * hours gives 259,200,000 ms.
     */
    public final int telemetryMaxLocalRetentionHours;

    /**
     * Every argument is stored as given; no defaults, validation or null checks happen here.
     */
    public CommonSdkConfig(String googleWebClientId,
                           String cloudSaveDataKey,
                           String productCatalogAsset,
                           String mergeRulesAsset,
                           int timeoutSeconds,
                           String locale,
                           boolean allowLoginWhenNoLegalDocument,
                           boolean requireAgreementCheckbox,
                           int cloudSaveDebounceSeconds,
                           long cloudSaveMaxBytes,
                           int recoveryMaxRetries,
                           long recoveryRetryIntervalMs,
                           boolean secureStoreEnabled,
                           String logLevel,
                           PaymentBackendMode paymentBackendMode,
                           boolean uiEnabled,
                           String uiThemeAsset,
                           String uiStringsOverrideAsset,
                           boolean telemetryEnabled,
                           String telemetryBaseUrl,
                           String telemetryEventKey,
                           int telemetryFlushIntervalSeconds,
                           int telemetryFlushThreshold,
                           int telemetryMaxQueueEvents,
                           long telemetryMaxQueueBytes,
                           int telemetryMaxLocalRetentionHours) {
        this.googleWebClientId = googleWebClientId;
        this.cloudSaveDataKey = cloudSaveDataKey;
        this.productCatalogAsset = productCatalogAsset;
        this.mergeRulesAsset = mergeRulesAsset;
        this.timeoutSeconds = timeoutSeconds;
        this.locale = locale;
        this.allowLoginWhenNoLegalDocument = allowLoginWhenNoLegalDocument;
        this.requireAgreementCheckbox = requireAgreementCheckbox;
        this.cloudSaveDebounceSeconds = cloudSaveDebounceSeconds;
        this.cloudSaveMaxBytes = cloudSaveMaxBytes;
        this.recoveryMaxRetries = recoveryMaxRetries;
        this.recoveryRetryIntervalMs = recoveryRetryIntervalMs;
        this.secureStoreEnabled = secureStoreEnabled;
        this.logLevel = logLevel;
        this.paymentBackendMode = paymentBackendMode;
        this.uiEnabled = uiEnabled;
        this.uiThemeAsset = uiThemeAsset;
        this.uiStringsOverrideAsset = uiStringsOverrideAsset;
        this.telemetryEnabled = telemetryEnabled;
        this.telemetryBaseUrl = telemetryBaseUrl;
        this.telemetryEventKey = telemetryEventKey;
        this.telemetryFlushIntervalSeconds = telemetryFlushIntervalSeconds;
        this.telemetryFlushThreshold = telemetryFlushThreshold;
        this.telemetryMaxQueueEvents = telemetryMaxQueueEvents;
        this.telemetryMaxQueueBytes = telemetryMaxQueueBytes;
        this.telemetryMaxLocalRetentionHours = telemetryMaxLocalRetentionHours;
    }

    public long timeoutMillis() {
        // Multiplying by 1000L widens to long before the product, so 3,000,000 s gives
        // 3,000,000,000 ms instead of overflowing int.
        return timeoutSeconds * 1000L;
    }

    public long cloudSaveDebounceMillis() {
        // Uses the same long widening as timeoutMillis; a debounce of 5 gives 5000 ms.
        return cloudSaveDebounceSeconds * 1000L;
    }
}
