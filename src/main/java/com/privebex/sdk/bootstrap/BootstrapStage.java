/*
 * Each stage pairs a progress percentage with a status key made from its lowercased name.
 */
package com.privebex.sdk.bootstrap;

import java.util.Locale;

/** Start-up stages in the order of the flow; progress never falls along it. */
public enum BootstrapStage {
    IDLE(0),
    CONFIG_VALIDATING(5),
    LEGAL_FETCHING(15),
    TERMS_GATE(25),
    WAITING_TERMS_ACCEPTANCE(30),
    SILENT_SIGNING_IN(40),
    WAITING_INTERACTIVE_LOGIN(45),
    AUTHENTICATING(55),
    BILLING_INITIALIZING(70),
    CLOUD_SYNCING(80),
    ORDER_RECOVERING(90),
    READY(100),
    /**
     * BLOCKED_PRE_LOGIN and FAILED sit outside the rising order and report 0.
     */
    BLOCKED_PRE_LOGIN(0),
    FAILED(0);

    public final String statusKey;
    public final int progress;

    BootstrapStage(int progress) {
        // Locale.ROOT keeps the key the same under every device locale; for example, CLOUD_SYNCING
        // gives cloud_syncing.
        this.statusKey = name().toLowerCase(Locale.ROOT);
        this.progress = progress;
    }
}
