/*
 * Connects Google Play subscription billing to JavaScript. Every public call takes the names of JS
 * success and error functions and answers through JSBridge.executeFunction, using billing response
 * codes as error values. The constructor builds the billing client and starts its connection; the
 * setup result sets the availability flag that every call checks first. getProductDetails must
 * succeed before buyProduct or switchPlan, because it fills availableProducts with each plan's
 * product details and offer token. A launched purchase stores its callback names in
 * pendingPurchase, and onPurchasesUpdated reports the outcome through them.
 */
package com.zalvadex.Goalify.system;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.common.internal.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalvadex.Goalify.GoalifyApplication;
import com.zalvadex.Goalify.MainActivity;
import com.zalvadex.Goalify.bridges.JSBridge;
import com.zalvadex.Goalify.helpers.H;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SubscriptionPurchases implements PurchasesUpdatedListener {
    private static final String PLATFORM = "google";
    /**
     * Matches a count followed by M or Y, in either case; for example "12m" gives the groups "12"
     * and "m".
     */
    private static final Pattern BILLING_CYCLE = Pattern.compile("(\\d+)([MY])", Pattern.CASE_INSENSITIVE);

    /**
     * Sent to the error function in place of a billing response code when a purchase is still
     * awaiting payment.
     */
    private static final int PAYMENT_PENDING = 1001;

    /**
     * Starts true, so calls made before setup finishes go ahead. It becomes false only for
     * FEATURE_NOT_SUPPORTED or BILLING_UNAVAILABLE.
     */
    private boolean isavailable = true;
    /**
     * Keyed by the requested plan id; each value pairs the product details with the offer token
     * the billing flow needs. It is rebuilt by each getProductDetails result.
     */
    private final HashMap<String, Pair<ProductDetails, String>> availableProducts = new HashMap<>();
    private BillingClient billingClient;
    /**
     * Index 0 is the success function name and index 1 the error one. It is set only after a
     * billing flow launches with OK, and cleared when onPurchasesUpdated reports.
     */
    private String[] pendingPurchase;

    public SubscriptionPurchases() {
        MainActivity activity = MainActivity.getActivity();
        // Without an activity, no client is built and no connection is started.
        if (activity == null) {
            return;
        }

        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any other code, including other errors, leaves billing marked available.
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        isavailable = false;
                        break;
                    case BillingClient.BillingResponseCode.OK:
                        isavailable = true;
                        break;
                    default:
                        isavailable = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() { }
        });
    }

    /**
     * Turns the requested plan ids into product codes and queries those subscriptions. It keeps
     * only offers whose id appears among the requested ids, and sends them to onSuccess as a JSON
     * object keyed by that id.
     */
    public void getProductDetails(String[] productIds, String onSuccess, String onError) {
        if (!isAvailable()) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            return;
        }

        // Product code is made of the first two dash-separated parts of a plan id, joined with "_"
        List<String> productCodes = Arrays.stream(productIds).map(
                productPlan -> {
                    // For example, "pro-year-trial" becomes "pro_year" and "pro" stays "pro". Both
                    // "pro-year-a" and "pro-year-b" map to "pro_year", which is queried once.
                    String[] parts = productPlan.split("-");
                    return String
                            .join(
                                    "_",
                                    Arrays.stream(parts).limit(2).toArray(String[]::new)
                            );
                }
        )
        .distinct()
        .collect(Collectors.toList());

        List<QueryProductDetailsParams.Product> productList = productCodes.stream()
                .map(productCode ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .setProductId(productCode)
                        .build()
                ).collect(Collectors.toList());

        QueryProductDetailsParams queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                JSBridge.executeFunction(onError, billingResult.getResponseCode());
                return;
            }

            // Cleared before the count check, so after a mismatch the map stays empty and
            // buyProduct or switchPlan report ITEM_UNAVAILABLE until a later query succeeds.
            availableProducts.clear();

            // One product missing from the response fails the whole request.
            if (productDetailsList.size() != productCodes.size()) {
                JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                return;
            }

            try {
                JsonObject plans = new JsonObject();
                for(ProductDetails productDetails : productDetailsList) {
                    String basePlanId = productDetails.getProductId();
                    for(ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                        boolean isContainsCampaign = false;

                        String productCode = H.coalesce(offerDetails.getOfferId(), offerDetails.getBasePlanId());
                        if (productCode == null) {
                            continue;
                        }

                        String productDescription = getProductDescription(productDetails.getName(), offerDetails.getOfferTags());
                        // The full requested id is compared here, while the query used the
                        // shortened code. So "pro-year-a" matches only an offer or base plan whose
                        // id is exactly "pro-year-a".
                        if (!Arrays.asList(productIds).contains(productCode)) {
                            continue;
                        }

                        String offerToken = offerDetails.getOfferToken();
                        JsonArray billingPlans = new JsonArray();

                        String displayOnPriceSum = "";
                        double payed = 0;
                        // Each pricing phase becomes one entry. After the loop, the top-level
                        // price and display price hold the last phase's values; for example,
                        // 4990000 micros gives 4.99.
                        for (ProductDetails.PricingPhase p: offerDetails.getPricingPhases().getPricingPhaseList()) {
                            isContainsCampaign = true;
                            displayOnPriceSum = p.getFormattedPrice();
                            payed = p.getPriceAmountMicros() / 1000000.0;
                            JsonObject plan = new JsonObject();
                            plan.addProperty("price", payed);
                            plan.addProperty("displayPrice", p.getFormattedPrice());
                            plan.addProperty("billingCycle", p.getBillingPeriod());
                            plan.addProperty("cycleCount", p.getBillingCycleCount());
                            billingPlans.add(plan);
                        }

                        // Offers with no pricing phases are neither stored nor returned.
                        if (!isContainsCampaign) {
                            continue;
                        }

                        // If a later product yields the same code, it overwrites the earlier entry
                        // in both the map and the JSON.
                        availableProducts.put(productCode, new Pair<>(productDetails, offerToken));

                        JsonObject product = new JsonObject();
                        product.addProperty("platform", PLATFORM);
                        product.addProperty("id", productCode);
                        product.addProperty("type", basePlanId);
                        product.add("pricingPhases", billingPlans);
                        product.addProperty("displayPrice", displayOnPriceSum);
                        product.addProperty("price", payed);
                        product.addProperty("displayName", productDescription);

                        plans.add(productCode, product);

                    }
                }
                JSBridge.executeFunction(onSuccess, plans);

            } catch(Exception exp) {
                JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.ERROR);
            }
        });
    }

    public boolean isAvailable() {
        return isavailable;
    }


    /**
     * Called by the billing library after a flow started by buyProduct or switchPlan. Exactly one
     * purchase is expected; none or several is reported as an error.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list == null || list.size() != 1) {
                JSBridge.executeFunction(pendingPurchase[1], BillingClient.BillingResponseCode.ERROR);
                return;
            }

            Purchase purchase = list.get(0);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                JsonObject sub = new JsonObject();
                sub.addProperty("platform", PLATFORM);
                sub.addProperty("purchaseToken", purchase.getPurchaseToken());
                // The first product id of the purchase is reported as its type.
                sub.addProperty("type", purchase.getProducts().get(0));
                JSBridge.executeFunction(pendingPurchase[0], sub);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                JSBridge.executeFunction(pendingPurchase[1], PAYMENT_PENDING);
            } else {
                JSBridge.executeFunction(pendingPurchase[1], BillingClient.BillingResponseCode.ERROR);
            }
        } else {
            JSBridge.executeFunction(pendingPurchase[1], billingResult.getResponseCode());
        }

        // Cleared after every outcome so the stored functions are used once.
        pendingPurchase = null;
    }

    /**
     * Acknowledges the purchase with the given token. onSuccess is called with no arguments; any
     * other code goes to onError.
     */
    public void confirmSubscription(String purchaseToken, String onSuccess, String onError) {
        if (!isAvailable()) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                JSBridge.executeFunction(onSuccess);
            } else {
                JSBridge.executeFunction(onError, result.getResponseCode());
            }
        });
    }

    /**
     * newPlan must be a key stored by getProductDetails, and oldPlan is passed as the current
     * subscription's purchase token. DEFERRED replacement makes the change take effect when the
     * current subscription renews.
     */
    public void switchPlan(String newPlan, String oldPlan, String onSuccess, String onError) {
        if (!isAvailable()) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            return;
        }

        if (!availableProducts.containsKey(newPlan)) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }

        MainActivity activity = MainActivity.getActivity();
        Pair<ProductDetails, String> productDetails = availableProducts.get(newPlan);
        if (productDetails == null) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }

        ImmutableList productDetailsParamsList = ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails.first)
                .setOfferToken(productDetails.second)
                .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setSubscriptionUpdateParams(BillingFlowParams
                        .SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPlan)
                        .setSubscriptionReplacementMode(
                                BillingFlowParams.
                                        SubscriptionUpdateParams.ReplacementMode.DEFERRED
                        )
                        .build())
                .build();

        // The launch result only says whether the purchase screen opened. The outcome arrives
        // later in onPurchasesUpdated, so callbacks are stored only on OK.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            JSBridge.executeFunction(onError, billingResult.getResponseCode());
        } else {
            pendingPurchase = new String[]{onSuccess, onError};
        }
    }

    /**
     * Same lookup and launch as switchPlan, but without subscription update parameters, so it
     * starts a new purchase.
     */
    public void buyProduct(String productCode, String onSuccess, String onError) {
        if (!isAvailable()) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            return;
        }

        if (!availableProducts.containsKey(productCode)) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }

        MainActivity activity = MainActivity.getActivity();
        Pair<ProductDetails, String> productDetails = availableProducts.get(productCode);
        if (productDetails == null) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            return;
        }

        ImmutableList productDetailsParamsList = ImmutableList.of(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails.first)
                .setOfferToken(productDetails.second)
                .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            JSBridge.executeFunction(onError, billingResult.getResponseCode());
        } else {
            pendingPurchase = new String[]{onSuccess, onError};
        }
    }

    /**
     * Queries owned subscriptions and returns only those in the PURCHASED state as a JSON array;
     * pending ones are left out.
     */
    public void getActiveSubscriptions(String onSuccess, String onError) {
        if (!isAvailable()) {
            JSBridge.executeFunction(onError, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            return;
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                JSBridge.executeFunction(onError, result.getResponseCode());
                return;
            }

            JsonArray subs = new JsonArray();

            for (Purchase sub : list) {
                if (sub.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    try {
                        JsonObject subObj = new JsonObject();
                        subObj.addProperty("platform", PLATFORM);
                        subObj.addProperty("purchaseToken", sub.getPurchaseToken());
                        subObj.addProperty("type", sub.getProducts().get(0));
                        subs.add(subObj);
                    } catch (Exception exp) {
                        continue;
                    }
                }
            }

            JSBridge.executeFunction(onSuccess, subs);
        });
    }

    /**
     * Picks a display name from string resources named after the offer tags, falling back to the
     * product name when there are no tags or an exception occurs.
     */
    private String getProductDescription(String name, List<String> offerTags) {
        try {
            if (offerTags == null || offerTags.isEmpty()) {
                return name;
            }

            // Non-promo tags first, so promo descriptions take precedence
            offerTags.sort((o1, o2) -> {
                if (o1.startsWith("promo-") == o2.startsWith("promo-")) {
                    return o1.compareTo(o2);
                } else {
                    return o1.startsWith("promo-") ? 1 : -1;
                }
            });

            Context context = GoalifyApplication.getAppContext();
            String description = name;
            for(String tag : offerTags) {
                tag = tag.replaceAll("-", "_");
                // "promo-spring" is looked up as "subscription_promo_spring". getIdentifier
                // returns 0 when no such resource exists, which becomes null here.
                int resid = context.getResources().getIdentifier("subscription_" + tag, "string", context.getPackageName());
                description = H.coalesceS(resid != 0 ? context.getString(resid) : null, description);
            }
            if (H.allStringsFilled(description)) {
                name = description;
            }
        } catch(Exception ignored) { }

        return name;
    }
}
