/*
 * Runs Play Billing one-time purchases for the game and reports each outcome back through Game's
 * static callbacks. Those callbacks run via activity.executeCallback and are dropped once
 * onDestroy has cleared the activity. Billing calls rely on the connection started by connect,
 * which on success loads owned purchases into currentPurchases; restorePurchases, consumePurchase
 * and isAdsRemoved read that list. listInAppPurchases fills productDetailsMap, and
 * purchaseInAppProduct can only start a flow for a product already in that map. The
 * purchaseCallback field holds the game's handle for the one flow in progress: it is set before
 * the flow launches, then taken and cleared in onPurchasesUpdated.
 */
package com.dravilix.game;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps Play Billing in-app purchases and reports the results to the game.
 */
public class InAppPurchase implements PurchasesUpdatedListener {

    private static final String TAG = "InAppPurchase";
    /**
     * The one product id that listInAppPurchases queries and that isAdsRemoved checks.
     */
    private static final String REMOVE_ADS_SKU = "com.sudoku.removeads";

    private final BillingClient billingClient;
    /**
     * Filled by listInAppPurchases and never cleared, so details from earlier queries stay
     * available to later purchases.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Replaced only by a successful, non-empty purchase query; readers use whatever it holds at
     * that moment and do not wait for a query in flight.
     */
    private final List<Purchase> currentPurchases = new ArrayList<>();
    private BaseActivity activity;
    /**
     * Zero means no purchase flow is outstanding; any other value is the handle passed back to
     * Game when the flow ends.
     */
    private long purchaseCallback;

    private boolean testSuccess = false;

    public InAppPurchase(BaseActivity activity) {
        this.activity = activity;

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build();
    }

    public void connect() {
        // Returns early when already connected, so repeated calls don't start a second connection.
        if (billingClient.isReady()) {
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    loadPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void loadPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            // A failed or empty result leaves the earlier list in place, so a purchase once seen
            // stays cached even if a later query returns none.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
                currentPurchases.clear();
                currentPurchases.addAll(list);
            }
        });
    }

    public void onDestroy() {
        billingClient.endConnection();
        // From here on every result is dropped, because each reporting method checks activity for
        // null.
        activity = null;
    }

    private void purchaseInAppProductFailed(long purchaseCallback, boolean cancelled) {
        if (activity != null) {
            // The cancelled flag reaches Game as 1 or 0.
            activity.executeCallback(() -> Game.purchaseInAppProductFailed(purchaseCallback, cancelled ? 1 : 0));
        }
    }

    private void purchaseInAppProductSuccess(long purchaseCallback, String productId) {
        if (activity != null) {
            activity.executeCallback(() -> Game.purchaseInAppProductSuccess(purchaseCallback, productId));
        }
    }

    public void purchaseInAppProduct(String productId, long purchaseCallback ) {
        try {

            // A second request while a flow is pending throws into the catch below, which fails
            // the new request as cancelled and leaves the pending flow's handle in place.
            if (this.purchaseCallback != 0) {
                throw new Exception("In app purchase is already in progress.");
            }

            // Reports success at once without touching billing.
            if (testSuccess) {
                purchaseInAppProductSuccess(purchaseCallback, productId);
                return;
            }

            ProductDetails productDetails = productDetailsMap.get(productId);

            // Details exist only after listInAppPurchases has returned this product, so buying an
            // id that was never listed fails as cancelled.
            if (productDetails == null) {
                purchaseInAppProductFailed(purchaseCallback, true);
                return;
            }

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Stored before the launch so that onPurchasesUpdated, which takes the handle from
            // this field, finds it.
            this.purchaseCallback = purchaseCallback;

            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

            // No flow runs when the launch fails, so purchaseCallback is cleared for the next
            // purchase.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                this.purchaseCallback = 0;
                purchaseInAppProductFailed(purchaseCallback, true);
            }

        } catch (Exception ignored) {
            purchaseInAppProductFailed(purchaseCallback, true);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        // The handle is copied and cleared first, so a new purchase can start as soon as this
        // result is in, and every report below uses the copy.
        long purchaseCallback = this.purchaseCallback;
        this.purchaseCallback = 0;
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                // Purchases in any other state, such as pending, are reported as cancelled
                // failures; each purchase in the list reports against the same handle.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    acknowledge(purchase);
                    // Only the first product id of the purchase is reported.
                    purchaseInAppProductSuccess(purchaseCallback, purchase.getProducts().get(0));
                } else {
                    purchaseInAppProductFailed(purchaseCallback, true);
                }
            }
        } else {
            // Only a user cancel is reported as cancelled.
            purchaseInAppProductFailed(purchaseCallback, responseCode == BillingClient.BillingResponseCode.USER_CANCELED);
        }
    }

    private void acknowledge(Purchase purchase) {
        // Already acknowledged purchases are skipped; the result of acknowledging is only logged.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, result -> Log.d(TAG, "Purchase " + purchase + " acknowledged with result " + result));
        }
    }

    public void listInAppPurchases(String[] sku, long callback) {

        // The query names REMOVE_ADS_SKU alone; the ids in sku are matched afterwards against
        // everything cached in productDetailsMap.
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(REMOVE_ADS_SKU)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listInAppPurchasesFailure(callback);
                return;
            }
            for (ProductDetails productDetails : list) {
                productDetailsMap.put(productDetails.getProductId(), productDetails);
            }
            List<Item> items = new ArrayList<>();
            // Every requested id needs cached details with a one-time offer. With sku holding
            // REMOVE_ADS_SKU and one other id, and only the first cached, items ends with 1 entry
            // against a length of 2, so the whole list fails.
            for (String s : sku) {
                ProductDetails productDetails = productDetailsMap.get(s);
                if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null) {
                    items.add(new Item(
                            productDetails.getTitle(),
                            productDetails.getProductId(),
                            productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()
                    ));
                }
            }
            if (items.size() != sku.length) {
                listInAppPurchasesFailure(callback);
            } else {
                listInAppPurchasesSuccess(callback, items);
            }
        });
    }

    private void listInAppPurchasesFailure(long listCallback) {
        if (activity != null) {
            activity.executeCallback(() -> Game.listInAppPurchasesFailed(listCallback));
        }
    }

    private void listInAppPurchasesSuccess(long listCallback, List<Item> items) {
        if (activity != null) {
            activity.executeCallback(() -> {
                // Flattened into triples of productId, name and price, an order unlike Item's
                // constructor; two items give an array of 6, with the second item at indexes 3 to
                // 5.
                String[] array = new String[items.size() * 3];
                for (int i = 0; i < items.size(); i++) {
                    Item item = items.get(i);
                    int index = i * 3;
                    array[index] = item.productId;
                    array[index + 1] = item.name;
                    array[index + 2] = item.price;
                }
                Game.listInAppPurchasesSuccess(listCallback, array);
            });
        }
    }

    public void restorePurchases(long callback) {
        // loadPurchases only starts an async query, so the loop below reads what the last
        // completed query stored, not this query's result.
        loadPurchases();
        List<String> purchased = new ArrayList<>();
        for (int i = 0; i < currentPurchases.size(); i++) {
            Purchase purchase = currentPurchases.get(i);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased.add(purchase.getProducts().get(0));
            }
        }
        String[] skuPurchased = purchased.toArray(new String[0]);
        // Always reported as success, with an empty array when nothing is owned.
        restoreInAppPurchasesSuccess(callback, skuPurchased);
    }

    private void restoreInAppPurchasesSuccess(long callback, String[] purchases) {
        if (activity != null) {
            activity.executeCallback(() -> Game.restoreInAppPurchasesSuccess(callback, purchases));
        }
    }

    @SuppressWarnings("unused")
    public void consumePurchase(String sku) {
        // As in restorePurchases, the search runs on the purchases cached so far.
        loadPurchases();
        String purchaseToken = null;
        for (Purchase purchase : currentPurchases) {
            // Compares each purchase's first product id without regard to case and stops at the
            // first match; with no match nothing is consumed.
            if (purchase.getProducts().get(0).equalsIgnoreCase(sku)) {
                purchaseToken = purchase.getPurchaseToken();
                break;
            }
        }

        if (purchaseToken == null) {
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        // The consume result is only logged, and currentPurchases is left unchanged.
        billingClient.consumeAsync(consumeParams, (billingResult, s) ->
                Log.d(TAG, "Purchase " + s + " consumed with result " + billingResult.getDebugMessage()));
    }

    public boolean isAdsRemoved() {
        for (Purchase purchase : currentPurchases) {
            // Reads the cache only, so this is false until a purchase query has completed with the
            // product in the purchased state.
            if (purchase.getProducts().get(0).equalsIgnoreCase(REMOVE_ADS_SKU) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public void enableTesting() {
        // Once set, later purchase requests that pass the in-progress check report success without
        // a billing flow.
        testSuccess = true;
    }

    /**
     * One listed product, as handed to listInAppPurchasesSuccess.
     */
    static class Item {

        String name;
        String productId;
        String price;

        public Item(String name, String productId, String price) {
            this.name = name;
            this.productId = productId;
            this.price = price;
        }
    }
}
