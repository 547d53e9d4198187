/*
 * Open class holding a mutable, initially empty String-to-Int count map.
 */
package com.draritia.garrinix

open class CounterMap {
    val counts: MutableMap<String, Int> = HashMap()
}
