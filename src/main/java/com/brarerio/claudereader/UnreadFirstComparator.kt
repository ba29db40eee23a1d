/*
 * Puts the chats that wait on the user first: those with unread messages before the others,
 * keeping the given order otherwise.
 */
package com.brarerio.claudereader

// Chats with unread messages first.
class UnreadFirstComparator : Comparator<SessionInfo> {
    override fun compare(a: SessionInfo, b: SessionInfo): Int =
        compareValues(b.unread > 0, a.unread > 0)
}
