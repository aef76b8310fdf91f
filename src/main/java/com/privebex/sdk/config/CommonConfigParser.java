/*
 * Validates the shared SDK configuration fields from a parsed JSON object and returns them as an
 * immutable Fields snapshot; the checks made here throw an SdkInitException with code
 * CONFIG_INVALID. parseCommon reads each field with a default, trims strings and checks ranges and
 * formats in a fixed order, stopping at the first failure. DirectConfigParser reuses the package
 * helpers requireNonEmpty, requireHttps and rejectUnknownFields, and calls rejectUnknownFields and
 * rejectUnknownCommonBlocks before parseCommon so that stray keys are reported ahead of bad
 * values.
 */
package com.privebex.sdk.config;

import com.privebex.sdk.SdkInitException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CommonConfigParser {

    /**
     * Immutable common-field snapshot produced by {@link #parseCommon(JSONObject)}.
     */
    public static final class Fields {
        /**
         * Every string field in the snapshot is already trimmed, and logLevel is also lowercased.
         */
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
        public final int telemetryFlushThreshold;
        public final int telemetryMaxQueueEvents;
        public final long telemetryMaxQueueBytes;
        public final int telemetryMaxLocalRetentionHours;

        /**
         * Package-private, so only code in this package such as parseCommon builds a snapshot; the
         * arguments are stored as given, with no further checks.
         */
        Fields(String googleWebClientId, String cloudSaveDataKey, String productCatalogAsset,
               String mergeRulesAsset, int timeoutSeconds, String locale,
               boolean allowLoginWhenNoLegalDocument, boolean requireAgreementCheckbox,
               int cloudSaveDebounceSeconds, long cloudSaveMaxBytes, int recoveryMaxRetries,
               long recoveryRetryIntervalMs, boolean secureStoreEnabled, String logLevel,
               PaymentBackendMode paymentBackendMode, boolean uiEnabled, String uiThemeAsset,
               String uiStringsOverrideAsset, boolean telemetryEnabled, String telemetryBaseUrl,
               String telemetryEventKey, int telemetryFlushIntervalSeconds,
               int telemetryFlushThreshold, int telemetryMaxQueueEvents,
               long telemetryMaxQueueBytes, int telemetryMaxLocalRetentionHours) {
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
    }

    /**
     * Single factory for CONFIG_INVALID errors, shared with DirectConfigParser so both parsers
     * report config problems with the same code.
     */
    static SdkInitException newConfigException(String message) {
        return new SdkInitException("CONFIG_INVALID", message);
    }

    /**
     * Treats null and empty as missing; callers trim first, so a whitespace-only value also fails,
     * with a message such as "missing required config field: googleWebClientId".
     */
    static void requireNonEmpty(String value, String fieldName) {
        if (value == null || value.isEmpty()) {
            throw newConfigException("missing required config field: " + fieldName);
        }
    }

    public static void requireHttps(String url, String fieldName) {
        if (url == null || url.isEmpty()) {
            throw newConfigException("missing required config field: " + fieldName);
        }
        URI uri;
        // URI.create wraps syntax errors in IllegalArgumentException, which is caught and rethrown
        // as a config error, for instance for a URL containing a space.
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException ex) {
            throw newConfigException(fieldName + " is not a valid URL");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw newConfigException(fieldName + " must be a valid HTTPS address");
        }
    }

    /**
     * Collects every key missing from knownFields before throwing, so one error lists all
     * offenders joined by commas, e.g. keys foo and bar give "unknown config fields: foo,bar" in
     * the object's key iteration order. Only top-level keys are checked; the nested ui and
     * telemetry blocks are left to rejectUnknownCommonBlocks.
     */
    static void rejectUnknownFields(JSONObject config, List<String> knownFields) {
        java.util.Iterator<String> it = config.keys();
        List<String> unknown = new ArrayList<>();
        while (it.hasNext()) {
            String key = it.next();
            if (!knownFields.contains(key)) {
                unknown.add(key);
            }
        }
        if (!unknown.isEmpty()) {
            throw newConfigException("unknown config fields: " + joinNames(unknown));
        }
    }

    /**
     * Comma join with no spaces, e.g. [a, b] gives "a,b"; an empty list gives an empty string.
     */
    private static String joinNames(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(names.get(i));
        }
        return sb.toString();
    }

    /**
     * Adapts an iterator for the enhanced for loop; the Iterable hands back the same iterator each
     * time, so it can be traversed only once.
     */
    private static Iterable<String> toIterable(final java.util.Iterator<String> it) {
        return new Iterable<String>() {
            @Override
            public java.util.Iterator<String> iterator() {
                return it;
            }
        };
    }

    /**
     * Exact, case-sensitive match; parseCommon lowercases the value first, so "WARN" passes there.
     */
    private static boolean isValidLogLevel(String level) {
        return "verbose".equals(level) || "info".equals(level)
                || "warn".equals(level) || "error".equals(level);
    }

    /**
     * optInt returns defaultValue when the key is absent or cannot be read as a number, so only
     * out-of-range numbers throw. For timeoutSeconds (default 30, range 1..120), 0 or 121 throws
     * and a missing key yields 30.
     */
    private static int readBoundedInt(JSONObject config, String key, int defaultValue, int min, int max) {
        int value = config.optInt(key, defaultValue);
        if (value < min || value > max) {
            throw newConfigException(key + " must be within " + min + ".." + max + " seconds");
        }
        return value;
    }

    /**
     * Parses and validates the shared config fields.
     * Throws {@link SdkInitException} with {@code CONFIG_INVALID} when any required field is
     * missing or out of range.
     */
    public static Fields parseCommon(JSONObject config) {
        // Trimmed before the emptiness check, so a blank value counts as missing; the template
        // check then runs only on a non-empty value.
        String googleWebClientId = config.optString("googleWebClientId", "").trim();
        requireNonEmpty(googleWebClientId, "googleWebClientId");
        TemplateMarkers.requireNoTemplate("googleWebClientId", googleWebClientId);
        // Defaults to player_data; the pattern allows 1 to 64 letters, digits, underscores, dots
        // or hyphens, so "save slot" (space) or a 65-character key is rejected.
        String cloudSaveDataKey = config.optString("cloudSaveDataKey", "player_data").trim();
        requireNonEmpty(cloudSaveDataKey, "cloudSaveDataKey");
        if (!cloudSaveDataKey.matches("[A-Za-z0-9_.\\-]{1,64}")) {
            throw newConfigException("cloudSaveDataKey must match [A-Za-z0-9_.-]{1,64}");
        }
        // Asset paths only need to be non-empty after trimming; no other check is made on them
        // here.
        String productCatalogAsset = config
                .optString("productCatalogAsset", "config/recharge_catalog.json").trim();
        requireNonEmpty(productCatalogAsset, "productCatalogAsset");
        String mergeRulesAsset = config
                .optString("mergeRulesAsset", "config/merge_rules.json").trim();
        requireNonEmpty(mergeRulesAsset, "mergeRulesAsset");
        int timeoutSeconds = readBoundedInt(config, "timeoutSeconds", 30, 1, 120);
        // An explicit empty or blank locale is treated like an absent one and becomes auto.
        String locale = config.optString("locale", "auto").trim();
        if (locale.isEmpty()) {
            locale = "auto";
        }
        boolean allowLoginWhenNoLegalDocument = config.optBoolean("allowLoginWhenNoLegalDocument", false);
        boolean requireAgreementCheckbox = config.optBoolean("requireAgreementCheckbox", true);
        // Zero is allowed for the debounce, the retry count and the retry interval, and only
        // negatives fail, whereas cloudSaveMaxBytes must be strictly positive, with a default of
        // 512 * 1024 = 524288 bytes.
        int cloudSaveDebounceSeconds = config.optInt("cloudSaveDebounceSeconds", 10);
        if (cloudSaveDebounceSeconds < 0) {
            throw newConfigException("cloudSaveDebounceSeconds must be >= 0");
        }
        long cloudSaveMaxBytes = config.optLong("cloudSaveMaxBytes", 512 * 1024L);
        if (cloudSaveMaxBytes <= 0) {
            throw newConfigException("cloudSaveMaxBytes must be a positive integer");
        }
        int recoveryMaxRetries = config.optInt("recoveryMaxRetries", 3);
        if (recoveryMaxRetries < 0) {
            throw newConfigException("recoveryMaxRetries must be >= 0");
        }
        long recoveryRetryIntervalMs = config.optLong("recoveryRetryIntervalMs", 1000L);
        if (recoveryRetryIntervalMs < 0) {
            throw newConfigException("recoveryRetryIntervalMs must be >= 0");
        }
        boolean secureStoreEnabled = config.optBoolean("secureStoreEnabled", false);
        // Lowercased with Locale.ROOT so the result does not depend on the device locale; any
        // value other than the four levels fails.
        String logLevel = config.optString("logLevel", "info").trim().toLowerCase(java.util.Locale.ROOT);
        if (!isValidLogLevel(logLevel)) {
            throw newConfigException("logLevel must be one of verbose/info/warn/error");
        }
        PaymentBackendMode paymentBackendMode;
        // Enum.valueOf matches the constant name exactly after trimming, so a lowercase
        // "create_then_submit" is rejected; an absent key gives CREATE_THEN_SUBMIT.
        String rawPaymentBackendMode = config.optString("paymentBackendMode", "CREATE_THEN_SUBMIT").trim();
        try {
            paymentBackendMode = PaymentBackendMode.valueOf(rawPaymentBackendMode);
        } catch (IllegalArgumentException ex) {
            throw newConfigException("paymentBackendMode must be VERIFY_PURCHASE or CREATE_THEN_SUBMIT");
        }

        // A missing ui block means the UI is enabled with the default theme asset and no strings
        // override; a ui value that is not a JSON object is treated as missing.
        JSONObject ui = config.optJSONObject("ui");
        boolean uiEnabled = ui == null || ui.optBoolean("enabled", true);
        String uiThemeAsset = ui == null ? "config/chgamesdk_theme.json"
                : ui.optString("themeAsset", "config/chgamesdk_theme.json").trim();
        String uiStringsOverrideAsset = ui == null ? ""
                : ui.optString("stringsOverrideAsset", "").trim();

        // Telemetry defaults the other way: off when the block is absent, but on by default once
        // the block exists. For example {"telemetry":{}} enables it and then fails because baseUrl
        // is empty.
        JSONObject telemetry = config.optJSONObject("telemetry");
        boolean telemetryEnabled = telemetry != null && telemetry.optBoolean("enabled", true);
        String telemetryBaseUrl = telemetry == null ? "" : telemetry.optString("baseUrl", "").trim();
        String telemetryEventKey = telemetry == null ? "" : telemetry.optString("eventKey", "").trim();
        int telemetryFlushIntervalSeconds = telemetry == null ? 10
                : telemetry.optInt("flushIntervalSeconds", 10);
        int telemetryFlushThreshold = telemetry == null ? 20 : telemetry.optInt("flushThreshold", 20);
        int telemetryMaxQueueEvents = telemetry == null ? 1000 : telemetry.optInt("maxQueueEvents", 1000);
        long telemetryMaxQueueBytes = telemetry == null ? 2 * 1024 * 1024L : telemetry.optLong("maxQueueBytes", 2 * 1024 * 1024L);
        int telemetryMaxLocalRetentionHours = telemetry == null ? 72
                : telemetry.optInt("maxLocalRetentionHours", 72);
        // The telemetry checks run only when telemetry is enabled; when it is off, the numeric
        // values are returned as read. requireHttps runs before the template checks, so a missing
        // or non-HTTPS URL is reported first.
        if (telemetryEnabled) {
            requireHttps(telemetryBaseUrl, "telemetry.baseUrl");
            requireNonEmpty(telemetryEventKey, "telemetry.eventKey");
            TemplateMarkers.requireNoTemplate("telemetry.baseUrl", telemetryBaseUrl);
            TemplateMarkers.requireNoTemplate("telemetry.eventKey", telemetryEventKey);
            if (telemetryFlushIntervalSeconds < 1) {
                throw newConfigException("telemetry.flushIntervalSeconds must be >= 1");
            }
            if (telemetryFlushThreshold < 1 || telemetryFlushThreshold > 50) {
                throw newConfigException(
                        "telemetry.flushThreshold must be within 1..50 (server batch limit)");
            }
            if (telemetryMaxQueueEvents < 1) {
                throw newConfigException("telemetry.maxQueueEvents must be >= 1");
            }
            if (telemetryMaxQueueBytes < 1) {
                throw newConfigException("telemetry.maxQueueBytes must be >= 1");
            }
            if (telemetryMaxLocalRetentionHours < 1) {
                throw newConfigException("telemetry.maxLocalRetentionHours must be >= 1");
            }
        }
        return new Fields(googleWebClientId, cloudSaveDataKey, productCatalogAsset, mergeRulesAsset,
                timeoutSeconds, locale, allowLoginWhenNoLegalDocument, requireAgreementCheckbox,
                cloudSaveDebounceSeconds, cloudSaveMaxBytes, recoveryMaxRetries, recoveryRetryIntervalMs,
                secureStoreEnabled, logLevel, paymentBackendMode, uiEnabled, uiThemeAsset, uiStringsOverrideAsset,
                telemetryEnabled, telemetryBaseUrl, telemetryEventKey,
                telemetryFlushIntervalSeconds, telemetryFlushThreshold, telemetryMaxQueueEvents,
                telemetryMaxQueueBytes, telemetryMaxLocalRetentionHours);
    }

    /**
     * Rejects unknown fields nested inside the shared common blocks ({@code ui}/{@code telemetry}).
     */
    public static void rejectUnknownCommonBlocks(JSONObject config) {
        // Unlike rejectUnknownFields, this throws at the first unexpected key, so only one key is
        // named; ui or telemetry values that are not JSON objects are skipped.
        JSONObject ui = config.optJSONObject("ui");
        if (ui != null) {
            for (String key : toIterable(ui.keys())) {
                if (!"enabled".equals(key) && !"themeAsset".equals(key)
                        && !"stringsOverrideAsset".equals(key)) {
                    throw newConfigException("unknown config field: ui." + key);
                }
            }
        }
        JSONObject telemetry = config.optJSONObject("telemetry");
        if (telemetry != null) {
            for (String key : toIterable(telemetry.keys())) {
                if (!"enabled".equals(key) && !"baseUrl".equals(key) && !"eventKey".equals(key)
                        && !"flushIntervalSeconds".equals(key) && !"flushThreshold".equals(key)
                        && !"maxQueueEvents".equals(key) && !"maxQueueBytes".equals(key)
                        && !"maxLocalRetentionHours".equals(key)) {
                    throw newConfigException("unknown config field: telemetry." + key);
                }
            }
        }
    }
}
