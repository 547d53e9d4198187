/*
 * Lists three stability states: stable, or unstable under FIR or under IR.
 */
package com.draritia.garrinix

enum class StabilityState {
    STABLE,
    FIR_UNSTABLE,
    IR_UNSTABLE
}
