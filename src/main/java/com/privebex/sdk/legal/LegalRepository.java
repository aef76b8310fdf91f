/*
 * Fetches the legal bundle through the gateway and hands it to a listener on the main thread,
 * normalizing the response into a LegalBundle. parseBundle prefers a "documents" array. When that
 * array is missing or empty but flat terms_of_service or privacy_policy objects exist,
 * appendFlatDocument converts each one, and computeFingerprint derives a policy set id from their
 * content if none was sent. Failures reach the listener with a null bundle, an error code, a
 * retryable flag and the HTTP status.
 */
package com.privebex.sdk.legal;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Loads the legal bundle through the business gateway. */
public final class LegalRepository {
    public interface Listener {
        /** Runs on the main thread. The bundle is null on failure; {@code retryable} marks a transient failure. */
        void onLoaded(LegalBundle bundle, String errorCode, boolean retryable, int httpStatus);
    }

    private final BusinessGateway gateway;

    public LegalRepository(BusinessGateway gateway) { this.gateway = gateway; }

    /** Appends a legacy flat document to the canonical {@code documents} array. */
    private static void appendFlatDocument(JSONArray documents, JSONObject raw,
                                           String id, String type, String defaultTitle) {
        // An absent flat section is skipped, so a response with only privacy_policy yields a
        // one-element array.
        if (raw == null) return;
        JSONObject document;
        try {
            document = new JSONObject()
                    .put("id", id)
                    .put("type", type)
                    .put("title", raw.optString("title", defaultTitle))
                    .put("updated_at", raw.optString("updated_at", ""));
            String rawText = raw.optString("raw_text", "");
            // raw_text is added only when non-empty; the fingerprint reads a missing raw_text as
            // "" either way.
            if (!rawText.isEmpty()) document.put("raw_text", rawText);
            JSONArray blocks = raw.optJSONArray("blocks");
            if (blocks != null) document.put("blocks", blocks);
        } catch (JSONException e) {
            // A JSON failure drops only this document, and the array keeps anything appended
            // before it.
            SdkLogger.w("legal flat document normalization failed: " + e.getMessage());
            return;
        }
        documents.put(document);
    }

    /**
     * The id depends on each document's type, raw_text and blocks JSON, but not on its title or
     * updated_at. Changing only a title therefore keeps the same id, and stored consent stays
     * valid. Equal content gives the same id on every launch, because String.hashCode is fixed by
     * the language. Example: one terms document with raw_text "x" hashes "terms_of_service|x" and
     * returns "policy-" followed by that hash in hex.
     */
    private static String computeFingerprint(JSONArray docs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < docs.length(); i++) {
            JSONObject document = docs.optJSONObject(i);
            if (document == null) continue;
            sb.append(document.optString("type", "")).append('|').append(document.optString("raw_text", ""));
            JSONArray blocks = document.optJSONArray("blocks");
            if (blocks != null) sb.append(blocks.toString());
        }
        return "policy-" + Integer.toHexString(sb.toString().hashCode());
    }

    /**
     * Terms are always appended before privacy, which keeps the document order, and so the
     * fingerprint, stable.
     */
    private static JSONArray buildFlatDocuments(JSONObject data) {
        JSONArray documents = new JSONArray();
        appendFlatDocument(documents, data.optJSONObject("terms_of_service"),
                "terms", "terms_of_service", "Terms of Service");
        appendFlatDocument(documents, data.optJSONObject("privacy_policy"),
                "privacy", "privacy_policy", "Privacy Policy");
        return documents;
    }

    /**
     * Parses the bundle response. When no documents array is present, legacy flat
     * documents are converted and, if needed, a policy set id is derived from them.
     */
    private static LegalBundle parseBundle(JSONObject data) {
        if (data == null) return new LegalBundle("", false, new JSONArray());
        String policySetId = data.optString("policySetId", data.optString("policy_set_id", ""));
        boolean requireCheckbox = data.optBoolean(
                "requireCheckbox", data.optBoolean("require_checkbox", false));
        JSONArray docs = data.optJSONArray("documents");
        // A non-empty documents array always wins. Flat sections are read only when that array is
        // absent or empty and at least one flat key exists.
        if ((docs == null || docs.length() == 0)
                && (data.has("terms_of_service") || data.has("privacy_policy"))) {
            docs = buildFlatDocuments(data);
            // A server-sent id is kept; the derived one fills in only when the id is empty.
            if (policySetId.isEmpty()) policySetId = computeFingerprint(docs);
        }
        return new LegalBundle(policySetId, requireCheckbox, docs);
    }

    public void load(final String locale, final Listener listener) {
        gateway.loadLegalDocuments(locale, new BusinessGateway.Callback() {
            @Override public void onResult(final BusinessResult result) {
                // Both outcomes are posted to the main thread, as the Listener contract requires,
                // so parsing also runs there.
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        if (result != null && result.ok) {
                            listener.onLoaded(
                                    parseBundle(result.data), "", false, result.httpStatus);
                        } else {
                            // A null result is reported as RESPONSE_INVALID, not retryable, with
                            // HTTP status 0.
                            String code = result == null ? "RESPONSE_INVALID" : result.errorCode;
                            SdkLogger.w("legal bundle fetch failed: " + code);
                            listener.onLoaded(null, code, result != null && result.retryable,
                                    result == null ? 0 : result.httpStatus);
                        }
                    }
                });
            }
        });
    }
}
