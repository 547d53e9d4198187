/*
 * A star projection of a type parameter: out-variant, unchanged by refinement, its type derived
 * lazily from the parameter.
 */
package com.draritia.garrinix

internal class StarProjection(private val typeParameter: TypeParameter) : TypeProjectionBase() {

    private val lazyType = lazy(LazyThreadSafetyMode.PUBLICATION) { typeParameter.toType() }

    override val type: DataType get() = lazyType.value

    override val projectionKind: Variance = Variance.OUT_VARIANCE

    override fun isStarProjection() = true

    override fun refine(kotlinTypeRefiner: Item): TypeProjection = this
}
