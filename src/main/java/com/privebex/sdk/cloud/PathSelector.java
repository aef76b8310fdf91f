/*
 * Reads, writes and lists values inside org.json trees, using dotted keys with numeric array
 * indexes. parseSegments turns a path into key-plus-indexes segments, and both get and set walk
 * them. get only reads and returns the MISSING sentinel on any miss. set builds objects and arrays
 * along the way and pads arrays with JSON null. collectLeaves emits leaf paths in the same syntax,
 * so its output can be passed back to get or set.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.core.Json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 迷你路径语法:
 *   1. 点号对象路径(server.profile.nickname)
 *   2. 数组下标(inventory.items[0].id)
 */
public final class PathSelector {

    /** get 的未命中哨兵:有别于命中但值为 JSON null */
    public static final Object MISSING = new Object() {
        // The label is only for display; a miss is detected by comparing with MISSING by identity,
        // which keeps it apart from JSONObject.NULL.
        @Override
        public String toString() { return "MISSING"; }
    };

    private static final class PathSegment {
        final String key; // 对象键；纯下标时为 ""
        final List<Integer> indexes; // indexes in order of appearance; empty when none

        PathSegment(String key, List<Integer> indexes) {
            this.key = key;
            this.indexes = indexes;
        }
    }

    /**
     * Java null is stored as JSONObject.NULL so the key stays present, because org.json removes a
     * key that is put with null; any exception from put is dropped, and that spot is left
     * unchanged.
     */
    private static void putQuietly(JSONObject o, String k, Object v) {
        try { o.put(k, v == null ? JSONObject.NULL : v); } catch (Exception ignored) {}
    }

    private static void putArrayItemQuietly(JSONArray a, int i, Object v) {
        try { a.put(i, v == null ? JSONObject.NULL : v); } catch (Exception ignored) {}
    }

    /**
     * Nothing is validated here: "inventory.items[0].id" gives ("inventory",[]), ("items",[0]),
     * ("id",[]), and "a[x]" gives key "a" with no indexes.
     */
    private static List<PathSegment> parseSegments(String path) {
        List<PathSegment> segs = new ArrayList<PathSegment>();
        for (String part : path.split("\\.")) {
            int bracket = part.indexOf('[');
            if (bracket < 0) {
                segs.add(new PathSegment(part, new ArrayList<Integer>()));
            } else {
                String key = part.substring(0, bracket);
                List<Integer> idx = new ArrayList<Integer>();
                // Every index is kept in order: "m[1][2]" gives key "m" and indexes 1, 2.
                Matcher m = Pattern.compile("\\[(\\d+)\\]").matcher(part);
                while (m.find()) {
                    // Digits beyond int range make parseInt throw NumberFormatException, and that
                    // exception reaches callers of get and set.
                    idx.add(Integer.parseInt(m.group(1)));
                }
                segs.add(new PathSegment(key, idx));
            }
        }
        return segs;
    }

    /**
     * 将 root 下所有叶子完整路径收集到 out。
     * 对象展开子字段,空对象整体作叶子;数组按已有项展开,空/纯标量数组整体作叶子(原子)。
     */
    public static void collectLeaves(Object node, String prefix, List<String> out) {
        // For {"a":{"b":1},"c":[1,2],"d":[{"e":true}],"f":{}} this records "a.b", "c", "d[0].e"
        // and "f", in keys() order.
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> ks = o.keys();
            if (!ks.hasNext()) { out.add(prefix); return; }
            while (ks.hasNext()) {
                String k = ks.next();
                collectLeaves(o.opt(k), prefix.isEmpty() ? k : prefix + "." + k, out);
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            boolean structured = false;
            for (int i = 0; i < a.length(); i++) {
                Object e = a.opt(i);
                // A single object or array element is enough to expand the whole array, so its
                // scalar siblings then become leaves such as "d[1]".
                if (e instanceof JSONObject || e instanceof JSONArray) { structured = true; break; }
            }
            if (!structured) { out.add(prefix); return; }
            for (int i = 0; i < a.length(); i++)
                collectLeaves(a.opt(i), prefix + "[" + i + "]", out);
        } else {
            out.add(prefix);
        }
    }

    /** 点号对象路径、数组下标:沿路径取值;任一段缺失返回 MISSING。 */
    public static Object get(Object root, String path) {
        if (root == null || path == null || path.isEmpty()) return MISSING;
        Object cur = root;
        for (PathSegment s : parseSegments(path)) {
            if (cur == MISSING) return MISSING;
            String key = s.key;
            // An indexed segment still needs an object holding its key; "m[1][2]" then indexes the
            // array m and the array at m[1]. An array at the root is never indexed.
            if (!(cur instanceof JSONObject) || !((JSONObject) cur).has(key)) return MISSING;
            // has() has passed, so a JSON null value comes back as JSONObject.NULL, which is
            // distinct from MISSING.
            cur = ((JSONObject) cur).opt(key);
            // With {"a":{"b":[10,20]}}, "a.b[1]" gives 20, while "a.b[2]" and "a.b.c" give
            // MISSING.
            for (int index : s.indexes) {
                if (!(cur instanceof JSONArray)) return MISSING;
                JSONArray a = (JSONArray) cur;
                if (index >= a.length()) return MISSING;
                cur = a.opt(index);
            }
        }
        return cur;
    }

    /** 叶子节点规则（JSONObject 以外都算叶子）。 */
    public static boolean isLeaf(Object value) {
        // Arrays, scalars, JSON null and MISSING all count as leaves here, whereas collectLeaves
        // expands arrays that hold objects or arrays.
        return !(value instanceof JSONObject);
    }

    /** 按路径写入 value:中间段缺失或不是对象时以空对象替换;数组长度不足时以 JSON null 补齐;写入异常静默忽略。 */
    public static void set(JSONObject root, String path, Object value) {
        if (root == null || path == null || path.isEmpty()) return;
        List<PathSegment> segs = parseSegments(path);
        Object cur = root;
        for (int i = 0; i < segs.size(); i++) {
            PathSegment s = segs.get(i);
            boolean last = i == segs.size() - 1;
            // The cast holds because cur starts at root and every later step assigns only a
            // JSONObject.
            JSONObject parent = (JSONObject) cur;
            if (!s.indexes.isEmpty()) {
                // optJSONArray gives null for an absent key or a non-array value, and either way a
                // new array is put in its place.
                JSONArray a = parent.optJSONArray(s.key);
                if (a == null) {
                    a = new JSONArray();
                    putQuietly(parent, s.key, a);
                }
                // Every index but the last steps into a nested array, made where it is missing.
                for (int k = 0; k < s.indexes.size() - 1; k++) {
                    int outer = s.indexes.get(k);
                    while (a.length() <= outer) putArrayItemQuietly(a, a.length(), JSONObject.NULL);
                    // A non-array element at an outer index is overwritten by a new array.
                    if (!(a.opt(outer) instanceof JSONArray)) putArrayItemQuietly(a, outer, new JSONArray());
                    a = (JSONArray) a.opt(outer);
                }
                // For set({}, "m[2].x", 5), m is padded to three nulls, index 2 is replaced by a
                // Json.object(), and the next segment writes x, giving {"m":[null,null,{"x":5}]}.
                int index = s.indexes.get(s.indexes.size() - 1);
                while (a.length() <= index) putArrayItemQuietly(a, a.length(), JSONObject.NULL);
                if (last) {
                    putArrayItemQuietly(a, index, value);
                    return;
                }
                Object e = a.opt(index);
                if (!(e instanceof JSONObject)) {
                    e = Json.object();
                    putArrayItemQuietly(a, index, e);
                }
                cur = e;
            } else {
                if (last) {
                    putQuietly(parent, s.key, value);
                    return;
                }
                Object e = parent.opt(s.key);
                // An existing scalar or array at an intermediate key is replaced, so its old value
                // is lost.
                if (!(e instanceof JSONObject)) {
                    e = Json.object();
                    putQuietly(parent, s.key, e);
                }
                cur = e;
            }
        }
    }
}
