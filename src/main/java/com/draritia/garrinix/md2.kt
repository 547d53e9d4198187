@file:JvmName("md2")

package com.draritia.garrinix

internal val ld2.a: Boolean
    get() = this != ld2.INFLEXIBLE
