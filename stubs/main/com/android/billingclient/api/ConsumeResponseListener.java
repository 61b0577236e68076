// Stand-in for Play Billing (not served): see PlayStore.java.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
