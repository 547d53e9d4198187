/*
 * Singleton callable with a void return type, no owner and no parameters; call always throws
 * UnsupportedOperationException.
 */
package com.draritia.garrinix

import java.lang.reflect.Type

object UnsupportedVoidCallable : KCallable<Void?> {
    override val returnType = Void.TYPE
    override val owner get() = null

    override fun call(vararg args: Any?): Void? {
        throw UnsupportedOperationException("call/callBy are not supported for this declaration.")
    }

    override fun parameterTypes(): List<Type> {
        return ListUtils.emptyList()
    }
}
