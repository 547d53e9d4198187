/*
 * Callback interface that receives a single result value of type T.
 */
package com.draritia.garrinix

interface ResultCallback<T> {
    fun onResult(value: T)
}
