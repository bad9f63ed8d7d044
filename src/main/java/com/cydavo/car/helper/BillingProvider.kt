/*
 * Wraps the Play Billing client for the one-time in-app products named in productsList.
 * Construction connects the client; on a successful setup it starts a price query, reported
 * through priceUpdateListener, and replays owned purchases through handlePurchases as a restore.
 * requestPayment reconnects when needed, looks up the item's details and launches the billing
 * flow, whose result comes back through onPurchasesUpdated. handlePurchases keeps only known
 * products, checks signatures against license, acknowledges new purchases and reports one
 * BillingItem per handled purchase to purchaseStatusUpdate. The billingClient field is shared by
 * all these paths and is replaced whenever requestPayment rebuilds it.
 */
package com.cydavo.car.helper

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import java.io.IOException

/**
 * purchaseStatusUpdate gets null when setup fails, the service disconnects or no owned purchases
 * exist, and a list after purchases are handled; isRestore is true when the list came from a query
 * of owned purchases rather than a fresh purchase.
 */
class BillingProvider(val context: Context, val license: String, val productsList: List<String> , val priceUpdateListener: PricesUpdateListener? ,   var purchaseStatusUpdate : (items: List<BillingItem>?, isRestore: Boolean) -> Unit ) : PurchasesUpdatedListener {
    interface PricesUpdateListener {
        fun onPricesUpdated(iapItemPrices: Map<String, String>)
    }
    /**
     * Set in init by initBillingClient, so it is only null during construction; requestPayment may
     * swap in a new client.
     */
    private var billingClient : BillingClient? = null



    init {
        initBillingClient()
    }


    fun updatePrices() {

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(productsList).setType(BillingClient.SkuType.INAPP)


        // Keyed by sku, so a duplicate sku keeps its last details, and insertion order follows the
        // store's response; e.g. details for a and b give {a=priceA, b=priceB}, and a sku the
        // store does not return is simply absent.
        val iapDetails = LinkedHashMap<String, SkuDetails?>()

        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        iapDetails[skuDetails.sku] = skuDetails
                    }
                }
                // Mapping SkuDetails to sku -> price
                val updatedProductPrices = iapDetails.entries.mapNotNull { (key, details) ->
                    details?.price?.let { price ->
                        key to price
                    }
                }.toMap()
                // The listener is called only on an OK response; a failed query reports nothing.
                priceUpdateListener?.onPricesUpdated(updatedProductPrices)
            }
        }
    }



    private fun initBillingClient() {
        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    updatePrices()
                     // This query runs right after the asynchronous price query is started, so
                     // owned purchases can be reported before prices arrive.
                     val purchasesResult = billingClient?.queryPurchases(
                        BillingClient.SkuType.INAPP)
                    val purchaseList = purchasesResult?.purchasesList
                    if (purchaseList != null && purchaseList.size > 0) {
                        handlePurchases(purchaseList ,   true)
                    } else {
                        purchaseStatusUpdate(null , false)
                    }
                } else {
                    purchaseStatusUpdate(null , false)
                }
            }

            override fun onBillingServiceDisconnected() {
                   purchaseStatusUpdate(null , false)
            }
        })
    }



    /**
     * Each purchase of a listed product adds one item: granted (true) only when purchased and
     * verified, otherwise false; purchases of other SKUs are ignored.
     */
    fun handlePurchases(purchases: List<Purchase>, isRestore: Boolean = false) {
        val purchasedItemList = ArrayList<BillingItem>()

        for (purchase in purchases) {
            if (productsList.contains(purchase.sku) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val isVerifiedPurchase = verifyValidSignature(purchase.originalJson, purchase.signature)

                if (!isVerifiedPurchase) {
                    purchasedItemList.add(BillingItem(purchase.sku, false))
                    showMessage(context,  "Error : Invalid Purchase")
                    return
                }

                // acknowledge if not acknowledged
                if (!purchase.isAcknowledged) {
                    // The item is reported as granted below without waiting for this
                    // acknowledgement to finish.
                    val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                    billingClient?.acknowledgePurchase(params){

                    }

                }

                // You are authorized to grant the user entitlement
                purchasedItemList.add(BillingItem(purchase.sku, true))

            } else if (productsList.contains(purchase.sku) && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                showMessage(context, "Purchase is Pending. Please complete Transaction")
                // Example: a verified PURCHASED "x" plus a PENDING "y" yields [BillingItem(x,
                // true), BillingItem(y, false)].
                purchasedItemList.add(BillingItem(purchase.sku, false))

            } else if (productsList.contains(purchase.sku) && purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                purchasedItemList.add(BillingItem(purchase.sku, false))

            }
        }

        // The list may be empty when no purchase matches a listed product, which differs from the
        // null sent when nothing was found at setup.
        purchaseStatusUpdate(purchasedItemList, isRestore)




    }

    /**
     * Only IOException is turned into false; any other exception from verifyPurchase reaches the
     * caller.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(
                license, signedData, signature
            )
        } catch (e: IOException) {
            false
        }
    }

    //on purchase  Response
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // An OK result with a null list matches no other branch and ends in the generic error
        // message.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases  , false)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            //Already Purchased  RQuest for Restoration
            val purchasesResult = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
            // If the owned-purchases query yields no list, nothing is reported to
            // purchaseStatusUpdate.
            purchasesResult?.purchasesList?.let {
                //true On Restore previous purchases
                handlePurchases(it , true)
            }
        } else if (billingResult.responseCode ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            showMessage(context, "Purchase Canceled")
        } else {
            showMessage(context, "Error " + billingResult.debugMessage)
        }
    }

    /**
     * Details are queried for this one itemId, so the first entry of the result is the item to
     * buy.
     */
    private fun initiatePurchase(activity: Activity , itemId: String) {
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(listOf(itemId)).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList[0])
                        .build()
                    billingClient?.launchBillingFlow(activity, flowParams)
                } else {
                    showMessage(context, "Purchase Item not Found")
                }
            } else {
                showMessage(context, " Error " + billingResult.debugMessage)
            }
        }
    }

    //===============================   Make Payment      =================

    fun requestPayment(activity: Activity ,itemId: String) {
        // True when the client is null or not connected; a fresh client is then built and
        // connected before buying.
        if (billingClient?.isReady != true) {



            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build()


            // The purchase starts only after setup reports OK, so the flow never runs on an
            // unconnected client.
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        initiatePurchase(activity , itemId)
                    } else {
                        showMessage(context, "Error " + billingResult.debugMessage)
                    }
                }

                override fun onBillingServiceDisconnected() {

                }
            })
        } else {
            // An already ready client skips reconnection and goes straight to the details lookup.
            initiatePurchase(activity , itemId)
        }
    }





}
