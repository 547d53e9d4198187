package com.draritia.garrinix

import android.graphics.drawable.Drawable

/**
 * Images of the notices' HTML, keyed by their source URL, kept for the process once loaded.
 */
object ImageCache {
    private val drawables: MutableMap<String, Drawable> = HashMap()

    @JvmStatic
    fun getDrawables(): MutableMap<String, Drawable> = drawables
}
