/*
 * Watches the outcome of each relay request and moves the saved relay URL when a door names a new
 * address, or back to the previous URL after a lasting outage. seen is the entry point and runs
 * under the object's lock. Any probe or switch is handed to inBackground, which starts a background thread
 * and sets busy, so later outcomes are dropped until it ends. switchTo probes the target with
 * serves, checks that Prefs still holds the same URL and key, calls Prefs.follow, and then posts
 * RelayWake.follow to the main thread. The counters and timestamps are shared by all callers, and
 * reset clears them.
 */
package com.brarerio.claudereader

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Follows the relay when it answers from somewhere new.
//
// A door answering 503 can name where it has moved to. After a run of
// errors the app also asks the previous door whether it still serves,
// and moves back only if it does.
object RelayMove {

    /**
     * Sent with every state probe so the door can tell which side is asking.
     */
    const val HEADER = "X-Relay-Move"
    const val SIDE = "phone"

    /**
     * Going back needs at least 5 failures in a row, spread over at least 2 minutes. Attempts to
     * go back are at least 5 minutes apart, and named moves are checked at most once a minute.
     */
    private const val FAILS = 5
    private const val FAILING_MS = 2 * 60 * 1000L
    private const val BACK_GAP_MS = 5 * 60 * 1000L
    private const val CHECK_GAP_MS = 60 * 1000L

    // The relay only ever sits behind one of these hosts.
    private val HOSTS = Regex(
        "^(relay-app\\.example|[a-z0-9-]+\\.relay-app\\.example" +
        "|reader\\.relay-host\\.example" +
        "|[a-z0-9-]+\\.relay-app\\.workers\\.example)$")
    /**
     * Loopback names, plus the address the Android emulator uses for its host.
     */
    private val LOCAL = setOf("127.0.0.1", "localhost", "10.0.2.2")

    /**
     * A malformed URL gives null, which is never in LOCAL.
     */
    private fun host(u: String): String? = try {
        URL(u).host.lowercase()
    } catch (e: Exception) { null }

    // A door may send us on to the real relays over https, or to a
    // loopback address when we are on loopback already or were just
    // there. User info, query strings and fragments are never followed.
    fun allowed(to: String, current: String, previous: String): Boolean {
        val u = try { URL(to) } catch (e: Exception) { return false }
        // Refusing a move to the current URL stops a door from sending the app back to itself.
        if (u.userInfo != null || u.query != null || u.ref != null) return false
        if (!u.path.endsWith("/relay.php") || to == current) return false
        if (u.protocol == "https" && HOSTS.matches(u.host.lowercase())) return true
        return (u.protocol == "http" || u.protocol == "https") &&
               u.host.lowercase() in LOCAL &&
               (host(current) in LOCAL || to == previous)
    }

    // Where a door answering 503 says it has moved to, or "" when it is
    // moving without a name to follow. null when the answer says nothing:
    // that is an ordinary outage, handled by the rules below.
    fun movedTo(body: String?): String? = try {
        // A null body or unparsable JSON gives null. A non-empty "moved" wins over "moving", and
        // {"moving":true} alone gives "".
        val j = JSONObject(body ?: return null)
        if (j.optString("moved").isNotEmpty()) j.getString("moved")
        else if (j.optBoolean("moving")) "" else null
    } catch (e: Exception) { null }

    // Asks a door for its state. "yes" means it answered 200 with an
    // "away" field, "moved" means it answered 503 naming somewhere else.
    // Everything else, errors included, is "no".
    fun serves(url: String, key: String): String = try {
        // Redirects are not followed, so a 3xx answer ends up as "no".
        val c = (URL("$url?action=state").openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 10000
            readTimeout = 10000
            useCaches = false
            setRequestProperty("X-Reader-Key", key)
            setRequestProperty(HEADER, SIDE)
        }
        try {
            val code = c.responseCode
            // A missing error stream is read as "".
            val text = (if (code < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            when {
                // A 503 that only says "moving", with no target, counts as "no".
                code == 503 && !movedTo(text).isNullOrEmpty() -> "moved"
                code == 200 ->
                    if (try { JSONObject(text).has("away") } catch (e: Exception) { false })
                        "yes" else "no"
                else -> "no"
            }
        } finally {
            c.disconnect()
        }
    } catch (e: Exception) { "no" }

    /**
     * Volatile because the background thread clears it outside the lock.
     */
    @Volatile private var busy = false
    private var fails = 0
    private var failingSince = 0L
    private var lastCheck = 0L
    private var lastBack = 0L

    // Takes the outcome of a request to the relay. Going back to the
    // previous door is tried only after several errors in a row.
    @Synchronized
    fun seen(
        context: Context?,
        url: String,
        key: String,
        code: Int,
        body: String?,
        now: Long = System.currentTimeMillis(),
    ) {
        context ?: return
        // While a background job runs, outcomes are ignored completely, and failures are not
        // counted.
        if (busy) return
        val moved = if (code == 503) movedTo(body) else null
        if (!moved.isNullOrEmpty()) {
            // A named move is checked at most once a minute.
            if (now - lastCheck < CHECK_GAP_MS) return
            lastCheck = now
            val p = Prefs(context)
            // The move is followed only if the settings still point at the URL this answer came
            // from, so an answer from an older door is ignored.
            if (p.url != url || !allowed(moved, url, p.previousUrl)) return
            inBackground { switchTo(context, url, moved, key) }
            return
        }
        // A success, or a move without a target, clears the failure run.
        if (code == 200 || moved == "") {
            fails = 0
            failingSince = 0
            return
        }
        // 404, 5xx and codes of 0 or below count as failures. Every other code below 500 returns
        // without touching the counters.
        if (code in 1..499 && code != 404) return // other HTTP errors are not an outage
        // The post-increment means failingSince is set only on the first failure of a run.
        if (fails++ == 0) failingSince = now
        val p = Prefs(context)
        val prev = p.previousUrl
        if (prev.isEmpty() || p.url != url ||
            fails < FAILS || now - failingSince < FAILING_MS ||
            now - lastBack < BACK_GAP_MS) return
        // Set before the probe, so a failed probe still waits the full gap before the next try.
        lastBack = now
        inBackground {
            // Go back only to a door that still serves.
            if (serves(prev, key) == "yes") switchTo(context, url, prev, key)
        }
    }

    private fun inBackground(job: () -> Unit) {
        // busy is set on the caller's thread before the thread starts, so the very next seen call
        // already returns. Exceptions from the job are swallowed.
        busy = true
        Thread {
            try { job() } catch (e: Exception) {
            } finally { busy = false }
        }.start()
    }

    // Moves only if the new door serves and the settings still point at
    // the old one with the same key, then tells RelayWake on the main
    // thread.
    private fun switchTo(ctx: Context, from: String, to: String, key: String) {
        // The target is probed here even for a named move, so a door that does not answer "yes" is
        // never followed.
        if (serves(to, key) != "yes") return
        val p = Prefs(ctx)
        // Settings may have changed while the probe ran. A different URL or key aborts the switch.
        if (p.url != from || p.key != key) return
        if (!p.follow(from, to)) return
        // This runs on the background thread, outside seen's lock, so it takes the lock itself.
        synchronized(this) { fails = 0; failingSince = 0 }
        // RelayWake is told on the main looper.
        Handler(Looper.getMainLooper()).post { RelayWake.follow(p) }
    }

    @Synchronized
    internal fun reset() {
        // Clears the busy flag, both gap timestamps and the failure run.
        busy = false; lastCheck = 0; lastBack = 0
        fails = 0; failingSince = 0
    }
}
