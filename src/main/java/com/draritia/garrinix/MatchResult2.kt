/*
 * Group values of a match; match wraps this in a new Destructured.
 */
package com.draritia.garrinix

interface MatchResult2 {
    val groupValues: List<String>
    val match: Destructured
        get() = Destructured(this)

    class Destructured(val match: MatchResult2)
}
