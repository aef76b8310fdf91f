/*
 * Carries the requested product id and its ProductInfo into the server's order-creation reply,
 * then moves that reply onto the main thread and hands it to PurchaseFlowController.onOrderCreated
 * together with the product's kind.
 */
package com.privebex.sdk.billing;

import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.config.ProductInfo;
import com.privebex.sdk.core.MainThreadExecutor;

final
class CreateOrderCallback implements BusinessGateway.Callback {
      private final PurchaseFlowController controller;
      private final String productId;
      private final ProductInfo product;

      CreateOrderCallback(PurchaseFlowController controller, String productId, ProductInfo product) {
        this.controller = controller;
        this.productId = productId;
        this.product = product;
      }

      @Override
      public void onResult(final BusinessResult result) {
        MainThreadExecutor.post(() -> controller.onOrderCreated(result, productId, product.productKind));
      }
    }
