/*
 * A contract for any type that exposes a read-only ProvidedValue property.
 */
package com.draritia.garrinix

interface ValueProvider2 {
    val value: ProvidedValue
}
