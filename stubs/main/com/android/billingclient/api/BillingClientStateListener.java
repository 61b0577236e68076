// Stand-in for Play Billing (not served): see PlayStore.java.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
