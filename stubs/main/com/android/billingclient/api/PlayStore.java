// Stand-in for the Play Store's billing service (Play Billing is not served). It holds no products
// and no purchases unless a test's own call adds them, and a billing flow ends unpaid (the user
// cancelled) unless a test's own call made the next one complete as purchased.
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore
{
    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static final List<BillingClient> clients = new ArrayList<>();
    private static boolean nextFlowPurchased;

    private PlayStore()
    {
    }

    public static void reset()
    {
        products.clear();
        purchases.clear();
        clients.clear();
        nextFlowPurchased = false;
    }

    public static void addProduct(String productId, String title, String formattedPrice)
    {
        products.put(productId, new ProductDetails(productId, title, formattedPrice));
    }

    public static void addPurchase(String productId)
    {
        purchases.add(new Purchase(productId, UUID.randomUUID().toString()));
    }

    public static void completeNextFlowAsPurchased()
    {
        nextFlowPurchased = true;
    }

    public static List<Purchase> getPurchases()
    {
        return new ArrayList<>(purchases);
    }

    /** The service drops every connected client, as when Play is updated or killed. */
    public static void disconnect()
    {
        for (BillingClient client : new ArrayList<>(clients))
            client.serviceDisconnected();
        clients.clear();
    }

    static boolean takeNextFlowPurchased()
    {
        boolean purchased = nextFlowPurchased;
        nextFlowPurchased = false;
        return purchased;
    }

    static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
