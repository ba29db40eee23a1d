/*
 * Puts pinned chats first, keeping the given order otherwise; pinned is the set of pinned session
 * ids.
 */
package com.brarerio.claudereader

// Pinned chats before the others.
class PinnedFirstComparator(private val pinned: Set<String>) : Comparator<SessionInfo> {
    override fun compare(a: SessionInfo, b: SessionInfo): Int =
        compareValues(b.session in pinned, a.session in pinned)
}
