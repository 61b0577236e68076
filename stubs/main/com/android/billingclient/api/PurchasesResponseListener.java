// Stand-in for Play Billing (not served): see PlayStore.java.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
