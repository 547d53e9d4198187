/*
 * Stream that can return a copy of itself, or a version of itself with a given timeout.
 */
package com.draritia.garrinix

interface ChainedStream : Stream {
    fun withTimeout(timeout: StreamTimeout): ChainedStream
    fun duplicate(): ChainedStream
}
