/*
 * Gates outgoing relay requests. enter admits a request only while its origin is not paused and
 * allows three requests at once, of which at most two are background requests started at least 100
 * ms apart. It also runs one readiness check per origin at a time, with a 30-second gap. The
 * returned AutoCloseable frees those places when closed. inspect reads each response, pauses the
 * origin through pause on signs of blocking, and throws. Loopback hosts bypass both.
 */
package com.brarerio.claudereader

import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

class RelayRequestGate(
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val blocked: (URL) -> Boolean,
    private val pause: (URL) -> Unit
) {
    private val places = Semaphore(AT_ONCE, true)
    private val backgroundPlaces = Semaphore(BACKGROUND_AT_ONCE, true)
    // Origins whose pause call threw are kept here in memory instead. Nothing in this class
    // removes them.
    private val unsavedPauses = ConcurrentHashMap.newKeySet<String>()
    // This map and readinessRunning are plain collections, so every access goes through
    // synchronized(this).
    private val readinessFinished = mutableMapOf<String, Long>()
    private val readinessRunning = mutableSetOf<String>()
    private var backgroundStarted: Long? = null

    private fun isBlocked(url: URL) = origin(url) in unsavedPauses || blocked(url)

    fun local(url: URL) = url.host.lowercase() in setOf("127.0.0.1", "localhost", "::1", "[::1]")

    // Scheme, lower-cased host and explicit or default port.
    private fun origin(url: URL): String {
        val port = url.port.takeIf { it >= 0 } ?: url.defaultPort
        return "${url.protocol}://${url.host.lowercase()}:$port"
    }

    fun enter(url: URL, readiness: Boolean = false, background: Boolean = false): AutoCloseable {
        if (local(url)) return AutoCloseable {}
        val origin = origin(url)
        while (true) {
            if (isBlocked(url)) {
                throw ServerPausedException(PauseTimes.WAITING)
            }
            if (readiness) {
                // Only one readiness check per origin at a time, at most one every 30 seconds.
                var ready: Long
                synchronized(this) {
                    // A running check makes other callers poll every 200 ms. A check that finished
                    // 12,000 ms ago leaves 18,000 ms to wait.
                    ready = if (origin in readinessRunning) 200L else readinessFinished[origin]
                        ?.let { 30000L - (now() - it) }
                        ?: 0L
                    // Claiming the origin inside the lock lets only one waiting caller proceed.
                    if (ready <= 0L) readinessRunning += origin
                }
                if (ready > 0L) {
                    sleep(ready)
                    // Looping again re-checks the pause state after the sleep.
                    continue
                }
            }
            var placeTaken = false
            var backgroundTaken = false
            try {
                if (background) {
                    backgroundPlaces.acquire()
                    backgroundTaken = true
                    // The check repeats after sleeping because another background request may have
                    // started meanwhile. With a last start at 1,000 and now 1,040, the wait is 60.
                    do {
                        var wait: Long
                        synchronized(this) {
                            val currentTime = now()
                            wait = backgroundStarted
                                ?.let { BACKGROUND_SPACING - (currentTime - it) } ?: 0L
                            if (wait <= 0L) backgroundStarted = currentTime
                        }
                        if (wait > 0L) sleep(wait)
                    } while (wait > 0L)
                }
                places.acquire()
                placeTaken = true
                // The pause state is checked again because a pause may have arrived while this
                // request waited for a place.
                if (isBlocked(url)) {
                    throw ServerPausedException(PauseTimes.WAITING)
                }
            } catch (error: Throwable) {
                // Only the places actually taken are released, and the readiness claim is dropped
                // so others can proceed.
                if (placeTaken) places.release()
                if (backgroundTaken) backgroundPlaces.release()
                if (readiness) synchronized(this) { readinessRunning -= origin }
                throw error
            }
            // The flag makes a repeated close release nothing twice.
            val held = AtomicBoolean(true)
            return AutoCloseable {
                if (held.getAndSet(false)) {
                    if (readiness) {
                        synchronized(this) {
                            // Recording the finish time starts the 30-second gap.
                            readinessFinished[origin] = now()
                            readinessRunning -= origin
                        }
                    }
                    places.release()
                    if (background) backgroundPlaces.release()
                }
            }
        }
    }

    fun inspect(url: URL, code: Int, contentType: String?, body: String = ""): Int {
        val preview = body.trimStart().lowercase()
        val challenge = "cf-chl" in preview && (
            "one moment, please" in preview || "checking your browser" in preview
        )
        // HTML on 404 or 410 does not count as a sign of blocking.
        val htmlWhereTextWasExpected = code !in setOf(404, 410) &&
            (contentType.orEmpty().startsWith("text/html", true) ||
                preview.startsWith("<html") || preview.startsWith("<!doctype html"))
        val ownLimit = PauseTimes.ownLimit(code, contentType)
        // A 429 pauses only when PauseTimes.ownLimit returns false for this code and content type.
        if (!local(url) && (
            code == 403 ||
            code == 429 && !ownLimit ||
            htmlWhereTextWasExpected ||
            preview.startsWith("one moment, please") ||
            preview.startsWith("checking your browser") || challenge ||
            preview.startsWith("<script") && "cf-chl-" in preview
        )) {
            try {
                pause(url)
            } catch (_: Exception) {
                // The request still fails below even when pause itself failed.
                unsavedPauses += origin(url)
            }
            throw ServerPausedException(PauseTimes.WAITING)
        }
        // Responses without signs of blocking return their code unchanged.
        return code
    }

    companion object {
        const val AT_ONCE = 3
        const val BACKGROUND_AT_ONCE = 2
        const val BACKGROUND_SPACING = 100L
    }
}
