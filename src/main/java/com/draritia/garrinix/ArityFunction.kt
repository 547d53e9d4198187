/*
 * Function type that also exposes an integer arity property.
 */
package com.draritia.garrinix

interface ArityFunction<out R> : FunctionType<R> {
    val arity: Int
}
