/*
 * Drives BillingProvider under Robolectric by filling BillingClient's shared static prices and
 * purchases. It then reads back the toasts, the acknowledged tokens and every purchase callback,
 * which reports records as a pair of item list and restore flag. Purchases are signed with
 * SHA1withRSA using a fresh key whose public half is the license given to the provider. The
 * catalogue is car, wheel and horn.
 */
package com.cydavo.car.helper

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingProviderTest {
    /**
     * JUnit makes a new instance for each test, so every test signs with its own 1024-bit key.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    private val license = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val reports = ArrayList<Pair<List<BillingItem>?, Boolean>>()
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    /**
     * The lists are static and shared between tests, so each test starts from empty.
     */
    @Before
    fun clearStore() {
        BillingClient.prices.clear()
        BillingClient.purchases.clear()
        BillingClient.acknowledged.clear()
    }

    // Test-only setting to paid: a purchase signed with the test's own key.
    private fun purchase(sku: String, state: Int = Purchase.PurchaseState.PURCHASED): Purchase {
        // purchaseState goes in as a bare number, so PURCHASED writes 1 and PENDING 2; the token
        // is token- followed by the sku.
        val json = """{"productId":"$sku","purchaseToken":"token-$sku","purchaseState":$state,"acknowledged":false}"""
        val signer = Signature.getInstance("SHA1withRSA").apply { initSign(keys.private); update(json.toByteArray()) }
        return Purchase(json, Base64.getEncoder().encodeToString(signer.sign()))
    }

    private fun provider(key: String = license, prices: BillingProvider.PricesUpdateListener? = null) =
        BillingProvider(RuntimeEnvironment.getApplication(), key, listOf("car", "wheel", "horn"), prices) { items, isRestore ->
            reports.add(items to isRestore)
        }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun pricesOfCatalogueItemsReachTheListener() {
        BillingClient.prices["car"] = "$5"
        BillingClient.prices["wheel"] = "$1"
        var prices: Map<String, String>? = null
        provider(prices = object : BillingProvider.PricesUpdateListener {
            override fun onPricesUpdated(iapItemPrices: Map<String, String>) { prices = iapItemPrices }
        })
        assertEquals(mapOf("car" to "$5", "wheel" to "$1"), prices)
    }

    @Test
    fun buyingUnpaidOrUnknownItemsFails() {
        BillingClient.prices["car"] = "$5"
        val billing = provider()
        billing.requestPayment(activity, "car")
        assertEquals("Purchase Canceled", toast())
        billing.requestPayment(activity, "horn")
        assertEquals("Purchase Item not Found", toast())
        // Only the start-up report is expected: a null list with no restore, because nothing was
        // stocked; the canceled and unknown buys add nothing.
        assertEquals(listOf<Pair<List<BillingItem>?, Boolean>>(null to false), reports)
    }

    @Test
    fun paidPurchaseIsOwnedAndAcknowledged() {
        BillingClient.prices["car"] = "$5"
        val billing = provider()
        BillingClient.purchases.add(purchase("car"))
        billing.requestPayment(activity, "car")
        // BillingClient finds the stocked car purchase and answers OK, so car is reported owned
        // with isRestore false and its token is acknowledged.
        assertEquals(listOf(BillingItem("car", true)) to false, reports.last())
        assertEquals(setOf("token-car"), BillingClient.acknowledged)
    }

    @Test
    fun ownedPurchasesAreRestoredAtStart() {
        provider()
        BillingClient.purchases.add(purchase("wheel"))
        // The second provider starts with wheel stocked, so its start-up report carries wheel with
        // the restore flag true, after the first provider's null report.
        provider()
        assertEquals(listOf(null to false, listOf(BillingItem("wheel", true)) to true), reports)
    }

    @Test
    fun badSignatureOrKeyIsRefused() {
        // Replacing car with horn in the JSON while keeping the old signature leaves a signature
        // that no longer matches the data.
        val forged = purchase("car").let { Purchase(it.originalJson.replace("car", "horn"), it.signature) }
        provider().onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(forged))
        assertEquals("Error : Invalid Purchase", toast())
        // A key string that is not a valid base64 key must end in the same toast as a forged
        // signature.
        provider("not a key").onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase("car")))
        assertEquals("Error : Invalid Purchase", toast())
        assertTrue(reports.all { it.first == null })
    }

    @Test
    fun pendingAndForeignPurchasesAreNotOwned() {
        val billing = provider()
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase("wheel", Purchase.PurchaseState.PENDING)))
        assertEquals("Purchase is Pending. Please complete Transaction", toast())
        assertEquals(listOf(BillingItem("wheel", false)) to false, reports.last())
        // boat is not in the catalogue, so the report holds an empty list rather than null.
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase("boat")))
        assertEquals(emptyList<BillingItem>() to false, reports.last())
    }

    @Test
    fun otherResponseCodes() {
        val billing = provider()
        BillingClient.purchases.add(purchase("horn"))
        // ITEM_ALREADY_OWNED with no purchase list should report the stocked purchases as a
        // restore.
        billing.onPurchasesUpdated(BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        assertEquals(listOf(BillingItem("horn", true)) to true, reports.last())
        // Code 6 has no constant here; its debug message is expected to follow "Error " in the
        // toast.
        billing.onPurchasesUpdated(BillingResult(6, "service down"), null)
        assertEquals("Error service down", toast())
    }
}
