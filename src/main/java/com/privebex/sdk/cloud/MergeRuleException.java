/*
 * Unchecked error for bad merge rules or unmatched paths; unmatchedFields shortens the
 * comma-separated path list of an unmatched error for display.
 */
package com.privebex.sdk.cloud;

/**
 * 合并规则不合法,或存在未匹配路径时抛出。
 */
public class MergeRuleException extends RuntimeException {
    /** 未匹配时为逗号分隔的字段路径;规则层错误为空。 */
    public final String path;
    public final boolean unmatched;

    /**
     * Rule-level form: the path is empty and unmatched is false.
     */
    public MergeRuleException(String message) {
        this(message, "", false);
    }

    public MergeRuleException(String message, String path, boolean unmatched) {
        super(message);
        this.path = path;
        this.unmatched = unmatched;
    }

    /** 只返回字段路径前 maxFields 项,其余以 ",+N more" 概括。 */
    public String unmatchedFields(int maxFields) {
        if (!unmatched || path == null || path.trim().isEmpty()) return "";
        String[] parts = path.split(",");
        // A maxFields of zero or below still shows one field.
        int limit = Math.max(1, maxFields);
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String part : parts) {
            String clean = part == null ? "" : part.trim();
            if (clean.isEmpty()) continue;
            if (count == limit) {
                // For path "x,y,z" and maxFields 1, x is appended, then at y the count equals the
                // limit and 3 - 1 gives "x,+2 more".
                sb.append(",+").append(parts.length - count).append(" more");
                break;
            }
            if (count > 0) sb.append(',');
            sb.append(clean);
            count++;
        }
        return sb.toString();
    }
}
