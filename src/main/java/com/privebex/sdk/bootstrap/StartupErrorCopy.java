/*
 * Resolves a startup error code string into a pair of resource keys, a title key and a tip key,
 * held in an immutable Copy. of() does the lookup with a switch over fixed code strings and
 * returns one of a set of shared, preallocated Copy instances. tipKeyFor and titleKeyFor each read
 * one field of that result. Several codes share one Copy, and null, empty or unrecognised codes
 * get the generic bootstrap pair. of() never returns NETWORK_UNAVAILABLE, so callers must use that
 * constant directly.
 */
package com.privebex.sdk.bootstrap;

/**
 * Maps stable startup error codes to stable bootstrap copy keys.
 */
public final class StartupErrorCopy {
    public static final String CONNECTION_TITLE_KEY = "chsdk_error_connection";
    public static final String CONNECTION_TIP_KEY = "chsdk_error_connection_tip";
    public static final String GOOGLE_TITLE_KEY = "chsdk_error_google";
    public static final String GOOGLE_TIMEOUT_TIP_KEY = "chsdk_error_google_timeout_tip";
    public static final String GOOGLE_FAILED_TIP_KEY = "chsdk_error_google_failed_tip";
    public static final String AUTH_NETWORK_TIP_KEY = "chsdk_error_auth_network_tip";
    public static final String AUTH_SERVER_TIP_KEY = "chsdk_error_auth_server_tip";
    public static final String AUTH_TOKEN_TIP_KEY = "chsdk_error_auth_token_tip";
    public static final String LEGAL_LOAD_TIP_KEY = "chsdk_error_legal_load_tip";
    public static final String LEGAL_INVALID_TIP_KEY = "chsdk_error_legal_invalid_tip";
    public static final String STARTUP_TIMEOUT_TITLE_KEY = "chsdk_error_startup_timeout";
    public static final String STARTUP_TIMEOUT_TIP_KEY = "chsdk_error_startup_timeout_tip";
    public static final String CONFIG_TITLE_KEY = "chsdk_error_config";
    public static final String CONFIG_TIP_KEY = "chsdk_error_config_tip";
    public static final String UI_TITLE_KEY = "chsdk_error_ui";
    public static final String UI_TIP_KEY = "chsdk_error_ui_tip";
    public static final String USER_CENTER_TITLE_KEY = "chsdk_error_user_center";
    public static final String FALLBACK_TITLE_KEY = "chsdk_bootstrap_error_title";
    public static final String FALLBACK_TIP_KEY = "chsdk_bootstrap_error_tip";

    /**
     * of() hands back these same instances on every call, so every code in one group yields the
     * identical object.
     */
    private static final Copy GOOGLE_TIMEOUT = new Copy(GOOGLE_TITLE_KEY, GOOGLE_TIMEOUT_TIP_KEY);
    private static final Copy GOOGLE_FAILED = new Copy(GOOGLE_TITLE_KEY, GOOGLE_FAILED_TIP_KEY);
    /**
     * The auth and legal pairs all use the user-center title and differ only in their tip key.
     */
    private static final Copy AUTH_NETWORK = new Copy(USER_CENTER_TITLE_KEY, AUTH_NETWORK_TIP_KEY);
    private static final Copy AUTH_SERVER = new Copy(USER_CENTER_TITLE_KEY, AUTH_SERVER_TIP_KEY);
    private static final Copy AUTH_TOKEN = new Copy(USER_CENTER_TITLE_KEY, AUTH_TOKEN_TIP_KEY);
    private static final Copy LEGAL_LOAD = new Copy(USER_CENTER_TITLE_KEY, LEGAL_LOAD_TIP_KEY);
    private static final Copy LEGAL_INVALID = new Copy(USER_CENTER_TITLE_KEY, LEGAL_INVALID_TIP_KEY);
    private static final Copy STARTUP_TIMEOUT = new Copy(STARTUP_TIMEOUT_TITLE_KEY, STARTUP_TIMEOUT_TIP_KEY);
    private static final Copy CONFIG = new Copy(CONFIG_TITLE_KEY, CONFIG_TIP_KEY);
    private static final Copy UI_FAILED = new Copy(UI_TITLE_KEY, UI_TIP_KEY);
    private static final Copy FALLBACK = new Copy(FALLBACK_TITLE_KEY, FALLBACK_TIP_KEY);
    /**
     * Public, unlike the other pairs, because no code string reaches it through of().
     */
    public static final Copy NETWORK_UNAVAILABLE = new Copy(CONNECTION_TITLE_KEY, CONNECTION_TIP_KEY);

    public static Copy of(String code) {
        // This check must stay ahead of the switch, because a Java switch on a null String throws
        // NullPointerException.
        if (code == null || code.isEmpty()) {
            return FALLBACK;
        }
        // Matching is exact and case-sensitive. For example, "GOOGLE_SILENT_TIMEOUT" gives
        // chsdk_error_google with chsdk_error_google_timeout_tip, while "startup_timeout" falls to
        // the default.
        switch (code) {
            case "STARTUP_TIMEOUT":
                return STARTUP_TIMEOUT;
            case "CONFIG_INVALID":
            case "DEPENDENCY_INVALID":
            case "CATALOG_INVALID":
            case "MERGE_RULE_INVALID":
            case "ADAPTER_NOT_REGISTERED":
                return CONFIG;
            case "GOOGLE_SILENT_TIMEOUT":
            case "GOOGLE_INTERACTIVE_TIMEOUT":
                return GOOGLE_TIMEOUT;
            case "GOOGLE_CREDENTIAL_UNAVAILABLE":
            case "GOOGLE_INTERACTIVE_FAILED":
                return GOOGLE_FAILED;
            // A generic NETWORK_ERROR lands on the user-center auth-network pair, not on the
            // connection pair.
            case "NETWORK_ERROR":
            case "AUTH_NETWORK":
                return AUTH_NETWORK;
            case "AUTH_FAILED":
            case "AUTH_SERVER":
            case "RESPONSE_INVALID":
            case "SERVER_REJECTED":
                return AUTH_SERVER;
            case "UNAUTHORIZED":
            case "AUTH_TOKEN_EXPIRED":
                return AUTH_TOKEN;
            case "LEGAL_LOAD_FAILED":
                return LEGAL_LOAD;
            case "LEGAL_CONTENT_INVALID":
                return LEGAL_INVALID;
            case "UI_CREATE_FAILED":
                return UI_FAILED;
            default:
                return FALLBACK;
        }
    }

    /**
     * This never returns null, because of() always returns one of the constant pairs above.
     */
    public static String tipKeyFor(String code) {
        return of(code).tipKey;
    }

    public static String titleKeyFor(String code) {
        return of(code).titleKey;
    }

    public static final class Copy {
        public final String titleKey;
        public final String tipKey;

        /**
         * The package-private constructor keeps outside code from creating new pairs.
         */
        Copy(String titleKey, String tipKey) {
            this.titleKey = titleKey;
            this.tipKey = tipKey;
        }
    }
}
