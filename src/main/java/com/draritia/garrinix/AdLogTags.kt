package com.draritia.garrinix

/**
 * The log tag of the ad views.
 */
object AdLogTags {
    fun getTag(): String = "Ads"
}
