/*
 * Contract for finding query items by qualified name and filtering names by simple-name predicate.
 */
package com.draritia.garrinix

interface ItemQuery {
    fun findItemsFor(fqName: QualifiedName): List<QueryItem>
    fun filterItems(fqName: QualifiedName, predicate: (SimpleName) -> Boolean): Collection<QualifiedName>
}
