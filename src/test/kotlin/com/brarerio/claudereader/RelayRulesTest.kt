/*
 * Checks the rules beneath relay calls without a service running: how exceptions turn into user
 * text, how session rows and body limits are parsed, where RelayMove may send the app and when it
 * goes back, how RelayRequestGate pauses and spaces requests, and how Records pull pages,
 * tombstones and resets. RelayMove keeps shared static state, so it is reset both when each test
 * instance is built and after each test. Several tests swap in fake clocks, sleep functions and
 * pause stores, so timing can be checked by exact numbers. The last test also saves and loads
 * Records through a file.
 */
package com.brarerio.claudereader

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.relay.RelayStandIn

/** The rules under every relay call: how failures read, where the relay may move, the request gate, records. */
@RunWith(RobolectricTestRunner::class)
class RelayRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))

    /**
     * RelayMove's tracking is static; clearing it when each test instance is built keeps moves or
     * failures seen earlier from counting here.
     */
    init { RelayMove.reset() }

    @After fun stop() { stand.close(); RelayMove.reset() }

    @Test fun failuresReadAsTheirCause() {
        assertEquals("no internet", problem(UnknownHostException()))
        assertEquals("no internet", problem(SSLHandshakeException("x").apply { initCause(EOFException()) }))
        assertEquals("the PocketCrew server could not be reached", problem(SSLHandshakeException("x")))
        assertTrue(problem(ServerPausedException("x")).startsWith("the PocketCrew server asked the app to wait"))
        assertEquals("Wrong key or server address", problem(RelayException("Wrong key or server address")))
        assertEquals("No internet. Showing saved messages. Trying again…", serverTrouble(ConnectException()))
        assertEquals("The PocketCrew server is having trouble. Showing saved messages. Trying again…", serverTrouble(RelayException("Server error 500")))
        assertEquals("Busy. Trying again…", serverTrouble(RelayException("Busy...")))
        assertEquals("Can't reach the PocketCrew server right now. Showing saved messages. Trying again…", serverTrouble(IOException()))
    }

    @Test fun sessionRowsAndBodyLimits() {
        val row = parseSessions(JSONObject("""{"sessions":[{"session":"a","count":2,"last":50,"last_id":7,"busy":1,
            "mode_status":"modeplan|x","model":"claude-opus-4-7-x","effort":"high"}]}""")).single()
        // Field by field: "last" 50 becomes first, "last_id" 7 becomes shownId, "busy" 1 becomes
        // true, and "modeplan|x" is rewritten to "mode:plan|x".
        assertEquals(listOf(50L, 7L, true, "mode:plan|x"), listOf(row.first, row.shownId, row.busy, row.modeStatus))
        assertEquals("Opus 4.7 · high", row.modelWords())
        assertEquals("GPT-5.1", row.copy(model = "gpt-5.1", effort = "").modelWords())
        // A row lacking the required fields throws instead of being skipped.
        assertThrows(JSONException::class.java) { parseSessions(JSONObject("""{"sessions":[{"session":"a","count":1}]}""")) }
        val counts = mapOf("x" to 1L, "long" to 900L, "y" to 50L)
        // With these counts, a limit of 14 keeps "long" and "y" in that order and a limit of 13
        // keeps only "long"; "x" is left out in both cases.
        assertEquals(listOf("long" to 900L, "y" to 50L), fitPairs(counts, 14).toList())
        assertEquals(listOf("long" to 900L), fitPairs(counts, 13).toList())
        assertEquals(10, readCapped(ByteArrayInputStream(ByteArray(10)), 10).size)
        // readCapped accepts a body exactly at the cap (10 bytes) and throws RelayException for
        // one byte more.
        assertThrows(RelayException::class.java) { readCapped(ByteArrayInputStream(ByteArray(11)), 10) }
    }

    @Test fun theRelayMovesOnlyWhereADoorMayLead() {
        val cur = "https://a.relay-app.example/relay.php"
        // A move to another host under the same parent domain, over https, with the same path and
        // no query, is the case allowed here.
        assertTrue(RelayMove.allowed("https://b.relay-app.example/relay.php", cur, ""))
        // Refused in turn: plain http, another domain, a query, user info, another path, the
        // current address itself, and a loopback address not named as the third argument.
        for (to in listOf("http://b.relay-app.example/relay.php", "https://evil.example/relay.php", "https://b.relay-app.example/relay.php?x=1",
            "https://u@b.relay-app.example/relay.php", "https://b.relay-app.example/x.php", cur, "http://127.0.0.1:8/relay.php"))
            assertFalse(to, RelayMove.allowed(to, cur, ""))
        // A loopback address is allowed when the third argument names exactly that address.
        assertTrue(RelayMove.allowed("http://127.0.0.1:8/relay.php", cur, "http://127.0.0.1:8/relay.php"))
        assertTrue(RelayMove.allowed("http://localhost:8/relay.php", "http://127.0.0.1:9/relay.php", ""))
        // movedTo returns the "moved" value when present, an empty string when only "moving" is
        // set, and null for JSON without either or for a body that is not JSON.
        assertEquals(listOf("u", "", null, null), listOf("""{"moved":"u","moving":true}""", """{"moving":true}""", "{}", "<html>").map(RelayMove::movedTo))
    }

    /** A door that answers every request with [code] and [body]. */
    private fun door(code: Int, body: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The body length is sent with the headers, so clients read a complete, fixed-size body.
        createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(code, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        start()
    }

    @Test fun aDoorThatMovedIsFollowedAndALastingOutageGoesBack() {
        val prefs = pair(app, stand)
        val moved = door(503, JSONObject().put("moved", stand.url).toString())
        val old = "http://127.0.0.1:${moved.address.port}/relay.php"
        val down = door(503, "{}")
        try {
            prefs.url = old
            // The 503 whose body names a new address is raised as "Moving to a new server", and
            // the app then switches in the background.
            val e = assertThrows(RelayException::class.java) { Relay(old, stand.key).poll(0, "") }
            assertEquals("Moving to a new server", e.message)
            until("followed") { prefs.url == stand.url }
            // The address being left is kept as previousUrl, which is what a later return goes
            // back to.
            assertEquals(old, prefs.previousUrl)
            val e2 = assertThrows(RelayException::class.java) { Relay("http://127.0.0.1:${down.address.port}/relay.php", stand.key).poll(0, "") }
            // A 503 without a "moved" field is only a server error and does not move the app.
            assertEquals("Server error 503", e2.message)
        } finally { moved.stop(0); down.stop(0) }

        // Back to the door before only after five failures in a row over two minutes.
        RelayMove.reset()
        // Starts from the moved state, with prefs.url at old and stand.url as the door before.
        prefs.follow(stand.url, old)
        fun seen(code: Int, at: Long) = RelayMove.seen(app, old, stand.key, code, null, 1_000_000 + at)
        // Trace, with times offset from 1,000,000: failures at 0 and 130,000; the success at
        // 200,000 ends that streak, since otherwise the next five would go back. The five failures
        // at 300,000–300,004 span only 4 ms, so the app stays. The failure at 420,000 makes six in
        // a row spanning exactly 120,000 ms, which triggers the return.
        for (at in listOf(0L, 130_000L)) seen(0, at)
        seen(200, 200_000)
        for (at in 300_000L..300_004L) seen(0, at)
        // Gives any background switch time to happen, so the assertion below shows that none did.
        Thread.sleep(300)
        assertEquals(old, prefs.url)
        seen(0, 420_000)
        until("back") { prefs.url == stand.url }
    }

    @Test fun theGateRefusesPausedOriginsAndPausesOnSignsOfBlocking() {
        val paused = mutableSetOf<String>()
        val gate = RelayRequestGate(blocked = { it.toExternalForm() in paused }, pause = { paused += it.toExternalForm() })
        val far = URL("https://relay.example/relay.php")
        // Error codes and HTML error pages pass through as their codes without pausing.
        assertEquals(429, gate.inspect(far, 429, "application/json"))
        assertEquals(404, gate.inspect(far, 404, "text/html"))
        assertEquals(200, gate.inspect(far, 200, "application/json", "{}"))
        assertTrue(paused.isEmpty())
        // A 200 that claims JSON but carries an HTML page is treated as blocking: it throws and
        // records a pause, so the next enter is refused.
        assertThrows(ServerPausedException::class.java) { gate.inspect(far, 200, "application/json", "<!DOCTYPE html><p>One moment") }
        assertThrows(ServerPausedException::class.java) { gate.enter(far) }
        val home = URL("http://127.0.0.1:5/relay.php")
        // The same 403 with no content type that pauses a remote address passes through for a
        // loopback address, and entering it still works.
        assertEquals(403, gate.inspect(home, 403, null))
        gate.enter(home).close()
        // A pause that cannot be saved still holds in memory.
        val unsaved = RelayRequestGate(blocked = { false }, pause = { throw IOException() })
        // The pause function throws IOException, yet the gate still refuses the origin afterwards,
        // because it remembers the pause itself.
        assertThrows(ServerPausedException::class.java) { unsaved.inspect(far, 403, null) }
        assertThrows(ServerPausedException::class.java) { unsaved.enter(far) }
    }

    @Test fun theGateSpacesBackgroundRequestsAndReadinessChecks() {
        var t = 1000L
        val slept = mutableListOf<Long>()
        // A fake clock t starts at 1000, and each sleep is recorded and advances t, so the spacing
        // shows up as exact numbers.
        val gate = RelayRequestGate(now = { t }, sleep = { slept += it; t += it }, blocked = { false }, pause = {})
        val far = URL("https://relay.example/relay.php")
        gate.enter(far, background = true).close()
        t += 40
        gate.enter(far, background = true).close()
        gate.enter(far, readiness = true).close()
        t += 12_000
        gate.enter(far, readiness = true).close()
        // Trace: the second background entry comes 40 ms after the first and sleeps 60, so
        // background requests are spaced 100 ms apart. The first readiness check, at 1100, waits
        // for nothing, so it is spaced apart from readiness checks only; the second, at 13100,
        // sleeps 18000 to reach 31100, which is 30000 ms after the first.
        assertEquals(listOf(60L, 18_000L), slept)
        // A wait for a background place cut short gives back no place: two still fill them.
        Thread.currentThread().interrupt()
        assertThrows(InterruptedException::class.java) { gate.enter(far, background = true) }
        val held = List(2) { gate.enter(far, background = true) }
        // Two held places block a third entry, which is still waiting after 300 ms; it proceeds
        // only once they close, so at most two background requests run together.
        val third = Thread { gate.enter(far, background = true).close() }.apply { start(); join(300) }
        assertTrue(third.isAlive)
        held.forEach { it.close() }
        third.join()
    }

    @Test fun theWakeLineSaysWhyItStops() {
        // The wake line needs https; the stand-in's http address stops it, and the caller hears why.
        val said = mutableListOf<String>()
        // Starts the wake line against the http address from RelayStandIn, with a no-op for its
        // first callback and a collector for stop reasons.
        RelayWake.start(app, Prefs(app).apply { url = stand.url; key = stand.key }, {}, { said += it })
        RelayWake.stop()
        // Exactly one reason is reported, even though stop is called right after start.
        assertEquals(1, said.size)
    }

    @Test fun recordsFoldPagesTombstonesAndResets() {
        val pages = ArrayDeque(listOf(
            """{"cursor":2,"more":true,"items":[{"id":"a","ver":"1","data":"A"},{"id":"b","ver":"1","data":"B"}]}""",
            """{"cursor":3,"items":[{"id":"a","deleted":1},{"id":"b","ver":"2","data":"B2","deleted":"true"}]}""",
            """{"cursor":1,"items":[]}""", """{"cursor":1,"items":[{"id":"c","ver":"1","data":"C"}]}"""))
        val asked = mutableListOf<String>()
        // Each call records the "after" cursor it was asked for and answers with the next queued
        // page.
        val get = { p: Map<String, String> -> asked += p.getValue("after"); JSONObject(pages.removeFirst()) }
        val h = Records.Held("me")
        assertTrue(Records.pull(get, "pc", h))
        // Trace: the first page, asked after "0", says more, so "2" is asked next, and that page
        // sets the cursor to 3. Item a with deleted 1 moves to gone, while b, whose deleted is the
        // string "true", is kept with its version-2 data B2.
        assertEquals(listOf(listOf("0", "2"), 3L, setOf("a"), listOf("b"), "B2"), listOf(asked.toList(), h.cursor, h.gone, h.recs.keys.toList(), h.recs["b"]!!.data))
        asked.clear()
        Records.pull(get, "pc", h)
        // Asked after "3", the relay answers cursor 1, lower than the held 3; pull treats this as
        // a reset and asks again from "0". gone is emptied and only c remains.
        assertEquals(listOf(listOf("3", "0"), 1L, emptySet<String>(), listOf("c")), listOf(asked, h.cursor, h.gone, h.recs.keys.toList()))
        val f = File(app.filesDir, "recs.json")
        Records.save(f, h)
        assertEquals("C", Records.load(f, "me")!!.recs["c"]!!.data)
        // A saved file belongs to the owner given to Held; loading it for another owner returns
        // null.
        assertNull(Records.load(f, "someone else"))
        assertTrue(Records.unsupported(RelayException("Server error 400")))
    }
}
