package com.brarerio.claudereader

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val stand = RelayStandIn(File("stubs/sample.json"))
    private val relay = Relay(stand.url, stand.key)

    init { E2E.keyB64 = stand.pc.pairingKey }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    @Test fun readsTheChatsTheRelayHoldsAndAReplyComesBackInHistory() {
        assertEquals(listOf("trip-notes" to "Trip notes", "garden-plan" to "Garden plan"),
            relay.sessions().map { it.session to it.title })
        val history = relay.history("garden-plan", 0, 0)
        assertEquals(2, history.messages.size)
        assertTrue(history.messages[1].md.startsWith("**Basil**"))
        assertEquals("Add basil next to the tomatoes.", history.replies.single { it.fromPc }.text)

        val latest = relay.poll(0, "").latest
        stand.addMessage("trip-notes", "The return train on Monday is cheaper.")
        assertEquals(listOf("The return train on Monday is cheaper."), relay.poll(latest, "").messages.map { it.text })

        relay.reply("garden-plan", "Planting on Saturday.", stand.replyKey)
        val after = relay.history("garden-plan", latest, history.replies.maxOf { it.id })
        assertEquals("Planting on Saturday.", after.replies.single().text)
    }

    @Test fun wrongKeysAreRefusedWithTheirOwnWords() {
        try { Relay(stand.url, "not-the-key").poll(0, ""); fail() }
        catch (e: RelayException) { assertEquals("Wrong key or server address", e.message) }
        try { relay.reply("garden-plan", "hi", "not-the-reply-key"); fail() }
        catch (e: RelayException) { assertEquals("The reply key is missing or wrong (Settings)", e.message) }
    }

    @Test fun aRelayThatMovedIsFollowedToTheAddressItNames() {
        // The old door answers every request 503 {"moved": the stand-in's address}.
        val old = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/relay.php") { ex ->
                val b = JSONObject().put("moved", stand.url).toString().toByteArray()
                ex.sendResponseHeaders(503, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        val from = "http://127.0.0.1:${old.address.port}/relay.php"
        val prefs = Prefs(RuntimeEnvironment.getApplication()).apply { url = from; key = stand.key }
        RelayMove.reset()
        try { Relay(from, stand.key).poll(0, ""); fail() }
        catch (e: RelayException) { assertEquals("Moving to a new server", e.message) }
        until("followed") { prefs.url == stand.url }
        assertEquals(from, prefs.previousUrl)
        old.stop(0)
    }
}
