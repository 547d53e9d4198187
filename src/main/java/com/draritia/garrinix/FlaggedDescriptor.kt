/*
 * A BaseDescriptor that reports whether it is flagged.
 */
package com.draritia.garrinix

interface FlaggedDescriptor : BaseDescriptor {
    fun isFlagged() : Boolean
}
