package com.draritia.garrinix

import java.util.NoSuchElementException

/**
 *
 * Class FilteredSequence, which returns the elements of the underlying [sequence]
 *
 * for which the given [predicate] returns [expected].
 *
 */
class FilteredSequence<T>(private val sequence: Sequence<T>, private val expected: Boolean, private val predicate: Function1<T, Boolean>) : Sequence<T> {

    override fun iterator(): Iterator<T> {

        class FilteringIterator : Iterator<T> {
            private val source: Iterator<T> = sequence.iterator()
            private var state = -1 // -1: unknown, 0: end of sequence, 1: ready with nextItem
            private var nextItem: T? = null

            /**
             * Advances the source to the next match; sets state 0 when none remains, so hasNext
             * stays false.
             */
            private fun calcNext() {
                while (source.hasNext()) {
                    val item = source.next()
                    // Keeps items whose predicate result equals expected; passing false inverts
                    // the filter.
                    if (predicate(item) == expected) {
                        nextItem = item
                        state = 1
                        return
                    }
                }
                state = 0
            }

            override fun hasNext(): Boolean {
                if (state == -1) {
                    calcNext()
                }
                return state == 1
            }

            /**
             * Works without a prior hasNext; resetting state to -1 makes the following call search
             * again.
             */
            override fun next(): T {
                if (state == -1) {
                    calcNext()
                }

                if (state == 0)
                    throw NoSuchElementException()
                val result = nextItem

                // Clean next to avoid keeping reference on yielded instance
                nextItem = null
                state = -1

                // nextItem held the element matched by calcNext
                return result as T
            }
        }

        return FilteringIterator()
    }
}
