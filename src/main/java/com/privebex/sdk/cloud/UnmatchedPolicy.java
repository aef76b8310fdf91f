/*
 * Fallback for fields outside every rule: fail, or keep one side's value.
 */
package com.privebex.sdk.cloud;

/** What happens to fields that no rule matches. */
public enum UnmatchedPolicy {
    ERROR_ON_UNMATCHED,
    LOCAL_FIRST,
    REMOTE_FIRST
}
