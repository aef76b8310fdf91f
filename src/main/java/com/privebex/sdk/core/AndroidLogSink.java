/*
 * Forwards each SdkLogger record, with its tag and throwable, to android.util.Log.
 */
package com.privebex.sdk.core;

import android.util.Log;

/** Default SdkLogger sink: routes each level to the matching android.util.Log calls. */
public final class AndroidLogSink implements SdkLogger.Sink {
    @Override
    public void log(int level, String tag, String message, Throwable error) {
        switch (level) {
            case SdkLogger.LEVEL_VERBOSE: Log.v(tag, message, error); break;
            case SdkLogger.LEVEL_INFO: Log.i(tag, message, error); break;
            case SdkLogger.LEVEL_WARN: Log.w(tag, message, error); break;
            // Any level value other than the three matched above, including unknown ones, is
            // logged as an error.
            default: Log.e(tag, message, error); break;
        }
    }
}
