/*
 * Connects a web page, through JSBridge, to Google Play Billing for one-time in-app products, and
 * reports each outcome by calling a JavaScript function whose name the page passes in. The page
 * loads prices with getProductDetails, which also fills the cache that buyProduct reads, so a
 * purchase can only start for a product already loaded. buyProduct stores the page's callback
 * names, and onPurchasesUpdated later reads them to report the result and then clears them.
 * consumeProduct and restoreProducts work on purchases the store already holds. Each billing call
 * runs through startConnectionWithCallback, which reconnects first when the isconnected flag is
 * false.
 */
package com.zalvadex.Goalify.system;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.bridges.JSBridge;
import com.zalvadex.Goalify.helpers.H;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class Purchases implements PurchasesUpdatedListener {
    /**
     * Holds the product id and the JavaScript success and error function names for the purchase
     * flow in progress; only one is kept at a time.
     */
    private static class PurchaseFlowData {
        String productid, successcb, errorcb;

        PurchaseFlowData(final String productid, final String successcb, final String errorcb) {
            this.productid = productid;
            this.successcb = successcb;
            this.errorcb = errorcb;
        }
    }

    /**
     * When true, a pending purchase returns before the stored callbacks are cleared, so the page
     * gets no error; as set, a pending purchase is reported as PURCHASE_PENDING.
     */
    private static final boolean SUSPEND_ON_PENDING = false;

    /**
     * Numeric codes passed as the single argument to the page's error function, so the page can
     * tell the failure kinds apart.
     */
    private static final int BILLING_UNAVAILABE = 1;
    private static final int GENERAL_ERROR = 2;
    private static final int PURCHASE_CANCELED = 3;
    private static final int INVALID_PRODUCT = 4;
    private static final int SHOP_BUSY = 5;
    private static final int PURCHASE_PENDING = 6;

    /**
     * Stays null when no activity existed at construction; startConnectionWithCallback then runs
     * the error callback instead of any billing call.
     */
    private BillingClient billingClient;
    /**
     * Set by buyProduct just before the billing flow is launched, and reset to null once a result
     * has been reported.
     */
    private PurchaseFlowData purchaseCallbacks = null;
    /**
     * Keyed by store product id; getProductDetails clears and refills it, and buyProduct needs an
     * entry for the chosen product.
     */
    private final HashMap<String, ProductDetails> productDetails = new HashMap<>();
    /**
     * isavailable says whether billing can be used on this device, and isconnected whether the
     * service connection is currently up; both start false until setup reports back.
     */
    private boolean isconnected = false, isavailable = false;

    public Purchases() {
        final var activity = MainActivity.getActivity();
        // Without an activity no client is built, so both flags stay false and every public call
        // reports billing as unavailable.
        if (activity == null){
            return;
        }

        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                // OK marks billing usable and connected. Unsupported or unavailable marks it
                // unusable for good. Any other code keeps it usable but disconnected, so later
                // calls retry the connection.
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK: {
                        isconnected = true;
                        isavailable = true;
                        break;
                    }
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: {
                        isavailable = false;
                        break;
                    }
                    default: {
                        isavailable = true;
                        isconnected = false;
                        break;
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isconnected = false;
            }
        });
    }

    /**
     * Returns false until the first setup result arrives, so calls made before that are refused
     * too.
     */
    public boolean isAvailable() {
        return isavailable;
    }

    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> list) {
        // Results that arrive while no buyProduct flow is stored are ignored.
        if (purchaseCallbacks == null) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
            // Only the first purchase in the list is looked at, and only its first product id goes
            // to the page.
            final var purchase = list.get(0);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                JSBridge.executeFunction(purchaseCallbacks.successcb, purchase.getProducts().get(0), purchase.getPurchaseToken());
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                if (SUSPEND_ON_PENDING) {
                    return;
                }
                JSBridge.executeFunction(purchaseCallbacks.errorcb, PURCHASE_PENDING);
            }
            else {
                JSBridge.executeFunction(purchaseCallbacks.errorcb, GENERAL_ERROR);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The store refused because the product is already owned and not consumed yet. The
            // existing purchase is looked up and reported like a new one, so the page can still
            // deliver and then consume it.
            getUnconsumedPurchase(purchaseCallbacks.productid, unconsumedPurchase -> {
                if (purchaseCallbacks == null) {
                    return;
                }
                if (unconsumedPurchase == null) {
                    JSBridge.executeFunction(purchaseCallbacks.errorcb, GENERAL_ERROR);
                }
                else if (unconsumedPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    JSBridge.executeFunction(purchaseCallbacks.successcb, unconsumedPurchase.getProducts().get(0), unconsumedPurchase.getPurchaseToken());
                }
                else if (unconsumedPurchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    if (SUSPEND_ON_PENDING) {
                        return;
                    }
                    JSBridge.executeFunction(purchaseCallbacks.errorcb, PURCHASE_PENDING);
                }
                else {
                    JSBridge.executeFunction(purchaseCallbacks.errorcb, GENERAL_ERROR);
                }
                // Release the stored callbacks
                purchaseCallbacks = null;
            });
            // Returns here so the callbacks are cleared inside the lookup's callback, after
            // reporting. Clearing them now would make that callback find null and report nothing.
            return;
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            JSBridge.executeFunction(purchaseCallbacks.errorcb, PURCHASE_CANCELED);
        }
        else {
            JSBridge.executeFunction(purchaseCallbacks.errorcb, GENERAL_ERROR);
        }

        // Release the stored callbacks
        purchaseCallbacks = null;
    }

    public void buyProduct(final String productid, final String successcb, final String errorcb) {
        // Each early failure is reported straight to the page's error function with its own code,
        // and no callbacks are stored.
        if (!isAvailable()) {
            JSBridge.executeFunction(errorcb, BILLING_UNAVAILABE);
            return;
        }
        if (!productDetails.containsKey(productid)) {
            JSBridge.executeFunction(errorcb, INVALID_PRODUCT);
            return;
        }
        final var details = productDetails.get(productid);

        // Null when errorcb is empty, and then a connection failure reaches the page through no
        // callback.
        final var errorcallback = getErrorCallback(errorcb, GENERAL_ERROR);

        startConnectionWithCallback(() -> {
            // Stored only once the connection is ready, so a failed connection leaves no stale
            // flow behind. A second buy overwrites the first one's callbacks.
            purchaseCallbacks = new PurchaseFlowData(productid, successcb, errorcb);
            final List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build());
            final var billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            //launch billing asynchronously
            final var activity = MainActivity.getActivity();
            if (activity != null){
                // launchBillingFlow is called on the UI thread, since it opens the store's
                // purchase screen over the activity. The result arrives later in
                // onPurchasesUpdated.
                activity.runOnUiThread(() -> {
                    try{
                        billingClient.launchBillingFlow(activity, billingFlowParams);
                    }
                    catch (Exception e) {
                        // The flow never started, so the stored callbacks are dropped before the
                        // error is reported.
                        purchaseCallbacks = null;
                        JSBridge.executeFunction(errorcb, GENERAL_ERROR);
                    }
                });
            }
            else {
                JSBridge.executeFunction(errorcb, GENERAL_ERROR);
            }
        }, errorcallback);
    }

    /**
     * Gives the page no result, so it cannot tell whether a consume succeeded.
     */
    public void consumeProduct(final String productid, final String purchasetoken /* may be empty for unconsumed purchases */) {
        if (!isAvailable()) {
            return;
        }

        startConnectionWithCallback(() -> {
            // With no token, the first unconsumed purchase whose product id matches, ignoring
            // case, is consumed instead. Nothing happens if none is found.
            if (!H.allStringsFilled(purchasetoken)) {
                // Need to get the purchase token from unconsumed purchases
                getUnconsumedPurchase(productid, (Purchase purchase) -> {
                    if (purchase != null) {
                        final var token = purchase.getPurchaseToken();
                        final var consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(token)
                                .build();

                        // The consume result is ignored.
                        ConsumeResponseListener listener = (billingResult1, purchaseToken) -> {
                        };
                        billingClient.consumeAsync(consumeParams, listener);
                    }
                });
            } else {
                final var consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchasetoken)
                        .build();

                ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
                };
                billingClient.consumeAsync(consumeParams, listener);
            }
        }, null);
    }

    /**
     * On success the page's function receives one formatted price per requested id, in the same
     * order. On failure errorcb is called with no arguments.
     */
    public void getProductDetails(final String[] products, final String successcb, final String errorcb) {
        if (!isAvailable()) {
            JSBridge.executeFunction(errorcb);
            return;
        }

        startConnectionWithCallback(() -> {
            try{
                final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                // Every id is queried as a one-time in-app product, not a subscription.
                for (final var product : products) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(product)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    );
                }
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                //evaluate the product details asynchronously
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        JSBridge.executeFunction(errorcb);
                        return;
                    }
                    // The cache is cleared only after a successful response, so a failed query
                    // keeps the earlier details.
                    productDetails.clear();
                    String[] result = new String[products.length];
                    // Ids the store did not return keep an empty string. Example: for ["a","b"]
                    // where only "b" comes back priced "$1", the page receives "" and "$1".
                    Arrays.fill(result, "");

                    for (final var details : productDetailsList) {
                        final var formattedprice = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        final var productid = details.getProductId();
                        productDetails.put(productid, details);
                        // The store's list may come in any order, so each result is placed at the
                        // index of its id in the request.
                        int i = Arrays.asList(products).indexOf(productid);
                        if (i >= 0) {
                            result[i] = formattedprice;
                        }
                    }
                    JSBridge.executeFunction(successcb, (Object[])result);
                });
            }
            catch (Exception e) {
                JSBridge.executeFunction(errorcb);
            }
        }, getErrorCallback(errorcb));
    }

    public void restoreProducts(String successcb, String errorcb) {
        if(!isAvailable()){
            JSBridge.executeFunction(errorcb);
            return;
        }

        JSBridge.executeFunction(errorcb);

        startConnectionWithCallback(() -> {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult, list) -> {
                        // Two parallel arrays: entry i of each belongs to the same purchase, the
                        // product id and its purchase token.
                        JSONArray productIdArray = new JSONArray();
                        JSONArray purchaseDataArray = new JSONArray();
                        for (Purchase p : list) {
                            // Pending and other non-purchased entries are left out, so only
                            // completed purchases are restored.
                            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            productIdArray.put(p.getProducts().get(0));
                            purchaseDataArray.put(p.getPurchaseToken());
                        }
                        JSBridge.executeFunction(successcb, productIdArray, purchaseDataArray);
                    });
        }, getErrorCallback(errorcb));
    }

    /**
     * Builds a Runnable that calls the named JavaScript function with the given arguments captured
     * now. It returns null for an empty name, and callers treat null as having nothing to report.
     */
    private Runnable getErrorCallback(final String name, final Object... args) {
        if (!H.allStringsFilled(name)) {
            return null;
        }
        return () -> JSBridge.executeFunction(name, args);
    }

    /**
     * Calls back exactly once: with the first owned in-app purchase whose first product id
     * matches, ignoring case, or with null when the query fails or nothing matches.
     */
    private void getUnconsumedPurchase(final String productid, Consumer<Purchase> callback) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (final var p : list) {
                            if (p.getProducts().get(0).equalsIgnoreCase(productid)) {
                                callback.accept(p);
                                return;
                            }
                        }
                    }
                    callback.accept(null);
                });
    }

    /**
     * Runs callback once a connection exists and errorcallback otherwise; either may be null. When
     * already connected, callback runs right away on the caller's thread. Otherwise it runs after
     * a new setup succeeds.
     */
    private void startConnectionWithCallback(final Runnable callback, final Runnable errorcallback) {

        try{
            // No client was built at construction, so there is nothing to connect.
            if(billingClient == null){
                if (errorcallback != null) {
                    errorcallback.run();
                }
            }
            else if (isconnected) {
                if (callback != null) {
                    // An exception thrown by callback here is caught below and turns into
                    // errorcallback, so both may run for one call.
                    callback.run();
                }
            }
            else {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                        try {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                isconnected = true;
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                            else {
                                // A failed setup clears the flag, so the next call tries to
                                // connect again.
                                isconnected = false;
                                if (errorcallback != null) {
                                    errorcallback.run();
                                }
                            }
                        }
                        catch (Exception ignored) {
                            if (errorcallback != null) {
                                errorcallback.run();
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only clears the flag; a call already waiting here for setup gets no
                        // callback from a disconnect.
                        isconnected = false;
                    }
                });
            }
        }
        catch (Exception ignored) {
            if (errorcallback != null) {
                errorcallback.run();
            }
        }
    }
}
