/*
 * Contract for a task that can be executed and can report an integer count.
 */
package com.draritia.garrinix

interface Runnable2 {
    fun execute()

    fun count(): Int
}
