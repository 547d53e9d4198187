/*
 * Forwards both invoke and onCancel calls, with their possibly null cause, to the stored lambda.
 */
package com.draritia.garrinix

internal class CancelHandler(
    val handler: (cause: Throwable?) -> Unit
) : CompletionHandlerNode() {

    override fun onCancel(cause: Throwable?) {
        handler(cause)
    }

    override fun invoke(cause: Throwable?) {
        onCancel(cause)
    }
}
