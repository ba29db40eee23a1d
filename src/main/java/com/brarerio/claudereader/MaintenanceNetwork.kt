/*
 * Keeps per-origin pause records in private shared preferences and blocks or spaces out outgoing
 * requests. Each origin has a boolean flag under its own name, plus companion pausedAt: and
 * strikes: keys. Callers can run guard before connecting, pace to hold the gap, then inspect on
 * the response; inspect records a pause through pause when the server refuses. left and isPaused
 * derive the remaining wait from PauseTimes. paused lists the active pauses, and clearPause
 * removes one only after approval, an unchanged timestamp and a 30-second wait.
 */
package com.brarerio.claudereader

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL

/**
 * Records server pauses per origin, refuses requests while a pause lasts,
 * and spaces out requests to remote servers.
 */
object MaintenanceNetwork {
    /**
     * recordedAt holds the stored pausedAt value, and clearPause uses it as a version check.
     */
    data class Pause(val server: String, val recordedAt: Long, val left: Long)

    /** The servers that are currently paused, sorted by origin. */
    @Synchronized
    fun paused(context: Context): List<Pause> {
        val preferences = prefs(context)
        /**
         * Only boolean true entries are pause flags; the Long and Int companion entries drop out.
         * Expired records are filtered from the list but stay stored.
         */
        return preferences.all.filterValues { it == true }.keys.sorted().map { server ->
            Pause(
                server = server,
                recordedAt = preferences.getLong("pausedAt:$server", 0L),
                left = left(preferences, server),
            )
        }.filter { it.left > 0L }
    }

    /**
     * Lifts a pause after the user approved it. The timestamp makes sure the
     * record being cleared is the one that was shown.
     */
    @Synchronized
    fun clearPause(context: Context, pause: Pause, approved: Boolean) {
        // check throws IllegalStateException carrying this message.
        check(approved) { "Choose Clear pause to resume requests to this server." }
        val preferences = prefs(context)
        // If pause ran again after the list was read, pausedAt differs and the clear is refused.
        check(preferences.getBoolean(pause.server, false) &&
                preferences.getLong("pausedAt:${pause.server}", 0L) == pause.recordedAt) {
            "The pause changed. Review it again."
        }
        // Example: recordedAt 100000 and now 125000 differ by 25000, under 30000, so this throws.
        check(System.currentTimeMillis() - pause.recordedAt >= 30_000) {
            "Wait at least 30 seconds after the refusal before clearing the pause."
        }
        // strikes:$server is not removed, so its count survives the clear.
        val cleared = preferences.edit()
            .remove(pause.server)
            .remove("pausedAt:${pause.server}")
            .commit()
        check(cleared) { "The pause could not be cleared." }
    }

    @Synchronized
    fun left(context: Context, url: URL): Long =
        left(prefs(context), origin(url))

    /** The remaining wait for [server], or 0 when it is not paused. */
    private fun left(prefs: SharedPreferences, server: String): Long {
        // Without the flag, the stored time and strikes are ignored. A missing strikes value
        // counts as 1.
        if (!prefs.getBoolean(server, false)) return 0L
        return PauseTimes.left(
            prefs.getLong("pausedAt:$server", 0L),
            prefs.getInt("strikes:$server", 1),
            System.currentTimeMillis(),
        )
    }

    fun isPaused(context: Context, url: URL): Boolean = left(context, url) > 0L

    @Synchronized
    fun pause(context: Context, url: URL) {
        val preferences = prefs(context)
        val server = origin(url)
        val now = System.currentTimeMillis()
        // The lapse is read before the new record overwrites it.
        val next = PauseTimes.strikes(
            preferences.getInt("strikes:$server", 0),
            preferences.getLong("pausedAt:$server", 0L),
            now,
        )
        // One commit for all three values.
        val saved = preferences.edit()
            .putBoolean(server, true)
            .putLong("pausedAt:$server", now)
            .putInt("strikes:$server", next)
            .commit()
        // commit writes synchronously and returns false when the write fails.
        check(saved) { "The server pause could not be saved." }
    }

    fun guard(context: Context, url: URL) {
        // Throws before any connection opens while the origin still has time left.
        if (isPaused(context, url)) throw ServerPausedException(PauseTimes.WAITING)
    }

    /**
     * Returns the response code, or pauses the server and throws when it
     * refused with 403, a 429 that is not the app's own limit, or an HTML
     * page on any status other than 404 and 410.
     */
    fun inspect(context: Context, url: URL, connection: HttpURLConnection): Int {
        // Reading responseCode sends the request if it was not sent yet.
        val status = connection.responseCode
        // A 429 that PauseTimes.ownLimit recognizes is returned to the caller instead of pausing.
        val ownLimit = PauseTimes.ownLimit(status, connection.contentType)
        val clientLimit = status == 429 && !ownLimit
        val serverMaintenance = status == 403 || clientLimit
        // Example: 200 with "text/html; charset=utf-8" pauses, 404 with HTML returns 404, and a
        // null content type never counts as HTML.
        val interceptedHtml = status !in arrayOf(404, 410) &&
                connection.contentType?.startsWith("text/html") == true
        if (serverMaintenance || interceptedHtml) {
            // Saving the pause is secondary; the refusal is reported either way.
            try {
                pause(context, url)
            } catch (_: Exception) {
            }
            throw ServerPausedException(PauseTimes.WAITING)
        }
        // Every other status, including 5xx, goes back to the caller.
        return status
    }

    /**
     * Starts at 0, so the first call sleeps only if the device booted less than 1.1 seconds ago.
     */
    private var last = 0L

    /** Keeps requests to non-loopback hosts at least 1.1 seconds apart. */
    @Synchronized
    fun pace(url: URL) {
        if (url.host == "127.0.0.1" || url.host == "localhost") return
        // Example: a last call 400 ms ago gives a gap of 700, so it sleeps 700 ms. Sleeping inside
        // the lock makes concurrent callers queue.
        val gap = 1_100 - (SystemClock.elapsedRealtime() - last)
        if (gap > 0) Thread.sleep(gap)
        // Stamped after the sleep, so the next gap counts from when this request was let through.
        last = SystemClock.elapsedRealtime()
    }

    private fun origin(url: URL): String = "${url.protocol}://${url.host}:${url.port}"
    private fun prefs(context: Context) =
        context.getSharedPreferences("maintenance-network", Context.MODE_PRIVATE)
}
