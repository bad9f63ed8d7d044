// A stand-in for Google Play Billing (no registry serves it): only what BillingProvider calls.
// Its store is shared by all clients and starts empty; a test or a run stocks it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    companion object {
        val prices = LinkedHashMap<String, String>()
        val purchases = ArrayList<Purchase>()
        val acknowledged = HashSet<String>()
        fun newBuilder(context: Context) = Builder()
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener)
    }

    object SkuType { const val INAPP = "inapp" }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    var isReady = false
        private set

    /**
     * Marks the client ready and reports OK at once, whereas the real client connects to the Play
     * Store service asynchronously.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skusList.mapNotNull { sku -> prices[sku]?.let { SkuDetails(sku, it) } }
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details.toMutableList())
    }

    /**
     * Returns every stocked purchase and ignores skuType, whereas the real client returns only
     * purchases of the requested type.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ArrayList(purchases))

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged.add(params.purchaseToken)
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    // Unpaid unless the account owns the sku.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen appears, and the result reaches the listener before this returns; the
        // real client reports it later, after the user acts in the Play Store.
        val owned = purchases.filter { it.sku == params.skuDetails.sku }
        val result = BillingResult(if (owned.isEmpty()) BillingResponseCode.USER_CANCELED else BillingResponseCode.OK)
        listener?.onPurchasesUpdated(result, owned.ifEmpty { null }?.toMutableList())
        return result
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

class SkuDetails(val sku: String, val price: String)

// Each params class is its own builder.
class SkuDetailsParams {
    companion object { fun newBuilder() = SkuDetailsParams() }
    var skusList = listOf<String>()
    fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
    fun setType(type: String) = this
    fun build() = this
}

class BillingFlowParams {
    companion object { fun newBuilder() = BillingFlowParams() }
    lateinit var skuDetails: SkuDetails
    fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
    fun build() = this
}

class AcknowledgePurchaseParams {
    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
    var purchaseToken = ""
    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    fun build() = this
}

// Read from the signed JSON, so what the signature covers is what the app reads.
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val purchaseState: Int get() = json.optInt("purchaseState")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}
