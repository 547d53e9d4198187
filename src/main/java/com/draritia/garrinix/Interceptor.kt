/*
 * Functional interface mapping a Response and optional Route to a follow-up Request or null, with
 * shared DEFAULT and NONE instances.
 */
package com.draritia.garrinix

import java.io.IOException

fun interface Interceptor {
  @Throws(IOException::class)
  fun intercept(route: Route?, response: Response): Request?

  companion object {

    /** The default implementation. */
    @JvmField
    val DEFAULT: Interceptor = DefaultInterceptor()

    /** An implementation that always returns `null`. */
    @JvmField
    val NONE: Interceptor = NoOpInterceptor()

    private class NoOpInterceptor : Interceptor {
      override fun intercept(route: Route?, response: Response): Request? = null
    }
  }
}
