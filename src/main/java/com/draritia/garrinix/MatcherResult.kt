/*
 * Adapts a Matcher to RegexMatch, exposing its capture groups as lists that read from the matcher
 * on demand. The group-value list is created once on first access, but each element is fetched
 * when read, so both views follow the matcher's current state.
 */
package com.draritia.garrinix

import java.util.regex.MatchResult
import java.util.regex.Matcher

/**
 * 정규식 매칭 결과 어댑터
 */
private class MatcherResult(
    private val matcher: Matcher,
    private val input: CharSequence
) : RegexMatch {

    private val matchGroups: RegexGroupCollection = MatchGroups()

    // groupValues가 처음 요청될 때 만들어 보관
    private var groupValuesList: List<String>? = null

    override val groupValues: List<String>
        get() {
            if (groupValuesList == null) {
                groupValuesList = object : BaseList<String>() {
                    override val size: Int
                        get() = matchResult.groupCount() + 1

                    override fun get(index: Int): String {
                        // A group that did not take part in the match gives an empty string
                        // instead of null.
                        return matchResult.group(index) ?: ""
                    }
                }
            }
            return groupValuesList!!
        }

    private val matchResult: MatchResult
        get() = matcher

    private inner class MatchGroups : BaseCollection<RegexGroup?>(), RegexGroupCollection {
        override val size: Int
            get() = matchResult.groupCount() + 1

        override fun isEmpty(): Boolean = false

        override fun get(i: Int): RegexGroup? {
            val range = RegexUtils.groupRange(matchResult, i)
            // A negative range start counts as an unmatched group and is returned as null.
            return if (range.start >= 0)
                RegexGroup(matchResult.group(i), range)
            else
                null
        }

        override fun iterator(): Iterator<RegexGroup?> =
            SequenceUtils.map(IterableUtils.asSequence(ListUtils.indices(this))) { index -> get(index) }
                .iterator()
    }
}
