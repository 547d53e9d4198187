package com.draritia.garrinix

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

fun newTimeoutException(timeMillis: Long, coroutine: Marker3): TimeoutCancellation {
    return TimeoutCancellation("Timed out waiting for $timeMillis ms", coroutine)
}

/**
 * Arms a delayed cancellation on the context's delay and disposes of it when the coroutine
 * completes, then runs the block undispatched in the caller's frame.
 */
fun <U, T : U> setupTimeout(
        coroutine: TimeoutCoroutine<U, T>,
        block: suspend CoroutineScope.() -> T
): Any? {
    // schedule cancellation of this coroutine on time
    val cont = coroutine.uCont
    val context = cont.context
    coroutine.cancelFutureOnCompletion(context.delay.schedule(coroutine.time, coroutine, coroutine.context))
    // run the block undispatched in this coroutine
    return coroutine.startUndispatchedOrReturn(coroutine, block)
}

/**
 * Runs a given [block] with a timeout and throws [TimeoutCancellation] if this timeout was exceeded
 * or is not positive.
 *
 * @throws TimeoutCancellation if timeout was exceeded.
 */
suspend fun <T> withTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T {
    // Zero or negative timeouts fail before the block starts.
    if (timeMillis <= 0L) throw TimeoutCancellation("Timed out immediately")
    return suspendCoroutineUninterceptedOrReturn { uCont ->
        setupTimeout(TimeoutCoroutine(timeMillis, uCont), block)
    }
}
