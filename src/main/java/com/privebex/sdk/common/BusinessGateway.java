/*
 * Declares the backend operations the SDK calls, each reporting asynchronously through a single
 * Callback that receives a BusinessResult. The four default methods let an implementation opt in:
 * unless overridden, it offers no connectivity probe targets and reports no support for order
 * query, create-then-submit payment or the recovery pipeline.
 */
package com.privebex.sdk.common;

public interface BusinessGateway {
    interface Callback {
        void onResult(BusinessResult result);
    }

    default ConnectivityProbeTargets connectivityProbeTargets() {
        return ConnectivityProbeTargets.none();
    }

    default boolean supportsOrderQuery() {
        return false;
    }

    default boolean supportsCreateThenSubmit() {
        return false;
    }

    default boolean supportsRecoveryPipeline() {
        return false;
    }

    void loadLegalDocuments(String locale, Callback callback);

    void requestStoreCatalog(Callback callback);

    void loginWithGoogle(String idToken, String serverAuthCode, String gameCenterUserId,
                         boolean agreementAccepted, Callback callback);

    void refreshSession(String sessionToken, Callback callback);

    void verifyPurchase(PurchaseRequest request, Callback callback);

    void createOrder(String accessToken, String orderNo, Callback callback);

    void submitPurchase(String accessToken, String orderNo, String productId,
                        String purchaseToken, Callback callback);

    void queryOrder(String accessToken, Callback callback);

    void redeemCode(String redeemCode, Callback callback);

    void recoverPurchase(PurchaseRequest request, Callback callback);
}
