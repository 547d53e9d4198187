package com.draritia.garrinix

class TypeParameterRenderer : TypeParameter {

    companion object {
        /**
         * Renders [typeParameter] to a valid Kotlin code that represents the declaration site of this type parameter.
         *
         * An example of the output:
         * - `T`
         * - `in K`
         * - `out V`
         */
        fun render(typeParameter: TypeParameter): String =
            buildString {
                // Invariant parameters get no prefix, so output is just the name.
                when (typeParameter.variance) {
                    Variance.IN -> append("in ")
                    Variance.OUT -> append("out ")
                    else -> Unit
                }
                // Only the name is written; bounds are never rendered.
                append(typeParameter.name)
            }
    }
}
