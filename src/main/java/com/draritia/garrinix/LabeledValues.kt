package com.draritia.garrinix

/**
 * The entries of a list preference: labels and the values stored for them, one per index.
 */
class LabeledValues(private val labels: List<CharSequence?>, private val values: List<CharSequence?>) {
    fun labels(): List<CharSequence?> = labels

    fun values(): List<CharSequence?> = values
}
