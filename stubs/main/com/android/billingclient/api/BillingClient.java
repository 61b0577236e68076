// Stand-in for Play Billing (not served): a client of the PlayStore stand-in; results come back
// on the main thread, as the real client gives them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params)
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode)
    {
        return new BillingResult(responseCode, "");
    }

    public boolean isReady()
    {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener)
    {
        stateListener = listener;
        ready = true;
        PlayStore.clients.add(this);
        PlayStore.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection()
    {
        ready = false;
        PlayStore.clients.remove(this);
    }

    void serviceDisconnected()
    {
        ready = false;
        if (stateListener != null)
            stateListener.onBillingServiceDisconnected();
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);

        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!PlayStore.products.containsKey(productId))
            return result(BillingResponseCode.ITEM_UNAVAILABLE);

        if (PlayStore.takeNextFlowPurchased())
        {
            PlayStore.addPurchase(productId);
            Purchase purchase = PlayStore.purchases.get(PlayStore.purchases.size() - 1);
            PlayStore.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        else
        {
            PlayStore.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        List<Purchase> purchases = ready ? PlayStore.getPurchases() : new ArrayList<>();
        PlayStore.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
        ProductDetailsResponseListener listener)
    {
        List<ProductDetails> found = new ArrayList<>();
        if (ready)
        {
            for (QueryProductDetailsParams.Product product : params.productList)
            {
                ProductDetails details = PlayStore.products.get(product.productId);
                if (details != null)
                    found.add(details);
            }
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        PlayStore.post(() -> listener.onProductDetailsResponse(result, found));
    }

    private static Purchase findPurchase(String purchaseToken)
    {
        for (Purchase purchase : PlayStore.purchases)
            if (purchase.getPurchaseToken().equals(purchaseToken))
                return purchase;
        return null;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
        AcknowledgePurchaseResponseListener listener)
    {
        Purchase purchase = ready ? findPurchase(params.purchaseToken) : null;
        if (purchase != null)
            purchase.acknowledged = true;
        BillingResult result = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        PlayStore.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        Purchase purchase = ready ? findPurchase(params.purchaseToken) : null;
        if (purchase != null)
            PlayStore.purchases.remove(purchase);
        BillingResult result = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        PlayStore.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }
}
