/*
 * Two-way choice carried in the config's paymentBackendMode field.
 */
package com.privebex.sdk.config;

/** How a purchase reaches the game server. */
public enum PaymentBackendMode {
    VERIFY_PURCHASE,
    CREATE_THEN_SUBMIT
}
