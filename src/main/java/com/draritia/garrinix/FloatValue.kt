/*
 * Float constant typed as the module's built-in float type.
 */
package com.draritia.garrinix

class FloatValue(value: Float) : ConstantValue<Float>(value) {
    override fun getType(module: ModuleDescriptor): Bound {
        return module.builtIns.floatType
    }

    override fun toString(): String {
        // For example, 1.5 prints as 1.5.toFloat().
        return "$value.toFloat()"
    }
}
