/*
 * Function type whose result is produced on demand by provide().
 */
package com.draritia.garrinix

interface ResultProvider<R> : FunctionType<R> {
    fun provide(): R
}
