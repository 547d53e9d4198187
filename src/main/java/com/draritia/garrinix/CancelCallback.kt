/*
 * Functional interface with one no-argument method, so callers can pass a lambda.
 */
package com.draritia.garrinix

fun interface CancelCallback {
    fun onCancel()
}
