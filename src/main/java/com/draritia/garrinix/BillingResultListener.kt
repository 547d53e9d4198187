package com.draritia.garrinix

import com.draritia.garrinix.billing.AutoBillingResult

/**
 * Hears the outcome of a licence check or a purchase, with an optional message.
 */
interface BillingResultListener {
    fun onResult(value: AutoBillingResult, message: String?)
}
