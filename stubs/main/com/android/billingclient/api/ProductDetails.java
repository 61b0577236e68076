// Stand-in for Play Billing (not served): see PlayStore.java.
package com.android.billingclient.api;

public final class ProductDetails
{
    public static final class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice)
        {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }
    }

    private final String productId;
    private final String title;
    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String productId, String title, String formattedPrice)
    {
        this.productId = productId;
        this.title = title;
        this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId()
    {
        return productId;
    }

    public String getTitle()
    {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return offerDetails;
    }
}
