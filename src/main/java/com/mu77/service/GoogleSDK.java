/*
 * Bridges game script events to Google Sign-In and Google Play Billing on Android, and reports
 * outcomes back through NativeHelper callbacks. init registers one handler per script event and
 * builds the sign-in and billing clients. Each billing request first passes through
 * ensureBillingClientReady, which connects on demand and queues callers that arrive while a
 * connection is being set up. A purchase runs through doGooglePay, startBillingFlow,
 * queryAndLaunchBilling and launchBillingFlowInternal, and its result arrives later at the
 * PurchasesUpdatedListener, which reads static lastLaunch fields written just before the launch.
 * Restore, purchase checks and price queries reuse the same purchase and product-details queries
 * and send their results to the script as JSON.
 */
package com.mu77.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.mu77.NativeHelper;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleSDK implements SDKWrapper.SDKInterface {

    /**
     * Upper bound, in characters, on the trimmed user id passed to the billing flow as its account
     * id; longer values keep only their first 64 characters.
     */
    private static final int OBFUSCATED_ACCOUNT_ID_MAX_LEN = 64;
    /**
     * Same bound for the order id passed to the billing flow as its profile id.
     */
    private static final int OBFUSCATED_PROFILE_ID_MAX_LEN = 64;

    /**
     * Status codes sent through handlerPaymentOtherResult during a restore: START comes first,
     * then one PURCHASE_RESTORED per restored product, then either DONE or FAIL.
     */
    private static final int PAYMENT_STATUS_PURCHASE_RESTORED = 7;
    private static final int PAYMENT_STATUS_RESTORE_DONE = 11;
    private static final int PAYMENT_STATUS_RESTORE_FAIL = 12;
    private static final int PAYMENT_STATUS_RESTORE_START = 13;

    /**
     * Request code that ties startActivityForResult in doGoogleLogin to the check in
     * onActivityResult; both sides must use this same value.
     */
    public static final int RC_GOOGLE_SIGN_IN = 9001;
    private static final String TAG = "GoogleSDK";

    /**
     * Static clients shared by every instance and callback. If billingClient is still null,
     * ensureBillingClientReady reports it as unavailable.
     */
    private static GoogleSignInClient googleSignInClient;
    private static BillingClient billingClient;
    private static Context appContext;

    /**
     * Details of the latest launched purchase, written in launchBillingFlowInternal and read by
     * the purchase listener. Base plan, offer and old token are cleared after one use or after an
     * unsuccessful result, so a later purchase never reuses them. The product type stays set until
     * the next queryAndLaunchBilling.
     */
    private static String lastLaunchBasePlanId = "";
    private static String lastLaunchOfferId = "";
    private static String lastLaunchOldPurchaseToken = "";
    private static String lastLaunchProductType = BillingClient.ProductType.INAPP;

    // Requests that arrive while a connection is being set up wait here for its outcome.
    private static final List<BillingClientStateListener> pendingConnectionListeners = new ArrayList<>();

    /**
     * Keeps the application context so the clients never hold on to the activity. Each script
     * event maps to one private handler, and only pay and queryProduct use the data string.
     */
    @Override
    public void init(Context ctx) {
        appContext = ctx.getApplicationContext();

        Log.d(TAG, "init GoogleSDK");

        // Event names must match, character for character, the strings the script side sends.
        JsbBridgeWrapper.getInstance().addScriptEventListener("google.login", new JsbBridgeWrapper.OnScriptEventListener() {
            @Override
            public void onScriptEvent(String data) {
                Log.d(TAG, "google.login");
                doGoogleLogin();
            } // onScriptEvent
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("google.pay", new JsbBridgeWrapper.OnScriptEventListener() {
            @Override
            public void onScriptEvent(String data) {
                Log.d(TAG, "google.pay => " + data);
                doGooglePay(data);
            } // onScriptEvent
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("google.check_purchassed", new JsbBridgeWrapper.OnScriptEventListener() {
            @Override
            public void onScriptEvent(String data) {
                Log.d(TAG, "google.check_purchassed => " + data);
                checkPurchasedProducts();
            } // onScriptEvent
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("google.restore", new JsbBridgeWrapper.OnScriptEventListener() {
            @Override
            public void onScriptEvent(String data) {
                Log.d(TAG, "google.restore");
                restoreSubscriptions();
            } // onScriptEvent
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("google.queryProduct", new JsbBridgeWrapper.OnScriptEventListener() {
            @Override
            public void onScriptEvent(String data) {
                Log.d(TAG, "google.queryProduct => " + data);
                queryProductDetailsForScript(data);
            } // onScriptEvent
        });

        JsbBridgeWrapper.getInstance().addScriptEventListener("google.manageSubscription", new JsbBridgeWrapper.OnScriptEventListener() {
            @Override
            public void onScriptEvent(String data) {
                Log.d(TAG, "google.manageSubscription");
                openSubscriptionManagement();
            }
        });

        // The clients are built after the handlers are registered. doGoogleLogin rebuilds a
        // missing sign-in client, but billing calls fail with "BillingClient is null" until
        // initBillingClient has run.
        initGoogleSignInClient();
        initBillingClient();
    }

    /**
     * Looks up a string resource named server_client_id by name at run time. If it is absent,
     * getIdentifier returns 0 and an empty id is requested. Any exception while building falls
     * back to the default options, which do not ask for an id token, so onActivityResult then
     * sends an empty token.
     */
    private void initGoogleSignInClient() {
        try {
            int serverClientResId = appContext.getResources().getIdentifier(
                    "server_client_id", "string", appContext.getPackageName());
            String serverClientId = serverClientResId != 0 ? appContext.getString(serverClientResId) : "";
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(serverClientId)
                    .build();
            googleSignInClient = GoogleSignIn.getClient(appContext, gso);
            Log.e(TAG, "initGoogleSignInClient success, serverClientId: " + serverClientId);
            // Logs the signing certificate fingerprints so they can be compared with the ones
            // registered for the client id; see the status 10 message in onActivityResult.
            logCurrentPackageSha1();
        } catch (Exception e) {
            Log.e(TAG, "initGoogleSignInClient failed", e);
            googleSignInClient = GoogleSignIn.getClient(appContext, GoogleSignInOptions.DEFAULT_SIGN_IN);
        }
    }

    /**
     * On API 28 and above it reads signingInfo with GET_SIGNING_CERTIFICATES; older releases use
     * GET_SIGNATURES. Null or empty arrays only log, and every exception is caught, so this never
     * affects init.
     */
    private void logCurrentPackageSha1() {
        try {
            PackageManager packageManager = appContext.getPackageManager();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(
                        appContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // signingInfo can be null, which leaves signatures null for the check below.
                if (info.signingInfo != null) {
                    signatures = info.signingInfo.getApkContentsSigners();
                }
            } else {
                PackageInfo info = packageManager.getPackageInfo(
                        appContext.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0) {
                Log.e(TAG, "current package sha1 unavailable: signatures is empty");
                return;
            }
            for (int i = 0; i < signatures.length; i++) {
                String sha1 = buildSignatureSha1(signatures[i]);
                Log.e(TAG, "current package sha1[" + i + "]: " + sha1);
            }
        } catch (Exception e) {
            Log.e(TAG, "logCurrentPackageSha1 failed", e);
        }
    }

    /**
     * Hashes the certificate's encoded bytes with SHA-1 and writes each byte as two uppercase hex
     * digits joined by colons. A 20-byte digest gives 20 pairs and 19 colons, 59 characters in
     * all. The & 0xFF turns a negative byte such as -1 into 255, printed as FF instead of a
     * sign-extended value.
     */
    private String buildSignatureSha1(Signature signature) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] hash = messageDigest.digest(signature.toByteArray());
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            if (i > 0) {
                hex.append(':');
            }
            hex.append(String.format("%02X", hash[i] & 0xFF));
        }
        return hex.toString();
    }

    private void initBillingClient() {
        // This one listener receives the result of every launchBillingFlow, whichever purchase
        // started it. Pending purchases are enabled for one-time products; a purchase still
        // pending is not reported here and appears only once a later query sees it PURCHASED.
        PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Only the first PURCHASED product is dispatched here, tagged with the type of the
                // last launch. An OK result whose purchases are all still pending dispatches
                // nothing, so it falls through to the failure report below, shown as
                // "responseCode=0" if the debug message is empty.
                if (billingResult.getResponseCode() == BillingResponseCode.OK
                        && dispatchPurchasedProducts(purchases, true, lastLaunchProductType) > 0) {
                    return;
                }
                // A launch that ends without a success leaves no extras for a later result.
                lastLaunchBasePlanId = "";
                lastLaunchOfferId = "";
                lastLaunchOldPurchaseToken = "";
                if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                    NativeHelper.handlerPaymentCancel();
                } else {
                    String msg = billingResult.getDebugMessage();
                    if (msg == null || msg.isEmpty()) {
                        msg = "responseCode=" + billingResult.getResponseCode();
                    }
                    NativeHelper.handlerPaymentFail(msg);
                }
            }
        };

        billingClient = BillingClient.newBuilder(appContext)
                .setListener(listener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build())
                .build();
    }

    /**
     * Sign-in needs a live activity to show the account picker. The result comes back later
     * through onActivityResult with RC_GOOGLE_SIGN_IN, not through a return value.
     */
    private void doGoogleLogin() {
        Activity activity = SDKWrapper.shared().getActivity();
        if (activity == null) {
            NativeHelper.handlerLoginFail("activity is null");
            return;
        }
        // Rebuilds the client if it is still null; the failure report below runs only if the
        // rebuild also leaves it null.
        if (googleSignInClient == null) {
            initGoogleSignInClient();
        }
        if (googleSignInClient != null) {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
        } else {
            NativeHelper.handlerLoginFail("GoogleSignInClient init failed");
        }
    }

    /**
     * Ignores results for other request codes and null data. getResult throws ApiException for a
     * failed sign-in, and every path below ends in a login callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_GOOGLE_SIGN_IN || data == null) {
            return;
        }
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = null;
            // A failure while reading the token is only logged; login still succeeds, with an
            // empty token.
            try {
                idToken = account.getIdToken();
            } catch (Throwable t) {
                Log.w(TAG, "getIdToken", t);
            }
            // Prefers the account id. Without one it sends the email, and without either an empty
            // string, so userId is never null.
            String userId = account.getId();
            if (userId == null) {
                userId = account.getEmail() != null ? account.getEmail() : "";
            }
            NativeHelper.handlerLoginSuccess("google", userId,
                    idToken != null && !idToken.isEmpty() ? idToken : "", null);
        } catch (ApiException e) {
            // Status 12501 is reported as a user cancel. Status 10 puts a configuration hint about
            // the package SHA-1 fingerprint and client project in front of the original message.
            if (e.getStatusCode() == 12501) {
                NativeHelper.handlerLoginCancel();
            } else {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                if (e.getStatusCode() == 10) {
                    msg = "DEVELOPER_ERROR(10): 请在 Google Cloud Console 为本应用配置包名 SHA-1 指纹，并与 Web 客户端 ID 同一项目。原消息: " + msg;
                }
                NativeHelper.handlerLoginFail(msg);
            }
        } catch (Exception e) {
            NativeHelper.handlerLoginFail(e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    /**
     * Reads the script's JSON request. productType defaults to inapp, and a subs request must
     * carry basePlanId. orderId becomes the transaction id and accountId the user id. Invalid
     * JSON, or any other exception, ends in handlerPaymentFail with the exception message.
     * Example: {"productId":"gem1"} buys the one-time product gem1 with no replacement and no ids.
     */
    private void doGooglePay(String paramsJson) {
        try {
            JSONObject obj = new JSONObject(paramsJson);
            String productId = obj.optString("productId", "");
            if (productId.isEmpty()) {
                NativeHelper.handlerPaymentFail("productId is empty");
                return;
            }
            String type = obj.optString("productType", BillingClient.ProductType.INAPP);
            String basePlanId = obj.optString("basePlanId", "");
            if (BillingClient.ProductType.SUBS.equals(type) && basePlanId.isEmpty()) {
                NativeHelper.handlerPaymentFail("subscription basePlanId is empty");
                return;
            }
            String oldPurchaseToken = obj.optString("oldPurchaseToken", "");
            String replacementMode = obj.optString("replacementMode", "");
            // Candidate ids are read here with the target itself and duplicates removed. They are
            // used only when a replacement mode is given without an old token.
            List<String> replacementCandidates = parseReplacementCandidates(obj, productId);
            String transactionId = obj.optString("orderId", "");
            String accountId = obj.optString("accountId", "");
            // The activity is checked before connecting, because launchBillingFlow needs it later.
            Activity activity = SDKWrapper.shared().getActivity();
            if (activity == null) {
                NativeHelper.handlerPaymentFail("activity is null");
                return;
            }
            startBillingFlow(activity, productId, type, basePlanId, transactionId, accountId, oldPurchaseToken, replacementMode, replacementCandidates);
        } catch (Exception e) {
            Log.e(TAG, "doGooglePay parse error", e);
            NativeHelper.handlerPaymentFail(e.getMessage());
        }
    }

    /**
     * Reports every PURCHASED product of both types as a payment success; a connection failure
     * goes to handlerPaymentFail.
     */
    private void checkPurchasedProducts() {
        ensureBillingClientReady(new Runnable() {
            @Override
            public void run() {
                queryPurchasedProducts();
            }
        });
    }

    /**
     * Failure callback for ensureBillingClientReady. It lets restore report through its own status
     * code instead of handlerPaymentFail.
     */
    private interface OnBillingUnavailableListener {
        void onUnavailable(String msg);
    }

    /**
     * Default form, which reports an unavailable client as a payment failure.
     */
    private void ensureBillingClientReady(Runnable onReady) {
        ensureBillingClientReady(onReady, new OnBillingUnavailableListener() {
            @Override
            public void onUnavailable(String msg) {
                NativeHelper.handlerPaymentFail(msg);
            }
        });
    }

    /**
     * Runs onReady at once when the client is connected and reports a null client immediately;
     * otherwise the request waits in the queue for the connection result.
     */
    private void ensureBillingClientReady(
            final Runnable onReady,
            final OnBillingUnavailableListener onFail) {
        if (billingClient == null) {
            onFail.onUnavailable("BillingClient is null");
            return;
        }
        if (billingClient.isReady()) {
            onReady.run();
            return;
        }
        // Connection is started on demand. onReady runs after a successful setup, and a failed
        // setup or a disconnect before it goes to onFail. A request made while a connection is
        // being set up waits for that one; a disconnect after setup reaches no finished request.
        synchronized (pendingConnectionListeners) {
            pendingConnectionListeners.add(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        onReady.run();
                    } else {
                        onFail.onUnavailable("BillingClient connect failed: " + billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    onFail.onUnavailable("BillingClient disconnected");
                }
            });
            // Only the first queued request starts a connection; later ones return after queueing.
            // Example: two calls before setup finishes leave a list of two, cause one
            // startConnection, and both run when it completes.
            if (pendingConnectionListeners.size() > 1) {
                return;
            }
        }
        // takePendingConnectionListeners empties the queue before notifying. A request queued
        // after that starts its own connection attempt, and a disconnect after setup finds an
        // empty list.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                for (BillingClientStateListener listener : takePendingConnectionListeners()) {
                    listener.onBillingSetupFinished(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                for (BillingClientStateListener listener : takePendingConnectionListeners()) {
                    listener.onBillingServiceDisconnected();
                }
            }
        });
    }

    /**
     * Copies and clears the list under the same lock used when adding, so this swap cannot
     * interleave with the size check in ensureBillingClientReady; the listeners then run outside
     * the lock.
     */
    private static List<BillingClientStateListener> takePendingConnectionListeners() {
        synchronized (pendingConnectionListeners) {
            List<BillingClientStateListener> listeners = new ArrayList<>(pendingConnectionListeners);
            pendingConnectionListeners.clear();
            return listeners;
        }
    }

    /**
     * Two independent async queries. The results and failures of each type arrive separately and
     * in no set order.
     */
    private void queryPurchasedProducts() {
        queryPurchasedProductsByType(BillingClient.ProductType.INAPP);
        queryPurchasedProductsByType(BillingClient.ProductType.SUBS);
    }

    private void queryPurchasedProductsByType(final String productType) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                int count = dispatchPurchasedProducts(purchases, false, productType);
                Log.d(TAG, "queryPurchasedProducts(" + productType + ") dispatchCount=" + count);
            } else {
                NativeHelper.handlerPaymentFail("queryPurchases(" + productType + ") failed: " + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Returns how many success events were sent. Example: purchases [pending A, purchased with
     * products [B, C]] give one event for B and return 1 with firstOnly, or events for B and C and
     * return 2 without it. A purchased entry with no product ids is still sent, with an empty id.
     */
    private int dispatchPurchasedProducts(List<Purchase> purchases, boolean firstOnly, String productType) {
        int dispatched = 0;
        if (purchases == null || purchases.isEmpty()) {
            return 0;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            List<String> products = purchase.getProducts();
            if (products == null || products.isEmpty()) {
                dispatchGooglePurchaseSuccess("", purchase.getPurchaseToken(), productType);
                dispatched++;
                if (firstOnly) return dispatched;
                continue;
            }
            for (String productId : products) {
                dispatchGooglePurchaseSuccess(productId, purchase.getPurchaseToken(), productType);
                dispatched++;
                if (firstOnly) return dispatched;
            }
        }
        return dispatched;
    }

    /**
     * Null id and token become empty strings, and a null type counts as inapp. Subscription extras
     * from the last launch attach only to the first subscription success after it, because they
     * are cleared here. Example: a query that returns two subscriptions after a launch gives
     * extras to the first event only. One-time events neither carry nor clear them.
     */
    private void dispatchGooglePurchaseSuccess(String productId, String purchaseToken, String productType) {
        String safeProductId = productId == null ? "" : productId;
        String safePurchaseToken = purchaseToken == null ? "" : purchaseToken;
        String safeProductType = productType == null ? BillingClient.ProductType.INAPP : productType;
        JSONObject extra = null;
        if (BillingClient.ProductType.SUBS.equals(safeProductType) && !lastLaunchBasePlanId.isEmpty()) {
            JSONObject extras = new JSONObject();
            try {
                extras.put("basePlanId", lastLaunchBasePlanId);
                extras.put("offerId", lastLaunchOfferId);
                extras.put("oldPurchaseToken", lastLaunchOldPurchaseToken);
                extra = extras;
            } catch (Exception e) {
                Log.e(TAG, "build purchase extras error", e);
            }
            lastLaunchBasePlanId = "";
            lastLaunchOfferId = "";
            lastLaunchOldPurchaseToken = "";
        }
        NativeHelper.handlerPaymentSuccess(
                "google",
                appContext.getPackageName(),
                safeProductId,
                safePurchaseToken,
                safeProductType,
                extra
        );
    }

    /**
     * START is sent before connecting, so the script receives it even when the connection fails
     * and FAIL follows. On success the restored products are sent before DONE.
     */
    private void restoreSubscriptions() {
        NativeHelper.handlerPaymentOtherResult("google", PAYMENT_STATUS_RESTORE_START, "");
        ensureBillingClientReady(new Runnable() {
            @Override
            public void run() {
                querySubscriptionsForRestore();
            }
        }, new OnBillingUnavailableListener() {
            @Override
            public void onUnavailable(String msg) {
                NativeHelper.handlerPaymentOtherResult("google", PAYMENT_STATUS_RESTORE_FAIL, msg);
            }
        });
    }

    /**
     * Only subscriptions are restored; one-time products are not queried here.
     */
    private void querySubscriptionsForRestore() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                NativeHelper.handlerPaymentOtherResult(
                        "google",
                        PAYMENT_STATUS_RESTORE_FAIL,
                        "queryPurchases(subs) failed: " + billingResult.getDebugMessage()
                );
                return;
            }
            dispatchRestoredSubscriptions(purchases);
            NativeHelper.handlerPaymentOtherResult("google", PAYMENT_STATUS_RESTORE_DONE, "");
        });
    }

    /**
     * A null list sends no restore events, and the caller still sends DONE. Unlike
     * dispatchPurchasedProducts, every product of every PURCHASED purchase is sent, and no
     * lastLaunch extras are attached or cleared.
     */
    private void dispatchRestoredSubscriptions(List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        String packageName = appContext.getPackageName();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            List<String> products = purchase.getProducts();
            if (products == null || products.isEmpty()) {
                dispatchRestoredSubscription("", purchase.getPurchaseToken(), packageName);
                continue;
            }
            for (String productId : products) {
                dispatchRestoredSubscription(productId, purchase.getPurchaseToken(), packageName);
            }
        }
    }

    /**
     * Builds one restore event as JSON with productId, purchaseToken, packageName and productType
     * fixed to subs; nulls are sent as empty strings. A JSON error only logs and drops that event.
     */
    private void dispatchRestoredSubscription(String productId, String purchaseToken, String packageName) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("productId", productId == null ? "" : productId);
            payload.put("purchaseToken", purchaseToken == null ? "" : purchaseToken);
            payload.put("packageName", packageName == null ? "" : packageName);
            payload.put("productType", BillingClient.ProductType.SUBS);
            NativeHelper.handlerPaymentOtherResult(
                    "google",
                    PAYMENT_STATUS_PURCHASE_RESTORED,
                    payload.toString()
            );
        } catch (Exception e) {
            Log.e(TAG, "build restore event error", e);
        }
    }

    /**
     * Connects first. If the connection fails, handlerPaymentFail is called and the purchase is
     * not attempted.
     */
    private void startBillingFlow(Activity activity, String productId, String productType,
                                  String basePlanId, String transactionId, String accountId,
                                  String oldPurchaseToken, String replacementMode,
                                  List<String> replacementCandidates) {
        ensureBillingClientReady(new Runnable() {
            @Override
            public void run() {
                queryAndLaunchBilling(activity, productId, productType, basePlanId, transactionId, accountId,
                        oldPurchaseToken, replacementMode, replacementCandidates);
            }
        });
    }

    /**
     * Sets lastLaunchProductType before the async query, so the purchase listener tags results
     * with this request's type even if the query later fails. Only productId is queried, and the
     * first returned details are used for the launch.
     */
    private void queryAndLaunchBilling(Activity activity, String productId, String productType,
                                       String basePlanId, String transactionId, String accountId,
                                       String oldPurchaseToken, String replacementMode,
                                       List<String> replacementCandidates) {
        lastLaunchProductType = productType;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build());

        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClient.queryProductDetailsAsync(queryParams, (billingResult, queryResult) -> {
            List<ProductDetails> list = queryResult.getProductDetailsList();
            // A non-OK result, a null list and an empty list (for example an unknown product id)
            // all report the same failure message.
            if (billingResult.getResponseCode() != BillingResponseCode.OK || list == null || list.isEmpty()) {
                NativeHelper.handlerPaymentFail("queryProductDetails failed: " + billingResult.getDebugMessage());
                return;
            }
            ProductDetails details = list.get(0);

            // A subscription needs an offer token for the requested base plan. When none matches,
            // every offer is logged so the basePlanId can be compared against them.
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                ProductDetails.SubscriptionOfferDetails offer = findSubscriptionOfferDetails(details, basePlanId);
                if (offer == null) {
                    logSubscriptionOffers(details);
                    NativeHelper.handlerPaymentFail("subscription offer not found, productId="
                            + productId + " basePlanId=" + basePlanId);
                    return;
                }
                // Three cases. An old token is used as given. With no token but a mode, the token
                // is looked up among owned subscriptions, and the launch waits for that query.
                // With neither, the purchase is a plain new subscription. One-time products never
                // carry replacement settings.
                if (oldPurchaseToken == null || oldPurchaseToken.isEmpty()) {
                    if (replacementMode != null && !replacementMode.isEmpty()) {
                        // A null resolved token launches without replacement;
                        // launchBillingFlowInternal then ignores the mode.
                        resolveOldPurchaseTokenForReplacement(productId, replacementCandidates, resolvedToken -> {
                            launchBillingFlowInternal(activity, details, offer, productType, transactionId, accountId,
                                    resolvedToken, replacementMode);
                        });
                        return;
                    }
                    launchBillingFlowInternal(activity, details, offer, productType, transactionId, accountId,
                            null, null);
                    return;
                }
                launchBillingFlowInternal(activity, details, offer, productType, transactionId, accountId,
                        oldPurchaseToken, replacementMode);
            } else {
                launchBillingFlowInternal(activity, details, null, productType, transactionId, accountId, null, null);
            }
        });
    }

    /**
     * Receives the old purchase token, or null when none was found.
     */
    private interface ReplacementTokenCallback {
        void onResolved(String oldPurchaseToken);
    }

    /**
     * Keeps the order of the script's replacementCandidates array while skipping empty strings,
     * the target itself and repeats. Example: ["a","b","a","","t"] with target "t" gives
     * ["a","b"]. A missing array gives an empty list.
     */
    private List<String> parseReplacementCandidates(JSONObject obj, String targetProductId) {
        List<String> list = new ArrayList<>();
        JSONArray arr = obj.optJSONArray("replacementCandidates");
        if (arr == null) {
            return list;
        }
        for (int i = 0; i < arr.length(); i++) {
            String productId = arr.optString(i, "");
            if (productId.isEmpty() || productId.equals(targetProductId) || list.contains(productId)) {
                continue;
            }
            list.add(productId);
        }
        return list;
    }

    /**
     * Takes the first PURCHASED subscription, in the order the query returns them, whose products
     * include any candidate; within each purchase the candidates are checked in list order. A
     * failed query, a null list, an empty candidate list or no match all give null, and the
     * callback runs in every case.
     */
    private void resolveOldPurchaseTokenForReplacement(String targetProductId,
                                                       List<String> candidates,
                                                       ReplacementTokenCallback callback) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            String resolvedToken = null;
            String resolvedFrom = null;
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    List<String> products = purchase.getProducts();
                    if (products == null || products.isEmpty()) {
                        continue;
                    }
                    for (String candidate : candidates) {
                        // This check repeats the filter in parseReplacementCandidates, so the
                        // target's own purchase is never chosen as the one to replace.
                        if (candidate.equals(targetProductId)) {
                            continue;
                        }
                        if (products.contains(candidate)) {
                            resolvedToken = purchase.getPurchaseToken();
                            resolvedFrom = candidate;
                            break;
                        }
                    }
                    if (resolvedToken != null) {
                        break;
                    }
                }
            }
            if (resolvedToken != null) {
                Log.i(TAG, "replacement old token resolved within subscription group: target="
                        + targetProductId + " resolvedFrom=" + resolvedFrom);
            }
            callback.onResolved(resolvedToken);
        });
    }

    /**
     * Builds the launch request for one product, adding the offer token only for subscriptions.
     * Replacement params are added only for a non-empty old token, so a mode without a token has
     * no effect. A non-OK launch is reported here; a launch that opens reports later through the
     * purchase listener.
     */
    private void launchBillingFlowInternal(Activity activity, ProductDetails details,
                                           ProductDetails.SubscriptionOfferDetails offer,
                                           String productType, String transactionId, String accountId,
                                           String oldPurchaseToken, String replacementMode) {
        BillingFlowParams.ProductDetailsParams.Builder pdpBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details);
        if (offer != null) {
            pdpBuilder.setOfferToken(offer.getOfferToken());
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(pdpBuilder.build());

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        boolean replacementEnabled = oldPurchaseToken != null && !oldPurchaseToken.isEmpty();
        if (replacementEnabled) {
            builder.setSubscriptionUpdateParams(
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchaseToken)
                            .setSubscriptionReplacementMode(parseReplacementMode(replacementMode))
                            .build()
            );
            Log.i(TAG, "subscription replacement: oldToken=" + oldPurchaseToken + " mode=" + replacementMode);
        }

        // Written just before launch for dispatchGooglePurchaseSuccess. A one-time launch sets
        // basePlanId to empty, so no extras attach to its result.
        lastLaunchBasePlanId = offer != null ? safeStr(offer.getBasePlanId()) : "";
        lastLaunchOfferId = offer != null ? safeStr(offer.getOfferId()) : "";
        lastLaunchOldPurchaseToken = replacementEnabled ? oldPurchaseToken : "";

        // Prefer backend userId as obfuscatedAccountId.
        String obfuscatedAccountId = buildObfuscatedAccountIdFromUserId(accountId);
        // Store game orderId separately in obfuscatedProfileId.
        String obfuscatedProfileId = buildObfuscatedProfileIdFromOrderId(transactionId);
        // With no usable accountId, the order id fills both the account id and the profile id.
        // Example: accountId "" and orderId " A1 " both become "A1". With neither value, the
        // request carries no ids.
        if (obfuscatedAccountId == null && obfuscatedProfileId != null) {
            Log.w(TAG, "accountId missing, fallback to orderId for obfuscatedAccountId");
            obfuscatedAccountId = obfuscatedProfileId;
        }

        if (obfuscatedAccountId != null) {
            builder.setObfuscatedAccountId(obfuscatedAccountId);
            Log.d(TAG, "launchBillingFlow with obfuscatedAccountId(userId)=" + obfuscatedAccountId);
        }
        if (obfuscatedProfileId != null) {
            builder.setObfuscatedProfileId(obfuscatedProfileId);
            Log.d(TAG, "launchBillingFlow with obfuscatedProfileId(orderId)=" + obfuscatedProfileId);
        }

        BillingFlowParams billingParams = builder.build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingParams);
        if (billingResult.getResponseCode() != BillingResponseCode.OK) {
            NativeHelper.handlerPaymentFail("launchBillingFlow failed: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Maps the script's mode names onto billing library constants, accepting two spellings each
     * for the prorated-price and no-proration modes. Null, "DEFERRED" and any unknown name,
     * including a misspelled one, all give DEFERRED.
     */
    private int parseReplacementMode(String mode) {
        if (mode == null) {
            return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
        }
        switch (mode) {
            case "WITH_TIME_PRORATION":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION;
            case "CHARGE_FULL_PRICE":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE;
            case "CHARGE_PRORATED_PRICE":
            case "IMMEDIATE_AND_CHARGE_PRORATED_PRICE":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE;
            case "WITHOUT_PRORATION":
            case "IMMEDIATE_WITHOUT_PRORATION":
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION;
            case "DEFERRED":
            default:
                return BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED;
        }
    }

    /**
     * Turns null into an empty string, so the lastLaunch fields are never null.
     */
    private String safeStr(String s) {
        return s == null ? "" : s;
    }

    /**
     * Logs each offer's base plan and offer ids, so a requested basePlanId can be checked against
     * what the store returns.
     */
    private void logSubscriptionOffers(ProductDetails details) {
        if (details.getSubscriptionOfferDetails() == null) {
            Log.e(TAG, "subscription offers is null, productId=" + details.getProductId());
            return;
        }
        for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
            Log.e(TAG, "subscription offer: productId=" + details.getProductId()
                    + " basePlanId=" + offer.getBasePlanId()
                    + " offerId=" + offer.getOfferId());
        }
    }

    /**
     * Receives the product details list, or null when the query fails.
     */
    private interface ProductDetailsCallback {
        void onResult(List<ProductDetails> details);
    }

    /**
     * One query covers all ids of one type. A failure is logged and null is passed on; on success
     * the returned list goes to the callback as it is.
     */
    private void queryProductDetails(List<String> productIds, String productType,
                                     ProductDetailsCallback callback) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();
        billingClient.queryProductDetailsAsync(queryParams, (billingResult, queryResult) -> {
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                Log.e(TAG, "queryProductDetails(" + productType + ") failed: " + billingResult.getDebugMessage());
                callback.onResult(null);
                return;
            }
            callback.onResult(queryResult.getProductDetailsList());
        });
    }

    // ---------------------------------------------------------------------------
    // Script entry: google.queryProduct
    // ---------------------------------------------------------------------------

    private void queryProductDetailsForScript(String paramsJson) {
        // Expects {"inapp":[ids], "subs":[{"id":..,"basePlanId":..}]}, reading empty or null input
        // as {}. Empty ids, and subs items that lack either field, are dropped. Parse errors, and
        // requests with nothing valid, return without any reply to the script.
        final List<String> inappIds = new ArrayList<>();
        final List<JSONObject> subsList = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(paramsJson == null || paramsJson.isEmpty() ? "{}" : paramsJson);
            JSONArray inappArr = obj.optJSONArray("inapp");
            if (inappArr != null) {
                for (int i = 0; i < inappArr.length(); i++) {
                    String id = inappArr.optString(i, "");
                    if (!id.isEmpty()) inappIds.add(id);
                }
            }
            JSONArray subsArr = obj.optJSONArray("subs");
            if (subsArr != null) {
                for (int i = 0; i < subsArr.length(); i++) {
                    JSONObject item = subsArr.optJSONObject(i);
                    if (item == null) continue;
                    String id = item.optString("id", "");
                    String basePlanId = item.optString("basePlanId", "");
                    if (!id.isEmpty() && !basePlanId.isEmpty()) {
                        subsList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "queryProductDetailsForScript parse error", e);
            return;
        }

        if (inappIds.isEmpty() && subsList.isEmpty()) {
            return;
        }

        // A connection failure here goes to handlerPaymentFail.
        ensureBillingClientReady(new Runnable() {
            @Override
            public void run() {
                final JSONArray resultList = new JSONArray();
                // pending counts the queries still running. It sits in a one-element array so the
                // callbacks can change it, and whichever callback brings it to zero sends the
                // list, once. With both types requested it goes 1, 2, then 1 and 0 as the replies
                // arrive.
                final int[] pending = {0};

                if (!inappIds.isEmpty()) {
                    pending[0]++;
                    queryProductDetails(inappIds, BillingClient.ProductType.INAPP, new ProductDetailsCallback() {
                        @Override
                        public void onResult(List<ProductDetails> details) {
                            // A failed query leaves details null and adds nothing, but still
                            // counts down, so the other type's prices are still sent. Products
                            // without one-time offer details are skipped.
                            if (details != null) {
                                for (ProductDetails pd : details) {
                                    ProductDetails.OneTimePurchaseOfferDetails otp =
                                            pd.getOneTimePurchaseOfferDetails();
                                    if (otp == null) continue;
                                    resultList.put(buildProductPriceJson(
                                            pd.getProductId(),
                                            otp.getFormattedPrice(),
                                            microsToPrice(otp.getPriceAmountMicros()),
                                            otp.getPriceCurrencyCode(),
                                            "",
                                            ""
                                    ));
                                }
                            }
                            pending[0]--;
                            if (pending[0] == 0) {
                                dispatchProductListResult(resultList);
                            }
                        }
                    });
                }

                if (!subsList.isEmpty()) {
                    // Duplicate ids are queried once, yet every requested pair gets its own entry.
                    // Example: {"id":"vip","basePlanId":"m"} and {"id":"vip","basePlanId":"y"}
                    // query vip once and produce entries "vip:m" and "vip:y".
                    List<String> subProductIds = new ArrayList<>();
                    for (JSONObject item : subsList) {
                        String id = item.optString("id", "");
                        if (!subProductIds.contains(id)) {
                            subProductIds.add(id);
                        }
                    }
                    pending[0]++;
                    queryProductDetails(subProductIds, BillingClient.ProductType.SUBS, new ProductDetailsCallback() {
                        @Override
                        public void onResult(List<ProductDetails> details) {
                            if (details != null) {
                                for (JSONObject reqItem : subsList) {
                                    String productId = reqItem.optString("id", "");
                                    String basePlanId = reqItem.optString("basePlanId", "");
                                    // A pair whose product is not returned is skipped silently;
                                    // one whose base plan is missing is skipped with a log line.
                                    ProductDetails pd = findProductDetailsById(details, productId);
                                    if (pd == null) continue;
                                    ProductDetails.SubscriptionOfferDetails offer =
                                            findSubscriptionOfferDetails(pd, basePlanId);
                                    if (offer == null) {
                                        Log.e(TAG, "subscription offer not found, productId=" + productId
                                                + " basePlanId=" + basePlanId);
                                        continue;
                                    }
                                    // Defaults used when an offer has no pricing phases: empty
                                    // strings and a price of "0.0".
                                    String formattedPrice = "";
                                    String priceAmountMicros = microsToPrice(0L);
                                    String currencyCode = "";
                                    String subscriptionPeriod = "";
                                    String introPrice = "";
                                    ProductDetails.PricingPhases phases = offer.getPricingPhases();
                                    List<ProductDetails.PricingPhase> phaseList = phases.getPricingPhaseList();
                                    if (phaseList != null && !phaseList.isEmpty()) {
                                        // The last phase holds the recurring price; an earlier one is the intro offer.
                                        ProductDetails.PricingPhase lastPhase = phaseList.get(phaseList.size() - 1);
                                        subscriptionPeriod = lastPhase.getBillingPeriod() == null
                                                ? "" : lastPhase.getBillingPeriod();
                                        formattedPrice = lastPhase.getFormattedPrice() == null
                                                ? "" : lastPhase.getFormattedPrice();
                                        currencyCode = lastPhase.getPriceCurrencyCode() == null
                                                ? "" : lastPhase.getPriceCurrencyCode();
                                        priceAmountMicros = microsToPrice(lastPhase.getPriceAmountMicros());
                                        // With two or more phases, the first one supplies the
                                        // intro price. Example: phases [free trial, monthly at
                                        // 4.99] give introPrice from the trial's formatted price,
                                        // price "4.99", and subscriptionPeriod from the monthly
                                        // billing period.
                                        if (phaseList.size() > 1) {
                                            ProductDetails.PricingPhase firstPhase = phaseList.get(0);
                                            introPrice = firstPhase.getFormattedPrice() == null
                                                    ? "" : firstPhase.getFormattedPrice();
                                        }
                                    }
                                    // Subscription entries are keyed "productId:basePlanId", so
                                    // several base plans of one product stay apart; one-time
                                    // entries use the bare product id.
                                    resultList.put(buildProductPriceJson(
                                            productId + ":" + basePlanId,
                                            formattedPrice,
                                            priceAmountMicros,
                                            currencyCode,
                                            subscriptionPeriod,
                                            introPrice
                                    ));
                                }
                            }
                            pending[0]--;
                            if (pending[0] == 0) {
                                dispatchProductListResult(resultList);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the first offer, in list order, whose base plan id equals basePlanId, which must not
     * be null. A null offers list or no match gives null.
     */
    private ProductDetails.SubscriptionOfferDetails findSubscriptionOfferDetails(
            ProductDetails details, String basePlanId) {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null) return null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (basePlanId.equals(offer.getBasePlanId())) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose id equals productId, which must not be null; a null list or no
     * match gives null.
     */
    private ProductDetails findProductDetailsById(List<ProductDetails> details, String productId) {
        if (details == null) return null;
        for (ProductDetails d : details) {
            if (productId.equals(d.getProductId())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Every key is always present in the output, with nulls written as empty strings, so the
     * script can read each field without checks.
     */
    private JSONObject buildProductPriceJson(String productId, String formattedPrice,
                                             String price, String currencyCode,
                                             String subscriptionPeriod, String introPrice) {
        JSONObject item = new JSONObject();
        try {
            item.put("productId", productId == null ? "" : productId);
            item.put("price", price == null ? "" : price);
            item.put("formattedPrice", formattedPrice == null ? "" : formattedPrice);
            item.put("currencyCode", currencyCode == null ? "" : currencyCode);
            item.put("subscriptionPeriod", subscriptionPeriod == null ? "" : subscriptionPeriod);
            item.put("introPrice", introPrice == null ? "" : introPrice);
        } catch (Exception e) {
            Log.e(TAG, "buildProductPriceJson error", e);
        }
        return item;
    }

    /**
     * Converts micro-units to a decimal string by dividing by one million. Example: 4990000 gives
     * "4.99", 1000000 gives "1.0" and 0 gives "0.0".
     */
    private String microsToPrice(long micros) {
        return String.valueOf(micros / 1000000.0);
    }

    /**
     * Sends the whole price list as one JSON array string with status 1, through the same channel
     * as the restore events.
     */
    private void dispatchProductListResult(JSONArray data) {
        NativeHelper.handlerPaymentOtherResult(
                "google",
                1,
                data.toString()
        );
    }

    // ---------------------------------------------------------------------------
    // Script entry: google.manageSubscription
    // ---------------------------------------------------------------------------

    private void openSubscriptionManagement() {
        // Without an activity this only writes a log entry; nothing is reported to the script.
        Activity activity = SDKWrapper.shared().getActivity();
        if (activity == null) {
            Log.e(TAG, "openSubscriptionManagement: activity is null");
            return;
        }
        try {
            try {
                // Tries the Play app's subscriptions screen first. If no app handles that URI, it
                // opens the subscriptions web page instead. Any other failure, including a failure
                // of the fallback, is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("play://subscriptions"));
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                Log.w(TAG, "play://subscriptions unresolvable, fallback to web page");
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions")));
            }
        } catch (Exception e) {
            Log.e(TAG, "openSubscriptionManagement failed", e);
        }
    }

    /**
     * Build obfuscatedProfileId from game orderId, truncated to 64 chars.
     */
    private String buildObfuscatedProfileIdFromOrderId(String orderId) {
        // Null, empty or blank input gives null, which launchBillingFlowInternal treats as no
        // profile id. Otherwise the value is trimmed and cut to its first 64 characters; for
        // example, a 70-character order id keeps its first 64.
        if (orderId == null) {
            return null;
        }
        String trimmed = orderId.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.length() > OBFUSCATED_PROFILE_ID_MAX_LEN) {
            Log.w(TAG, "orderId length " + trimmed.length() + " exceeds 64, truncated for obfuscatedProfileId");
            trimmed = trimmed.substring(0, OBFUSCATED_PROFILE_ID_MAX_LEN);
        }
        return trimmed;
    }

    /**
     * Build obfuscatedAccountId from backend userId, truncated to 64 chars.
     */
    private String buildObfuscatedAccountIdFromUserId(String userId) {
        // Same rules for the account id. Null or blank gives null, which lets the order id stand
        // in for it; longer ids keep their first 64 characters.
        if (userId == null) {
            return null;
        }
        String trimmed = userId.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.length() > OBFUSCATED_ACCOUNT_ID_MAX_LEN) {
            Log.w(TAG, "userId length " + trimmed.length() + " exceeds 64, truncated for obfuscatedAccountId");
            trimmed = trimmed.substring(0, OBFUSCATED_ACCOUNT_ID_MAX_LEN);
        }
        return trimmed;
    }

}
