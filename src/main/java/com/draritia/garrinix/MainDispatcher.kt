/*
 * Main-thread dispatcher whose toString names the provider's instances and otherwise falls back to
 * class name and hex address.
 */
package com.draritia.garrinix

abstract class MainDispatcher : BaseDispatcher() {
  abstract val immediate: MainDispatcher

  internal fun describeSelf(): String? {
    val main = DispatcherProvider.getMain()
    if (this === main) {
      return "Dispatchers.Main"
    }
    // An immediate getter that throws UnsupportedOperationException counts as having no immediate
    // variant.
    val immediate = try {
      main.immediate
    } catch (e: UnsupportedOperationException) {
      null
    }
    if (this === immediate) {
      return "Dispatchers.Main.immediate"
    }
    return null
  }

  override fun toString() = describeSelf() ?: (simpleClassName(this) + '@' + hexAddress(this))
}
