/*
 * Wraps an sa2 and passes every overridden call straight to the current delegate. The delegate can
 * be replaced at any time with setDelegate, which returns this wrapper for chaining. The calls
 * that return sa2 hand back the delegate's result rather than this wrapper.
 */
package com.draritia.garrinix

import java.io.IOException
import java.util.concurrent.TimeUnit

open class ForwardingTimeout(private var delegate: sa2) :
    sa2() {

    fun delegate(): sa2 {
        return delegate
    }

    fun setDelegate(delegate: sa2): ForwardingTimeout {
        this.delegate = delegate
        return this
    }

    override fun g(timeout: Long, unit: TimeUnit): sa2 {
        return delegate.g(timeout, unit)
    }

    override fun c(): Long {
        return delegate.c()
    }

    override fun e(): Boolean {
        return delegate.e()
    }

    override fun d(deadlineNanoTime: Long): sa2 {
        return delegate.d(deadlineNanoTime)
    }

    @Throws(IOException::class)
    override fun f() {
        delegate.f()
    }

    override fun b(): sa2 {
        return delegate.b()
    }

    override fun a(): sa2 {
        return delegate.a()
    }
}
