/*
 * Wraps a Short constant typed as the module's built-in short type; toString renders 5 as
 * "5.toShort()".
 */
package com.draritia.garrinix

internal class ShortValue(value: Short) : ConstantValue2<Short?>(value) {
    override fun getType(module: ModuleDescriptor): Bound {
        return module.builtIns.shortType
    }

    override fun toString(): String {
        return "$value.toShort()"
    }
}
