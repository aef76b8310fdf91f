// Stand-in for the Google Play billing service, behind the real billing library under Robolectric.
package com.privebex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.billingclient.api.ProxyBillingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the Google Play Store's billing service and purchase screen under Robolectric. The
 * real billing library binds to it and speaks the IInAppBillingService binder protocol with it.
 * Purchases end as canceled unless a test calls {@link #payNextPurchase()} first.
 */
public final class PlayBillingStandIn {
    private static final String VENDING = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final AtomicLong orders = new AtomicLong(10000);
    /** productId -> {formattedPrice, priceAmountMicros, priceCurrencyCode} */
    private static final Map<String, String[]> prices = new HashMap<>();
    /** purchaseToken -> purchase JSON, for purchases owned and not consumed */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static boolean payNext;
    private static Application app;

    private PlayBillingStandIn() {
    }

    /** Makes the billing service bindable in this Robolectric test; call before billing starts. */
    public static void install(Application application) {
        app = application;
        ComponentName service = new ComponentName(VENDING, VENDING + ".billing.InAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(VENDING);
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setComponent(service), service, new Service());
    }

    /** Forgets prices, owned purchases and a pending payNextPurchase, for the next test. */
    public static synchronized void reset() {
        prices.clear();
        owned.clear();
        payNext = false;
    }

    /** Sets the price Play shows for a product; others cost $0.99. */
    public static synchronized void setPrice(String productId, String formattedPrice, long micros, String currency) {
        prices.put(productId, new String[] {formattedPrice, String.valueOf(micros), currency});
    }

    /** The next purchase flow ends paid instead of canceled. */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    private static synchronized Bundle answer(int code, String packageName, Parcel in) throws JSONException {
        Bundle reply = new Bundle();
        int response = 0;
        String arg = in.readString();
        if (code == 901) { // getSkuDetails(apiVersion, packageName, type, skusBundle, extraParams)
            ArrayList<String> details = new ArrayList<>();
            for (String id : readBundle(in).getStringArrayList("ITEM_ID_LIST")) {
                // A product with no setPrice entry still gets details at $0.99 USD, whereas Play
                // lists only products set up for the app and leaves unknown ids out of the list.
                String[] price = prices.getOrDefault(id, new String[] {"$0.99", "990000", "USD"});
                details.add(new JSONObject().put("productId", id).put("type", arg).put("title", id)
                        .put("name", id).put("description", id)
                        .put("oneTimePurchaseOfferDetails", new JSONObject().put("formattedPrice", price[0])
                                .put("priceAmountMicros", Long.parseLong(price[1]))
                                .put("priceCurrencyCode", price[2]).put("offerIdToken", "offer-" + id))
                        .toString());
            }
            // Only the inapp type gets details; a subscription query gets an empty list here,
            // unlike Play, which returns subscription products.
            reply.putStringArrayList("DETAILS_LIST", "inapp".equals(arg) ? details : new ArrayList<>());
        } else if (code == 8) { // getBuyIntent(apiVersion, packageName, sku, type, payload, extraParams)
            in.readString();
            in.readString();
            Bundle extras = readBundle(in);
            for (JSONObject purchase : owned.values()) {
                if (arg.equals(purchase.getString("productId"))) {
                    response = 7; // ITEM_ALREADY_OWNED
                }
            }
            Intent screen = new Intent(PURCHASE_SCREEN).setPackage(VENDING).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("packageName", packageName).putExtra("productId", arg)
                    .putExtra("accountId", extras.getString("accountId"))
                    .putExtra("obfuscatedProfileId", extras.getString("obfuscatedProfileId"));
            if (response == 0) {
                reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                // No purchase screen waits for a user as in Play: the posted task answers the flow
                // at once, canceled unless payNextPurchase was called.
                new Handler(Looper.getMainLooper()).post(PlayBillingStandIn::showPurchaseScreen);
            }
        } else if (code == 11) { // getPurchases(apiVersion, packageName, type, continuationToken, extraParams)
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            // Subscriptions are never recorded here, so a subs query always gets empty lists.
            for (JSONObject purchase : "inapp".equals(arg) ? owned.values() : new ArrayList<JSONObject>()) {
                items.add(purchase.getString("productId"));
                data.add(purchase.toString());
                // Each purchase gets an empty signature, unlike Play, which signs purchase data
                // with the app's license key, so code that verifies that signature rejects these
                // purchases.
                signatures.add("");
            }
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        } else if (code == 12) { // consumePurchase(apiVersion, packageName, purchaseToken, extraParams)
            response = owned.remove(arg) != null ? 0 : 8; // ITEM_NOT_OWNED
        } else { // 902 acknowledgePurchase(apiVersion, packageName, purchaseToken, extraParams)
            JSONObject purchase = owned.get(arg);
            response = purchase != null ? 0 : 8;
            if (purchase != null) {
                // An unacknowledged purchase stays owned with no time limit here, unlike Play,
                // which refunds and revokes one not acknowledged within three days.
                purchase.put("acknowledged", true);
            }
        }
        reply.putInt("RESPONSE_CODE", response);
        return reply;
    }

    private static Bundle readBundle(Parcel in) {
        return in.readInt() != 0 ? in.readBundle(PlayBillingStandIn.class.getClassLoader()) : null;
    }

    /**
     * Does what Android and the purchase screen do after launchBillingFlow: starts the library's
     * ProxyBillingActivity, which opens the buy intent, and answers it paid or canceled.
     */
    private static void showPurchaseScreen() {
        Intent proxy;
        do {
            proxy = shadowOf(app).getNextStartedActivity();
        } while (proxy != null && (proxy.getComponent() == null
                || !ProxyBillingActivity.class.getName().equals(proxy.getComponent().getClassName())));
        if (proxy == null) {
            return;
        }
        ActivityController<ProxyBillingActivity> controller = Robolectric.buildActivity(ProxyBillingActivity.class, proxy).create();
        ShadowActivity shadow = shadowOf(controller.get());
        Intent screen = shadowOf(app).getNextStartedActivity();
        if (shadow.getLastIntentSenderRequest() == null || screen == null || !PURCHASE_SCREEN.equals(screen.getAction())) {
            return;
        }
        Intent result = new Intent();
        boolean paid;
        synchronized (PlayBillingStandIn.class) {
            paid = payNext;
            payNext = false;
            if (paid) {
                JSONObject purchase = purchase(screen);
                owned.put(purchase.optString("purchaseToken"), purchase);
                result.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
            }
        }
        result.putExtra("RESPONSE_CODE", paid ? 0 : 1).putExtra("DEBUG_MESSAGE", paid ? "" : "User canceled");
        shadow.internalCallDispatchActivityResult(null, shadow.getLastIntentSenderRequest().requestCode,
                paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        controller.destroy();
    }

    private static JSONObject purchase(Intent screen) {
        Random random = new Random();
        try {
            JSONObject purchase = new JSONObject()
                    .put("orderId", String.format(Locale.ROOT, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), orders.incrementAndGet() % 100000))
                    .put("packageName", screen.getStringExtra("packageName"))
                    .put("productId", screen.getStringExtra("productId"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID() + "." + UUID.randomUUID())
                    .put("quantity", 1)
                    .put("acknowledged", false);
            purchase.putOpt("obfuscatedAccountId", screen.getStringExtra("accountId"));
            return purchase.putOpt("obfuscatedProfileId", screen.getStringExtra("obfuscatedProfileId"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The service's binder; the library reaches it through Binder.transact with the AIDL codes. */
    private static final class Service extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
            if (code != 1 && code != 8 && code != 11 && code != 12 && code != 901 && code != 902) {
                return super.onTransact(code, in, out, flags);
            }
            in.enforceInterface(DESCRIPTOR);
            in.readInt();
            String packageName = in.readString();
            out.writeNoException();
            if (code == 1) { // isBillingSupported(apiVersion, packageName, type): every level and type
                out.writeInt(0);
                return true;
            }
            try {
                Bundle reply = answer(code, packageName, in);
                out.writeInt(1);
                reply.writeToParcel(out, 0);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
    }
}
