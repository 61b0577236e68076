/*
 * Robolectric tests of InAppPurchase against the PlayStore fake, which holds one listed product
 * set up before each test. A test lists products, starts a purchase, or restores or consumes one,
 * then runs frames so the queued results reach the game, and checks the recorded success or
 * failure call. Each call carries the callback number the test passed in, and the failures seen
 * here carry code 1.
 */
package com.dravilix.game;

import static com.dravilix.game.TestGame.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;
import com.dravilix.engine.EngineCalls;
import com.dravilix.sudoku.Sudoku;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
    private static final String REMOVE_ADS = "com.sudoku.removeads";

    private Sudoku sudoku;
    private InAppPurchase purchases;

    @Before
    public void launch()
    {
        sudoku = TestGame.launch();
        purchases = sudoku._InAppPurchase;
        PlayStore.addProduct(REMOVE_ADS, "Remove Ads", "$1.99");
    }

    /**
     * Lists with callback 1; one frame delivers the queued result to the game.
     */
    private void list(String... ids)
    {
        purchases.listInAppPurchases(ids, 1);
        frame(sudoku);
    }

    /**
     * Clears old calls, starts a purchase and runs two frames, then returns the first
     * purchaseInAppProduct result recorded, or null if none.
     */
    private EngineCalls.Call purchase(long callback)
    {
        EngineCalls.clear();
        purchases.purchaseInAppProduct(REMOVE_ADS, callback);
        frame(sudoku);
        frame(sudoku);
        for (EngineCalls.Call call : EngineCalls.all())
            if (call.method.startsWith("purchaseInAppProduct"))
                return call;
        return null;
    }

    @Test
    public void listsBuysRestoresAndConsumesTheRemoveAdsProduct()
    {
        list(REMOVE_ADS);
        // The second argument lists each product as id, title and price.
        assertArrayEquals(new String[]{REMOVE_ADS, "Remove Ads", "$1.99"},
            (String[]) EngineCalls.last("listInAppPurchasesSuccess").args[1]);

        PlayStore.completeNextFlowAsPurchased();
        assertEquals("purchaseInAppProductSuccess(2, " + REMOVE_ADS + ")", purchase(2).toString());
        // A completed purchase must also be acknowledged with the store.
        assertTrue(PlayStore.getPurchases().get(0).isAcknowledged());

        purchases.restorePurchases(3);
        frame(sudoku);
        // Two restores in a row each report under their own callback; the last success carries 4.
        purchases.restorePurchases(4);
        frame(sudoku);
        assertEquals("restoreInAppPurchasesSuccess(4, [" + REMOVE_ADS + "])",
            EngineCalls.last("restoreInAppPurchasesSuccess").toString());
        assertTrue(purchases.isAdsRemoved());

        purchases.consumePurchase(REMOVE_ADS);
        frame(sudoku);
        // Consuming removes the purchase from the store.
        assertEquals(List.of(), PlayStore.getPurchases());
    }

    @Test
    public void aListNamingAProductTheStoreLacksFails()
    {
        // A list naming one product the store lacks fails as a whole, with only its callback.
        list(REMOVE_ADS, "com.sudoku.hints");
        assertEquals("listInAppPurchasesFailed(1)", EngineCalls.last("listInAppPurchasesFailed").toString());
    }

    @Test
    public void aPurchaseOfAProductNotYetListedFailsAsCancelled()
    {
        // Buying before the product was listed reports failure code 1, and ads stay on.
        assertEquals("purchaseInAppProductFailed(2, 1)", purchase(2).toString());
        assertFalse(purchases.isAdsRemoved());
    }

    @Test
    public void anUnpaidFlowReportsCancelledAndTheNextPurchaseCanStart()
    {
        list(REMOVE_ADS);
        // Without completeNextFlowAsPurchased the flow ends unpaid and fails with code 1.
        assertEquals("purchaseInAppProductFailed(2, 1)", purchase(2).toString());

        PlayStore.completeNextFlowAsPurchased();
        assertEquals("purchaseInAppProductSuccess(3, " + REMOVE_ADS + ")", purchase(3).toString());
    }

    @Test
    public void aFlowThatCannotLaunchFailsWithoutBlockingTheNextPurchase()
    {
        list(REMOVE_ADS);
        // A disconnected store can't launch the flow; after connect and a frame the next purchase
        // succeeds.
        PlayStore.disconnect();
        assertEquals("purchaseInAppProductFailed(2, 1)", purchase(2).toString());

        purchases.connect();
        frame(sudoku);
        PlayStore.completeNextFlowAsPurchased();
        assertEquals("purchaseInAppProductSuccess(3, " + REMOVE_ADS + ")", purchase(3).toString());
    }
}
