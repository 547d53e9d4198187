/*
 * Functional interface that builds a Context2 from each CallRequest.
 */
package com.draritia.garrinix

fun interface CallFactory {
  fun create(request: CallRequest): Context2
}
