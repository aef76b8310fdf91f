/*
 * Covers the legal rules. TermsGate.evaluate turns a bundle, the consented policy set id and two
 * config flags into a decision. LegalRepository.load turns a gateway result into either a
 * LegalBundle or a failure. The repository tests fake the gateway with a dynamic proxy that
 * answers at once, then drain the main looper so the repository's listener has run before its
 * result is read.
 */
package com.privebex.sdk.legal;

import static com.privebex.sdk.legal.TermsGate.Decision.BLOCKED_NO_LEGAL_DOCUMENT;
import static com.privebex.sdk.legal.TermsGate.Decision.IMPLICIT_CONSENT;
import static com.privebex.sdk.legal.TermsGate.Decision.PROCEED;
import static com.privebex.sdk.legal.TermsGate.Decision.WAITING_ACCEPTANCE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;

import java.lang.reflect.Proxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegalRulesTest {
    /**
     * Last failure seen by load's listener, as errorCode|retryable|httpStatus; every call writes
     * it, so read it right after the load under test.
     */
    private String failure = "";

    /** Loads through a gateway answering {@code result}; returns the bundle the listener got. */
    private LegalBundle load(BusinessResult result) {
        LegalBundle[] got = new LegalBundle[1];
        // The proxy takes the second argument of whichever gateway method is called as its
        // callback and answers it synchronously with the given result.
        new LegalRepository((BusinessGateway) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BusinessGateway.class}, (proxy, method, args) -> {
                    ((BusinessGateway.Callback) args[1]).onResult(result);
                    return null;
                })).load("en", (bundle, errorCode, retryable, httpStatus) -> {
                    got[0] = bundle;
                    failure = errorCode + "|" + retryable + "|" + httpStatus;
                });
        // Drains the main looper so any result posted to it reaches the listener before got[0] is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return got[0];
    }

    private LegalBundle ok(String data) throws Exception {
        return load(BusinessResult.success(new JSONObject(data)));
    }

    @Test
    public void termsGateDecidesFromDocumentsConsentAndCheckbox() {
        LegalBundle empty = new LegalBundle("p1", false, null);
        JSONArray docs = new JSONArray().put("doc");
        // The caller passes (config.requireAgreementCheckbox, config.allowLoginWhenNoLegalDocument).
        assertEquals(PROCEED, TermsGate.evaluate(empty, "", false, true));
        // The same empty bundle, with login without documents disallowed, is blocked.
        assertEquals(BLOCKED_NO_LEGAL_DOCUMENT, TermsGate.evaluate(empty, "p1", true, false));
        // A bundle whose id matches the consented id proceeds even though the checkbox is
        // required.
        assertEquals(PROCEED, TermsGate.evaluate(new LegalBundle("p1", true, docs), "p1", true, false));
        // A new policy set, with the checkbox required by config, waits for acceptance.
        assertEquals(WAITING_ACCEPTANCE, TermsGate.evaluate(new LegalBundle("p2", false, docs), "p1", true, false));
        // The bundle's own require flag forces waiting even when config does not require the
        // checkbox.
        assertEquals(WAITING_ACCEPTANCE, TermsGate.evaluate(new LegalBundle("p2", true, docs), "p1", false, false));
        // When neither config nor bundle asks for the checkbox, a changed policy set is taken as
        // implicitly accepted.
        assertEquals(IMPLICIT_CONSENT, TermsGate.evaluate(new LegalBundle("p2", false, docs), "p1", false, true));
        // An empty policy set id never counts as consented.
        assertEquals(IMPLICIT_CONSENT, TermsGate.evaluate(new LegalBundle("", false, docs), "", false, false));
    }

    @Test
    public void repositoryPrefersTheDocumentsArrayAndPassesFailuresOn() throws Exception {
        LegalBundle b = ok("{\"policy_set_id\":\"ps-1\",\"require_checkbox\":true,"
                + "\"documents\":[{\"id\":\"terms\"}],\"terms_of_service\":{\"raw_text\":\"x\"}}");
        // The explicit policy_set_id and require_checkbox are read as given, and the documents
        // array supplies the document list.
        assertEquals("ps-1|true|1", b.policySetId + "|" + b.requireCheckbox + "|" + b.documentCount());
        // A gateway failure yields a null bundle and passes the code, retryable flag and HTTP
        // status through unchanged.
        assertNull(load(BusinessResult.failureWithStatus("NETWORK_ERROR", "down", true, 503)));
        assertEquals("NETWORK_ERROR|true|503", failure);
        // A null result is reported as RESPONSE_INVALID, not retryable, with status 0.
        assertNull(load(null));
        assertEquals("RESPONSE_INVALID|false|0", failure);
    }

    @Test
    public void legacyFlatDocumentsGetAContentBoundPolicySetId() throws Exception {
        // Legacy shape: no documents array and no policy_set_id, only one object per document
        // type.
        String flat = "{\"terms_of_service\":{\"raw_text\":\"T1\",\"blocks\":[1]},"
                + "\"privacy_policy\":{\"title\":\"PP\",\"updated_at\":\"2024\"}}";
        LegalBundle b = ok(flat);
        // Each flat object becomes a document with a fixed id and type. The terms get a default
        // title and an empty updated_at because they had none, while the privacy policy keeps its
        // own title and date. Remaining fields such as raw_text and blocks are copied after those.
        assertEquals("[{\"id\":\"terms\",\"type\":\"terms_of_service\",\"title\":\"Terms of Service\","
                + "\"updated_at\":\"\",\"raw_text\":\"T1\",\"blocks\":[1]},{\"id\":\"privacy\","
                + "\"type\":\"privacy_policy\",\"title\":\"PP\",\"updated_at\":\"2024\"}]", b.documents.toString());
        // The derived id is stable: loading the same content twice gives the same id.
        assertEquals(b.policySetId, ok(flat).policySetId);
        // Changing only raw_text changes the id, so the id follows document content.
        assertNotEquals(b.policySetId, ok(flat.replace("T1", "T2")).policySetId);
        // An explicit policy_set_id in a flat response is used as is instead of a derived one.
        assertEquals("given", ok(flat.replace("{\"terms", "{\"policy_set_id\":\"given\",\"terms")).policySetId);
    }
}
