/*
 * Extends the shared config with the direct game-center base URL, app id and secret. The
 * constructor takes the 26 shared values in the same order as CommonSdkConfig's constructor,
 * forwards them to super, and then stores three more fields.
 */
package com.privebex.sdk.config;

/** The Direct flavour: the common fields plus the game center's base URL, app id and secret. */
public final class DirectSdkConfig extends CommonSdkConfig {
    public final String directBaseUrl;
    public final String directAppId;
    public final String directAppSecret;

    public DirectSdkConfig(String googleWebClientId,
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
                           int telemetryMaxLocalRetentionHours,
                           String directBaseUrl, String directAppId, String directAppSecret) {
        // Arguments go to super by position, and many neighbours share a type (runs of Strings,
        // ints and booleans), so a swapped pair would still compile; keep this order aligned with
        // CommonSdkConfig's constructor.
        super(googleWebClientId, cloudSaveDataKey, productCatalogAsset, mergeRulesAsset, timeoutSeconds,
                locale, allowLoginWhenNoLegalDocument, requireAgreementCheckbox,
                cloudSaveDebounceSeconds, cloudSaveMaxBytes, recoveryMaxRetries,
                recoveryRetryIntervalMs, secureStoreEnabled, logLevel, paymentBackendMode,
                uiEnabled, uiThemeAsset, uiStringsOverrideAsset, telemetryEnabled,
                telemetryBaseUrl, telemetryEventKey, telemetryFlushIntervalSeconds,
                telemetryFlushThreshold, telemetryMaxQueueEvents, telemetryMaxQueueBytes,
                telemetryMaxLocalRetentionHours);
        this.directBaseUrl = directBaseUrl;
        this.directAppId = directAppId;
        this.directAppSecret = directAppSecret;
    }
}
