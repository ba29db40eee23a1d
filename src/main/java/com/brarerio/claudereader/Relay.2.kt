/*
 * Helpers around talking to the relay: one trims a map of counts to fit a character budget, one
 * reads a response body under a byte cap, one turns the JSON session list into SessionInfo
 * objects, and the rest turn failures into wording for the screen. Both problem and serverTrouble
 * ask offline first, so a lost connection wins over the exception's own type.
 * ServerPausedException comes next, then RelayException. Any other exception is logged as a
 * warning before a general line is returned.
 */
package com.brarerio.claudereader

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONException
import org.json.JSONObject

// Largest download allowed, 40 MB.
private const val MAX_DOWNLOAD = 40 * 1024 * 1024

// Keeps the entries with the highest counts first, as long as the text of
// all kept pairs (key, value and two separator characters each) stays
// within max characters.
fun fitPairs(m: Map<String, Long>, max: Int = 2800): Map<String, Long> {
    // LinkedHashMap keeps insertion order, so the result stays sorted with the highest count
    // first.
    val out = LinkedHashMap<String, Long>()
    var used = 0
    // The sort is stable, so equal counts keep the input map's iteration order. An empty map gives
    // an empty result.
    for ((key, value) in m.entries.sortedWith { a, b -> compareValues(b.value, a.value) }) {
        // Cost is added before the check. Key "ab" with value 120 costs 2 + 3 + 2 = 7. The first
        // entry that overflows ends the loop, and a later, smaller entry is never tried even if it
        // would fit.
        used += key.length + value.toString().length + 2
        if (used > max) break
        out[key] = value
    }
    return out
}

// Reads the whole stream, failing once it grows past max bytes.
@Throws(RelayException::class, IOException::class)
internal fun readCapped(input: InputStream, max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    // Data is read in 64 KiB chunks, however small max is.
    val buf = ByteArray(65536)
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        // The check runs before the write, so a stream of exactly max bytes is accepted. With max
        // 10, 8 bytes held and 3 more read, 11 > 10 throws before anything is kept.
        if (out.size() + n > max) throw RelayException("Too big to download")
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}

@Throws(JSONException::class)
fun parseSessions(j: JSONObject): List<SessionInfo> {
    // A missing "sessions", or a session without "session", "count" or "last", throws
    // JSONException. Every other field falls back to 0, "" or false.
    val arr = j.getJSONArray("sessions")
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        SessionInfo(
            o.getString("session"),
            E2E.decryptText(o.optString("title")),
            o.getInt("count"),
            // first falls back to last when it is missing.
            o.optLong("first", o.optLong("last")),
            o.getLong("last"),
            o.optLong("last_id"),
            o.optLong("ask_id"),
            o.optInt("busy") == 1,
            o.optInt("unread"),
            // shown_id falls back to last_id when it is missing.
            o.optLong("shown_id", o.optLong("last_id")),
            o.optInt("compacting") == 1,
            // Optional: empty when not sent.
            o.optString("model"),
            o.optString("effort"),
            modeStatusFromRelay(o.optString("mode_status")),
        )
    }
}

// A status whose part before the bar starts with "mode", but not with
// "mode:", and has more after it is rewritten to the "mode:" form. A bare
// "mode" is left alone.
fun modeStatusFromRelay(status: String): String {
    // Only the text before the first bar is tested, but the prefix is removed from the whole
    // status, so the part after the bar is kept. "modeplan|x" becomes "mode:plan|x".
    val body = status.substringBefore('|')
    return if (body.startsWith("mode") &&
        !body.startsWith("mode:") && body.length > "mode".length)
        "mode:" + status.removePrefix("mode")
    else status
}

// True when the failure means there is no working connection, as opposed
// to the server being unwell.
fun offline(e: Exception): Boolean =
    e is UnknownHostException ||
    e is ConnectException ||
    e is SocketTimeoutException ||
    e is NoRouteToHostException ||
    e is SSLHandshakeException && e.cause is EOFException

// Words that say what went wrong.
fun problem(e: Exception): String = when {
    // Checked before the exception's type, so an offline RelayException still reads as no
    // internet.
    offline(e) -> "no internet"
    e is ServerPausedException ->
        "the PocketCrew server asked the app to wait a few minutes. Try again then"
    // The relay's own message is shown, with a fixed fallback when it has none.
    e is RelayException -> e.message ?: "something went wrong"
    else -> {
        Log.w("PocketCrew", "server trouble", e)
        "the PocketCrew server could not be reached"
    }
}

// The words shown after a failed run, saying that saved messages are shown
// and that it tries again.
fun serverTrouble(e: Exception): String = when {
    offline(e) -> "No internet. Showing saved messages. Trying again…"
    e is ServerPausedException -> "The PocketCrew server asked the app to wait a few minutes. Showing saved messages. It tries again by itself…"
    e is RelayException -> {
        // A missing message is treated as empty, so it falls through to the branch that appends
        // the retry text.
        val msg = e.message ?: ""
        // trimEnd drops every trailing dot, so "Busy..." becomes "Busy. Trying again…".
        if (msg.startsWith("Server error")) "The PocketCrew server is having trouble. Showing saved messages. Trying again…"
        // The server's own message is shown as it is.
        else msg.trimEnd('.') + ". Trying again…"
    }
    else -> {
        // The technical details go to the phone's log; the screen says
        // only that the server can't be reached.
        Log.w("PocketCrew", "server trouble", e)
        "Can't reach the PocketCrew server right now. Showing saved messages. Trying again…"
    }
}
