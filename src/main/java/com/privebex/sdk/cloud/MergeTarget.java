/*
 * Abstract base type with no members or behavior of its own.
 */
package com.privebex.sdk.cloud;

public abstract class MergeTarget {
}
