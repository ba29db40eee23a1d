/*
 * The one-off check for new messages while the reader service is not running (a push woke the
 * app): asks the relay for a summary since the last heard message, posts their count as the
 * new-message alert, and lets PinSound ding for pinned chats. The relay is asked off the caller's
 * thread.
 */
package com.brarerio.claudereader

import android.content.Context
import android.util.Log

object BadgeJob {
    fun checkNow(ctx: Context) {
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        if (!prefs.configured) return
        Thread {
            try {
                val since = prefs.lastHeard
                val s = Relay(prefs.url, prefs.key).summary(since, "")
                val chats = s.sessions.filter { it.lastId > since }
                if (s.total > 0) ReaderService.alert(app, s.total,
                    if (s.total == 1) "1 new message" else "${s.total} new messages",
                    chats.joinToString(", ") { spokenFrom(prefs, it.session, it.title) },
                    chats.isNotEmpty() && chats.all { modeFor(it.session, it.title) == "sol" })
                PinSound.check(app, prefs, s.sessions, null)
            } catch (e: Exception) {
                Log.d("PocketCrewBadge", "check: $e")
            }
        }.start()
    }
}
