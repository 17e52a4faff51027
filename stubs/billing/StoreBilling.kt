package billing

/**
 * Stand-in for the app store's billing service, which can't be had here. It knows the app's two
 * products and their prices, is ready, and answers unpaid: no purchase token, no purchased product,
 * and purchases and restores find nothing. Only a test's own call to setPurchase sets a purchase.
 */
class StoreBilling {

    val prices = mapOf("monthly_v5_9.99" to "$9.99", "annual_v5_99.00" to "$99.00")

    val isReady = true

    var purchaseToken: String? = null
        private set

    var purchasedSku = ""
        private set

    /** Starts the store's purchase flow; true when the product was bought. */
    fun launchPurchase(sku: String): Boolean = sku == purchasedSku && purchaseToken != null

    /** Looks up the store for an earlier purchase; true when one was found. */
    fun restorePurchase(): Boolean = purchaseToken != null

    fun setPurchase(sku: String, token: String) {
        purchasedSku = sku
        purchaseToken = token
    }
}
