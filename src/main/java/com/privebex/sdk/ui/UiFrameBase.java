/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.privebex.sdk.ui;

public abstract class UiFrameBase {}
