/*
 * Decides whether initialization may continue, based on the fetched bundle and the stored policy
 * set id, with no side effects. evaluate checks three things in order: whether the bundle has
 * documents, whether consent exists for the bundle's id, and whether the caller's flag or the
 * bundle asks for a checkbox.
 */
package com.privebex.sdk.legal;

/**
 * Pure decision for "can init proceed, and if not, why". No I/O, no UI. Decides
 * whether the business step may run, given the fetched bundle and the stored consent.
 *
 * <p>Server-rejection handling is {@link #shouldClearConsentOnServerRejection()}
 * (always clear + re-prompt).</p>
 */
public final class TermsGate {
    public enum Decision {
        /** Consent already recorded for the current policy_set_id; proceed to business. */
        PROCEED,
        /** No explicit user decision yet and no checkbox required; consent is implicit. */
        IMPLICIT_CONSENT,
        /** An explicit decision is required before proceeding. */
        WAITING_ACCEPTANCE,
        /** The bundle has no legal documents; legal cannot proceed. */
        BLOCKED_NO_LEGAL_DOCUMENT
    }

    /** Pure decision. */
    public static Decision evaluate(LegalBundle bundle, String storedPolicySetId,
                                    boolean requireAgreementCheckbox, boolean allowLoginWhenNoLegalDocument) {
        // An empty bundle is judged before consent, so a stored id never matters when there are no
        // documents.
        if (bundle.isEmpty()) {
            return allowLoginWhenNoLegalDocument
                    ? Decision.PROCEED : Decision.BLOCKED_NO_LEGAL_DOCUMENT;
        }
        if (isConsented(bundle.policySetId, storedPolicySetId)) return Decision.PROCEED;
        // Either flag forces an explicit choice. For example, requireAgreementCheckbox false with
        // bundle.requireCheckbox true still gives WAITING_ACCEPTANCE.
        return requireAgreementCheckbox || bundle.requireCheckbox
                ? Decision.WAITING_ACCEPTANCE : Decision.IMPLICIT_CONSENT;
    }

    /** Consent is bound to the bundle's {@code policy_set_id}. */
    public static boolean isConsented(String bundlePolicySetId, String storedPolicySetId) {
        // An empty bundle id never matches, even when the stored id is also "".
        return bundlePolicySetId != null && !bundlePolicySetId.isEmpty()
                && bundlePolicySetId.equals(storedPolicySetId);
    }

    /** On a server rejection, the local consent is cleared so the user is prompted again. */
    public static boolean shouldClearConsentOnServerRejection() { return true; }
}
