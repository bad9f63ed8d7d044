/*
 * Runs MainActivity under Robolectric with two prices and no purchases in BillingClient's shared
 * static lists, then checks the status text, the priced button labels and the toast after a click.
 * The lists are cleared first because other tests fill them too.
 */
package com.cydavo.car

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithPricesAndBuyingIsCanceled() {
        BillingClient.prices.clear()
        BillingClient.purchases.clear()
        BillingClient.prices[MainActivity.PRODUCTS[0]] = "$2.99"
        BillingClient.prices[MainActivity.PRODUCTS[1]] = "$0.99"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The content view's first child is the LinearLayout from onCreate; its children are the
        // status, then one button per product in PRODUCTS order.
        val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals("No purchases", (layout.getChildAt(0) as TextView).text.toString())
        val buttons = (1..2).map { layout.getChildAt(it) as Button }
        assertEquals(listOf("${MainActivity.PRODUCTS[0]}  $2.99", "${MainActivity.PRODUCTS[1]}  $0.99"), buttons.map { it.text.toString() })
        // No purchase is stocked, so BillingClient answers USER_CANCELED.
        buttons[0].performClick()
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast())
    }
}
