/*
 * Three constants: flexible lower, flexible upper, or inflexible.
 */
package com.draritia.garrinix

enum class Flexibility {
    FLEXIBLE_LOWER,
    FLEXIBLE_UPPER,
    INFLEXIBLE
}
