package com.privebex.sdk;

public interface SnapshotProvider {
    String buildSnapshot();
    void applySnapshot(String snapshot);

    /**
     * Conditional apply. Applies only if the live snapshot equals
     * expectedPreSync; returns false without writing otherwise.
     */
    default boolean tryApplySnapshot(String expectedPreSync, String snapshot) {
        // A null live snapshot never matches, and a null expectedPreSync throws
        // NullPointerException here.
        String live = buildSnapshot();
        if (!expectedPreSync.equals(live)) return false;
        applySnapshot(snapshot);
        return true;
    }

    /**
     * Snapshot migration hook. Default is no migration (identity).
     */
    default String migrateSnapshot(String snapshot) {
        return snapshot;
    }

    /**
     * Whether the local data is worth persisting. Default false.
     */
    default boolean hasPersistableData(String snapshot) {
        return false;
    }
}
