/*
 * Immutable pairing of a DataType with an enabled flag, exposed through getters.
 */
package com.draritia.garrinix

class TypedFlag(private val type: DataType, private val enabled: Boolean) {

    fun isEnabled(): Boolean {
        return enabled
    }

    fun getType(): DataType {
        return type
    }
}
