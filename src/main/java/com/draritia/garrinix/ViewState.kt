/*
 * Base state with an enabled flag, false by default; ValueViewState adds an optional Item.
 */
package com.draritia.garrinix

abstract class ViewState {
    class ValueViewState : ViewState() {
        var value: Item? = null
    }

    var enabled = false
}
