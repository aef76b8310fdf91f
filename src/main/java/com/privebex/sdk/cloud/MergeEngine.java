/*
 * Merges a local and a remote JSON snapshot into one, following an ordered list of path rules and
 * a policy for fields no rule covers. merge starts from a copy of local; for each rule it gathers
 * the paths the rule applies to, then either resolves each leaf alone or, for the map, array,
 * timestamp and custom strategies, resolves the whole value at the rule path at once. Each
 * resolved path joins a shared handled set that later rules and the unmatched pass consult, so an
 * earlier rule's result is not overwritten. Warnings from the last merge are kept for the caller.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.core.Json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MergeEngine {
    private final MergeCallback customCallback;
    /**
     * Cleared at the start of each merge and handed out directly by getWarnings, so it only shows
     * the latest call.
     */
    private final List<String> warnings = new ArrayList<String>();
    public MergeEngine(MergeCallback customCallback) { this.customCallback = customCallback; }
    public List<String> getWarnings() { return warnings; }

    public String merge(String localJson, String remoteJson, MergeRulesParser.ParsedRules rules) {
        warnings.clear();
        JSONObject local = parseSnapshot(localJson, "local");
        JSONObject remote = parseSnapshot(remoteJson, "remote");
        // Any path no rule or policy touches keeps its local value.
        JSONObject result = Json.copy(local);
        Set<String> handledResults = new HashSet<String>();
        for (MergeRule rule : rules.rules) {
            List<String> paths = collectRulePaths(rule, local, remote, handledResults);
            if (paths.isEmpty()) continue;
            if (isSubtreeStrategy(rule.strategy)) mergeSubtree(rule, local, remote, result, handledResults);
            else for (String path : paths) { mergeLeaf(rule, path, local, remote, result); handledResults.add(path); }
        }
        List<String> unmatched = new ArrayList<String>(), candidates = new ArrayList<String>();
        Set<String> seenCandidates = new HashSet<String>();
        // Both sides share one list and seen set, so a path present on both appears once; sorting
        // keeps the error and warning text stable.
        collectLeafPaths(local, handledResults, candidates, seenCandidates);
        collectLeafPaths(remote, handledResults, candidates, seenCandidates);
        Collections.sort(candidates);
        // A path that some rule matches but did not handle is left alone rather than counted as
        // unmatched.
        for (String path : candidates) if (!handledResults.contains(path) && findRule(rules.rules, path) == null) unmatched.add(path);
        if (!unmatched.isEmpty()) {
            if (rules.unmatchedPolicy == UnmatchedPolicy.ERROR_ON_UNMATCHED) throw new MergeRuleException("unmatched fields blocked the merge", joinPaths(unmatched), true);
            String policy = rules.unmatchedPolicy == UnmatchedPolicy.REMOTE_FIRST ? "REMOTE_FIRST" : "LOCAL_FIRST";
            warnings.add("unmatched fields resolved by " + policy + ": " + joinPaths(unmatched));
            for (String path : unmatched) {
                Object remoteValue = PathSelector.get(remote, path);
                // REMOTE_FIRST overwrites wherever remote has the path, even if local had a value.
                if (rules.unmatchedPolicy == UnmatchedPolicy.REMOTE_FIRST && remoteValue != PathSelector.MISSING) PathSelector.set(result, path, remoteValue);
                // Since the result began as local, LOCAL_FIRST only copies in fields that exist in
                // remote alone.
                if (rules.unmatchedPolicy == UnmatchedPolicy.LOCAL_FIRST && PathSelector.get(result, path) == PathSelector.MISSING && remoteValue != PathSelector.MISSING) PathSelector.set(result, path, remoteValue);
            }
        }
        return result.toString();
    }
    private static JSONObject parseSnapshot(String json, String name) {
        // A null or blank snapshot counts as an empty object, not an error.
        if (json == null || json.trim().isEmpty()) return Json.object();
        try { return new JSONObject(json); }
        catch (Exception e) { throw new MergeRuleException(name + " snapshot is not a valid JSON object"); }
    }
    private static MergeRule findRule(List<MergeRule> rules, String path) {
        for (MergeRule rule : rules) if (matchesRule(rule, path)) return rule;
        return null;
    }
    /**
     * An exact match always counts. For a wildcard the last character is dropped and one more
     * segment may follow: "a.*" gives parent "a.", matching "a.b" but not "a.b.c". Otherwise the
     * path must sit below the pattern at a dot, so "ab" matches "ab.c" but not "abc".
     */
    static boolean matchesRule(MergeRule rule, String path) {
        String pattern = rule.path;
        if (pattern.equals(path)) return true;
        if (rule.isWildcard()) {
            String parent = pattern.substring(0, pattern.length() - 1);
            return path.startsWith(parent) && !path.substring(parent.length()).contains(".");
        }
        return path.startsWith(pattern + ".");
    }
    /**
     * A wildcard gathers matching leaves from both sides. A plain rule gets just its own path when
     * it merges a subtree and either side has a value there, or when either side holds a leaf
     * there; otherwise it gets the leaves below it.
     */
    private static List<String> collectRulePaths(MergeRule rule, JSONObject local, JSONObject remote, Set<String> handledPaths) {
        List<String> out = new ArrayList<String>(); Set<String> seen = new HashSet<String>();
        if (rule.isWildcard()) {
            for (String path : collectLeafPaths(local, handledPaths, new ArrayList<String>(), new HashSet<String>())) addMatchingPath(rule, path, out, seen);
            for (String path : collectLeafPaths(remote, handledPaths, new ArrayList<String>(), new HashSet<String>())) addMatchingPath(rule, path, out, seen);
            return out;
        }
        // A rule at or under a path an earlier rule handled yields nothing, so the earlier result stays.
        if (isCoveredBy(rule.path, handledPaths)) return out;
        String prefix = rule.path + ".";
        Object localValue = PathSelector.get(local, rule.path), remoteValue = PathSelector.get(remote, rule.path);
        if (isSubtreeStrategy(rule.strategy) && (localValue != PathSelector.MISSING || remoteValue != PathSelector.MISSING)) { out.add(rule.path); return out; }
        if ((localValue != PathSelector.MISSING && PathSelector.isLeaf(localValue)) || (remoteValue != PathSelector.MISSING && PathSelector.isLeaf(remoteValue))) { out.add(rule.path); return out; }
        for (String path : collectLeafPaths(local, handledPaths, new ArrayList<String>(), new HashSet<String>())) addChildPath(rule.path, prefix, path, handledPaths, out, seen);
        for (String path : collectLeafPaths(remote, handledPaths, new ArrayList<String>(), new HashSet<String>())) addChildPath(rule.path, prefix, path, handledPaths, out, seen);
        return out;
    }
    private static void addMatchingPath(MergeRule rule, String path, List<String> out, Set<String> seen) { if (matchesRule(rule, path) && seen.add(path)) out.add(path); }
    /**
     * For rule "a" and leaf "a.b.c" this checks "a.b"; a handled ancestor drops the leaf. The -1
     * limit keeps empty segments.
     */
    private static void addChildPath(String rulePath, String prefix, String path, Set<String> handledPaths, List<String> out, Set<String> seen) {
        if (!path.startsWith(prefix)) return;
        String[] suffix = path.substring(prefix.length()).split("\\.", -1);
        String current = rulePath;
        for (int i = 0; i < suffix.length - 1; i++) { current += "." + suffix[i]; if (handledPaths.contains(current)) return; }
        if (!handledPaths.contains(path) && seen.add(path)) out.add(path);
    }
    /**
     * These strategies resolve the whole value at the rule path in one step instead of leaf by
     * leaf.
     */
    private static boolean isSubtreeStrategy(MergeStrategy strategy) {
        switch (strategy) {
            case MAP_MAX: case MAP_MIN: case MAP_BOOL_OR: case ARRAY_UNION: case TIMESTAMP_NEWEST_WINS: case CUSTOM: return true;
            default: return false;
        }
    }
    /**
     * Adds to the caller's list and seen set and returns that list, so calls can build on each
     * other; the empty path is dropped.
     */
    private static List<String> collectLeafPaths(JSONObject root, Set<String> handledPaths, List<String> out, Set<String> seen) {
        List<String> all = new ArrayList<String>(); PathSelector.collectLeaves(root, "", all);
        for (String path : all) if (!path.isEmpty() && !seen.contains(path) && !isCoveredBy(path, handledPaths)) { seen.add(path); out.add(path); }
        return out;
    }
    /**
     * "a.b.c" is covered if "a.b.c", "a" or "a.b" is in the set.
     */
    private static boolean isCoveredBy(String path, Set<String> handledPaths) {
        if (handledPaths.contains(path)) return true;
        for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) if (handledPaths.contains(path.substring(0, dot))) return true;
        return false;
    }
    private void mergeLeaf(MergeRule rule, String path, JSONObject local, JSONObject remote, JSONObject result) {
        Object localValue = PathSelector.get(local, path), remoteValue = PathSelector.get(remote, path);
        // A side PathSelector reports as MISSING reaches resolveValue as null, which is how every
        // strategy reads absence.
        Object merged = resolveValue(rule, path, localValue == PathSelector.MISSING ? null : localValue, remoteValue == PathSelector.MISSING ? null : remoteValue);
        if (merged != PathSelector.MISSING) PathSelector.set(result, path, merged);
    }
    /**
     * Values earlier rules wrote below this path are saved first and written back after, so an
     * earlier leaf rule wins: if MAX_NUMBER set "stats.gold", a later MAP_MAX on "stats" keeps
     * that gold. The path is marked handled once either side has a value.
     */
    private void mergeSubtree(MergeRule rule, JSONObject local, JSONObject remote, JSONObject result, Set<String> handledResults) {
        String path = rule.path; Object localValue = PathSelector.get(local, path), remoteValue = PathSelector.get(remote, path);
        if (localValue == PathSelector.MISSING && remoteValue == PathSelector.MISSING) return;
        Map<String, Object> preserved = new LinkedHashMap<String, Object>();
        for (String handled : handledResults) if (!handled.equals(path) && handled.startsWith(path + ".")) { Object value = PathSelector.get(result, handled); if (value != PathSelector.MISSING) preserved.put(handled, value); }
        Object merged = resolveValue(rule, path, localValue == PathSelector.MISSING ? null : localValue, remoteValue == PathSelector.MISSING ? null : remoteValue);
        if (merged != PathSelector.MISSING) {
            PathSelector.set(result, path, merged);
            // The identity check skips rewriting saved values already in place.
            for (Map.Entry<String, Object> entry : preserved.entrySet()) if (PathSelector.get(result, entry.getKey()) != entry.getValue()) PathSelector.set(result, entry.getKey(), entry.getValue());
        }
        handledResults.add(path);
    }
    private Object resolveValue(MergeRule rule, String path, Object local, Object remote) {
        switch (rule.strategy) {
            case MAX_NUMBER: case MIN_NUMBER: return mergeNumbers(path, rule.strategy, local, remote);
            case BOOL_OR: case BOOL_AND: return mergeBooleans(path, rule.strategy, local, remote);
            case LOCAL_FIRST: return local != null ? local : remote;
            case REMOTE_FIRST: return remote != null ? remote : local;
            // A side counts only as a number inside the rule's bounds. With validMin 0, remote -5
            // and local 10 give 10; remote -5 and local -3 give -3 plus a warning; with local
            // absent, remote comes back even if invalid.
            case REMOTE_FIRST_VALID:
                if (remote != null && isValidNumber(remote, rule)) return remote;
                if (local != null && isValidNumber(local, rule)) return local;
                if (local != null) warnings.add("REMOTE_FIRST_VALID both sides invalid at " + path + "; keeping local value");
                return local != null ? local : remote;
            case TIMESTAMP_NEWEST_WINS: return mergeNewestTimestamp(rule, local, remote);
            case ARRAY_UNION: return unionArrays(path, local, remote);
            case MAP_MAX: case MAP_MIN: case MAP_BOOL_OR: return mergeObjects(path, rule.strategy, local, remote);
            case CUSTOM: return mergeCustom(rule, local, remote);
            default: throw new MergeRuleException("unsupported strategy " + rule.strategy, path, false);
        }
    }
    private static Object mergeNumbers(String path, MergeStrategy strategy, Object local, Object remote) {
        // A missing side yields the other after the type check, which throws on any non-number.
        checkNumbers(path, local, remote); if (local == null) return remote; if (remote == null) return local;
        // Compared exactly, so longs above 2^53 stay apart.
        int order = exact(local).compareTo(exact(remote));
        // Ties keep local, so MAX_NUMBER on 7 and 7.0 returns local's value.
        if (strategy == MergeStrategy.MAX_NUMBER) return order >= 0 ? local : remote;
        return order <= 0 ? local : remote;
    }
    private static Object mergeBooleans(String path, MergeStrategy strategy, Object local, Object remote) {
        checkBooleans(path, local, remote); if (local == null) return remote; if (remote == null) return local;
        boolean l = (Boolean)local, r = (Boolean)remote;
        return strategy == MergeStrategy.BOOL_OR ? (l || r) : (l && r);
    }
    private static Object mergeNewestTimestamp(MergeRule rule, Object local, Object remote) {
        // Remote wins only when strictly newer, so equal timestamps keep local.
        if (local == null) return remote; if (remote == null) return local;
        long localTs = readTimestamp(local, rule.timeField), remoteTs = readTimestamp(remote, rule.timeField);
        return remoteTs > localTs ? remote : local;
    }
    /**
     * Absent sides reach the callback as null, others as their String.valueOf text. The answer
     * must be a JSON object or array; a scalar, empty or unparsable answer, or a RuntimeException
     * from the callback, becomes a MergeRuleException.
     */
    private Object mergeCustom(MergeRule rule, Object local, Object remote) {
        if (customCallback == null) throw new MergeRuleException("CUSTOM rule requires MergeCallback", rule.path, false);
        String localText = local == null ? null : String.valueOf(local), remoteText = remote == null ? null : String.valueOf(remote);
        String result;
        try { result = customCallback.onMerge(rule.path, localText, remoteText); }
        catch (RuntimeException e) { throw new MergeRuleException("CUSTOM callback threw: " + e.getMessage(), rule.path, false); }
        if (result == null || result.trim().isEmpty()) throw new MergeRuleException("CUSTOM callback returned empty JSON", rule.path, false);
        String payload = result.trim();
        try {
            if (payload.startsWith("{")) return new JSONObject(payload);
            if (payload.startsWith("[")) return new JSONArray(payload);
        } catch (Exception ignored) {}
        throw new MergeRuleException("CUSTOM callback returned invalid JSON", rule.path, false);
    }
    /**
     * Either side absent returns the other unchanged; otherwise the result is local's distinct
     * items, then remote items not yet seen.
     */
    private static Object unionArrays(String path, Object localValue, Object remoteValue) {
        if (localValue == null) return remoteValue; if (remoteValue == null) return localValue;
        if (!(localValue instanceof JSONArray) || !(remoteValue instanceof JSONArray)) throw new MergeRuleException("ARRAY_UNION requires array values on both sides", path, false);
        JSONArray local = (JSONArray)localValue, remote = (JSONArray)remoteValue, out = new JSONArray();
        Set<String> seen = new HashSet<String>(); unionScalars(path, local, out, seen); unionScalars(path, remote, out, seen);
        return out;
    }
    private static void unionScalars(String path, JSONArray source, JSONArray out, Set<String> seen) {
        for (int i = 0; i < source.length(); i++) {
            Object item = source.opt(i); if (item instanceof JSONObject || item instanceof JSONArray) throw new MergeRuleException("ARRAY_UNION only supports scalar arrays; use CUSTOM for object arrays", path, false);
            // Numbers are keyed by their exact value, so 1 and 1.0 both become "num#1", 2.50 becomes
            // "num#2.5", and longs above 2^53 stay apart. Other items are keyed by text plus class, so
            // "true" and true stay distinct. The first occurrence is kept, local before remote.
            String key = item instanceof Number ? "num#" + exact(item).stripTrailingZeros().toPlainString() : String.valueOf(item) + "#" + (item == null ? "null" : item.getClass().getSimpleName());
            if (seen.add(key)) Json.arrayPut(out, item);
        }
    }
    /**
     * Local's keys come first, then keys only remote has; a missing side gives the other value and
     * ties keep local. MAP_MAX on {a:1,b:5} and {a:3} gives {a:3,b:5}.
     */
    private static Object mergeObjects(String path, MergeStrategy strategy, Object localValue, Object remoteValue) {
        if (localValue == null) return remoteValue; if (remoteValue == null) return localValue;
        if (!(localValue instanceof JSONObject) || !(remoteValue instanceof JSONObject)) throw new MergeRuleException(strategy + " requires object values on both sides", path, false);
        JSONObject local = (JSONObject)localValue, remote = (JSONObject)remoteValue;
        Json.Obj out = Json.object();
        Set<String> keys = new LinkedHashSet<String>(); for (Iterator<String> i = local.keys(); i.hasNext(); ) keys.add(i.next()); for (Iterator<String> i = remote.keys(); i.hasNext(); ) keys.add(i.next());
        for (String key : keys) {
            Object l = local.has(key) ? local.opt(key) : null; Object r = remote.has(key) ? remote.opt(key) : null;
            if (strategy == MergeStrategy.MAP_BOOL_OR) { checkBooleans(path + "." + key, l, r); if (l == null) out.put(key, r); else if (r == null) out.put(key, l); else out.put(key, (Boolean)l || (Boolean)r); continue; }
            checkNumbers(path + "." + key, l, r); if (l == null) out.put(key, r); else if (r == null) out.put(key, l); else { int c = exact(l).compareTo(exact(r)); out.put(key, strategy == MergeStrategy.MAP_MAX ? (c >= 0 ? l : r) : (c <= 0 ? l : r)); }
        }
        return out;
    }
    /**
     * Numbers are cut to long, so 1.9 reads as 1; strings must be whole decimal numbers, and
     * anything else, absent or null reads as 0.
     */
    private static long readTimestamp(Object root, String path) {
        Object value = PathSelector.get(root, path); if (value == PathSelector.MISSING || value == null) return 0;
        if (value instanceof Number) return ((Number)value).longValue();
        if (value instanceof String) try { return Long.parseLong((String)value); } catch (NumberFormatException ignored) { return 0; }
        return 0;
    }
    /**
     * Bounds are inclusive and compared as doubles, and a null bound is no limit: with validMax
     * 100, 100 passes and 100.5 fails.
     */
    private boolean isValidNumber(Object value, MergeRule rule) {
        if (!(value instanceof Number)) return false; double n = asDouble(value);
        if (rule.validMin != null && n < rule.validMin) return false; if (rule.validMax != null && n > rule.validMax) return false; return true;
    }
    private static void checkNumbers(String path, Object local, Object remote) { if (local != null && !(local instanceof Number)) throw new MergeRuleException("number strategy requires numeric values", path, false); if (remote != null && !(remote instanceof Number)) throw new MergeRuleException("number strategy requires numeric values", path, false); }
    private static void checkBooleans(String path, Object local, Object remote) { if (local != null && !(local instanceof Boolean)) throw new MergeRuleException("boolean strategy requires boolean values", path, false); if (remote != null && !(remote instanceof Boolean)) throw new MergeRuleException("boolean strategy requires boolean values", path, false); }
    private static double asDouble(Object value) { return ((Number)value).doubleValue(); }
    /**
     * Built from the number's text; BigDecimal also reads exponent forms such as 1.0E10.
     */
    private static BigDecimal exact(Object number) { return new BigDecimal(number.toString()); }
    private static String joinPaths(List<String> paths) { StringBuilder b = new StringBuilder(); for (int i = 0; i < paths.size(); i++) { if (i > 0) b.append(','); b.append(paths.get(i)); } return b.toString(); }
}
