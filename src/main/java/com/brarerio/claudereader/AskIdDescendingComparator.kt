/*
 * Sorts by askId, descending, by passing the operands to compareValues in reverse; elements must
 * be SessionInfo.
 */
package com.brarerio.claudereader

import kotlin.comparisons.compareValues

// Sessions by ask id, highest first.
class AskIdDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val idA: Long = (a as SessionInfo).askId
        val idB: Long = (b as SessionInfo).askId
        return compareValues(idB, idA)
    }
}
