/*
 * Plain unit tests, with no Android runtime, for the rules that purchase flows rely on. They cover
 * how PurchaseContextMatcher.find picks a stored context for a product from a client purchase id,
 * an order number or neither, the per-key locks of ActiveKeyRegistry, which states
 * OrderContext.isFinalized treats as final, and where BusinessResult reads the server order id.
 */
package com.privebex.sdk.billing;

import static com.privebex.sdk.billing.PurchaseContextMatcher.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.privebex.sdk.common.BusinessResult;

import org.json.JSONObject;
import org.junit.Test;

public class PurchaseRulesTest {
    static OrderContext ctx(String key, String product, String state, String sealed, String orderNo, String clientId) {
        return new OrderContext(key, "purchase", product, "consumable", "DIRECT", orderNo, sealed,
                "hash-" + key, "GPA.1", "{\"gems\":5}", null, "{}", state, 1, 0, 1L, 1L, clientId);
    }

    @Test
    public void matcherTakesClientIdThenOrderNoThenTheOnlyUnnamedContext() {
        OrderContext named = ctx("named", "gem", OrderContext.STATE_ORDER_CREATED, null, "o-1", "cp-1");
        OrderContext unnamed = ctx("unnamed", "gem", OrderContext.STATE_ORDER_CREATED, "", "o-2", null);
        // Each skipped context comes first and would otherwise match "cp-1".
        List<OrderContext> all = new ArrayList<>(Arrays.asList(
                ctx("other", "coin", OrderContext.STATE_ORDER_CREATED, null, "o-1", "cp-1"),
                ctx("done", "gem", OrderContext.STATE_EXPIRED, null, "o-1", "cp-1"),
                ctx("sealed", "gem", OrderContext.STATE_VERIFIED, "s", "o-1", "cp-1"),
                named, unnamed));
        // A client id match wins even though the order number "o-2" points at another context.
        assertSame(named, find(all, "gem", "cp-1", "o-2", null));
        // An unknown client id gives null; the search does not fall back to the order number
        // "o-1".
        assertNull(find(all, "gem", "cp-9", "o-1", null));
        // An empty client id counts as absent, so the order number decides.
        assertSame(unnamed, find(all, "gem", "", "o-2", null));
        assertNull(find(all, "gem", null, "o-9", null));
        // With neither id given, the only context of that product without a client id is chosen;
        // its empty sealed token counts as unsealed.
        assertSame(unnamed, find(all, "gem", null, null, null));
        all.add(ctx("unnamed2", "gem", OrderContext.STATE_PURCHASE_OBSERVED, null, null, ""));
        // unnamed2 has an empty client id, which also counts as unnamed, so there are now two
        // candidates and none is chosen.
        assertNull(find(all, "gem", null, null, null));
    }

    @Test
    public void requestKeysBlockUntilReleasedAndOnlyTerminalStatesFinalize() {
        ActiveKeyRegistry keys = new ActiveKeyRegistry();
        // acquire is not reentrant: a second acquire of the same key fails until it is released.
        // Different keys never block each other.
        assertTrue(keys.acquire("h1"));
        assertFalse(keys.acquire("h1"));
        assertTrue(keys.acquire("h2"));
        keys.release("h1");
        assertTrue(keys.acquire("h1"));

        assertTrue(ctx("k", "gem", OrderContext.STATE_COMPLETED, null, null, null).isFinalized());
        assertFalse(ctx("k", "gem", OrderContext.STATE_FINALIZATION_PENDING, null, null, null).isFinalized());
        // A context with a null state is not finalized.
        assertFalse(ctx("k", "gem", null, null, null, null).isFinalized());
    }

    @Test
    public void serverOrderIdIsReadUnderEitherKey() throws Exception {
        assertEquals("GPA.2", BusinessResult.success(new JSONObject("{\"order_id\":\"GPA.2\"}")).getOrderId());
        // When both keys are present, "orderId" is used in preference to "order_id".
        assertEquals("GPA.3", BusinessResult.success(new JSONObject("{\"orderId\":\"GPA.3\",\"order_id\":\"GPA.2\"}")).getOrderId());
    }
}
