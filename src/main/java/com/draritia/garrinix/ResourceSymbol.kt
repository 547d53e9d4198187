/*
 * Holds a symbol name and prints it in angle brackets, e.g. "<foo>".
 */
package com.draritia.garrinix

class ResourceSymbol(@JvmField val symbol: String) {

    override fun toString(): String {
        return "<$symbol>"
    }
}
