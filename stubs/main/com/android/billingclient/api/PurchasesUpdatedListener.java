// Stand-in for Play Billing (not served): see PlayStore.java.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
