/*
 * Subclass of hr built with null; a returns module.r().J().
 */
package com.draritia.garrinix

internal class NullValue : hr<Void?>(null) {
    override fun a(module: k71): r02 {
        return module.r().J()
    }
}
