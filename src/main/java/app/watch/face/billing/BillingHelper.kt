/*
 * Connects to Play Billing, reports whether the pro in-app product is owned, and starts its
 * purchase. Every method reads the lateinit billingClient, so the owner must assign it first. On
 * connection the helper checks owned purchases. startPurchase hands the product's details to the
 * listener, and the client then answers through onPurchasesUpdated. Both paths share
 * isProPurchased, so a pending purchase never counts as pro.
 */
package app.watch.face.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.welvorix.gtswatchface.BuildConfig

/**
 * Buys and checks the pro product. The owner builds [billingClient] with this helper as its
 * purchases listener, then calls [startConnection].
 */
class BillingHelper(
    val activity: Activity,
    private val listener: Listener,
    private val acknowledgePurchases: Boolean
) : PurchasesUpdatedListener {

    /**
     * Assigned by the owner; any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    interface Listener {
        fun onSkuDetailsReceived(skuDetailsList: List<SkuDetails>)
        fun onProStatusChanged(isActive: Boolean)
    }

    /** Once connected, reports whether the pro product is owned. */
    fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A failed setup reports nothing, and the listener's pro status stays as it was.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Reports false when no purchase matches, for example with an empty list
                        // or with a pro purchase that is still pending.
                        listener.onProStatusChanged(purchases.any { isProPurchased(it) })
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Asks for the pro product's details, which the listener launches the purchase with. */
    fun startPurchase() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(BuildConfig.PRO_SKU))
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                listener.onSkuDetailsReceived(skuDetailsList)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A cancelled or failed purchase returns here without calling the listener.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        // Only the first matching purchase is used; an update without the pro product changes
        // nothing.
        val purchase = purchases?.firstOrNull { isProPurchased(it) } ?: return
        // Skipped when the owner turned acknowledging off or when the purchase is already
        // acknowledged.
        if (acknowledgePurchases && !purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient.acknowledgePurchase(params) { }
        }
        // Reported without waiting, because the acknowledgement's result is not awaited.
        listener.onProStatusChanged(true)
    }

    /**
     * True only for a completed purchase whose product ids include PRO_SKU.
     */
    private fun isProPurchased(purchase: Purchase) =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED && BuildConfig.PRO_SKU in purchase.skus
}
