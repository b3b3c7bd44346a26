/*
 * Tests Google Play billing as the script sees it. Before each test the billing client's product
 * store holds an in-app gem_100 and a subscription vip with two base plans, and google.* events
 * are sent through GameScript. Purchases are answered under sdk.pay_result, while product lists
 * and restore progress come back under sdk.pay_status_result with a numeric status. A flow ends as
 * paid only if payNextFlow was called just before it, and otherwise as cancelled.
 * getLastBillingFlowParams shows what the SDK asked the billing client to launch.
 */
package com.mu77.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams.ReplacementMode;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.cocos.lib.JsbBridgeWrapper;
import com.mu77.GameScript;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    private GameScript script;

    @Before
    public void openStore() {
        // The store is static, so it is reset first to drop products and owned purchases left by
        // earlier tests.
        BillingClient.resetStore();
        BillingClient.addProduct(new ProductDetails("gem_100", ProductType.INAPP,
                new ProductDetails.OneTimePurchaseOfferDetails("$0.99", 990000, "USD"), null));
        // vip's monthly plan has a $0.49 weekly phase before the $4.99 monthly one. The yearly
        // plan has one phase and an offer id. Amounts are in micros, for example 990000 for $0.99.
        BillingClient.addProduct(new ProductDetails("vip", ProductType.SUBS, null, Arrays.asList(
                new SubscriptionOfferDetails("monthly", null, "vip-monthly-token", Arrays.asList(
                        new PricingPhase("P1W", "$0.49", 490000, "USD"),
                        new PricingPhase("P1M", "$4.99", 4990000, "USD"))),
                new SubscriptionOfferDetails("yearly", "yearly-offer", "vip-yearly-token", Collections.singletonList(
                        new PricingPhase("P1Y", "$49.99", 49990000, "USD"))))));
        script = new GameScript();
    }

    private static Purchase owned(String productId, String token) {
        // A paid purchase of one product, used to seed the owned purchases that queries return.
        return new Purchase(Collections.singletonList(productId), token, PurchaseState.PURCHASED);
    }

    private String payResult(int i) throws Exception {
        return script.received("sdk.pay_result").get(i).getString("result");
    }

    @Test
    public void payInAppEndsPaidOrCancelled() throws Exception {
        BillingClient.payNextFlow(PurchaseState.PURCHASED);
        script.send("google.pay", "{\"productId\":\"gem_100\",\"orderId\":\"  order-1  \"}");
        // Only the first pay was armed by payNextFlow, so this second one ends as cancel.
        script.send("google.pay", "{\"productId\":\"gem_100\"}");

        JSONObject paid = script.received("sdk.pay_result").get(0);
        assertEquals("success gem_100 inapp com.mu77.cms.global", paid.getString("result") + " " + paid.getString("productId")
                + " " + paid.getString("productType") + " " + paid.getString("packageName"));
        // Only that a token is present is checked, not its value.
        assertFalse(paid.getString("token").isEmpty());
        assertEquals("cancel", payResult(1));
    }

    @Test
    public void paySubscriptionByBasePlanWithReplacement() throws Exception {
        // Two spaces, 70 letters and one space make 73 characters. The flow's account id must be
        // exactly 64 letters, so the 70 left after trimming are cut to the first 64.
        String accountId = "  " + "a".repeat(70) + " ";
        BillingClient.payNextFlow(PurchaseState.PURCHASED);
        script.send("google.pay", new JSONObject().put("productId", "vip").put("productType", "subs")
                .put("basePlanId", "yearly").put("oldPurchaseToken", "old-1").put("replacementMode", "CHARGE_FULL_PRICE")
                .put("accountId", accountId).put("orderId", "order-2").toString());

        BillingFlowParams flow = BillingClient.getLastBillingFlowParams();
        // basePlanId yearly picks the yearly offer, so that offer's token goes with the product.
        assertEquals("vip-yearly-token", flow.getProductDetailsParamsList().get(0).getOfferToken());
        assertEquals("a".repeat(64), flow.getObfuscatedAccountId());
        assertEquals("order-2", flow.getObfuscatedProfileId());
        assertEquals("old-1", flow.getSubscriptionUpdateParams().getOldPurchaseToken());
        assertEquals(ReplacementMode.CHARGE_FULL_PRICE, flow.getSubscriptionUpdateParams().getSubscriptionReplacementMode());
        JSONObject paid = script.single("sdk.pay_result");
        // The success reply echoes the plan, the chosen offer's id and the replaced token.
        assertEquals("success subs yearly yearly-offer old-1", paid.getString("result") + " " + paid.getString("productType")
                + " " + paid.getString("basePlanId") + " " + paid.getString("offerId") + " " + paid.getString("oldPurchaseToken"));
    }

    @Test
    public void replacementTokenIsResolvedFromOwnedCandidatesAndModesMap() throws Exception {
        // Of the candidates vip and vip_lite, only vip_lite is owned, so its token becomes the one
        // to replace.
        BillingClient.addOwnedPurchase(ProductType.SUBS, owned("vip_lite", "lite-token"));
        script.send("google.pay", "{\"productId\":\"vip\",\"productType\":\"subs\",\"basePlanId\":\"monthly\","
                + "\"replacementMode\":\"IMMEDIATE_WITHOUT_PRORATION\",\"replacementCandidates\":[\"vip\",\"vip_lite\"]}");
        BillingFlowParams.SubscriptionUpdateParams update = BillingClient.getLastBillingFlowParams().getSubscriptionUpdateParams();
        assertEquals("lite-token", update.getOldPurchaseToken());
        // Mode names are mapped, so IMMEDIATE_WITHOUT_PRORATION becomes WITHOUT_PRORATION. The
        // next request shows that an unknown name such as SOMETIME falls back to DEFERRED.
        assertEquals(ReplacementMode.WITHOUT_PRORATION, update.getSubscriptionReplacementMode());

        script.send("google.pay", "{\"productId\":\"vip\",\"productType\":\"subs\",\"basePlanId\":\"monthly\","
                + "\"oldPurchaseToken\":\"lite-token\",\"replacementMode\":\"SOMETIME\"}");
        assertEquals(ReplacementMode.DEFERRED,
                BillingClient.getLastBillingFlowParams().getSubscriptionUpdateParams().getSubscriptionReplacementMode());

        script.send("google.pay", "{\"productId\":\"vip\",\"productType\":\"subs\",\"basePlanId\":\"monthly\","
                + "\"replacementMode\":\"DEFERRED\",\"replacementCandidates\":[\"vip_gold\"]}");
        // No candidate is owned and no old token is given, so no update params are set and this is
        // a plain purchase.
        assertNull(BillingClient.getLastBillingFlowParams().getSubscriptionUpdateParams());
    }

    @Test
    public void payFailuresAreReported() throws Exception {
        // Each request fails a different check in turn: an empty id, a subscription with no base
        // plan, an unknown base plan, an unknown product, then a pending purchase. Their messages
        // are read by index in that order.
        script.send("google.pay", "{\"productId\":\"\"}");
        script.send("google.pay", "{\"productId\":\"vip\",\"productType\":\"subs\"}");
        script.send("google.pay", "{\"productId\":\"vip\",\"productType\":\"subs\",\"basePlanId\":\"weekly\"}");
        script.send("google.pay", "{\"productId\":\"gem_999\"}");
        BillingClient.payNextFlow(PurchaseState.PENDING);
        script.send("google.pay", "{\"productId\":\"gem_100\"}");

        assertEquals("productId is empty", payResult(0));
        assertEquals("subscription basePlanId is empty", payResult(1));
        assertEquals("subscription offer not found, productId=vip basePlanId=weekly", payResult(2));
        // Nothing follows the colon for this unknown product.
        assertEquals("queryProductDetails failed: ", payResult(3));
        // A PENDING purchase is not a success even though its response code is 0, the OK code.
        assertEquals("responseCode=0", payResult(4));
    }

    @Test
    public void launchExtrasReachOnlyOneSubscriptionSuccess() throws Exception {
        BillingClient.payNextFlow(PurchaseState.PURCHASED);
        script.send("google.pay", "{\"productId\":\"vip\",\"productType\":\"subs\",\"basePlanId\":\"monthly\"}");
        // The purchase just paid is now owned, so this check reports vip again.
        script.send("google.check_purchassed", "");

        List<JSONObject> results = script.received("sdk.pay_result");
        assertEquals(2, results.size());
        assertEquals("monthly", results.get(0).getString("basePlanId"));
        assertEquals("vip", results.get(1).getString("productId"));
        // The base plan appears only in the reply to the purchase flow itself, not in the later
        // report of the same subscription.
        assertFalse(results.get(1).has("basePlanId"));
    }

    @Test
    public void checkPurchasedReportsEachOwnedProduct() throws Exception {
        BillingClient.addOwnedPurchase(ProductType.INAPP, owned("gem_100", "gem-token"));
        BillingClient.addOwnedPurchase(ProductType.SUBS, owned("vip", "vip-token"));
        script.send("google.check_purchassed", "");

        List<JSONObject> results = script.received("sdk.pay_result");
        assertEquals(2, results.size());
        // In-app purchases are reported before subscriptions.
        assertEquals("gem_100 inapp gem-token", results.get(0).getString("productId") + " "
                + results.get(0).getString("productType") + " " + results.get(0).getString("token"));
        assertEquals("vip subs vip-token", results.get(1).getString("productId") + " "
                + results.get(1).getString("productType") + " " + results.get(1).getString("token"));
    }

    @Test
    public void requestsArrivingWhileConnectingAllRun() throws Exception {
        BillingClient.addOwnedPurchase(ProductType.SUBS, owned("vip", "vip-token"));
        // This event is sent without draining the looper, so it is still waiting when the check
        // arrives. After one drain both must have been answered: status 1 for the query and one
        // pay_result for the owned vip.
        JsbBridgeWrapper.getInstance().sendEventToJava("google.queryProduct", "{\"inapp\":[\"gem_100\"]}");
        script.send("google.check_purchassed", "");

        assertEquals(1, script.received("sdk.pay_status_result").get(0).getInt("status"));
        List<JSONObject> results = script.received("sdk.pay_result");
        assertEquals(1, results.size());
        assertEquals("vip-token", results.get(0).getString("token"));
    }

    @Test
    public void restoreReportsStartEachSubscriptionAndDone() throws Exception {
        BillingClient.addOwnedPurchase(ProductType.SUBS, owned("vip", "vip-token"));
        script.send("google.restore", "");

        List<JSONObject> statuses = script.received("sdk.pay_status_result");
        assertEquals(3, statuses.size());
        // Restore reports 13 first, then one 7 for each owned subscription with that purchase's
        // JSON as body, then 11. One subscription therefore gives three statuses.
        assertEquals(13, statuses.get(0).getInt("status"));
        assertEquals(7, statuses.get(1).getInt("status"));
        assertEquals("vip vip-token", new JSONObject(statuses.get(1).getString("body")).getString("productId")
                + " " + new JSONObject(statuses.get(1).getString("body")).getString("purchaseToken"));
        assertEquals(11, statuses.get(2).getInt("status"));
    }

    @Test
    public void restoreFailsWhenBillingIsUnavailable() throws Exception {
        BillingClient.setBillingUnavailable(true);
        script.send("google.restore", "");

        List<JSONObject> statuses = script.received("sdk.pay_status_result");
        assertEquals(2, statuses.size());
        assertEquals(13, statuses.get(0).getInt("status"));
        // With billing unavailable, 12 follows 13 and nothing else is reported.
        assertEquals(12, statuses.get(1).getInt("status"));
    }

    @Test
    public void queryProductListsPricesOfBothKinds() throws Exception {
        script.send("google.queryProduct", "{\"inapp\":[\"gem_100\"],\"subs\":[{\"id\":\"vip\",\"basePlanId\":\"monthly\"}]}");

        JSONObject status = script.single("sdk.pay_status_result");
        assertEquals(1, status.getInt("status"));
        // The body is a JSON array in request order, with in-app items first.
        JSONArray body = new JSONArray(status.getString("body"));
        assertEquals(2, body.length());
        JSONObject gem = body.getJSONObject(0);
        assertEquals("gem_100 $0.99 0.99 USD", gem.getString("productId") + " " + gem.getString("formattedPrice")
                + " " + gem.getString("price") + " " + gem.getString("currencyCode"));
        JSONObject vip = body.getJSONObject(1);
        // A subscription's id joins product and plan with a colon. Its price and period come from
        // the last pricing phase, $4.99 and P1M, and introPrice from the first, $0.49.
        assertEquals("vip:monthly $4.99 P1M $0.49", vip.getString("productId") + " " + vip.getString("formattedPrice")
                + " " + vip.getString("subscriptionPeriod") + " " + vip.getString("introPrice"));
    }

    @Test
    public void manageSubscriptionOpensPlaySubscriptions() {
        script.send("google.manageSubscription", "");
        assertEquals("play://subscriptions", shadowOf(script.activity).getNextStartedActivity().getDataString());
    }
}
