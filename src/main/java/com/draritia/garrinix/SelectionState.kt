/*
 * Mutable holder of a selected item heap and an integer position.
 */
package com.draritia.garrinix

interface SelectionState {
    var selectedItem: ItemHeap<*>
    var position: Int
}
