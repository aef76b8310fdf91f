/*
 * Defines the SDK's event names as string constants. The values are PascalCase while the field
 * identifiers are upper snake case, so any string comparison sees the value, not the field name.
 */
package com.privebex.sdk;

/**
 * These compile-time constants are copied into the classes that use them, so renaming a value
 * requires rebuilding those classes too.
 */
public final class SdkEvents {
    /**
     * The four Bootstrap events share a prefix and stay in alphabetical order with the rest of the
     * class.
     */
    public static final String BOOTSTRAP_BLOCKED = "BootstrapBlocked";
    public static final String BOOTSTRAP_EXIT_REQUESTED = "BootstrapExitRequested";
    public static final String BOOTSTRAP_PROGRESS = "BootstrapProgress";
    public static final String BOOTSTRAP_READY = "BootstrapReady";
    public static final String CLOUD_SYNC_STATE_CHANGED = "CloudSyncStateChanged";
    public static final String CONNECTIVITY_STATE_CHANGED = "ConnectivityStateChanged";
    public static final String LOGIN_DIAGNOSTIC = "LoginDiagnostic";
    public static final String LOGIN_STATE_CHANGED = "LoginStateChanged";
    public static final String ON_INIT_RESULT = "OnInitResult";
    public static final String PAYMENT_UI_STATE_CHANGED = "PaymentUiStateChanged";
    /**
     * The six purchase events run from Canceled to Verified. The start failure is the single value
     * PurchaseStartFailed.
     */
    public static final String PURCHASE_CANCELED = "PurchaseCanceled";
    public static final String PURCHASE_FINISHED = "PurchaseFinished";
    public static final String PURCHASE_PENDING = "PurchasePending";
    public static final String PURCHASE_STARTED = "PurchaseStarted";
    public static final String PURCHASE_START_FAILED = "PurchaseStartFailed";
    public static final String PURCHASE_VERIFIED = "PurchaseVerified";
    public static final String RECOVERY_STATE_CHANGED = "RecoveryStateChanged";
    public static final String REDEEM_RESULT = "RedeemResult";
    public static final String REDEEM_STATE_CHANGED = "RedeemStateChanged";
    public static final String SDK_LOG = "SdkLog";
    public static final String SERVER_GRANT_RESULT = "ServerGrantResult";
    public static final String STORE_CATALOG_RESULT = "StoreCatalogResult";
    public static final String TELEMETRY_STATE_CHANGED = "TelemetryStateChanged";
    public static final String TERMS_ACCEPTED = "TermsAccepted";
    public static final String TERMS_REQUIRED = "TermsRequired";
}
