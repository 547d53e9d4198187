package com.draritia.garrinix

/**
 * Declares no members of its own. It is open so that subclasses can extend BaseCounter through it.
 */
open class ExtendedCounter : BaseCounter() {
}
