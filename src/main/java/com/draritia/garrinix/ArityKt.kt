/*
 * Gives the number of parameters a ReflectCallable reports as its arity.
 */
package com.draritia.garrinix

val ReflectCallable<*>.arity: Int
    get() = parameters().size
