/*
 * Checks what the app keeps and how it decides, mostly with fixed times and hand-built data: cache
 * paging and merging, pins, hidden banners, following the PC's open chat, crew ownership, server
 * pauses, the connection line and the link thread. Handover and PinStore send through the relay,
 * so prefs from pair points them at the stand. Cache rows are built by cacheOf from short JSON
 * snippets, each row tagged as a message or reply. Several of these objects keep static state,
 * such as Handover, Connection and MaintenanceNetwork pauses, which is why tests set times
 * relative to their own inputs.
 */
package com.brarerio.claudereader

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.relay.RelayStandIn

/** The rules of what the app keeps: the chat cache, pins, hidden banners, the PC's open chat, crews, pauses, the link. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stand = RelayStandIn(File("stubs/sample.json"))
    // Handover and PinStore publish through the relay: point them at the stand-in.
    private val prefs = pair(app, stand)

    @After fun stop() { stand.close(); E2E.keyB64 = "" }

    /**
     * Rows tagged 'm' become raw messages and all others raw replies; every row gets session "s",
     * an empty title, and its own JSON as its text.
     */
    private fun cacheOf(vararg rows: Pair<Char, String>) = Cache(app, stand.url).apply {
        val (m, r) = rows.partition { it.first == 'm' }
        fun raw(l: List<Pair<Char, String>>) = l.map { JSONObject(it.second).put("session", "s").put("title", "").put("text", it.second) }
        put(History(emptyList(), emptyList(), rawMessages = raw(m), rawReplies = raw(r)))
    }

    @Test fun theCacheServesPagesByTimeAndIdAndDeletes() {
        val c = cacheOf('m' to """{"id":1,"created":10}""", 'm' to """{"id":2,"created":20}""", 'm' to """{"id":3,"created":20}""",
            'm' to """{"id":4,"created":30}""", 'm' to """{"id":5,"created":40}""", 'r' to """{"id":1,"created":15}""", 'r' to """{"id":2,"created":35}""")
        fun ids(h: History) = listOf(h.messages.map { it.id }, h.replies.map { it.id }, h.more)
        // Messages are at times 10, 20, 20, 30, 40 (ids 1–5) and replies at 15 and 35. The newest
        // page of two holds messages 4 and 5, plus reply 2 because 35 lies within their span; more
        // is true.
        assertEquals(listOf(listOf(4L, 5L), listOf(2L), true), ids(c.page("s", 2)))
        // Before (30, id 4), the two older messages are 2 and 3, both at 20; reply 1 at 15 falls
        // outside their span.
        assertEquals(listOf(listOf(2L, 3L), emptyList<Long>(), true), ids(c.page("s", 2, 30, 4)))
        // Before (20, id 3), only messages 1 and 2 remain, so more is false; ties at the same time
        // are split by id, which places message 3 after this point.
        assertEquals(listOf(listOf(1L, 2L), listOf(1L), false), ids(c.page("s", 5, 20, 3)))
        c.deleteSession("s", 30)
        // Deleting before 30 removes messages 1–3 and reply 1; message 4 at exactly 30 stays.
        assertEquals(listOf(listOf(4L, 5L), listOf(2L), false), ids(c.page("s", 10)))
        c.deleteSession("s")
        assertEquals(listOf(emptyList<Long>(), emptyList<Long>(), false), ids(c.page("s", 10)))
    }

    @Test fun cachedChatsMergeWithTheServersList() {
        val c = cacheOf(*(1..5).map { 'm' to """{"id":$it,"created":${it * 10}}""" }.toTypedArray())
        val server = JSONObject("""{"have_counted":1,"sessions":[{"session":"s","count":3,"last":30,"last_id":4,"busy":1,"unread":2},
            {"session":"t","count":1,"last":60,"last_id":9}]}""")
        // The cache holds messages up to id 5 at time 50 for "s", newer than the server's last_id
        // 4. The merged list puts t, last at 60, first, and s takes lastId 5 while keeping busy
        // and reporting 4 unread.
        val merged = parseSessions(c.mergeSessions(server, mapOf("s" to 3L)))
        assertEquals(listOf("t", "s"), merged.map { it.session })
        assertEquals(listOf(5L, true, 4), merged[1].let { listOf(it.lastId, it.busy, it.unread) })
        server.getJSONArray("sessions").getJSONObject(0).put("last_id", 9).put("count", 7)
        // Once the server is ahead, at last_id 9, the server's count of 7 is used.
        assertEquals(7, parseSessions(c.mergeSessions(server, null)).single { it.session == "s" }.count)
        c.saveSessions(server.toString())
        // Saved sessions come back in the order the server sent.
        assertEquals(listOf("s", "t"), c.savedSessions().map { it.session })
    }

    @Test fun pinsKeepTheirAgeAndTheStrongestColour() {
        val pins = PinStore(app)
        fun pin(key: String, color: String, text: String = "", at: Long = 100) = Pin(key, color, text, "me", 1, text.isNotEmpty(), at)
        pins.put("s", pin("m1", PIN_GREEN, "basil"))
        // Pinning the same message red later keeps red but keeps the first pin's time, 100, not
        // 250.
        pins.put("s", pin("m1", PIN_RED, "basil", at = 250))
        assertEquals(listOf(PIN_RED to 100L), pins.current("s").map { it.color to it.at })
        pins.put("s", pin("m1", PIN_YELLOW, "sun"))
        pins.put("s", pin("m2", PIN_RED, "x"))
        pins.put("s", pin("m2", PIN_YELLOW))
        // A weaker yellow on m1 does not replace red, while m2 ends up yellow after its text-less
        // yellow pin.
        assertEquals(mapOf("m1" to PIN_RED, "m2" to PIN_YELLOW), pins.marks())
        pins.saveSet("s", "Week 1")
        pins.put("s", pin("m1", PIN_GREEN, "basil"))
        pins.put("s", pin("m9", PIN_RED), set = 5)
        pins.restore("s", 0)
        assertEquals(listOf("basil" to PIN_GREEN, "sun" to PIN_YELLOW, "x" to PIN_RED, "" to PIN_YELLOW), pins.current("s").map { it.text to it.color })
        // After restoring set 0 the current pins are the four listed, and set 0 holds all four;
        // the green m1 and the m9 put into set 5 after the save do not appear.
        assertEquals(4, pins.pins("s", 0).size)
    }

    @Test fun aHiddenBannerReturnsWhenItsTimeIsUpOrItChanges() {
        Snooze.hide(prefs, "orders", "v1", Snooze.SHORT, now = 1000)
        assertTrue(Snooze.hidden(prefs, "orders", "v1", now = 1000 + Snooze.SHORT - 1))
        // A banner stays hidden until exactly SHORT has passed since it was hidden.
        assertFalse(Snooze.hidden(prefs, "orders", "v1", now = 1000 + Snooze.SHORT))
        // A different version, v2, shows again at once.
        assertFalse(Snooze.hidden(prefs, "orders", "v2", now = 2000))
        Snooze.hide(prefs, "pc", "x", Snooze.LONG, now = 1000 + Snooze.SHORT)
        Snooze.hide(prefs, "backup", "x", Snooze.SHORT, now = 1000 + Snooze.SHORT)
        assertEquals("backup,pc", Snooze.sig(prefs, now = 1000 + Snooze.SHORT))
        // sig lists the banners still hidden, by name in alphabetical order, and the expired
        // "orders" entry has been removed from the stored record.
        assertFalse(JSONObject(prefs.bannerSnooze).has("orders"))
    }

    @Test fun theChatThePcOpensIsFollowedOnceAndOnlyWhenNewer() {
        prefs.crewsJson = """[{"id":"c1","recipe":{"members":[{"id":"sol","group":true},{"id":"ada"}]}}]"""
        val at = System.currentTimeMillis() + 1_000_000
        // Only PC opens newer than lastOpenAt count.
        prefs.lastOpenAt = at - 1
        fun open(session: String, at: Long, to: String, by: String = "pc") =
            Handover.fromLink("open", JSONObject().put("session", session).put("at", at).put("by", by).put("to", to).toString())
        open("group-crew-c1", at, "sol")
        assertEquals("group-crew-c1", Handover.newerOpen())
        assertTrue(Handover.followedPc())
        // newerOpen reports a newer open once and null afterwards.
        assertNull(Handover.newerOpen())
        assertEquals("gpt", Handover.picked(app, prefs, "group-crew-c1"))
        open("group-crew-c1", at - 10, "ada")
        open("elsewhere", at + 10, "", by = "phone")
        // An older PC open and an open by the phone do not count as following the PC.
        assertFalse(Handover.followedPc())
        open("group-crew-c1", at + 20, "ada")
        assertTrue(Handover.followedPc())
        // After the newer PC open to "ada", picked returns an empty string for the same chat.
        assertEquals("", Handover.picked(app, prefs, "group-crew-c1"))
    }

    @Test fun aChatBelongsToTheCrewThatOwnsIt() {
        prefs.crewsJson = """[{"id":"default"},{"id":"c1","project":"C:\\Work\\","chats":[{"session":"s1"}],"members":{"lead":{"session":"seat"}}},
            {"id":"old","source":{"kind":"legacy-project","name":"shed"}}]"""
        fun owner(s: String) = CrewConfig.crew(prefs, s)?.optString("id")
        // s1 is found through the crew's chats, seat through a member's session, group-crew-c1
        // through the crew id, group-shed through a legacy source name, group-crew-gone through no
        // crew at all, and x falls back to the default crew.
        assertEquals(listOf("c1", "c1", "c1", "old", null, "default"), listOf("s1", "seat", "group-crew-c1", "group-shed", "group-crew-gone", "x").map(::owner))
        assertEquals(listOf("group-shed", "group-general", "group-crew-c1"), listOf("group-shed", "x", "s1").map { CrewConfig.group(CrewConfig.crew(prefs, it)) })
        prefs.selectedCrew = "c1"
        // The order's "c:/work" matches the project "C:\Work\" despite case, slash and
        // trailing-separator differences, while an explicit crew "default" overrides the match.
        assertTrue(CrewConfig.orderBelongs(prefs, JSONObject().put("folder", "c:/work")))
        assertFalse(CrewConfig.orderBelongs(prefs, JSONObject().put("folder", "c:/work").put("crew", "default")))
        assertTrue(CrewConfig.orderBelongs(prefs, JSONObject().put("from", JSONObject().put("session", "s1"))))
        assertFalse(CrewConfig.belongs(prefs, "x"))
        CrewConfig.sync(prefs, JSONObject().put("crewError", "load failed").put("crews", JSONArray()))
        // A sync that carries crewError keeps the three crews held; only a sync without one
        // replaces them, here with none.
        assertEquals(3, CrewConfig.all(prefs).size)
        CrewConfig.sync(prefs, JSONObject().put("crews", JSONArray()))
        assertEquals(0, CrewConfig.all(prefs).size)
    }

    @Test fun aServerThatRefusesIsPausedLongerWithEachStrike() {
        val url = URL("https://updates.example/list.json")
        // Each answer fakes only a response code and content type, so inspect can be checked
        // without a network.
        fun answer(code: Int, type: String?) = object : HttpURLConnection(url) {
            override fun getResponseCode() = code
            override fun getContentType() = type
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
        }
        assertEquals(listOf(429, 404, 500), listOf(answer(429, "application/json"), answer(404, "text/html"), answer(500, null))
            .map { MaintenanceNetwork.inspect(app, url, it) })
        assertFalse(MaintenanceNetwork.isPaused(app, url))
        assertThrows(ServerPausedException::class.java) { MaintenanceNetwork.inspect(app, url, answer(200, "text/html; charset=utf-8")) }
        assertTrue(MaintenanceNetwork.left(app, url) in 119_000..120_000)
        MaintenanceNetwork.pause(app, url)
        assertTrue(MaintenanceNetwork.left(app, url) in 239_000..240_000)
        val p = MaintenanceNetwork.paused(app).single()
        for ((pause, approved, says) in listOf(Triple(p, false, "Choose Clear"), Triple(p.copy(recordedAt = 1), true, "The pause changed")))
            // Clearing without approval asks to choose Clear; clearing a pause whose recordedAt no
            // longer matches is refused as changed.
            assertTrue(assertThrows(IllegalStateException::class.java) { MaintenanceNetwork.clearPause(app, pause, approved) }.message!!.startsWith(says))
        assertEquals(listOf(1_800_000L, 0L), listOf(PauseTimes.cooldown(5), PauseTimes.left(0, 1, 200_000)))
        // Strikes rise from 2 to 3 when the new one comes 3,599,999 ms after the last, and fall
        // back to 1 one millisecond later.
        assertEquals(listOf(3, 1), listOf(PauseTimes.strikes(2, 1, 3_600_000), PauseTimes.strikes(2, 1, 3_600_001)))
    }

    @Test fun theConnectionLineChangesOnlyOnATurn() {
        var told = 0
        val l = { told++; Unit }
        Connection.ok(true)
        Connection.listen(l)
        val seen = listOf({ Connection.ok(true) }, { Connection.failed() }, { Connection.failed() }, { Connection.ok(null) }, { Connection.ok(false) }, { Connection.ok(null) })
            .map { it(); Connection.meaning() }
        shadowOf(Looper.getMainLooper()).idle()
        Connection.unlisten(l)
        Connection.ok(true)
        // ok(null) keeps the last known PC state: after failures it returns to "the PC is on", and
        // after ok(false) it stays offline. Only the three changes (offline, back online, PC
        // offline) reach the listener, and the ok(true) after unlisten does not.
        assertEquals(listOf("Online: the PC is on", "Online: the PC is on", "Offline: the server can't be reached", "Online: the PC is on",
            "PC is offline: messages wait for it", "PC is offline: messages wait for it"), seen)
        assertEquals(3, told)
    }

    @Test fun withoutWebRtcTheLinkStaysDownAndItsThreadLives() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the INTERNET capability, so the link sees a network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val link = Link(app, prefs, onNew = {}, onChange = {})
        link.want(true)
        var after = false
        link.handler.post { after = true }
        // A task posted after want(true) still runs, so the link thread keeps going even though it
        // did not connect.
        until("the link thread goes on") { after }
        assertFalse(Link.linked || link.connecting)
        link.shutdown()
    }
}
