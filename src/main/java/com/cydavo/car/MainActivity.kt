/*
 * Builds a screen in code with a status line and one button per product. A click buys that product
 * through BillingProvider, the price listener relabels the buttons, and the purchase callback
 * rewrites the status. billingProvider is assigned last in onCreate; the click handlers only read
 * it when clicked.
 */
package com.cydavo.car

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cydavo.car.helper.BillingProvider

class MainActivity : Activity() {
    companion object {
        val PRODUCTS = listOf("com.cydavo.car.premium", "com.cydavo.car.remove_ads")
        // The publisher puts its base64 public key from the store listing here; until then every
        // purchase is refused as invalid.
        const val LICENSE_KEY = ""
    }

    private lateinit var billingProvider: BillingProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val status = TextView(this)
        layout.addView(status)
        val buttons = PRODUCTS.associateWith { sku ->
            Button(this).apply {
                text = sku
                setOnClickListener { billingProvider.requestPayment(this@MainActivity, sku) }
                layout.addView(this)
            }
        }
        setContentView(layout)

        val pricesListener = object : BillingProvider.PricesUpdateListener {
            override fun onPricesUpdated(iapItemPrices: Map<String, String>) {
                // A price for a sku with no button is skipped by the safe call, and a sku that
                // gets no price keeps its bare label.
                for ((sku, price) in iapItemPrices) buttons[sku]?.text = "$sku  $price"
            }
        }
        // A null item list shows "No purchases"; an empty list leaves the status blank, since
        // joinToString of nothing is empty.
        billingProvider = BillingProvider(this, LICENSE_KEY, PRODUCTS, pricesListener) { items, _ ->
            status.text = items?.joinToString("\n") { it.sku + if (it.isPurchased) ": owned" else ": not owned" } ?: "No purchases"
        }
    }
}
