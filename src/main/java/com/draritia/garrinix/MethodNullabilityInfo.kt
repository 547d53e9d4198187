/*
 * Holds a return-type qualifier, null by default, and a list of parameter qualifiers, empty by
 * default.
 */
package com.draritia.garrinix

class MethodNullabilityInfo(
    val returnType: NullabilityQualifier? = null,
    val parametersInfo: List<NullabilityQualifier> = ListUtils.emptyList()
)
