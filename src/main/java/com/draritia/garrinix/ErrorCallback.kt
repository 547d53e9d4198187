/*
 * Callback contract whose handleError receives a Throwable and returns a Boolean.
 */
package com.draritia.garrinix

interface ErrorCallback : BaseCallback {
    fun handleError(cause: Throwable) : Boolean
}
