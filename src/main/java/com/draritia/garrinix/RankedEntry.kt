package com.draritia.garrinix

abstract class RankedEntry {
    abstract fun apply(affected: Any?): Any?

    abstract fun getKey(): Rank<out Any?>?

    // True only when both keys exist and this key's order is lower
    fun isBefore(that: RankedEntry): Boolean {
        val d1 = getKey() ?: return false
        val d2 = that.getKey() ?: return false
        return d1.order() < d2.order()
    }

    override fun toString(): String {
        // Identity label of class name and hex address; the key is not shown.
        return "${DebugFormat.className(this)}@${DebugFormat.hexAddress(this)}"
    }
}
