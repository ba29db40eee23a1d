/*
 * Sorts by last, descending, by swapping the operands to compareValues; elements must be
 * SessionInfo or the cast throws.
 */
package com.brarerio.claudereader

import kotlin.comparisons.compareValues

// Sessions by their last activity, most recent first.
class LastDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val lastA: Long = (a as SessionInfo).last
        val lastB: Long = (b as SessionInfo).last
        return compareValues(lastB, lastA)
    }
}
