/*
 * Extends Continuation with cancellation: resuming with a callback run on cancellation, a
 * tryResume/completeResume pair, cancellation handlers, and cancel returning a Boolean.
 */
package com.draritia.garrinix

import kotlin.coroutines.Continuation

internal interface CancellableContinuation<in T> : Continuation<T> {

    fun resumeWith(value: T, onCancellation: (cause: Throwable) -> Unit)

    fun tryResume(value: T, idempotent: Any?, onCancellation: ((cause: Throwable) -> Unit)?): Any?

    fun completeResume(token: Any)

    /**
     * Registers [handler] to be invoked when this continuation is cancelled.
     */
    fun invokeOnCancellation(handler: (cause: Throwable) -> Unit)

    fun cancel(cause: Throwable?): Boolean
}
