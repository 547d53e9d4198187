/*
 * Declares how a flexible DataType is built from a ProtoType, an id and lower and upper Bounds. It
 * also provides an implementation that throws IllegalArgumentException on every call.
 */
package com.draritia.garrinix

interface FlexibleTypeDeserializer {

    fun createFlexibleType(proto: ProtoType, flexibleId: String, lowerBound: Bound, upperBound: Bound): DataType

    /** Implementation that rejects every call. */
    object ThrowingFlexibleTypeDeserializer : FlexibleTypeDeserializer {
        override fun createFlexibleType(proto: ProtoType, flexibleId: String, lowerBound: Bound, upperBound: Bound): DataType =
            throw java.lang.IllegalArgumentException("This method should not be used.")
    }
}
