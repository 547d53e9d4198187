package com.draritia.garrinix

/**
 * Items shown together under one heading of a list.
 */
interface Group<T> {
    val items: MutableList<T>
}
