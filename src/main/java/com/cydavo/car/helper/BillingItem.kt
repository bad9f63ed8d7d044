/*
 * Pairs a sku with whether it counts as owned.
 */
package com.cydavo.car.helper

data class BillingItem(val sku: String, val isPurchased: Boolean)
