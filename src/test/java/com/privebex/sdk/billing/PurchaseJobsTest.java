/*
 * Runs whole purchase flows through GameHost. The test launches the game, signs in, calls static
 * methods of the bridge class and waits for named messages sent back to the game.
 * GameCenterStandIn records orders and their status. A purchase on PlayBillingStandIn is canceled
 * unless payNextPurchase is called first. The default payment mode creates a server order before
 * billing and submits the purchase afterwards. VERIFY_PURCHASE creates no order before billing,
 * and the server sees the purchase only at verification.
 */
package com.privebex.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.cocos.lib.JsbBridge;
import com.privebex.sdk.cocos.PriveBexSdkJsb;
import com.privebex.sdk.testing.GameHost;
import com.privebex.stubs.GameCenterStandIn;
import com.privebex.stubs.PlayBillingStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    @Rule
    public final GameHost host = new GameHost();

    /** Launches the game (with that payment backend mode, if any) up to the terms gate. */
    private void launchToTerms(String paymentBackendMode) throws Exception {
        // A null mode launches with the host's defaults. Otherwise the mode is passed as a launch
        // key and value.
        if (paymentBackendMode == null) {
            host.launch();
        } else {
            host.launch("paymentBackendMode", paymentBackendMode);
        }
        host.await("TermsRequired");
        // Runs pending work for 200 ms so the next step starts on a settled main thread.
        host.pump(200);
    }

    /** The first-start steps of StartupJobsTest after the terms gate, up to BootstrapReady. */
    private void signIn() throws Exception {
        host.signIn();
    }

    private void ready(String paymentBackendMode) throws Exception {
        launchToTerms(paymentBackendMode);
        signIn();
    }

    /**
     * Keeps only the orders whose status is "paid"; unpaid orders, such as those left by a
     * canceled purchase, are dropped.
     */
    private List<GameCenterStandIn.Order> paidOrders() {
        List<GameCenterStandIn.Order> orders = host.server.orders();
        orders.removeIf(order -> !"paid".equals(order.status));
        return orders;
    }

    @Test
    public void storeCatalogEchoesRequestIdAndNeedsSession() throws Exception {
        launchToTerms(null);
        PriveBexSdkJsb.requestStoreCatalog("before-login");
        // Before sign-in the catalog is refused as UNAUTHORIZED, and the request id is still
        // echoed so the game can match the reply.
        JSONObject refused = host.await("StoreCatalogResult");
        assertEquals("before-login", refused.getString("requestId"));
        assertEquals("UNAUTHORIZED", refused.getString("error_code"));

        signIn();
        PriveBexSdkJsb.requestStoreCatalog("r-1");
        JSONObject result = host.await("StoreCatalogResult");
        assertEquals("r-1", result.getString("requestId"));
        assertEquals(0, result.getInt("code"));
        JSONArray products = result.getJSONObject("data").getJSONArray("products");
        // The catalog lists four products; the first is gems_100, with a reward of 100 gems.
        assertEquals(4, products.length());
        assertEquals("gems_100", products.getJSONObject(0).getString("product_id"));
        assertEquals(100, products.getJSONObject(0).getJSONObject("reward").getInt("gems"));
    }

    @Test
    public void paymentsAndLocalizedPriceOnceBillingConnected() throws Exception {
        PlayBillingStandIn.setPrice("gems_1200", "€10.99", 10_990_000L, "EUR");
        launchToTerms(null);
        // Payments stay unavailable until sign-in and then a 300 ms pump, in which billing
        // connects.
        assertFalse(PriveBexSdkJsb.canUsePayments());
        signIn();
        host.pump(300);
        assertTrue(PriveBexSdkJsb.canUsePayments());
        assertEquals("€10.99", PriveBexSdkJsb.getLocalizedProductPrice("gems_1200"));
    }

    @Test
    public void purchaseCreateThenSubmit() throws Exception {
        ready(null);
        buyCanceledThenPaid(true);
    }

    @Test
    public void purchaseVerifyPurchase() throws Exception {
        ready("VERIFY_PURCHASE");
        buyCanceledThenPaid(false);
    }

    /** Unpaid ends canceled with nothing granted; paid is verified by the server and consumed. */
    private void buyCanceledThenPaid(boolean createThenSubmit) throws Exception {
        PriveBexSdkJsb.startPurchase("gems_100");
        assertEquals("gems_100", host.await("PurchaseCanceled").getString("productId"));
        assertEquals(createThenSubmit ? 1 : 0, host.server.orders().size());
        assertTrue(paidOrders().isEmpty());
        assertFalse(host.names().contains("PurchaseVerified"));

        PlayBillingStandIn.payNextPurchase();
        PriveBexSdkJsb.startPurchase("gems_100");
        JSONObject verified = host.await("PurchaseVerified");
        GameCenterStandIn.Order order = paidOrders().get(0);
        assertEquals(1, paidOrders().size());
        assertEquals("gems_100", verified.getString("productId"));
        assertEquals(100, new JSONObject(verified.getString("rewardJson")).getInt("gems"));
        assertEquals(order.orderId, verified.getString("orderId"));
        assertEquals(createThenSubmit ? order.orderNo : "", verified.getString("orderNo"));

        String key = verified.getString("transactionKey");
        // Finishing with true moves the context to COMPLETED, and the result is reported under the
        // same transaction key.
        PriveBexSdkJsb.finishPurchase(key, true);
        JSONObject finished = host.await("PurchaseFinished");
        assertEquals(key, finished.getString("transactionKey"));
        assertEquals("COMPLETED", finished.getString("finalizationState"));
    }

    @Test
    public void unknownDisabledOrEarlyPurchaseFailsToStart() throws Exception {
        launchToTerms(null);
        PriveBexSdkJsb.startPurchase("gems_100");
        // Before sign-in billing is not ready, so startPurchase fails with BILLING_UNAVAILABLE
        // instead of starting.
        assertEquals("BILLING_UNAVAILABLE", host.await("PurchaseStartFailed").getString("errorCode"));

        signIn();
        PriveBexSdkJsb.startPurchase("no_such_pack");
        assertEquals("PAYMENT_PRODUCT_INVALID", host.await("PurchaseStartFailed").getString("errorCode"));
        // starter_pack_v1 is refused with the same code as an unknown id, and neither refusal
        // creates a server order.
        PriveBexSdkJsb.startPurchase("starter_pack_v1");
        assertEquals("PAYMENT_PRODUCT_INVALID", host.await("PurchaseStartFailed").getString("errorCode"));
        assertTrue(host.server.orders().isEmpty());
    }

    @Test
    public void runtimeConsumablePurchase() throws Exception {
        // The product exists only on the server, so it can be bought only after the game registers
        // it at runtime.
        host.server.seedProduct("gems_runtime_50", "consumable", "{\"gems\":50}");
        ready(null);
        PriveBexSdkJsb.registerConsumableProducts("[{\"productId\":\"gems_runtime_50\",\"productKind\":\"consumable\"}]");
        PriveBexSdkJsb.startConsumablePurchase("gems_runtime_50", "bad id!");
        // The product is valid, as the paid call below shows, so "bad id!" is refused for its
        // client purchase id, and that id is echoed back.
        JSONObject refused = host.await("PurchaseStartFailed");
        assertEquals("PAYMENT_PRODUCT_INVALID", refused.getString("errorCode"));
        assertEquals("bad id!", refused.getString("clientPurchaseId"));

        PlayBillingStandIn.payNextPurchase();
        assertTrue(PriveBexSdkJsb.startConsumablePurchase("gems_runtime_50", "buy-42"));
        JSONObject verified = host.await("PurchaseVerified");
        assertEquals("buy-42", verified.getString("clientPurchaseId"));
        assertEquals(50, new JSONObject(verified.getString("rewardJson")).getInt("gems"));
        assertEquals("gems_runtime_50", paidOrders().get(0).productId);

        // The same clientPurchaseId is refused while its order is unfinished.
        PriveBexSdkJsb.startConsumablePurchase("gems_runtime_50", "buy-42");
        assertEquals("PURCHASE_BUSY", host.await("PurchaseStartFailed").getString("errorCode"));
    }

    @Test
    public void paidPurchaseWhoseSubmitFailedIsRecoveredOnNetworkReturn() throws Exception {
        ready(null);
        // The server goes down once the order is created, before the paid purchase is submitted.
        JsbBridge.setReceiver((name, json) -> {
            host.messages.add(new String[] {name, json});
            if ("PurchaseStarted".equals(name)) {
                setServerDown(true);
            }
        });
        PlayBillingStandIn.payNextPurchase();
        PriveBexSdkJsb.startPurchase("gems_1200");
        // Waits for the purchase recovery chain to report its third attempt, then pumps again to
        // confirm nothing was verified while the server was down.
        host.await("RecoveryStateChanged", p -> "purchase".equals(p.optString("chain")) && p.optInt("attempt") == 3);
        host.pump(200);
        assertFalse(host.names().contains("PurchaseVerified"));
        assertTrue(paidOrders().isEmpty());

        setServerDown(false);
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        // Calls onAvailable on every registered network callback, as the system would when a
        // network comes back; that triggers the recovery.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        JSONObject verified = host.await("PurchaseVerified");
        assertEquals(1200, new JSONObject(verified.getString("rewardJson")).getInt("gems"));
        // Recovery submits the same order that was created before the outage.
        assertEquals(paidOrders().get(0).orderNo, verified.getString("orderNo"));
    }

    /**
     * Wraps the checked IOException so the helper can be called inside the receiver lambda.
     */
    private void setServerDown(boolean down) {
        try {
            host.server.setDown(down);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
