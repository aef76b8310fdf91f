/*
 * Implemented by the host to resolve paths whose rule strategy is CUSTOM.
 */
package com.privebex.sdk;

/** Merges one CUSTOM-rule path of the local and remote snapshots; returns the merged JSON. */
public interface MergeCallback {
    String onMerge(String path, String localJson, String remoteJson);
}
