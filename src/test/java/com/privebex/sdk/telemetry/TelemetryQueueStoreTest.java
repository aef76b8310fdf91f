/*
 * Unit tests for the on-disk telemetry queue. Rows are enqueued, read in due order, held back for
 * retry with markAttempt, and trimmed by age, by count and by id. A broken database is wiped and
 * reported once to the corruption listener, after which enqueueing works again.
 */
package com.privebex.sdk.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryQueueStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final TelemetryQueueStore store = new TelemetryQueueStore(app);

    private boolean add(String name, String properties, long createdAt) {
        // Device "dev", a null user and "t" stay fixed; only name, properties and createdAt vary
        // between rows.
        return store.enqueue(new TelemetryEvent(name, "dev", null, properties, "t", createdAt));
    }

    private List<String> due(long nowMs, int limit) {
        return store.peekDue(nowMs, limit).stream().map(r -> r.name).collect(Collectors.toList());
    }

    @Test
    public void dueRowsBackOffAndLimitsDropTheOldest() {
        add("b", "{\"k\":1}", 200);
        add("a", "{}", 100);
        add("c", "{}", 200);
        add("d", "{}", 300);
        assertEquals(4, store.count());
        // Row b with its larger properties accounts for 8, and each row with {} for 3.
        assertEquals(8 + 3 + 3 + 3, store.totalBytes());
        // Due order is oldest createdAt first, so a at 100 leads although it was added second.
        List<TelemetryQueueStore.QueueRecord> batch = store.peekDue(1_000, 2);
        assertEquals("a", batch.get(0).name);
        // Records three attempts for a and holds it back until time 5000.
        store.markAttempt(batch.get(0).id, 3, 5_000);
        // At 4999 a is still held back; the rest follow createdAt, then id, so b comes before c at
        // 200.
        assertEquals(Arrays.asList("b", "c", "d"), due(4_999, 10));
        // At 5000 a is due again, leads the batch and carries its three recorded attempts.
        assertEquals(3, store.peekDue(5_000, 1).get(0).attempts);

        // Oldest created goes first, the lower id on a tie; retention keeps a row at the cutoff.
        assertEquals(1, store.deleteOldest());
        // deleteOldest removed a, the oldest created, even though it was waiting for a retry.
        assertEquals(Arrays.asList("b", "c", "d"), due(Long.MAX_VALUE, 10));
        // The next oldest is b, the lower id of the two rows created at 200.
        assertEquals(1, store.deleteOldest());
        // A cutoff of 300 removes c at 200 and keeps d at exactly 300.
        assertEquals(1, store.deleteExpired(300));
        assertEquals(Arrays.asList("d"), due(Long.MAX_VALUE, 10));
        // peekDue at time 0 still returns d, since a row never attempted is due at any time.
        store.deleteIds(Arrays.asList(store.peekDue(0, 1).get(0).id));
        // With the queue empty, deleteOldest reports 0 and the size drops to 0.
        assertEquals(0, store.deleteOldest());
        assertEquals(0, store.totalBytes());
    }

    @Test
    public void unreadableDatabaseIsClearedAndReportedOnce() {
        AtomicInteger reports = new AtomicInteger();
        store.setCorruptionListener(reports::incrementAndGet);
        add("a", "{}", 100);
        // Dropping the table behind the store's back makes its reads fail.
        store.getWritableDatabase().execSQL("DROP TABLE events");
        // Reads come back empty rather than throwing, and the wipe is reported once.
        assertEquals(0, store.count());
        assertTrue(store.peekDue(0, 10).isEmpty());
        assertEquals(1, reports.get());
        // The store rebuilt its table, so new rows are accepted again.
        assertTrue(add("b", "{}", 200));

        // A database that cannot be opened for writing is cleared too, but not reported again.
        store.close();
        File path = app.getDatabasePath("chsdk_telemetry.db");
        // Replacing the database file with a directory makes opening it for writing fail.
        assertTrue(path.delete() && path.mkdir());
        // That enqueue fails and clears the path, so the next one succeeds and only its row is
        // left.
        assertFalse(add("c", "{}", 300));
        // No second report for this kind of failure.
        assertEquals(1, reports.get());
        assertTrue(add("d", "{}", 400));
        assertEquals(1, store.count());
    }
}
