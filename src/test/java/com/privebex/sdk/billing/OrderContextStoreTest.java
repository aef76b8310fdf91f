/*
 * Exercises OrderContextStore against a real SQLite database under Robolectric. It covers loading
 * and expiring unfinished contexts, whole-row replacement on upsert, lookups by order number and
 * token hash, reduction of a row to audit fields, refusal of a row the schema rejects, and the
 * upgrade from a version-1 table. ctx fills every field but the key, state, creation time, order
 * number, sealed token and token hash with fixed values, and derives clientPurchaseId as "cp-"
 * plus the key.
 */
package com.privebex.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderContextStoreTest {
    private final OrderContextStore store = new OrderContextStore(RuntimeEnvironment.getApplication());

    private static OrderContext ctx(String key, String state, long createdAt, String orderNo, String sealed, String hash) {
        return new OrderContext(key, "purchase", "gem", "consumable", "DIRECT", orderNo, sealed, hash,
                "GPA.1", "{\"gems\":5}", null, "{}", state, 1, 0, createdAt, createdAt, "cp-" + key);
    }

    private static List<String> keys(List<OrderContext> contexts) {
        return contexts.stream().map(c -> c.transactionKey).collect(Collectors.toList());
    }

    @Test
    public void unfinishedRowsLoadOldestFirstAndExpireInclusively() {
        store.upsert(ctx("late", OrderContext.STATE_ORDER_CREATED, 300, null, null, null));
        store.upsert(ctx("done", OrderContext.STATE_COMPLETED, 50, null, null, null));
        store.upsert(ctx("gone", OrderContext.STATE_EXPIRED, 60, null, null, null));
        store.upsert(ctx("early", OrderContext.STATE_VERIFIED, 100, null, null, null));
        store.upsert(ctx("cut", OrderContext.STATE_HOST_HANDLED, 200, null, null, null));
        // COMPLETED and EXPIRED rows are finished; VERIFIED, HOST_HANDLED and ORDER_CREATED are
        // not. Unfinished rows come sorted by creation time: early 100, cut 200, late 300.
        assertEquals(Arrays.asList("early", "cut", "late"), keys(store.loadUnfinished()));
        assertEquals(Arrays.asList("done", "gone"), keys(store.loadByStates(
                Arrays.asList(OrderContext.STATE_COMPLETED, OrderContext.STATE_EXPIRED))));
        // The cut-off includes its bound: early (100) and cut (200) expire, and late (300)
        // remains.
        List<OrderContext> expired = store.expireUnfinishedOlderThan(200);
        assertEquals(Arrays.asList("early", "cut"), keys(expired));
        // The returned contexts still hold their state from before the expiry, while the stored
        // row now reads EXPIRED.
        assertEquals(OrderContext.STATE_HOST_HANDLED, expired.get(1).resultState);
        assertEquals(OrderContext.STATE_EXPIRED, store.find("cut").resultState);
        assertEquals(Arrays.asList("late"), keys(store.loadUnfinished()));
    }

    @Test
    public void upsertReplacesWholeRowsAndAuditKeepsTheHash() {
        assertTrue(store.upsert(ctx("k", OrderContext.STATE_ORDER_CREATED, 1, "o-1", null, "")));
        // A context stored with an empty token hash is never found by that empty hash.
        assertNull(store.findByTokenHash(""));
        assertEquals("k", store.findByOrderNo("o-1").transactionKey);
        assertTrue(store.upsert(ctx("k", OrderContext.STATE_PURCHASE_OBSERVED, 1, null, "sealed", "h-1")));
        // The second upsert carries a null order number and replaces the whole row, so the lookup
        // by "o-1" no longer finds it.
        assertNull(store.findByOrderNo("o-1"));
        // Reducing to audit clears the sealed token, reward and projection, but keeps the token
        // hash and state, so the row can still be found by its hash.
        store.reduceToAudit("k");
        OrderContext audit = store.findByTokenHash("h-1");
        assertNull(audit.purchaseTokenSealed);
        assertNull(audit.rewardJson);
        assertNull(audit.projectionJson);
        assertEquals(OrderContext.STATE_PURCHASE_OBSERVED, audit.resultState);
        // A row the schema refuses is reported, so no purchase starts without a stored context.
        assertFalse(store.upsert(new OrderContext("bad", null, "gem", "consumable", "DIRECT", null, null,
                null, null, null, null, null, OrderContext.STATE_ORDER_CREATED, 0, 0, 1L, 1L)));
        // The refused row is not stored at all, not even in part.
        assertNull(store.find("bad"));
    }

    @Test
    public void versionOneDatabaseUpgradesWithEmptyNewColumns() {
        // Simulates a version-1 database: the two newer columns are dropped, a row is written
        // without them, and the version is set to 1. Closing the store makes the next access
        // reopen the file and run the upgrade.
        SQLiteDatabase db = store.getWritableDatabase();
        db.execSQL("ALTER TABLE order_context DROP COLUMN payment_backend_mode");
        db.execSQL("ALTER TABLE order_context DROP COLUMN client_purchase_id");
        db.execSQL("INSERT INTO order_context (transaction_key, source, product_id, product_kind, result_state,"
                + " created_at, updated_at) VALUES (?,?,?,?,?,?,?)", new Object[]{"old", "p", "gem", "c", "VERIFIED", 1, 1});
        db.setVersion(1);
        store.close();
        OrderContext row = store.find("old");
        // Columns added by the upgrade read back as empty strings, not null, for rows written
        // before it.
        assertEquals("", row.paymentBackendMode);
        assertEquals("", row.clientPurchaseId);
        assertTrue(store.upsert(ctx("new", OrderContext.STATE_ORDER_CREATED, 2, null, null, null)));
        assertEquals("cp-new", store.find("new").clientPurchaseId);
    }
}
