/*
 * Sorts by last, descending, by swapping the operands to compareValues.
 */
package com.brarerio.claudereader

import kotlin.comparisons.compareValues

// Sessions by their last activity, most recent first.
class LastDescendingComparator : Comparator<SessionInfo> {
    override fun compare(a: SessionInfo, b: SessionInfo): Int {
        return compareValues(b.last, a.last)
    }
}
