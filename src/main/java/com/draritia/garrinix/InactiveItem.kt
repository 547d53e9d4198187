/*
 * An Item that is never active and returns the ItemList it was built with; when DebugHelper
 * reports debug mode, it prints that list's "New" label.
 */
package com.draritia.garrinix

class InactiveItem(private val list: ItemList) : Item {

    override fun getList(): ItemList {
        return list
    }

    override fun toString(): String {
        return if (DebugHelper.isDebug()) {
            getList().label("New")
        } else {
            super.toString()
        }
    }

    override fun isActive(): Boolean {
        return false
    }
}
