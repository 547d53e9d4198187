/*
 * Appends a child name given as a String to qualified names.
 */
package com.draritia.garrinix

fun FqName.childByName(name: String) = child(name.asNameId())

fun FqNameUnsafe.safeChildByName(name: String) = child(name.asNameId()).toSafe()
