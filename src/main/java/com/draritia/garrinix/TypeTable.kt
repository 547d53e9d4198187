/*
 * Indexes a type list, rebuilding types from the firstNullable index onward as nullable when that
 * field is set.
 */
package com.draritia.garrinix

internal class TypeTable(typeTable: ProtoTypeTable) {

    private val types: List<ProtoType> =
            if (typeTable.hasFirstNullable()) {
                val firstNullable = typeTable.firstNullable
                // With firstNullable 2 and four types, indexes 2 and 3 become nullable.
                typeTable.typeList.mapIndexed { i, type ->
                    if (i >= firstNullable) type.toBuilder().setNullable(true).build() else type
                }
            }
            else {
                typeTable.typeList
            }

    fun getTypeAt(i: Int): ProtoType {
        return types[i]
    }
}
