/*
 * BaseDispatcher that is also Closeable; its key matches only CloseableDispatcher instances.
 */
package com.draritia.garrinix

import java.io.Closeable

abstract class CloseableDispatcher : BaseDispatcher(), Closeable {
  companion object Key : PolymorphicKey<BaseDispatcher, CloseableDispatcher>(
    BaseDispatcher.Key,
    { it as? CloseableDispatcher })
}
