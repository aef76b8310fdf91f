/*
 * Abstract component exposing the transport runtime and its event store, with a Builder that takes
 * the application context; a concrete graph supplies both getters.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class RuntimeComponent implements Closeable {

    /**
     * Contract for creating the component: set the application context, then call build.
     */
    interface Builder {
        Builder setApplicationContext(Context context);

        RuntimeComponent build();
    }

    abstract TransportRuntime getTransportRuntime();

    abstract EventStore getEventStore();

    /**
     * Closing only closes the event store from getEventStore; the runtime is left untouched.
     */
    @Override
    public void close() throws IOException {
        getEventStore().close();
    }
}
