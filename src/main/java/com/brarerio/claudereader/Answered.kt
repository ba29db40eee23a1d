/*
 * Records per session the highest ask id seen and the last one answered, so that later checks can
 * tell whether a given ask id was already handled.
 */
package com.brarerio.claudereader

import java.util.concurrent.ConcurrentHashMap

// Per-session memory of the newest ask seen and the newest ask the user has
// already answered, so an answered ask doesn't count as pending again.
// Keys on the ask's id, memory only.
object Answered {
    private val lastAsk = ConcurrentHashMap<String, Long>()
    private val answered = ConcurrentHashMap<String, Long>()

    fun seen(session: String, askId: Long) {
        // Ids of zero or less are ignored, so they never replace the newest ask.
        if (askId > 0) lastAsk[session] = askId
    }

    fun mark(session: String) {
        // If nothing was seen for the session yet, this does nothing.
        lastAsk[session]?.let { answered[session] = it }
    }

    /**
     * With answered 5, ask 4 counts as done and ask 6 does not.
     */
    fun done(session: String, askId: Long): Boolean =
        askId > 0 && (answered[session] ?: 0L) >= askId
}
