/*
 * Tracks claimed string keys so each key has one holder at a time until released.
 */
package com.privebex.sdk.billing;

import java.util.HashSet;
import java.util.Set;

final class ActiveKeyRegistry {
    private final Set<String> active = new HashSet<>();

    /**
     * Returns false when the key is already held; synchronized makes check-and-add atomic.
     */
    synchronized boolean acquire(String key) {
        return active.add(key);
    }

    synchronized void release(String key) {
        active.remove(key);
    }
}
