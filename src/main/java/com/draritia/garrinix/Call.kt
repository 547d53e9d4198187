package com.draritia.garrinix

import java.io.IOException

/**
 * A request that has been prepared for execution. A call can be canceled.
 */
interface Call : Cloneable {
    /** Returns the request of this call. */
    fun request(): Request

    /**
     * Invokes the request immediately and returns its response.
     *
     * @throws IOException if the request could not be executed.
     */
    @Throws(IOException::class)
    fun execute(): Response

    /**
     * Schedules the request to be executed; the result is passed to [callback].
     */
    fun enqueue(callback: Callback)

    /** Cancels the request. */
    fun cancel()

    fun isCanceled(): Boolean

    /**
     * Creates calls from requests, so callers obtain a Call without depending on a concrete
     * implementation.
     */
    interface Factory {
        fun newCall(request: Request): Call
    }
}
