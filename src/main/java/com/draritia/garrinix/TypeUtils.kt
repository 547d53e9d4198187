/*
 * Attaches an enhancement type to a resolved type or reads it back, and only EnhancedType carries
 * one. unwrapFlexible returns null for any other type.
 */
package com.draritia.garrinix

fun DataType.unwrapFlexible(): DataType? = if (this !is EnhancedType) null else getEnhancement()

fun ResolvedType.withOrigin(origin: DataType) = wrapType(origin.unwrapFlexible())

fun ResolvedType.withTransformedOrigin(origin: DataType, transform: (DataType) -> DataType): ResolvedType = wrapType(origin.unwrapFlexible()?.let { transform(it) })

fun DataType.unwrapOrSelf(): DataType = this.unwrapFlexible() ?: this

fun ResolvedType.wrapType(enhancement: DataType?): ResolvedType = when {
    // An enhanced type is first reduced to its origin, so enhancements never nest. A null or self
    // enhancement returns the plain type.
    this is EnhancedType -> this.getOrigin().wrapType(enhancement)
    enhancement == null || enhancement == this -> this
    this is SimpleDataType -> EnhancedSimpleType(this, enhancement)
    this is FlexibleDataType -> EnhancedFlexibleType(this, enhancement)
    else -> throw NoWhenBranchMatchedException()
}
