package com.privebex.sdk.core;

import android.util.Log;

/** Default SdkLogger sink: routes each level to the matching android.util.Log calls. */
public final class AndroidLogSink implements SdkLogger.Sink {
    @Override
    public void log(int level, String tag, String message, Throwable error) {
        // 0 is verbose, 1 info and 2 warn. Every other value, including negatives, logs as error.
        switch (level) {
            case 0: Log.v(tag, message, error); break;
            case 1: Log.i(tag, message, error); break;
            case 2: Log.w(tag, message, error); break;
            default: Log.e(tag, message, error); break;
        }
    }
}
