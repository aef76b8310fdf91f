/*
 * Immutable merge rule; validMin, validMax and timeField are boxed or object types, so each can be
 * null.
 */
package com.privebex.sdk.cloud;

/** One merge rule: a path (optionally ending in ".*"), its strategy and its options. */
public final class MergeRule {
    public final String path;
    public final MergeStrategy strategy;
    public final Double validMin;
    public final Double validMax;
    public final String timeField;

    public MergeRule(String path, MergeStrategy strategy, Double validMin, Double validMax,
                     String timeField) {
        this.path = path;
        this.strategy = strategy;
        this.validMin = validMin;
        this.validMax = validMax;
        this.timeField = timeField;
    }

    /** "a.*" (or "*") matches the direct children of "a" rather than "a" itself. */
    public boolean isWildcard() {
        // For example, "stats.*" and "*" are wildcards, but "stats" and "stats*" are not: only a
        // trailing ".*" or a lone "*" counts.
        return path.equals("*") || path.endsWith(".*");
    }
}
