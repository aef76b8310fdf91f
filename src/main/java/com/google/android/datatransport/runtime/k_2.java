package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class k_2 implements Closeable {

    interface a_2 {
        a_2 b(Context context);

        k_2 a();
    }

    abstract TransportRuntime C();

    abstract EventStore p();

    /**
     * Closing only closes the event store from p; the runtime is left untouched.
     */
    @Override
    public void close() throws IOException {
        p().close();
    }
}
