/*
 * Parses a merge-rules JSON string into a sorted, read-only rule list plus an unmatched policy,
 * throwing MergeRuleException at the first problem. parse resolves the policy, then checks each
 * rules entry in turn: object shape, path syntax via isValidPath, strategy and the fields it
 * requires, and duplicates. Finally it sorts the rules so that more specific paths come first.
 */
package com.privebex.sdk.cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 将合并规则 JSON 字符串解析并校验为 ParsedRules。
 */
public final class MergeRulesParser {

    /**
     * Used when the root has no unmatchedPolicy key; it goes through UnmatchedPolicy.valueOf like
     * any given value, so it must match a constant name exactly.
     */
    public static final String DEFAULT_UNMATCHED_POLICY = "ERROR_ON_UNMATCHED";

    public static final class ParsedRules {
        public final List<MergeRule> rules;
        public final UnmatchedPolicy unmatchedPolicy;

        ParsedRules(List<MergeRule> rules, UnmatchedPolicy unmatchedPolicy) {
            // Exposed as unmodifiable, so callers cannot add, remove or reorder rules after the
            // sort.
            this.rules = Collections.unmodifiableList(rules);
            this.unmatchedPolicy = unmatchedPolicy;
        }
    }

    /**
     * A path is dot-separated segments, each either "*" alone or a key of letters, digits, "_" or
     * "-" that may be followed by [n] groups: "inventory.items[0].id" passes, while "a..b", "[0]",
     * "a[x]" and "items[*]" fail.
     */
    private static boolean isValidPath(String path) {
        // Needed because split drops trailing empty parts, so "a." would otherwise reach the loop
        // as just "a".
        if (path.startsWith(".") || path.endsWith(".") || path.contains("..")) return false;
        for (String segment : path.split("\\.")) {
            if (segment.isEmpty()) return false;
            if ("*".equals(segment)) continue;
            int bracket = segment.indexOf('[');
            String key = bracket >= 0 ? segment.substring(0, bracket) : segment;
            // Everything from the first bracket on must be whole [digits] groups, so "a[1]b"
            // fails.
            if (bracket >= 0 && !segment.substring(bracket).matches("(\\[\\d+\\])+")) return false;
            if (key.isEmpty() || !key.matches("[A-Za-z0-9_\\-]+")) return false;
        }
        return true;
    }

    public static ParsedRules parse(String json) {
        if (json == null || json.trim().isEmpty()) throw new MergeRuleException("merge rules file is empty");
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
            // Any parse failure, including a top-level array, is reported with this one message.
            throw new MergeRuleException("merge rules is not a valid JSON object");
        }

        String policy = root.optString("unmatchedPolicy", DEFAULT_UNMATCHED_POLICY);
        UnmatchedPolicy unmatchedPolicy;
        try {
            unmatchedPolicy = UnmatchedPolicy.valueOf(policy);
        } catch (IllegalArgumentException e) {
            throw new MergeRuleException("unknown unmatchedPolicy: " + policy);
        }

        JSONArray array = root.optJSONArray("rules");
        if (array == null) throw new MergeRuleException("merge rules must contain a rules array");

        List<MergeRule> rules = new ArrayList<MergeRule>();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) throw new MergeRuleException("rules[" + i + "] is not an object");
            // Trimmed before validation and before the duplicate check, so " a.b" and "a.b" count
            // as the same path.
            String path = item.optString("path", "").trim();
            if (path.isEmpty()) throw new MergeRuleException("rules[" + i + "] path is empty");
            if (!isValidPath(path)) throw new MergeRuleException("rules[" + i + "] path is invalid: " + path);

            MergeStrategy strategy;
            try {
                // A missing strategy becomes "", which valueOf rejects, so it is reported as an
                // unknown strategy; names are case-sensitive.
                strategy = MergeStrategy.valueOf(item.optString("strategy", ""));
            } catch (IllegalArgumentException e) {
                throw new MergeRuleException("rules[" + i + "] unknown strategy: " + item.optString("strategy"));
            }

            String timeField = item.optString("timeField", null);
            if (strategy == MergeStrategy.TIMESTAMP_NEWEST_WINS && (timeField == null || timeField.isEmpty()))
                throw new MergeRuleException("rules[" + i + "] TIMESTAMP_NEWEST_WINS requires timeField");
            // Only the presence of "valid" is checked; an empty object passes and leaves min and
            // max null.
            if (strategy == MergeStrategy.REMOTE_FIRST_VALID && !item.has("valid"))
                throw new MergeRuleException("rules[" + i + "] REMOTE_FIRST_VALID requires valid constraints");

            Double min = null, max = null;
            if (item.has("valid")) {
                JSONObject valid = item.optJSONObject("valid");
                if (valid == null) throw new MergeRuleException("rules[" + i + "] valid must be an object");
                if (valid.has("min")) min = valid.optDouble("min");
                if (valid.has("max")) max = valid.optDouble("max");
            }

            MergeRule rule = new MergeRule(path, strategy, min, max, timeField);
            // Parsing stops at the second entry that has a given path.
            if (!seen.add(path)) throw new MergeRuleException("duplicate rule path: " + path);
            rules.add(rule);
        }

        // 精确路径优先于通配；同类中段数多者优先；段数相同时路径字符数多者优先；并列保持原始声明顺序。
        rules.sort(new Comparator<MergeRule>() {
            @Override
            public int compare(MergeRule a, MergeRule b) {
                boolean aw = a.isWildcard(), bw = b.isWildcard();
                if (aw != bw) return aw ? 1 : -1;
                // Segments are counted by dots alone, so "x.y" (2) sorts ahead of the longer
                // "items[12]" (1).
                int aSeg = a.path.split("\\.").length;
                int bSeg = b.path.split("\\.").length;
                if (aSeg != bSeg) return bSeg - aSeg;
                // With equal segment counts, "a.bbb" (5 chars) comes before "a.b" (3).
                return Integer.compare(b.path.length(), a.path.length());
            }
        });

        return new ParsedRules(rules, unmatchedPolicy);
    }
}
