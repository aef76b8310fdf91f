/*
 * Turns the raw JSON config string for the Direct mode into a DirectSdkConfig. The checks run in a
 * fixed order and the first failure throws: empty input, JSON syntax, unknown top-level and nested
 * ui/telemetry keys, rejected keys, then the required directGameCenter block with its HTTPS and
 * template checks, and only then the shared fields through CommonConfigParser.parseCommon. The
 * result combines the common Fields snapshot with the three trimmed directGameCenter values.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class DirectConfigParser {
    /**
     * Allow-list for top-level keys; any other key is rejected by rejectUnknownFields before any
     * value is read.
     */
    private static final List<String> KNOWN = Arrays.asList(
            "googleWebClientId", "cloudSaveDataKey", "productCatalogAsset",
            "mergeRulesAsset", "directGameCenter", "timeoutSeconds", "locale",
            "allowLoginWhenNoLegalDocument", "requireAgreementCheckbox",
            "cloudSaveDebounceSeconds", "cloudSaveMaxBytes", "recoveryMaxRetries",
            "recoveryRetryIntervalMs", "secureStoreEnabled", "logLevel",
            "paymentBackendMode", "ui", "telemetry", "extra");

    private static SdkInitException directConfigError(String message) {
        return CommonConfigParser.newConfigException(message);
    }

    public static DirectSdkConfig parse(String configJson) {
        // Null, empty and whitespace-only strings are reported as empty before any parsing is
        // attempted.
        if (configJson == null || configJson.trim().isEmpty()) {
            throw directConfigError("config json is empty");
        }
        JSONObject config;
        try {
            config = new JSONObject(configJson);
        } catch (Exception ex) {
            throw directConfigError("config is not a valid JSON object: " + ex.getMessage());
        }
        CommonConfigParser.rejectUnknownFields(config, KNOWN);
        CommonConfigParser.rejectUnknownCommonBlocks(config);
        rejectIfPresent(config, "gameServer", "gameServer is not allowed in Direct config");
        rejectIfPresent(config, "integrationMode",
                "integrationMode is removed; mode is fixed by the AAR");

        JSONObject directGameCenter = config.optJSONObject("directGameCenter");
        // optJSONObject returns null both when directGameCenter is absent and when it is not an
        // object, so both cases give the same missing-field error.
        if (directGameCenter == null) {
            throw directConfigError("missing required config field: directGameCenter");
        }
        // Checks baseUrl, appId and appSecret in that order after trimming, so the first empty one
        // is named and whitespace-only values count as missing.
        for (String field : new ArrayList<>(Arrays.asList("baseUrl", "appId", "appSecret"))) {
            if (field.equals("baseUrl") || field.equals("appId") || field.equals("appSecret")) {
                CommonConfigParser.requireNonEmpty(
                        directGameCenter.optString(field, "").trim(),
                        "directGameCenter." + field);
            }
        }
        String directBaseUrl = directGameCenter.optString("baseUrl", "").trim();
        String directAppId = directGameCenter.optString("appId", "").trim();
        String directAppSecret = directGameCenter.optString("appSecret", "").trim();
        CommonConfigParser.requireHttps(directBaseUrl, "directGameCenter.baseUrl");
        TemplateMarkers.requireNoTemplate("directGameCenter.baseUrl", directBaseUrl);
        TemplateMarkers.requireNoTemplate("directGameCenter.appId", directAppId);
        TemplateMarkers.requireNoTemplate("directGameCenter.appSecret", directAppSecret);
        // The common fields are parsed last, so a problem in directGameCenter is reported ahead of
        // one in the shared fields.
        CommonConfigParser.Fields common = CommonConfigParser.parseCommon(config);
        return new DirectSdkConfig(
                common.googleWebClientId, common.cloudSaveDataKey,
                common.productCatalogAsset, common.mergeRulesAsset,
                common.timeoutSeconds, common.locale, common.allowLoginWhenNoLegalDocument,
                common.requireAgreementCheckbox, common.cloudSaveDebounceSeconds,
                common.cloudSaveMaxBytes, common.recoveryMaxRetries, common.recoveryRetryIntervalMs,
                common.secureStoreEnabled, common.logLevel, common.paymentBackendMode,
                common.uiEnabled, common.uiThemeAsset, common.uiStringsOverrideAsset,
                common.telemetryEnabled, common.telemetryBaseUrl, common.telemetryEventKey,
                common.telemetryFlushIntervalSeconds, common.telemetryFlushThreshold,
                common.telemetryMaxQueueEvents, common.telemetryMaxQueueBytes,
                common.telemetryMaxLocalRetentionHours,
                directBaseUrl, directAppId, directAppSecret);
    }

    private static void rejectIfPresent(JSONObject config, String key, String message) {
        if (config.has(key)) {
            throw directConfigError(message);
        }
    }
}
