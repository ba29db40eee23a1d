/*
 * Exercises a real Relay client against a RelayStandIn loaded from stubs/sample.json: listing
 * chats, reading history, polling after the latest id, replying, storing name records and refusing
 * wrong keys. E2E.keyB64 is static, so it is set to the stand's PC pairing key when each test
 * instance is built and cleared after each test.
 */
package com.brarerio.claudereader

import java.io.File
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val stand = RelayStandIn(File("stubs/sample.json"))
    private val relay = Relay(stand.url, stand.key)

    /**
     * Set before any relay call, so E2E holds the key that pairs it with the stand's PC.
     */
    init { E2E.keyB64 = stand.pc.pairingKey }

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    @Test fun readsTheChatsTheRelayHoldsAndAReplyComesBackInHistory() {
        assertEquals(listOf("trip-notes" to "Trip notes", "garden-plan" to "Garden plan"),
            relay.sessions().map { it.session to it.title })
        val history = relay.history("garden-plan", 0, 0)
        assertEquals(2, history.messages.size)
        assertTrue(history.messages[1].md.startsWith("**Basil**"))
        assertEquals("Add basil next to the tomatoes.", history.replies.single { it.fromPc }.text)

        // Polling from 0 gives the newest id; a poll after it returns only the message added
        // afterwards.
        val latest = relay.poll(0, "").latest
        stand.addMessage("trip-notes", "The return train on Monday is cheaper.")
        assertEquals(listOf("The return train on Monday is cheaper."), relay.poll(latest, "").messages.map { it.text })

        relay.reply("garden-plan", "Planting on Saturday.", stand.replyKey)
        // Asking after the latest message id and the highest reply id seen returns only the reply
        // sent since.
        val after = relay.history("garden-plan", latest, history.replies.maxOf { it.id })
        assertEquals("Planting on Saturday.", after.replies.single().text)
    }

    @Test fun aNameReachesTheRelaySealedAndVersionedByItsSealedText() {
        assertTrue(relay.setNameRecords(mapOf("trip-notes" to "Train")))
        // Reads the stored record directly over HTTP with the X-Reader-Key header, so the check
        // sees what the relay holds rather than what Relay hands back.
        val got = URL("${stand.url}?action=records&kind=names").openConnection().apply { setRequestProperty("X-Reader-Key", stand.key) }
        val item = JSONObject(got.getInputStream().reader().readText()).getJSONArray("items").getJSONObject(0)
        val md5 = MessageDigest.getInstance("MD5").digest(item.getString("data").toByteArray()).joinToString("") { "%02x".format(it) }
        // ver is the first 16 hex characters of the 32-character MD5 of the stored data, so it
        // changes whenever the sealed text changes.
        assertEquals(md5.take(16), item.getString("ver"))
        // names() turns the stored record back into the plain name.
        assertEquals("Train", JSONObject(relay.names()).getString("trip-notes"))
    }

    @Test fun wrongKeysAreRefusedWithTheirOwnWords() {
        // fail() runs only if poll returns; each wrong key must throw RelayException with its own
        // message.
        try { Relay(stand.url, "not-the-key").poll(0, ""); fail() }
        catch (e: RelayException) { assertEquals("Wrong key or server address", e.message) }
        try { relay.reply("garden-plan", "hi", "not-the-reply-key"); fail() }
        catch (e: RelayException) { assertEquals("The reply key is missing or wrong (Settings)", e.message) }
    }
}
