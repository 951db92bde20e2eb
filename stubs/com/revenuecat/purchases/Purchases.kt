// Stand-in for RevenueCat (a billing service, not rebuilt): only the members the app calls. The
// store's products are given by its caller (a run or a test) through storeProducts; a purchase
// answers unpaid (the user cancelled) unless a test sets paysPurchases.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context

class Purchases private constructor(val apiKey: String) {
    var appUserID: String? = null
        private set

    fun logInWith(appUserID: String, onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo, Boolean) -> Unit) {
        if (appUserID.isBlank()) return onError(PurchasesError("No user id"))
        val created = this.appUserID != appUserID
        this.appUserID = appUserID
        onSuccess(CustomerInfo(appUserID), created)
    }

    fun getProductsWith(productIds: List<String>, onError: (PurchasesError) -> Unit, onGetStoreProducts: (List<StoreProduct>) -> Unit) {
        if (storeProducts.isEmpty()) return onError(PurchasesError("The store gave no products"))
        onGetStoreProducts(productIds.mapNotNull { id -> storeProducts[id]?.let { StoreProduct(id, Price(it)) } })
    }

    fun purchaseWith(params: PurchaseParams, onError: (PurchasesError, Boolean) -> Unit, onSuccess: (StoreTransaction?, CustomerInfo) -> Unit) {
        if (!paysPurchases) return onError(PurchasesError("The user cancelled"), true)
        onSuccess(StoreTransaction(params.product.id), CustomerInfo(appUserID.orEmpty()))
    }

    companion object {
        /** The store's products, product id to formatted price. */
        @JvmStatic
        var storeProducts: Map<String, String> = emptyMap()

        /** Set by a test only: purchases are paid. */
        @JvmStatic
        var paysPurchases = false

        @JvmStatic
        lateinit var sharedInstance: Purchases
            private set

        @JvmStatic
        fun configure(configuration: PurchasesConfiguration) =
            Purchases(configuration.apiKey).also { sharedInstance = it }
    }
}

class PurchasesConfiguration private constructor(val apiKey: String) {
    class Builder(context: Context, private val apiKey: String) {
        fun build() = PurchasesConfiguration(apiKey)
    }
}

class PurchaseParams private constructor(val product: StoreProduct) {
    class Builder(activity: Activity, private val product: StoreProduct) {
        fun build() = PurchaseParams(product)
    }
}

class StoreProduct(val id: String, val price: Price)

class Price(val formatted: String)

class StoreTransaction(val productId: String)

class CustomerInfo(val originalAppUserId: String)

class PurchasesError(val message: String)
