/*
 * Puts pinned chats first, keeping the given order otherwise; pinned is the set of pinned session
 * ids. Elements must be SessionInfo or the cast throws.
 */
package com.brarerio.claudereader

// Pinned chats before the others.
class MainActivityUsePinsComparator<T>(private val pinned: Set<String>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as SessionInfo).session in pinned, (a as SessionInfo).session in pinned)
}
