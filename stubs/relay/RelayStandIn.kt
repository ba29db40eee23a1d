/*
 * Stand-in for the reader relay (relay.php), for the tests and the README's start. A small HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serves the actions the app calls, each
 * from its own store held in memory: messages and replies with their ids, sessions, the PC status,
 * records, orders, shared items, presence, names, signals, acks, forgets, the keep window, the push
 * token and attachment bytes. It checks X-Reader-Key (404 when wrong) and, where the app sends it,
 * X-Reply-Key (403), and keeps sealed text and bytes exactly as they were posted. The PC side is
 * PcStandIn: it loads the PC's chats from the JSON file given here and answers the commands that
 * arrive as replies to the session "control".
 */
package stubs.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class RelayStandIn(file: File, port: Int = 0) : AutoCloseable {
    private val config = JSONObject(file.readText())
    private val relay = config.optJSONObject("relay") ?: JSONObject()
    val key: String = relay.optString("key")
    val replyKey: String = relay.optString("replyKey")

    /** One row of messages or replies as the relay serves it, with its attachment bytes. */
    private class Row(val json: JSONObject, val images: List<ByteArray>, val previews: List<ByteArray>, val files: List<ByteArray>) {
        val id get() = json.getLong("id")
        val session: String get() = json.getString("session")
        val created get() = json.getLong("created")
    }

    private val lock = Any()
    private val messages = ArrayList<Row>()
    private val replies = ArrayList<Row>()
    private var lastMessage = 0L
    private var lastReply = 0L
    private var days = relay.optInt("days", 30)
    /** The newest message id dropped by the keep window; a summary after it has expired. */
    private var droppedUpTo = 0L
    private var away = false
    private var speaker = "phone"
    private var idle = 30
    private var readNow = true
    private val shared = LinkedHashMap<String, Pair<String, Long>>()
    private var sharedAt = 0L
    private var names = ""
    private var ordersData = ""
    /** The last push token the app handed over. */
    @Volatile var pushToken = ""
        private set
    /** The last (message, reply) ids each side acknowledged. */
    private val acks = HashMap<String, Pair<Long, Long>>()
    fun acked(who: String): Pair<Long, Long>? = synchronized(lock) { acks[who] }
    private class Signal(val id: Long, val to: String, val data: String)
    private val signals = ArrayList<Signal>()
    private class Forget(val id: Long, val who: String, val session: String, val before: Long)
    private val forgets = ArrayList<Forget>()
    private var lastSignal = 0L
    private var lastForget = 0L
    private class Record(val seq: Long, val id: String, val ver: String, val data: String, val deleted: Boolean)
    private val records = HashMap<String, ArrayList<Record>>()
    private var lastRecord = 0L

    /** The PC program beside this relay. */
    val pc = PcStandIn(this, config.optJSONObject("pc") ?: JSONObject())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/relay.php") { ex ->
            try { serve(ex) } catch (e: Exception) { send(ex, 500, JSONObject().put("error", e.toString())) } finally { ex.close() }
        }
        executor = Executors.newCachedThreadPool { r -> Thread(r, "relay-stand-in").apply { isDaemon = true } }
        start()
    }

    /** The address the app's settings point at. */
    val url: String = "http://127.0.0.1:${server.address.port}/relay.php"

    init { pc.start() }

    override fun close() = server.stop(0)

    /** A new message from the PC while the relay runs; see PcStandIn.say. */
    fun addMessage(session: String, text: String, title: String = "", kind: String = "", md: String = ""): Long =
        pc.say(session, text, title, kind, md)

    private fun now() = System.currentTimeMillis() / 1000

    /* ---- what the PC side posts ---- */

    internal fun postMessage(m: JSONObject, images: List<ByteArray> = emptyList(), previews: List<ByteArray> = emptyList(),
                             files: List<Pair<String, ByteArray>> = emptyList()): Long = synchronized(lock) {
        val id = ++lastMessage
        m.put("id", id).put("images", images.size).put("previews", previews.size)
            .put("files", JSONArray(files.map { it.first }))
        if (!m.has("created")) m.put("created", now())
        messages.add(Row(m, images, previews, files.map { it.second }))
        id
    }

    internal fun postPcReply(session: String, sealed: String, created: Long): Long = synchronized(lock) {
        val id = ++lastReply
        replies.add(Row(JSONObject().put("id", id).put("session", session).put("text", sealed).put("created", created)
            .put("delivered", created).put("images", 0).put("previews", 0).put("files", JSONArray())
            .put("source", "pc"), emptyList(), emptyList(), emptyList()))
        id
    }

    internal fun setOrders(sealed: String) = synchronized(lock) { ordersData = sealed }

    /** A chat the PC deleted: gone here too, and a forget for the phone. */
    internal fun forgetFromPc(session: String) = synchronized(lock) {
        drop(session, 0)
        forgets.add(Forget(++lastForget, "phone", session, 0))
    }

    /* ---- serving ---- */

    private fun serve(ex: HttpExchange) {
        val query = form(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        val p = if (post) query + form(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else query
        if (ex.requestHeaders.getFirst("X-Reader-Key") != key) return send(ex, 404, JSONObject().put("error", "wrong key"))
        val action = p["action"].orEmpty()
        if (post && action in setOf("reply", "delete_session", "retention") &&
            ex.requestHeaders.getFirst("X-Reply-Key") != replyKey) return send(ex, 403, JSONObject().put("error", "wrong reply key"))
        if (action in setOf("image", "preview", "reply_image", "reply_preview", "file", "reply_file")) {
            val bytes = bytesFor(action, p) ?: return send(ex, 404, JSONObject().put("error", "no such attachment"))
            return send(ex, 200, bytes, "application/octet-stream")
        }
        val answer = synchronized(lock) {
            purge()
            if (post) posted(action, p) else answer(action, p)
        } ?: return send(ex, 400, JSONObject().put("error", "unknown action"))
        send(ex, 200, answer)
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) =
        send(ex, code, body.toString().toByteArray(Charsets.UTF_8), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun form(s: String?): Map<String, String> =
        s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    /** Rows older than the keep window are dropped, as the relay keeps only that many days. */
    private fun purge() {
        val cutoff = now() - days * 86_400L
        messages.filter { it.created < cutoff }.forEach { droppedUpTo = maxOf(droppedUpTo, it.id) }
        messages.removeAll { it.created < cutoff }
        replies.removeAll { it.created < cutoff }
    }

    private fun bytesFor(action: String, p: Map<String, String>): ByteArray? {
        val id = p["id"]?.toLongOrNull() ?: return null
        val n = p["n"]?.toIntOrNull() ?: return null
        val row = synchronized(lock) {
            (if (action.startsWith("reply_")) replies else messages).firstOrNull { it.id == id }
        } ?: return null
        val list = when (action.removePrefix("reply_")) {
            "image" -> row.images; "preview" -> row.previews; "file" -> row.files; else -> return null
        }
        return list.getOrNull(n)
    }

    private fun rows(list: List<Row>) = JSONArray(list.map { it.json })

    private fun inSession(list: List<Row>, session: String?) =
        if (session.isNullOrEmpty()) list else list.filter { it.session == session }

    private fun answer(action: String, p: Map<String, String>): JSONObject? = when (action) {
        "poll" -> {
            var new = inSession(messages, p["session"]).filter { it.id > (p["after"]?.toLongOrNull() ?: 0) }
            p["tail"]?.toIntOrNull()?.let { new = new.takeLast(it) }
            JSONObject().put("latest", lastMessage).put("messages", rows(new)).put("speaker", speaker)
                .put("shared_at", sharedAt).put("pc_on", pc.on)
        }
        "history" -> history(p)
        "state" -> JSONObject().put("away", away).put("pc", pc.status()).put("pcCursor", 0).put("sync", "")
        "sessions" -> JSONObject().put("sessions", sessions(seen(p["seen"])))
        "summary" -> {
            val after = p["after"]?.toLongOrNull() ?: 0
            JSONObject().put("latest", lastMessage).put("now", now())
                .put("total", inSession(messages, p["session"]).count { it.id > after })
                .put("sessions", sessions(null)).put("expired", after in 1 until droppedUpTo)
        }
        "records" -> {
            val list = records[p["kind"]].orEmpty()
            val one = p["id"]
            if (one != null) JSONObject().put("item", list.lastOrNull { it.id == one }?.let { item(it) })
            else {
                val after = p["after"]?.toLongOrNull() ?: 0
                JSONObject().put("cursor", list.lastOrNull()?.seq ?: 0).put("more", false)
                    .put("items", JSONArray(list.filter { it.seq > after }.map { item(it) }))
            }
        }
        "orders" ->
            if (ordersData.isNotEmpty() && p["have"] == md5(ordersData)) JSONObject().put("same", true)
            else JSONObject().put("data", ordersData)
        "presence" -> presence()
        "shared" -> {
            val since = p["since"]?.toLongOrNull() ?: 0
            val items = JSONObject()
            shared.filter { it.value.second > since }.forEach { (k, v) -> items.put(k, JSONObject().put("data", v.first)) }
            JSONObject().put("items", items).put("shared_at", sharedAt)
        }
        "forgets" -> JSONObject().put("forget", JSONArray(forgets.filter { it.who == p["who"] }.map {
            JSONObject().put("id", it.id).put("session", it.session).put("before", it.before)
        }))
        "signal" -> {
            val after = p["after"]?.toLongOrNull() ?: 0
            JSONObject().put("signals", JSONArray(signals.filter { it.to == p["for"] && it.id > after }.map {
                JSONObject().put("id", it.id).put("data", it.data)
            }))
        }
        "names" -> JSONObject().put("data", names)
        "push_config" -> relay.optJSONObject("firebase")?.let { JSONObject().put("push", true).put("firebase", it) }
            ?: JSONObject().put("push", false)
        "retention" -> JSONObject().put("days", days)
        else -> null
    }

    private fun posted(action: String, p: Map<String, String>): JSONObject? = when (action) {
        "reply" -> JSONObject().put("id", reply(p))
        "delete_session" -> {
            // The PC is the other side here, and it forgets at once.
            drop(p["session"].orEmpty(), p["before"]?.toLongOrNull() ?: 0)
            pc.forget(p["session"].orEmpty(), p["before"]?.toLongOrNull() ?: 0)
            JSONObject().put("ok", true)
        }
        "state" -> { away = p["away"] == "1"; JSONObject().put("away", away) }
        "records" -> {
            val list = records.getOrPut(p["kind"].orEmpty()) { ArrayList() }
            val put = JSONArray(p["put"] ?: "[]")
            for (i in 0 until put.length()) put.getJSONObject(i).let {
                list.add(Record(++lastRecord, it.getString("id"), it.optString("ver"), it.optString("data"), false))
            }
            val del = JSONArray(p["del"] ?: "[]")
            for (i in 0 until del.length()) list.add(Record(++lastRecord, del.getString(i), "", "", true))
            JSONObject().put("cursor", list.lastOrNull()?.seq ?: 0)
        }
        "presence" -> {
            p["used"]?.let { speaker = it }
            p["idle"]?.toIntOrNull()?.let { idle = it }
            p["read_now"]?.let { readNow = it == "1" }
            presence()
        }
        "shared" -> {
            sharedAt = maxOf(sharedAt + 1, System.currentTimeMillis())
            shared[p["k"].orEmpty()] = p["data"].orEmpty() to sharedAt
            JSONObject().put("shared_at", sharedAt)
        }
        "ack" -> {
            acks[p["who"].orEmpty()] = (p["msg"]?.toLongOrNull() ?: 0) to (p["reply"]?.toLongOrNull() ?: 0)
            JSONObject().put("ok", true)
        }
        "forget_done" -> {
            val upto = p["upto"]?.toLongOrNull() ?: 0
            forgets.removeAll { it.who == p["who"] && it.id <= upto }
            JSONObject().put("ok", true)
        }
        "signal" -> {
            signals.add(Signal(++lastSignal, p["to"].orEmpty(), p["data"].orEmpty()))
            JSONObject().put("id", lastSignal)
        }
        "names" -> { names = p["data"].orEmpty(); JSONObject().put("ok", true) }
        "push_token" -> { pushToken = p["token"].orEmpty(); JSONObject().put("push", relay.has("firebase")) }
        "retention" -> { p["days"]?.toIntOrNull()?.let { days = it }; JSONObject().put("days", days) }
        else -> null
    }

    private fun item(r: Record) = JSONObject().put("id", r.id).put("ver", r.ver).put("data", r.data).put("deleted", r.deleted)

    private fun presence() = JSONObject().put("speaker", speaker).put("pc_open", pc.open).put("why", "")
        .put("idle", idle).put("read_now", readNow).put("shared_at", sharedAt)

    /** The three shapes of Relay.history: a page, an older range, or everything after two ids, each from this relay's store. */
    private fun history(p: Map<String, String>): JSONObject {
        val msgs = inSession(messages, p["session"])
        val reps = inSession(replies, p["session"])
        val limit = p["limit"]?.toIntOrNull() ?: 0
        val before = p["before"]?.toLongOrNull() ?: 0
        val out = JSONObject().put("since", now() - days * 86_400L).put("days", days).put("mailbox", 1)
        if (limit > 0) {
            val top = if (before > 0) before else Long.MAX_VALUE
            val beforeId = p["before_id"]?.toLongOrNull()?.takeIf { before > 0 } ?: Long.MAX_VALUE
            val older = msgs.filter { it.created < top || it.created == top && it.id < beforeId }
                .sortedWith(compareBy<Row>({ it.created }, { it.id }))
            val page = older.takeLast(limit)
            val floor = if (older.size > limit) page.first().created else 0
            return out.put("messages", rows(page)).put("more", older.size > limit)
                .put("replies", rows(reps.filter { it.created >= floor && it.created < top }))
        }
        if (before > 0) {
            val from = p["from"]?.toLongOrNull() ?: -1
            fun range(list: List<Row>) = rows(list.filter { it.created < before && (from < 0 || it.created >= from) })
            return out.put("messages", range(msgs)).put("replies", range(reps))
        }
        val afterMsg = p["after_msg"]?.toLongOrNull() ?: 0
        val afterReply = p["after_reply"]?.toLongOrNull() ?: 0
        return out.put("messages", rows(msgs.filter { it.id > afterMsg }))
            .put("replies", rows(reps.filter { it.id > afterReply }))
    }

    private fun seen(s: String?): Map<String, Long> = s.orEmpty().split(',').mapNotNull {
        val (k, v) = (it.split(':', limit = 2) + "").take(2)
        v.toLongOrNull()?.let { id -> k to id }
    }.toMap()

    /** One row a chat, newest first; unread counts the messages after the id the phone has seen. */
    private fun sessions(seen: Map<String, Long>?): JSONArray = JSONArray(
        messages.groupBy { it.session }.map { (s, list) ->
            val last = list.last()
            JSONObject().put("session", s).put("title", last.json.optString("title")).put("count", list.size)
                .put("first", list.first().created).put("last", list.maxOf { it.created }).put("last_id", last.id)
                .put("ask_id", list.lastOrNull { it.json.optString("kind") == "ask" }?.id ?: 0)
                .put("busy", if (pc.busy(s)) 1 else 0)
                .put("unread", seen?.get(s)?.let { id -> list.count { it.id > id } } ?: 0)
        }.sortedByDescending { it.getLong("last") })

    /** A reply as the app posts it: base64 text and JSON lists of base64 attachments. */
    private fun reply(p: Map<String, String>): Long {
        fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
        fun list(field: String): JSONArray = p[field]?.let { JSONArray(String(unb64(it), Charsets.UTF_8)) } ?: JSONArray()
        val images = list("images_b64").let { a -> (0 until a.length()).map { unb64(a.getJSONObject(it).getString("b64")) } }
        val previews = list("previews_b64").let { a -> (0 until a.length()).map { unb64(a.getString(it)) } }
        val files = list("files_b64").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val id = ++lastReply
        val row = JSONObject().put("id", id).put("session", p["session"].orEmpty())
            .put("text", String(unb64(p["text_b64"].orEmpty()), Charsets.UTF_8)).put("created", now()).put("delivered", 0)
            .put("images", images.size).put("previews", previews.size)
            .put("files", JSONArray(files.map { it.getString("name") })).put("source", "phone")
        replies.add(Row(row, images, previews, files.map { unb64(it.getString("b64")) }))
        // The PC takes the reply at once; what it answers shows in the next state.
        pc.take(row)
        row.put("delivered", now())
        return id
    }

    /** Deletes a chat, or its part before [before]. */
    private fun drop(session: String, before: Long) {
        fun gone(r: Row) = r.session == session && (before <= 0 || r.created < before)
        messages.removeAll(::gone)
        replies.removeAll(::gone)
    }

    private fun md5(s: String) =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
