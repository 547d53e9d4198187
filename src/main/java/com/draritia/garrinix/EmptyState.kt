package com.draritia.garrinix

/**
 * An empty state that reports itself either as active or as new.
 */
internal class EmptyState(private val active: Boolean) : IncompleteState {
  /**
   * An empty state holds no items, so this is always null.
   */
  override fun list(): ItemList? = null
  override val isActive: Boolean get() = active
  override fun toString(): String {
    val activeString = if (isActive) "Active" else "New"
    return "Empty{$activeString}"
  }
}
