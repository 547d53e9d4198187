/*
 * Maps a computed type, given its class identifier, to an enhanced type. IdentityEnhancement
 * returns the type unchanged.
 */
package com.draritia.garrinix

interface TypeEnhancement {
    fun enhance(classId: ClassIdentifier, computedType: SimpleDataType): SimpleDataType

    object IdentityEnhancement : TypeEnhancement {
        override fun enhance(classId: ClassIdentifier, computedType: SimpleDataType) = computedType
    }

}
