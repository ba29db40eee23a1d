/*
 * Sorts by askId, descending, by passing the operands to compareValues in reverse.
 */
package com.brarerio.claudereader

import kotlin.comparisons.compareValues

// Sessions by ask id, highest first.
class AskIdDescendingComparator : Comparator<SessionInfo> {
    override fun compare(a: SessionInfo, b: SessionInfo): Int {
        return compareValues(b.askId, a.askId)
    }
}
