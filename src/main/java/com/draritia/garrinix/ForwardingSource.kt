/*
 * Wraps another Source and passes read, close and timeout straight to it, so subclasses override
 * only what they change.
 */
package com.draritia.garrinix

abstract class ForwardingSource(val delegate: Source) : Source {

    override fun read(sink: Buffer, byteCount: Long): Long {
        return delegate.read(sink, byteCount)
    }

    override fun close() {
        delegate.close()
    }

    override fun timeout(): Timeout {
        return delegate.timeout()
    }

    override fun toString(): String {
        return javaClass.simpleName + "(" + delegate + ")"
    }
}
