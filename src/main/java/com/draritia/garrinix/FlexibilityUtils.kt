/*
 * Extension property: true for every Flexibility value except INFLEXIBLE.
 */
package com.draritia.garrinix

internal val Flexibility.isFlexible: Boolean
    get() = this != Flexibility.INFLEXIBLE
