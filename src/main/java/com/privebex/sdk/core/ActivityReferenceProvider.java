/*
 * Asked again on each use, so a caller gets whichever activity is current and must handle null.
 */
package com.privebex.sdk.core;

import android.app.Activity;

/** Gives the host activity to use now, or null. */
public interface ActivityReferenceProvider {
    Activity activity();
}
