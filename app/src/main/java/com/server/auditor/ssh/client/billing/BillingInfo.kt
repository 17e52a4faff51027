package com.server.auditor.ssh.client.billing

import billing.StoreBilling
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import kotlin.math.roundToInt

/**
 * The store's products and purchase for the monthly and yearly periods. onChanged gets this again
 * after a purchase or restore ran.
 */
class BillingInfo(private val store: StoreBilling, private val onChanged: (BillingInfo) -> Unit) {

    fun isReady(): Boolean = store.isReady

    fun getPurchaseToken(): String? = store.purchaseToken

    fun getPurchasedSku(): String = store.purchasedSku

    fun getSku(period: String): String = if (period == "yearly") YEARLY_SKU else MONTHLY_SKU

    fun getPrice(period: String): String = store.prices[getSku(period)].orEmpty()

    /** How much the yearly price saves against twelve monthly ones, e.g. "Save 17%". */
    fun getSavingsText(monthlyPrice: String, yearlyPrice: String): CharSequence {
        val monthly = monthlyPrice.filter { it.isDigit() || it == '.' }.toDouble()
        val yearly = yearlyPrice.filter { it.isDigit() || it == '.' }.toDouble()
        val percent = ((1 - yearly / (monthly * 12)) * 100).roundToInt()
        return TermiusApplication.getAppContext().getString(R.string.yearly_savings, percent)
    }

    fun purchase(period: String) {
        store.launchPurchase(getSku(period))
        onChanged(this)
    }

    fun restoreOldPurchase() {
        store.restorePurchase()
        onChanged(this)
    }

    private companion object {
        const val MONTHLY_SKU = "monthly_v5_9.99"
        const val YEARLY_SKU = "annual_v5_99.00"
    }
}
