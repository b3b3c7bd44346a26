/*
 * Stand-in for Play Billing's BillingClient (the Play Store's billing service is not here). It
 * plays the store: a catalogue of products and a set of owned purchases, shared by the whole
 * process and empty until a caller adds to them. A billing flow left alone ends unpaid (the
 * purchases listener gets USER_CANCELED); only payNextFlow makes the next one end paid or pending.
 * Like the store, it answers on the main thread after the call has returned. The static calls
 * under "The store's side" are for a test playing the store.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> ownedInApp = new ArrayList<>();
    private static final List<Purchase> ownedSubs = new ArrayList<>();
    private static boolean billingUnavailable;
    private static int nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int purchaseCount;
    private static BillingFlowParams lastFlowParams;

    private final PurchasesUpdatedListener listener;
    private boolean ready;
    private boolean connecting;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Nothing is checked here, whereas the library's build throws IllegalArgumentException
         * without a purchases listener or without pending purchases enabled for one-time products.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** Like the real client, a second call while a connection is being set up is turned down. */
    public void startConnection(BillingClientStateListener stateListener) {
        if (connecting) {
            later(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.DEVELOPER_ERROR,
                    "Client is already in the process of connecting to billing service.")));
            return;
        }
        connecting = true;
        if (billingUnavailable) {
            later(() -> {
                connecting = false;
                stateListener.onBillingSetupFinished(new BillingResult(
                        BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            });
            return;
        }
        later(() -> {
            connecting = false;
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Unlike the library, which answers SERVICE_DISCONNECTED when the client is not ready, the
     * queries and launchBillingFlow here never look at ready.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            ProductDetails details = findProduct(product.getProductId());
            if (details != null && details.getProductType().equals(product.getProductType())) {
                found.add(details);
            }
        }
        later(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>(owned(params.getProductType()));
        later(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams asked = params.getProductDetailsParamsList().get(0);
        ProductDetails details = findProduct(asked.getProductDetails().getProductId());
        if (details == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase.");
        }
        if (ProductType.SUBS.equals(details.getProductType()) && !hasOffer(details, asked.getOfferToken())) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Invalid offer token.");
        }
        lastFlowParams = params;
        int state = nextFlowState;
        nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            later(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, ""), null));
        } else {
            Purchase purchase = new Purchase(Collections.singletonList(details.getProductId()),
                    "token-" + (++purchaseCount), state);
            if (state == Purchase.PurchaseState.PURCHASED) {
                owned(details.getProductType()).add(purchase);
            }
            later(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static ProductDetails findProduct(String productId) {
        for (ProductDetails details : catalogue) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    private static boolean hasOffer(ProductDetails details, String offerToken) {
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            if (offer.getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        return false;
    }

    private static List<Purchase> owned(String productType) {
        return ProductType.SUBS.equals(productType) ? ownedSubs : ownedInApp;
    }

    // The store's side.

    public static void addProduct(ProductDetails details) {
        catalogue.add(details);
    }

    public static void addOwnedPurchase(String productType, Purchase purchase) {
        owned(productType).add(purchase);
    }

    public static void setBillingUnavailable(boolean unavailable) {
        billingUnavailable = unavailable;
    }

    /** The next billing flow ends with a purchase in this state (PURCHASED or PENDING). */
    public static void payNextFlow(int purchaseState) {
        nextFlowState = purchaseState;
    }

    public static BillingFlowParams getLastBillingFlowParams() {
        return lastFlowParams;
    }

    /** Empties the catalogue and the owned purchases, and makes billing available again. */
    public static void resetStore() {
        catalogue.clear();
        ownedInApp.clear();
        ownedSubs.clear();
        billingUnavailable = false;
        nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        lastFlowParams = null;
    }
}
