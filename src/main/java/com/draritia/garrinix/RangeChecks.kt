/*
 * Throws IndexOutOfBoundsException when the end index is greater than the size.
 */
package com.draritia.garrinix

object RangeChecks {

    fun checkToIndex(toIndex: Int, size: Int) {
        if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}
