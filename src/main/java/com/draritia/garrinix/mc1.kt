package com.draritia.garrinix

internal class mc1 : hr<Void?>(null) {
    override fun a(module: k71): r02 {
        return module.r().J()
    }
}
