/*
 * Holds one immutable legal-document bundle, built from either of two server response shapes. Each
 * factory reads its own key names and falls back to an empty bundle on null or failed input. The
 * constructor turns a null id into "" and a null document array into an empty one, so
 * documentCount, isEmpty and toPayloadJson never meet null.
 */
package com.privebex.sdk.legal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Normalized runtime contract for legal documents.
 *
 * <p>All public legal entry points use this shape: {@code policySetId},
 * {@code requireCheckbox}, and a document array. Optional {@code raw_text} and
 * {@code blocks} are passed through unchanged.</p>
 */
public final class LegalBundle {
    public final String policySetId;
    public final boolean requireCheckbox;
    public final JSONArray documents;

    public LegalBundle(String policySetId, boolean requireCheckbox, JSONArray documents) {
        // An empty id never matches in TermsGate.isConsented, so a bundle without an id always
        // needs a fresh decision.
        this.policySetId = policySetId == null ? "" : policySetId;
        this.requireCheckbox = requireCheckbox;
        this.documents = documents == null ? new JSONArray() : documents;
    }

    /** Adapter result shape: {@code {ok, policySetId, requireCheckbox, documents}}. */
    public static LegalBundle fromAdapterResult(JSONObject result) {
        // A missing or false "ok" flag gives an empty bundle, which TermsGate treats as having no
        // legal documents.
        if (result == null || !result.optBoolean("ok", false)) return new LegalBundle("", false, new JSONArray());
        // The camelCase key wins, and the snake_case key serves only as its default. For example,
        // {"policySetId":"","policy_set_id":"a"} yields "" because the camelCase key is present.
        String policySetId = result.optString("policySetId", result.optString("policy_set_id", ""));
        boolean requireCheckbox = result.optBoolean("requireCheckbox", result.optBoolean("require_checkbox", false));
        JSONArray docs = result.optJSONArray("documents");
        return new LegalBundle(policySetId, requireCheckbox, docs);
    }

    /** Direct GameCenter response. */
    public static LegalBundle fromGameCenter(JSONObject data) {
        // Unlike fromAdapterResult, no "ok" flag is checked and only the snake_case keys are read.
        if (data == null) return new LegalBundle("", false, new JSONArray());
        return new LegalBundle(
                data.optString("policy_set_id", ""),
                data.optBoolean("require_checkbox", false),
                data.optJSONArray("documents"));
    }

    public int documentCount() { return documents.length(); }

    public boolean isEmpty() { return documents.length() == 0; }

    /** Compact JSON payload of the bundle. */
    public String toPayloadJson() {
        try {
            return new JSONObject()
                    .put("policySetId", policySetId)
                    .put("requireCheckbox", requireCheckbox)
                    .put("documents", documents)
                    .toString();
        } catch (JSONException e) {
            // Returns a plain empty object instead of throwing, so callers always get a parsable
            // string.
            return "{}";
        }
    }
}
