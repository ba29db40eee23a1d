/*
 * Puts the chats that wait on the user first: those with unread messages before the others,
 * keeping the given order otherwise. Elements must be SessionInfo or the cast throws.
 */
package com.brarerio.claudereader

// Chats with unread messages first.
class MainActivitySpecialComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as SessionInfo).unread > 0, (a as SessionInfo).unread > 0)
}
