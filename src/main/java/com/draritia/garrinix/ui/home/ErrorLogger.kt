/*
 * Turns Logger2.error into a plain Throwable handler that can be passed anywhere a function is
 * expected.
 */
package com.draritia.garrinix.ui.home

import com.draritia.garrinix.Logger2

object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Logger2.error(error)
    }
}
