/*
 * Long constant typed as the module's built-in long and printed as a toLong() call.
 */
package com.draritia.garrinix

/**
 * Long 상수 값
 */
class LongConstant(value: Long) : NumberConstantValue<Long>(value) {
    override fun getType(module: ModuleDescriptor) = module.builtIns.longType
    override fun toString() = "${value.toLong()}.toLong()"
}
