/*
 * Strategy per rule path; for CUSTOM the merged value comes from a MergeCallback.
 */
package com.privebex.sdk.cloud;

/** How the local and remote values at a rule's path are merged. */
public enum MergeStrategy {
    LOCAL_FIRST,
    REMOTE_FIRST,
    REMOTE_FIRST_VALID,
    MAX_NUMBER,
    MIN_NUMBER,
    BOOL_OR,
    BOOL_AND,
    TIMESTAMP_NEWEST_WINS,
    ARRAY_UNION,
    MAP_MAX,
    MAP_MIN,
    MAP_BOOL_OR,
    CUSTOM
}
