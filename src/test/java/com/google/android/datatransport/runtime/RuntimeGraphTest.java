/*
 * Builds a RuntimeComponent from RuntimeGraph's builder on the Robolectric application. It checks
 * that the event store and the transport runtime are each built once and reused, and that closing
 * the graph closes the store's database. It also checks that a null context is refused.
 */
package com.google.android.datatransport.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeGraphTest {
    @Test
    public void buildsOneRuntimeOverOneSharedStoreAndCloseClosesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RuntimeComponent graph = RuntimeGraph.builder().setApplicationContext(context).build();

        EventStore store = graph.getEventStore();
        assertSame(store, graph.getEventStore());
        // getDb is private, so it is reached by reflection. Renaming it breaks this test at run
        // time, not at compile time.
        Method getDb = store.getClass().getDeclaredMethod("getDb");
        getDb.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) getDb.invoke(store);
        assertTrue(db.isOpen());
        graph.close();
        assertFalse(db.isOpen());

        // Checked after the close: a new runtime starts background work on the store.
        TransportRuntime runtime = graph.getTransportRuntime();
        assertNotNull(runtime);
        assertSame(runtime, graph.getTransportRuntime());
    }

    @Test
    public void refusesANullContext() {
        // The null is refused by the setter itself, before build is called.
        assertThrows(NullPointerException.class, () -> RuntimeGraph.builder().setApplicationContext(null));
    }
}
