/*
 * Talks to the reader relay over HttpURLConnection for the phone. Every call sends a query or
 * url-encoded form with the X-Reader-Key and X-Relay-Move headers, passes through the one shared
 * RelayRequestGate, and has its status checked before the JSON is parsed. History and session
 * lists go to the PC over Link first when it is linked. Orders, PC status and names prefer the
 * relay's records, held in the companion per owner hash of url and key and guarded by their own
 * locks, and fall back when Records reports them unsupported. Rows become Message, Reply and
 * SessionInfo values through the companion's parsers, and appContext must be set for the disk
 * files, the mailbox Cache and persistent pauses.
 */
package com.brarerio.claudereader

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for the reader relay: polling, history, sessions, orders, names and replies.
 */
class Relay(private val url: String, private val key: String) {

    /**
     * Sends one GET with params as the query and returns the parsed body. link=false skips the
     * Link shortcut, which sessions() needs because it has already asked the PC itself. readiness
     * goes to the gate, and actions in BACKGROUND enter the gate as background requests. Every
     * outcome is reported to RelayMove.seen first, including a network failure as code 0. 404 and
     * every other non-200 throw RelayException. A 503 whose body RelayMove.movedTo recognises
     * throws the moving message; any other 503 ends in the generic server error.
     */
    private fun get(params: Map<String, String>, link: Boolean = true, readiness: Boolean = false): JSONObject {
        // History and session lists are answered by the PC itself while the link is up.
        if (link && params["action"] in LINK_ACTIONS && Link.linked) {
            // When askJson gives null, or there is no current link, the request goes on to the
            // relay over HTTP.
            Link.current?.askJson(params)?.let { return it }
        }
        // Only the values are URL-encoded and the keys are written raw, so callers pass plain
        // ASCII keys. For example, a session "a b" is sent as session=a+b.
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val conn = URL("$url?$query").openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx answer reaches checkedCode and the generic error.
        // It is never chased to another address with the key header attached.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        // Caching is off so that repeated polls always reach the relay.
        conn.useCaches = false
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        // The gate is entered before the request goes out. It is closed in the finally below after
        // disconnect, even when disconnect throws.
        val gate = requests.enter(URL(url), readiness, params["action"] in BACKGROUND)
        try {
            val code = try {
                // Reading responseCode is where the connection is made, so network failures show
                // up here as IOException.
                checkedCode(conn)
            } catch (e: IOException) {
                // A network failure is reported with code 0 and no body, then rethrown unchanged.
                RelayMove.seen(appContext, url, key, 0, null)
                throw e
            }
            if (code == 503) {
                // The body of a 503 may name the server the relay moved to.
                val body = try {
                    // errorStream may be null or fail to read. In either case the body is null and
                    // seen still runs.
                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                } catch (e: Exception) { null }
                RelayMove.seen(appContext, url, key, code, body)
                if (RelayMove.movedTo(body) != null) throw RelayException("Moving to a new server")
            } else {
                RelayMove.seen(appContext, url, key, code, null)
            }
            if (code == 404) throw RelayException("Wrong key or server address")
            if (code != 200) throw RelayException("Server error $code")
            // Only a 200 answer gets here. json also passes the body text through the gate's
            // inspect.
            return json(conn)
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /**
     * The code callers act on is whatever requests.inspect returns for the raw status and content
     * type, before any body is read.
     */
    private fun checkedCode(conn: HttpURLConnection): Int =
        requests.inspect(URL(url), conn.responseCode, conn.contentType)

    /**
     * Reads the whole body, hands it to inspect a second time along with the text, then parses it.
     * A body that is not a JSON object throws JSONException.
     */
    private fun json(conn: HttpURLConnection): JSONObject {
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        requests.inspect(URL(url), conn.responseCode, conn.contentType, text)
        return JSONObject(text)
    }

    internal fun localSetupTransport(): Boolean = requests.local(URL(url))

    /**
     * An empty session sends no session parameter at all, rather than an empty one.
     */
    private fun sessionParam(session: String): Map<String, String> =
        if (session.isEmpty()) emptyMap() else mapOf("session" to session)

    /**
     * tail is sent only when it is positive. latest is required and its absence throws
     * JSONException. speaker and shared_at are optional, and a missing pc_on counts as true.
     */
    fun poll(after: Long, session: String, tail: Int = 0): Batch {
        val p = mapOf("action" to "poll", "after" to "$after") + sessionParam(session)
        val j = get(if (tail > 0) p + ("tail" to "$tail") else p)
        val msgs = j.getJSONArray("messages")
        return Batch(
            latest = j.getLong("latest"),
            messages = (0 until msgs.length()).map { message(msgs.getJSONObject(it)) },
            speaker = j.optString("speaker"),
            sharedAt = j.optLong("shared_at"),
            pcOn = j.optBoolean("pc_on", true)
        )
    }

    /**
     * The query has one of three shapes, tried in order. With limit > 0 it asks for a page, adding
     * before and before_id when before > 0. Otherwise, with before > 0, it asks for an older range
     * and adds from only when from >= 0. Otherwise it catches up using after_msg and after_reply.
     * For example, limit=50 and before=0 sends only action, session and limit=50.
     */
    fun history(
        session: String, afterMsg: Long, afterReply: Long,
        before: Long = 0, from: Long = -1, limit: Int = 0, beforeId: Long = 0
    ): History {
        val p = mapOf("action" to "history") + sessionParam(session)
        // Only a mailbox page is cached; the PC's own answer is used as is.
        val j = get(
            if (limit > 0) {
                p + ("limit" to "$limit") +
                    if (before > 0) mapOf("before" to "$before", "before_id" to "$beforeId") else emptyMap()
            } else if (before > 0) {
                p + ("before" to "$before") + if (from >= 0) mapOf("from" to "$from") else emptyMap()
            } else {
                p + ("after_msg" to "$afterMsg") + ("after_reply" to "$afterReply")
            }
        )
        // messages and replies are required arrays. The raw objects are kept in History next to
        // the parsed rows.
        val msgs = j.getJSONArray("messages")
        val replies = j.getJSONArray("replies")
        val rawMsgs = (0 until msgs.length()).map { msgs.getJSONObject(it) }
        val rawReplies = (0 until replies.length()).map { replies.getJSONObject(it) }
        // A missing days defaults to 1 and a missing since to 0.
        val resolved = History(
            messages = rawMsgs.map { message(it) },
            replies = rawReplies.map { reply(it) },
            since = j.optLong("since"),
            more = j.optBoolean("more"),
            days = j.optInt("days", 1),
            rawMessages = rawMsgs,
            rawReplies = rawReplies
        )
        val ctx = appContext
        // Only a paged answer that comes from the mailbox and not from the PC, with a context
        // present, is stored in the shared Cache. The page returned is then the cache's answer for
        // the same limit and bounds, not the relay's rows directly. A before or beforeId of 0
        // becomes Long.MAX_VALUE, an open upper bound.
        if (limit > 0 && j.optInt("mailbox") == 1 && j.optString("from") != "pc" && ctx != null) {
            val cache = Cache.shared(ctx, url)
            cache.put(resolved)
            return cache.page(session, limit, before.takeIf { it > 0 } ?: Long.MAX_VALUE, beforeId.takeIf { it > 0 } ?: Long.MAX_VALUE)
        }
        return resolved
    }

    /** Returns the away flag and the PC status, taken from the records when the relay has them.
     *  Also refreshes [syncWords] from the relay's sync problems. */
    fun state(setupReadiness: Boolean = false): Pair<Boolean, JSONObject?> {
        // setupReadiness is passed on to get as the gate's readiness flag.
        val j = get(mapOf("action" to "state"), readiness = setupReadiness)
        val pc = j.optString("pc")
        // pc is opened with E2E.decryptText. It counts as status only when the text begins with
        // '{' and parses; anything else leaves status null.
        val decPc = E2E.decryptText(pc)
        var status = try {
            if (decPc.startsWith("{")) JSONObject(decPc) else null
        } catch (e: Exception) { null }
        // A positive pcCursor means status records exist, and when they build, they replace the
        // value read from pc. A failure that Records calls unsupported turns records off for this
        // url. Any other failure is dropped, and the pc value is kept.
        val pcCursor = j.optLong("pcCursor", 0)
        if (pcCursor > 0 && !Records.off(url)) {
            try {
                val rec = statusFromRecords(pcCursor)
                if (rec != null) status = rec
            } catch (e: Exception) {
                if (Records.unsupported(e)) Records.markOff(url)
            }
        }
        // sync is itself JSON inside a string. An empty or unparsable one gives an empty list, and
        // problems with blank words are left out. For example,
        // {"problems":[{"words":"x"},{"words":" "}]} gives ["x"].
        syncWords = try {
            val probs = JSONObject(j.optString("sync").ifEmpty { "{}" }).optJSONArray("problems")
            probs?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("words")?.takeIf { w -> w.isNotBlank() } } }
                ?: emptyList()
        } catch (e: Exception) { emptyList() }
        // A missing away counts as false.
        return j.optBoolean("away") to status
    }

    /* The PC status records, pulled only when the cursor moved and rebuilt into one object only
     * when they changed. */
    private fun statusFromRecords(top: Long): JSONObject? {
        // pcLock keeps pcRecs and its built text consistent when several threads ask for state at
        // once.
        synchronized(pcLock) {
            // The owner is the MD5 of url and key joined by a newline. Held records belonging to
            // another owner are replaced by a fresh empty Held.
            val who = md5("$url\n$key")
            val h = pcRecs?.takeIf { it.who == who } ?: Records.Held(who).also { pcRecs = it }
            // Records are pulled only when the held cursor differs from top, the cursor reported
            // in the state answer.
            if (h.cursor != top) Records.pull({ p -> get(p) }, "pc", h)
            if (h.recs.isEmpty()) return null
            // The JSON text is rebuilt only when the cursor has moved since the last build, and
            // records that h.open cannot open are skipped. Each id becomes a quoted key with the
            // opened body spliced in as is. The parse below therefore returns null whenever the
            // joined text is not a valid object.
            if (h.builtAt != h.cursor) {
                val parts = ArrayList<String>()
                h.recs.forEach { (fp, r) ->
                    val body = h.open(fp, r) ?: return@forEach
                    parts.add(JSONObject.quote(fp) + ":" + body)
                }
                h.built = "{" + parts.joinToString(",") + "}"
                h.builtAt = h.cursor
            }
            return try { JSONObject(h.built) } catch (e: Exception) { null }
        }
    }

    /** The orders, from the records when the relay has them, else from the sealed bundle.
     *  @param openId The order whose full body is wanted now. */
    fun orders(openId: String? = null): JSONObject? = synchronized(ordersLock) {
        // Records are tried first unless they are off for this url. A null result, meaning no
        // records yet, falls to the bundle. An unsupported error turns records off and also falls
        // to the bundle, while any other error propagates.
        if (!Records.off(url)) {
            try {
                ordersFromRecords(openId)?.let { return it }
            } catch (e: Exception) {
                if (!Records.unsupported(e)) throw e
                Records.markOff(url)
            }
        }
        bundleOrders()
    }

    /**
     * The disk copy of the orders records, which exists only once appContext is set.
     */
    private fun ordersRecsFile(): File? = appContext?.let { File(it.filesDir, "orders-records.json") }

    /** @param openId The one order whose full body is fetched; every other slim order stays its list row.
     *  Returns null when there are no records yet. */
    private fun ordersFromRecords(openId: String?): JSONObject? {
      val who = md5("$url\n$key")
      // Held records are reused while the owner matches. Otherwise the disk copy is loaded with
      // Records.load for this owner, or an empty Held is started, and the result becomes
      // ordersRecs.
      val h = ordersRecs?.takeIf { it.who == who }
          ?: (Records.load(ordersRecsFile(), who) ?: Records.Held(who)).also { ordersRecs = it }
      // Its result starts the flag that decides the save at the end. A newly fetched full body
      // also sets it.
      var pull = Records.pull({ p -> get(p) }, "orders", h)
      // With no records and a zero cursor this returns null, which sends orders() to the bundle.
      if (h.recs.isEmpty() && h.cursor == 0L) return null
      /* A slim row is completed from its sealed detail parts only when it is the open order. */
      val bodies = ArrayList<JSONObject>()
      h.recs.forEach { (fp, r) ->
          val text = h.open(fp, r) ?: return@forEach
          val o = try { JSONObject(text) } catch (e: Exception) { null } ?: return@forEach
          // A slim row carries detail.ver and detail.parts. Only the order named by openId has its
          // detail fetched. The fetch happens only when no full body is held for that order, or
          // the held one has a different version.
          if (o.optBoolean("slim")) {
              val detail = o.optJSONObject("detail")
              val detailVer = detail?.optString("ver").orEmpty()
              if (fp == openId && detailVer.isNotEmpty()) {
                  val cached = h.full[fp]
                  if (cached == null || cached.ver != detailVer) {
                      try {
                          // A missing parts count gives 0, which detailOf rejects without any
                          // request.
                          detailOf(fp, detailVer, detail?.optInt("parts") ?: 0)?.let {
                              h.full[fp] = Records.Rec(detailVer, it)
                              pull = true
                          }
                      } catch (e: Exception) {
                          // Keep the slim row; a later open retries.
                      }
                  }
              }
              // A held full body is used when its version matches the current detail, or for the
              // open order even when it is stale. For example, say the held version is a, the
              // detail says b, and the fetch failed. The open order still shows its version-a
              // body, while every other order shows its slim row.
              val resolved = h.full[fp]?.takeIf {
                  it.ver == detailVer || fp == openId
              }?.let { rec ->
                  h.openFull(fp, rec)?.let {
                      try { JSONObject(it) } catch (e: Exception) { null }
                  }
              }
              // A full body that does not open or parse leaves the slim row in its place.
              bodies.add(resolved ?: o)
          } else {
              bodies.add(o)
          }
      }
      /* A record gone from the source takes its full body with it. */
      h.full.keys.retainAll(h.recs.keys)
      // The held state is written to disk only when the pull or a detail fetch changed something.
      if (pull) Records.save(ordersRecsFile(), h)
      // Orders are sorted newest updated first, with ties broken by id ascending, so the order is
      // the same on every call. A missing updated counts as 0 and sorts last.
      bodies.sortWith(compareByDescending<JSONObject> { it.optLong("updated") }.thenBy { it.optString("id") })
      return JSONObject().put("orders", JSONArray(bodies))
    }

    /* Sealed order detail, assembled from its parts. It is used only when it decrypts to an object,
     * so wrong-key garbage never becomes a cached full body. */
    private fun detailOf(id: String, ver: String, parts: Int): String? {
        // Part counts outside 1..64 are refused before any request is made.
        if (parts !in 1..64) return null
        val sealed = StringBuilder()
        repeat(parts) { i ->
            val rid = "$id.$ver.$i"
            // Each part is its own records request for id.ver.i. A missing item, or one with a
            // different ver, abandons the whole detail. For example, id 7, ver ab and parts 2
            // fetches 7.ab.0 and then 7.ab.1, and joins their data.
            val item = get(
                mapOf(
                    "action" to "records",
                    "kind" to "order-detail",
                    "id" to rid
                )
            ).optJSONObject("item") ?: return null
            if (item.optString("ver") != ver) return null
            sealed.append(item.optString("data"))
        }
        // The joined text is opened only as a check. What is returned and stored in the Rec is the
        // sealed concatenation, which h.openFull opens when it is read.
        val body = try { E2E.decryptText(sealed.toString()) } catch (e: Exception) { return null }
        if (!body.startsWith("{")) return null
        return sealed.toString()
    }

    /* The last bundle is kept with its md5, so the relay can answer "same" instead of sending it again. */
    private fun bundleOrders(): JSONObject? {
      val who = md5("$url\n$key")
      // The held bundle, taken from memory or else from the disk file, counts only when its owner
      // matches. In that case its md5 is sent as have.
      val held = (ordersHeld ?: heldFromFile())?.takeIf { it.who == who }
      val j = get(
          if (held != null) mapOf("action" to "orders", "have" to held.md5)
          else mapOf("action" to "orders")
      )
      // On same, the held text is reused and put back into memory. This also covers a bundle that
      // was known only from disk.
      if (held != null && j.optBoolean("same")) {
          ordersHeld = held
          return try { JSONObject(held.text) } catch (e: Exception) { null }
      }
      val data = j.optString("data")
      // obj is kept only when the opened text begins with '{' and parses. The sum is taken over
      // the sealed data, the same value heldFromFile checks.
      val text = E2E.decryptText(data)
      val obj = try { if (text.startsWith("{")) JSONObject(text) else null } catch (e: Exception) { null }
      val sum = md5(data)
      // A bundle that does not open clears the memory copy and deletes the disk file, so the next
      // call sends no have.
      ordersHeld = if (obj != null) HeldOrders(who, sum, text) else null
      // The file is split on newlines, so sealed data containing a newline is never written and
      // the file is deleted instead.
      try { heldFile()?.let { f ->
          if (obj != null && !data.contains('\n')) f.writeText("$who\n$sum\n$data") else f.delete()
      } } catch (e: Exception) {} // a failed save loses nothing
      return obj
    }

    /**
     * Returns the MD5 digest as lowercase hex, always 32 characters. It is used for owner ids and
     * bundle sums, and cut to 16 characters for name record versions.
     */
    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun heldFile(): File? = appContext?.let { File(it.filesDir, "orders-held.txt") }

    /* The held bundle on disk: owner, md5 and the sealed data, one per line. */
    private fun heldFromFile(): HeldOrders? = try {
        // The split limit of 3 keeps any later newlines inside data, and fewer than three lines
        // gives null. The entry is used only when data opens to text beginning with '{' and its
        // MD5 equals the stored sum. The owner is compared by the caller, and any read or open
        // failure gives null.
        heldFile()?.takeIf { it.exists() }?.readText()?.split('\n', limit = 3)?.takeIf { it.size == 3 }?.let { lines ->
            val who = lines[0]
            val sum = lines[1]
            val data = lines[2]
            val text = E2E.decryptText(data)
            if (text.startsWith("{") && md5(data) == sum) HeldOrders(who, sum, text) else null
        }
    } catch (e: Exception) { null }

    /**
     * Posts the away flag as 1 or 0, entering the gate with its default arguments. Any status
     * other than 200 throws, and the body is read only so the gate can inspect it.
     */
    fun setAway(away: Boolean) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val gate = requests.enter(URL(url))
        try {
            conn.outputStream.use {
                it.write("action=state&away=${if (away) 1 else 0}".toByteArray(Charsets.UTF_8))
            }
            if (checkedCode(conn) != 200) throw RelayException("Server error ${checkedCode(conn)}")
            json(conn)
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /**
     * The POST counterpart of get, without the Link shortcut, the RelayMove reporting or the
     * special 404 and 503 handling, so every non-200 throws the generic server error. Field values
     * are URL-encoded as in get, and actions in BACKGROUND enter the gate as background requests.
     */
    private fun postForm(fields: Map<String, String>): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val gate = requests.enter(URL(url), false, fields["action"] in BACKGROUND)
        try {
            val form = fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            if (checkedCode(conn) != 200) throw RelayException("Server error ${checkedCode(conn)}")
            return json(conn)
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /** Reads presence when [fields] is empty, else posts them. */
    fun presence(fields: Map<String, String>): JSONObject =
        if (fields.isEmpty()) get(mapOf("action" to "presence"))
        else postForm(mapOf("action" to "presence") + fields)

    /* Shared items changed since [since], opened; items that do not open to an object are skipped. */
    fun shared(since: Long): Pair<Map<String, String>, Long> {
        // items maps each key to an object whose data is either plain JSON beginning with '{',
        // used as is, or sealed text opened with E2E.decryptText. A missing items gives an empty
        // map, and a value that is not an object throws. The second value is shared_at, or 0 when
        // it is absent.
        val j = get(mapOf("action" to "shared", "since" to "$since"))
        val items = j.optJSONObject("items") ?: JSONObject()
        val out = mutableMapOf<String, String>()
        for (k in items.keys()) {
            val raw = items.getJSONObject(k).optString("data")
            val pt = if (raw.startsWith("{")) raw else E2E.decryptText(raw)
            if (pt.startsWith("{")) out[k] = pt
        }
        return out to j.optLong("shared_at")
    }

    /** Acknowledge to the mailbox; returns false if the relay didn't accept it. */
    fun ack(msg: Long, reply: Long): Boolean = try {
        // Only a RelayException becomes false. An IOException from the connection still propagates
        // to the caller.
        postForm(
            mapOf(
                "action" to "ack", "who" to "phone",
                "msg" to "$msg", "reply" to "$reply"
            )
        )
        true
    } catch (e: RelayException) {
        false
    }

    /** Pending conversation deletions targeted at the phone. Empty when the relay answers with an error. */
    fun forgets(): List<Triple<Long, String, Long>> = try {
        // Each entry needs id and session, or the call throws JSONException, while a missing
        // before is 0. Only a RelayException is turned into an empty list.
        val arr = get(mapOf("action" to "forgets", "who" to "phone"))
            .optJSONArray("forget") ?: JSONArray()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Triple(o.getLong("id"), o.getString("session"), o.optLong("before"))
        }
    } catch (e: RelayException) {
        emptyList()
    }

    fun forgetDone(upto: Long) {
        // Posts upto as the forget_done mark for the phone, and any error reaches the caller.
        postForm(mapOf("action" to "forget_done", "who" to "phone", "upto" to "$upto"))
    }

    /**
     * Returns the id the relay gives the signal, or 0 when the answer has none.
     */
    fun signal(to: String, data: String): Long =
        postForm(mapOf("action" to "signal", "to" to to, "data" to data)).optLong("id")

    fun signals(after: Long): List<Pair<Long, String>> {
        // Fetches the phone's signals after the given id. A missing signals array gives an empty
        // list, while an entry without id or data throws.
        val arr = get(mapOf("action" to "signal", "for" to "phone", "after" to "$after"))
            .optJSONArray("signals") ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            o.getLong("id") to o.getString("data")
        }
    }

    /** Stores a shared item; only the sealed form leaves the phone. */
    fun setShared(kind: String, json: String) {
        // kind travels as k without sealing; only the data field is sealed.
        postForm(mapOf("action" to "shared", "k" to kind, "data" to E2E.encryptText(json)))
    }

    /* The names blob, overlaid with the names records when the relay has them: removed entries are
     * dropped and changed ones replaced. */
    fun names(): String {
        // An empty data starts from an empty object. Data that does not open to text beginning
        // with '{' throws, rather than returning empty names.
        val j = get(mapOf("action" to "names"))
        val obj = j.optString("data").let { d ->
            if (d.isEmpty()) JSONObject()
            else {
                val p = E2E.decryptText(d)
                if (!p.startsWith("{")) throw RelayException("The names could not be opened")
                JSONObject(p)
            }
        }
        // Records then overlay the blob under namesLock. Ids in h.gone are removed first, then
        // each opened record is put under its id, replacing any blob entry. Records.pull is called
        // every time, with no cursor check here. An unsupported error turns records off and keeps
        // the blob as it is, while other errors propagate.
        if (!Records.off(url)) try { synchronized(namesLock) {
            val who = md5("$url\n$key")
            val h = namesRecs?.takeIf { it.who == who } ?: Records.Held(who).also { namesRecs = it }
            Records.pull({ p -> get(p) }, "names", h)
            h.gone.forEach { obj.remove(it) }
            h.recs.forEach { (fp, r) -> h.open(fp, r)?.let { obj.put(fp, it) } }
        } } catch (e: Exception) {
            if (Records.unsupported(e)) Records.markOff(url)
            else throw e
        }
        return obj.toString()
    }

    /** Records leg of a names save. Returns false when the relay has no records, and the caller
     *  then writes the full blob. */
    fun setNameRecords(changed: Map<String, String>): Boolean {
        // An empty change set counts as done and sends nothing.
        if (changed.isEmpty()) return true
        if (Records.off(url)) return false
        val put = JSONArray()
        val del = JSONArray()
        // An empty value marks a deletion, and every other value is sealed and versioned by the
        // first 16 hex characters of the sealed text's MD5. For example, {a: "", b: "x"} sends del
        // [a] and put [b].
        changed.forEach { (fp, v) ->
            if (v.isEmpty()) del.put(fp)
            else E2E.encryptText(v).let { put.put(JSONObject().put("id", fp).put("ver", md5(it).take(16)).put("data", it)) }
        }
        return try {
            postForm(mapOf("action" to "records", "kind" to "names",
                "put" to put.toString(), "del" to del.toString()))
            true
        } catch (e: Exception) {
            // Only an unsupported error turns records off and returns false; every other error
            // propagates.
            if (!Records.unsupported(e)) throw e
            Records.markOff(url)
            false
        }
    }

    /**
     * Posts an already sealed blob as data; nothing is sealed inside this method.
     */
    fun setNames(sealed: String) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val gate = requests.enter(URL(url))
        try {
            conn.outputStream.use {
                it.write("action=names&data=${URLEncoder.encode(sealed, "UTF-8")}".toByteArray(Charsets.UTF_8))
            }
            if (checkedCode(conn) != 200) throw RelayException("Server error ${checkedCode(conn)}")
            json(conn)
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /* The relay's push configuration; null when it offers no push. */
    fun pushConfig(): JSONObject? {
        val j = get(mapOf("action" to "push_config"))
        // When push is true, a firebase object is required, or getJSONObject throws JSONException.
        return if (j.optBoolean("push")) j.getJSONObject("firebase") else null
    }

    /** Hand the server this device's FCM token. Returns whether the server reports push as on. */
    fun pushToken(token: String): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val gate = requests.enter(URL(url))
        try {
            conn.outputStream.use {
                it.write("action=push_token&token=${URLEncoder.encode(token, "UTF-8")}".toByteArray(Charsets.UTF_8))
            }
            // A non-200 answer returns false instead of throwing, unlike the other posts, and the
            // body is read only on 200. Network failures still throw.
            if (checkedCode(conn) != 200) return false
            return json(conn).optBoolean("push")
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /* The server's keep window in days; changing it needs the reply key, sent as a header. */
    fun retention(): Int = get(mapOf("action" to "retention")).getInt("days")

    /**
     * Sends the reply key as X-Reply-Key next to the reader key. Any non-200 throws the generic
     * error.
     */
    fun setRetention(days: Int, replyKey: String) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        conn.setRequestProperty("X-Reply-Key", replyKey)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val gate = requests.enter(URL(url))
        try {
            conn.outputStream.use {
                it.write("action=retention&days=$days".toByteArray(Charsets.UTF_8))
            }
            if (checkedCode(conn) != 200) throw RelayException("Server error ${checkedCode(conn)}")
            json(conn)
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /* Newest cursors plus the session list; the relay reports expiry itself via `expired`. */
    fun summary(after: Long, session: String): Summary = get(
        mapOf("action" to "summary", "after" to "$after") + sessionParam(session)
    ).let {
        // latest, now and total are required, and a missing expired is false. The sessions are
        // parsed from this same answer with parseSessions, without the link, cache or save steps
        // of sessions().
        Summary(it.getLong("latest"), it.getLong("now"), it.getInt("total"), sessions(it),
            it.optBoolean("expired"))
    }

    /** [seen] maps a session to the last message id read. [save] receives the final list body. */
    fun sessions(
        save: ((String) -> Unit)? = null,
        seen: Map<String, Long>? = null
    ): List<SessionInfo> {
        val ctx = appContext
        // Encodes a map as key:value pairs joined by commas, so {a=3, b=5} gives a:3,b:5.
        fun pairs(m: Map<*, *>) = m.entries.joinToString(",") { "${it.key}:${it.value}" }
        // While linked, the PC answers directly.
        var fresh: JSONObject? = null
        // While linked, the PC is asked first, with seen included when there is any. A null answer
        // leaves fresh null, and the mailbox is asked instead.
        if (Link.linked) Link.current?.let { fresh = it.askJson(
            if (seen.isNullOrEmpty()) mapOf("action" to "sessions")
            else mapOf("action" to "sessions", "seen" to pairs(seen))
        ) }
        val mailboxParams = mutableMapOf<String, String>("action" to "sessions")
        if (fresh == null && !seen.isNullOrEmpty()) {
            /* Only marks for chats the server holds are sent, fitted to the request size, with the
             * cached last ids for the same chats. */
            val serverRows = serverChats
            // When the chats the server last listed are known, marks for other chats are dropped
            // before fitPairs runs. While serverChats is null, every mark is offered.
            val placed = fitPairs(
                if (serverRows != null) seen.filterKeys { it in serverRows } else seen
            )
            mailboxParams["seen"] = pairs(placed)
            // Last ids come from the shared Cache, limited to the chats whose marks were placed.
            // Without a context, or when the cache fails, no have is sent.
            val ids = if (ctx == null) emptyMap()
                else try {
                    fitPairs(Cache.shared(ctx, url).lastIds().filterKeys { it in placed })
                } catch (e: Exception) { emptyMap() }
            if (ids.isNotEmpty()) mailboxParams["have"] = pairs(ids)
        }
        val answer = fresh
           ?: get(mailboxParams, link = false)
        // Only a relay answer that carries a sessions array replaces serverChats. A PC answer
        // leaves it unchanged.
        if (answer.optString("from") != "pc") {
            val live = answer.optJSONArray("sessions")
            if (live != null) {
                serverChats = (0 until live.length()).mapNotNull { live.optJSONObject(it)?.optString("session") }.toSet()
            }
        }
        var merged = answer
        // A mailbox or have_counted answer from the relay is merged with the cache and with seen
        // before use; a PC answer never is.
        if ((answer.optInt("mailbox") == 1 || answer.optInt("have_counted") == 1)
            && answer.optString("from") != "pc" && ctx != null) {
            merged = Cache.shared(ctx, url).mergeSessions(answer, seen)
        }
        // clearAnswered runs on every answer, the PC's included. If it fails, the merged list is
        // kept unchanged.
        if (ctx != null) try { merged = Cache.shared(ctx, url).clearAnswered(merged) } catch (e: Exception) {}
        // save receives exactly the text that is then parsed and returned.
        save?.invoke(merged.toString())
        return sessions(merged)
    }

    fun image(id: Long, n: Int, reply: Boolean = false, preview: Boolean = false): ByteArray {
        // The action is built from the two flags: reply with preview gives reply_preview, and
        // neither gives image. The body is read through readCapped with a cap of 40 MiB and a
        // 60-second read timeout.
        val action = (if (reply) "reply_" else "") + if (preview) "preview" else "image"
        val conn = URL("$url?action=$action&id=$id&n=$n").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        val gate = requests.enter(URL(url))
        try {
            if (checkedCode(conn) != 200) throw RelayException("Image not available (${checkedCode(conn)})")
            return conn.inputStream.use { readCapped(it, MAX_DOWNLOAD) }
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /* A non-image attachment, fetched whole. While linked it comes over the link instead. */
    fun file(id: Long, n: Int, reply: Boolean = false): ByteArray {
        // A non-empty blob from the current link is returned as is. An empty or null one falls
        // back to the relay, which gets a 120-second read timeout.
        Link.current?.blob("f", id, n, reply, 120_000)?.takeIf { it.isNotEmpty() }?.let { return it }
        val conn = URL("$url?action=" + (if (reply) "reply_file" else "file") + "&id=$id&n=$n").openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 120_000
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        val gate = requests.enter(URL(url))
        try {
            if (checkedCode(conn) != 200) throw RelayException("File not available (${checkedCode(conn)})")
            return conn.inputStream.use { readCapped(it, MAX_DOWNLOAD) }
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /** Sends a reply. Text, images, previews and file names and bodies all leave the phone encrypted,
     *  as base64 form fields. Fails before sending when the sealed text is over [sealedLimit] bytes. */
    fun reply(
        session: String, text: String, replyKey: String,
        jpegs: List<ByteArray> = emptyList(), files: List<Pair<String, ByteArray>> = emptyList(),
        sealedLimit: Int = Int.MAX_VALUE
    ) {
        // NO_WRAP keeps each base64 value on a single line inside the form.
        fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val sealed = E2E.encryptReply(session, text).toByteArray(Charsets.UTF_8)
        // The limit is checked on the sealed text bytes before any image or file is sealed. An
        // oversized reply therefore fails with IllegalArgumentException before any connection is
        // opened.
        require(sealed.size <= sealedLimit) { "The sealed reply is too large. Nothing was sent." }
        // Each attachment list is a JSON array that is base64 encoded and then URL-encoded as a
        // single field. For example, two jpegs give images_b64 holding an array of two {type, b64}
        // objects.
        var form = "action=reply&session=${URLEncoder.encode(session, "UTF-8")}" +
            "&text_b64=${URLEncoder.encode(b64(sealed), "UTF-8")}"
        if (jpegs.isNotEmpty()) {
            val arr = JSONArray()
            for (j in jpegs) {
                val enc = JSONObject().put("type", "jpg")
                    .put("b64", b64(E2E.encryptBytes(j)))
                arr.put(enc)
            }
            form += "&images_b64=${URLEncoder.encode(
                b64(arr.toString().toByteArray(Charsets.UTF_8)), "UTF-8"
            )}"
            /* The matching previews, under the same index as their images. All or none: if one
             * preview cannot be made, none are sent. */
            val previews = jpegs.map { Images.previewOf(it) }
            if (previews.all { it != null }) {
                val prevArr = JSONArray()
                for (j in previews) prevArr.put(b64(E2E.encryptBytes(j!!)))
                form += "&previews_b64=${URLEncoder.encode(
                    b64(prevArr.toString().toByteArray(Charsets.UTF_8)), "UTF-8")}"
            }
        }
        if (files.isNotEmpty()) {
            val arr = JSONArray()
            for ((name, bytes) in files) {
                val enc = JSONObject().put("name", E2E.encryptText(name))
                    .put("b64", b64(E2E.encryptBytes(bytes)))
                arr.put(enc)
            }
            form += "&files_b64=${URLEncoder.encode(
                b64(arr.toString().toByteArray(Charsets.UTF_8)), "UTF-8"
            )}"
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        // Attachments raise the read timeout from 15 seconds to 120 seconds.
        conn.readTimeout = if (jpegs.isEmpty() && files.isEmpty()) 15_000 else 120_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        conn.setRequestProperty("X-Reply-Key", replyKey)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val gate = requests.enter(URL(url))
        try {
            conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            val code = checkedCode(conn)
            // 403 and 404 get their own messages, and every other non-200 gets the generic one.
            when (code) {
                200 -> json(conn)
                403 -> throw RelayException("The reply key is missing or wrong (Settings)")
                404 -> throw RelayException("Wrong key or server address")
                else -> throw RelayException("Server error ${checkedCode(conn)}")
            }
            // Reached only after a 200. The link is told about the reply, and the session is
            // marked answered unless it is control or new.
            Link.current?.replied()
            if (session != "control" && session != "new") Answered.mark(session)
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /** Deletes a chat, or only its part before [before] when that is set. */
    fun deleteSession(session: String, replyKey: String, before: Long = 0) {
        // by=phone is always sent, and before only when it is positive. 403 has its own message,
        // while 404 gets the generic text here.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("X-Reader-Key", key)
        conn.setRequestProperty("X-Relay-Move", "phone")
        conn.setRequestProperty("X-Reply-Key", replyKey)
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        val gate = requests.enter(URL(url))
        try {
            val body = "action=delete_session&by=phone&session=${URLEncoder.encode(session, "UTF-8")}" +
                (if (before > 0) "&before=$before" else "")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = checkedCode(conn)
            when (code) {
                200 -> json(conn)
                403 -> throw RelayException("The reply key is missing or wrong (Settings)")
                else -> throw RelayException("Server error ${checkedCode(conn)}")
            }
        } finally {
            try { conn.disconnect() } finally { gate.close() }
        }
    }

    /**
     * The plain parse, used by summary and at the end of sessions() once the caches have been
     * applied.
     */
    private fun sessions(j: JSONObject): List<SessionInfo> = parseSessions(j)

    /**
     * This state is shared by every Relay instance. Records and the held bundle carry the owner
     * hash of url and key, and are replaced when it differs.
     */
    companion object {
        private const val GONE_NOTE = "_(Attachment no longer available: pictures and files are kept for 30 days.)_"

        // Until this is set, the disk files, the mailbox Cache steps and persistent pauses are
        // skipped, and pauses live only in fallbackPauses.
        @Volatile var appContext: Context? = null
        // namesRecs, ordersRecs and pcRecs are read and replaced only inside namesLock, ordersLock
        // and pcLock respectively.
        private var namesRecs: Records.Held? = null
        @Volatile private var ordersHeld: HeldOrders? = null
        private var ordersRecs: Records.Held? = null
        private var pcRecs: Records.Held? = null
        // Holds the chat ids from the last relay sessions list, used to filter seen. It is null
        // until one has arrived, and while it is null seen is sent unfiltered.
        @Volatile private var serverChats: Set<String>? = null

        // Pauses kept in memory until an app context is known.
        private val fallbackPauses = ConcurrentHashMap.newKeySet<String>()

        // A single gate serves all instances. Once appContext is set, pauses are stored and
        // checked through MaintenanceNetwork, and pauses kept in fallbackPauses are no longer
        // consulted. Before that, pauses are kept in memory by the url's external form.
        private val requests = RelayRequestGate(
            blocked = { target ->
                val ctx = appContext
                if (ctx != null) MaintenanceNetwork.isPaused(ctx, target)
                else target.toExternalForm() in fallbackPauses
            },
            pause = { target ->
                val ctx = appContext
                if (ctx != null) MaintenanceNetwork.pause(ctx, target)
                else fallbackPauses.add(target.toExternalForm())
            }
        )

        // get and postForm enter the gate as background requests for these actions.
        internal val BACKGROUND = setOf(
            "orders", "names", "shared", "forgets", "forget_done", "ack",
            "presence", "poll", "state", "summary", "records"
        )

        private val ordersLock = Any()
        private val pcLock = Any()
        private val namesLock = Any()

        @Volatile var syncWords: List<String> = emptyList()

        // These are the only actions get tries over the link.
        private val LINK_ACTIONS = setOf("history", "sessions")

        private fun fileNames(o: JSONObject): List<String> {
            // File names arrive as a sealed array under files, and each entry is opened on its
            // own.
            val arr = o.optJSONArray("files") ?: return emptyList()
            return (0 until arr.length()).map { E2E.decryptText(arr.getString(it)) }
        }

        fun message(m: JSONObject): Message {
            // text and md are opened and routed by CrewRoute for the message's session, and only
            // the route found for the text is kept.
            val (text, route) = CrewRoute.forSession(E2E.decryptText(m.getString("text")), m.getString("session"))
            val md = CrewRoute.forSession(E2E.decryptText(m.optString("md")), m.getString("session")).first
            val gone = m.optInt("gone") == 1
            val kind = m.optString("kind")
            val title = E2E.decryptText(m.getString("title"))
            val (speaker, plain, marked) = between(kind, title, text, md)
            // A gone message keeps its text but drops images, previews and file names. GONE_NOTE
            // is appended to the marked text, or to the plain text when the marked text is empty.
            val shownMd = if (gone) marked.ifEmpty { plain } + "\n\n" + GONE_NOTE else marked
            return Message(
                m.getLong("id"), m.getString("session"), title, plain, m.getLong("created"),
                if (gone) 0 else m.optInt("images", 0), shownMd, kind,
                if (gone) emptyList() else fileNames(m), speaker,
                if (gone) 0 else m.optInt("previews", 0), route
            )
        }

        /* Splits a crew message into speaker, plain text and markdown, dropping the "X to Y" header. */
        fun between(kind: String, title: String, text: String, md: String): Triple<String, String, String> =
            when (kind) {
                "aside" -> Triple(if (isSol(title)) "sol" else "claude", text, md)
                "between" -> {
                    // The header is a bold line naming Claude or Sol, then an arrow and the rest
                    // of that line, plus the newlines after it. Group 1 gives the speaker in
                    // lowercase, and without a header nothing is split. The plain text loses its
                    // own matching "X to Y: " prefix separately. For example, md "**Claude →
                    // Sol**\n\nhi" gives speaker claude and markdown "hi".
                    val head = Regex("^\\*\\*(Claude|Sol)[^*\\n]*?\u2192[^*\\n]*\\*\\*[^\\n]*\\n+").find(md)
                    if (head == null) Triple("", text, md)
                    else Triple(
                        head.groupValues[1].lowercase(Locale.ROOT),
                        Regex("^(Claude|Sol)( \\(worker\\))? to (Claude|Sol)( \\(worker\\))?( \\([^)]*\\))?: ")
                            .replace(text, ""),
                        md.substring(head.range.last + 1)
                    )
                }
                else -> Triple("", text, md)
            }

        fun reply(r: JSONObject): Reply {
            val gone = r.optInt("gone") == 1
            // The reply is opened together with its session and unpacked by CrewRoute, keeping
            // only the text. A gone reply has GONE_NOTE appended and the result trimmed, and loses
            // images, previews and file names. The boolean passed is whether source is pc.
            val text = CrewRoute.unpack(E2E.decryptReply(r.getString("session"), r.getString("text"))).first
            return Reply(
                r.getLong("id"), r.getString("session"),
                if (gone) "$text\n\n$GONE_NOTE".trim() else text,
                r.getLong("created"), r.optLong("delivered"),
                if (gone) 0 else r.optInt("images", 0),
                r.optString("source") == "pc",
                if (gone) emptyList() else fileNames(r),
                if (gone) 0 else r.optInt("previews", 0)
            )
        }
    }

    /**
     * The bundle kept between orders calls: the owner hash, the MD5 of the sealed data, and the
     * opened text.
     */
    private class HeldOrders(val who: String, val md5: String, val text: String)
}

/*
 * Helpers around talking to the relay: one trims a map of counts to fit a character budget, one
 * reads a response body under a byte cap, one turns the JSON session list into SessionInfo
 * objects, and the rest turn failures into wording for the screen. Both problem and serverTrouble
 * ask offline first, so a lost connection wins over the exception's own type.
 * ServerPausedException comes next, then RelayException. Any other exception is logged as a
 * warning before a general line is returned.
 */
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
