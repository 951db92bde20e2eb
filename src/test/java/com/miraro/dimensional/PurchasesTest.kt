/*
 * Checks that store prices, purchase outcomes and the RevenueCat login reach the page or the
 * shared Purchases instance through the bridge. Each test sets the stub's static store state
 * first, then drives bridge calls after start(). Price and purchase results are read back from the
 * scripts the page was sent.
 */
package com.miraro.dimensional

import com.revenuecat.purchases.Purchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class PurchasesTest : AppTest() {

    /**
     * storeProducts and paysPurchases are static and so outlive a test; resetting them here keeps
     * one test's changes out of the next.
     */
    @Before
    fun store() {
        Purchases.storeProducts = mapOf("premium" to "\$9.99", "consumable_small" to "\$0.99", "consumable_medium" to "\$2.99")
        Purchases.paysPurchases = false
    }

    @Test
    fun pricesReachThePage() {
        start()
        bridge.getPremiumPrice()
        bridge.getConsumableSmallPrice()
        bridge.getConsumableMediumPrice()
        // takeLast(3) holds only if each price getter posts exactly one script, in call order;
        // each is cut down to the text between "({" and "})".
        assertEquals(
            listOf("\"premiumPrice\":\"\$9.99\"", "\"consumableSmallPrice\":\"\$0.99\"", "\"consumableMediumPrice\":\"\$2.99\""),
            scripts().takeLast(3).map { it.substringAfter("({").substringBefore("})") }
        )
        // With an empty map the stub's getProductsWith calls onError instead of giving a list, and
        // the page must then get "unavailable".
        Purchases.storeProducts = emptyMap()
        bridge.getPremiumPrice()
        assertTrue(lastScript().contains("\"premiumPrice\":\"unavailable\""))
    }

    @Test
    fun purchasesAreUnpaidUnlessTheStorePays() {
        start()
        // paysPurchases is still false from store(), so the stub answers onError with the
        // cancelled flag true.
        bridge.initiatePurchase()
        assertTrue(lastScript().contains("\"purchaseResult\":\"cancelled\""))
        Purchases.paysPurchases = true
        bridge.buySmallConsumable()
        assertTrue(lastScript().contains("\"purchaseResult\":\"purchased\""))
        // The stub echoes params.product.id as the transaction's productId, so this shows
        // buySmallConsumable bought consumable_small.
        assertTrue(lastScript().contains("\"productId\":\"consumable_small\""))
    }

    @Test
    fun logsTheUserIntoRevenueCat() {
        start()
        bridge.logIntoRevenueCat("user-9")
        // sharedInstance is lateinit and set only by configure, so this also fails if start()
        // never led to configure.
        assertEquals("user-9", Purchases.sharedInstance.appUserID)
    }
}
