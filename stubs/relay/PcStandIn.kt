/*
 * Stand-in for the PC program beside the relay stand-in, for the tests and the README's start. It
 * keeps a small PC state loaded from the "pc" part of the JSON file given to RelayStandIn: its
 * chats (posted to the relay at start as messages, and as replies typed at the PC), its status
 * (served through the relay's state action), its orders and its copy of the phone's settings. It
 * answers the commands the app sends as replies to the session "control" ({"cmd": ...}) from that
 * state, changes the state by the commands that change it, and writes each answer where the app
 * looks for it in the status (setupReplies, backupReply, searchReply ...); a reply to the session
 * "new" starts a chat in the folder it names. It runs no AI: a command that would need one is
 * answered with an error. With a pairing key ("key") it seals what it posts and opens what the
 * phone sends, with the app's AES-GCM formats.
 */
package stubs.relay

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class PcStandIn internal constructor(private val relay: RelayStandIn, private val state: JSONObject) {
    /** The pairing key the phone shares with this PC (E2E.keyB64, Prefs.e2eKey); empty for none. */
    val pairingKey: String = state.optString("key")
    private val key: SecretKeySpec? = pairingKey.takeIf { it.isNotEmpty() }?.let {
        SecretKeySpec(Base64.getDecoder().decode(it.replace('-', '+').replace('_', '/').padEnd((it.length + 3) / 4 * 4, '=')), "AES")
    }
    /** What the PC reports about itself; the relay's state action serves it. */
    private val status: JSONObject = state.optJSONObject("status") ?: JSONObject().also { state.put("status", it) }
    private val chats: JSONArray = state.optJSONArray("chats") ?: JSONArray()

    /** One line the PC holds in a chat, for its own search. */
    private class Line(val kind: String, val id: Long, val session: String, val text: String, val created: Long)
    private val lines = ArrayList<Line>()

    val on get() = state.optBoolean("on", true)
    val open get() = state.optBoolean("open", true)

    fun busy(session: String) = chat(session)?.optBoolean("busy") == true

    private fun chat(session: String): JSONObject? =
        (0 until chats.length()).map { chats.getJSONObject(it) }.firstOrNull { it.optString("session") == session }

    /** Posts the chats of the file to the relay; a line from "pc" is a reply typed at the PC. */
    internal fun start() {
        val now = System.currentTimeMillis() / 1000
        for (i in 0 until chats.length()) {
            val c = chats.getJSONObject(i)
            val items = c.optJSONArray("items") ?: JSONArray()
            for (j in 0 until items.length()) {
                val m = items.getJSONObject(j)
                val created = now - m.optLong("minutesAgo") * 60
                val session = c.getString("session")
                if (m.optString("from") == "pc") {
                    val id = relay.postPcReply(session, sealReply(session, m.getString("text")), created)
                    lines.add(Line("r", id, session, m.getString("text"), created))
                } else post(session, m.getString("text"), c.optString("title"), m.optString("kind"), m.optString("md"), created)
            }
        }
        state.optJSONObject("orders")?.let { relay.setOrders(seal(it.toString())) }
    }

    /** A new message in a chat, as the PC's AI would write it. Returns its id. */
    fun say(session: String, text: String, title: String = "", kind: String = "", md: String = ""): Long =
        post(session, text, title.ifEmpty { chat(session)?.optString("title").orEmpty() }, kind, md,
            System.currentTimeMillis() / 1000)

    private fun post(session: String, text: String, title: String, kind: String, md: String, created: Long): Long {
        // Not under the lines lock: the relay takes its own lock first, then this one.
        val id = relay.postMessage(JSONObject().put("session", session).put("title", seal(title)).put("text", seal(text))
            .put("md", seal(md)).put("kind", kind).put("created", created))
        synchronized(lines) { lines.add(Line("m", id, session, text, created)) }
        return id
    }

    /** The user deletes a chat on the PC: the relay drops it and tells the phone to forget it. */
    fun deleteChat(session: String) {
        forget(session, 0)
        relay.forgetFromPc(session)
    }

    /** The phone deleted a chat, or its part before [before]. */
    internal fun forget(session: String, before: Long) = synchronized(lines) {
        lines.removeAll { it.session == session && (before <= 0 || it.created < before) }
    }

    /** The status as the relay serves it: sealed when paired. */
    internal fun status(): String = synchronized(lines) { seal(status.toString()) }

    /** A reply from the phone. A command to "control" is answered, one to "new" starts a chat in a
     *  folder, and any other is kept for search. */
    internal fun take(reply: JSONObject) = synchronized(lines) {
        val session = reply.getString("session")
        val text = openReply(session, reply.getString("text")) ?: return@synchronized
        if (session == "new") {
            val o = try { JSONObject(text) } catch (e: Exception) { return@synchronized }
            chats.put(JSONObject().put("session", o.getString("session")).put("title", o.optString("title"))
                .put("folder", o.optString("folder")))
            lines.add(Line("r", reply.getLong("id"), o.getString("session"), o.optString("prompt"), reply.getLong("created")))
            return@synchronized
        }
        if (session != "control") {
            lines.add(Line("r", reply.getLong("id"), session, text, reply.getLong("created")))
            return@synchronized
        }
        val cmd = try { JSONObject(text) } catch (e: Exception) { return@synchronized }
        when (cmd.optString("cmd")) {
            "crew-setup" -> cmd.getJSONObject("command").let { c ->
                val answer = JSONObject().put("request", c.getString("request"))
                try { answer.put("result", setup(c.getJSONObject("body"))) } catch (e: Exception) { answer.put("error", e.message) }
                val replies = status.optJSONArray("setupReplies") ?: JSONArray()
                status.put("setupReplies", JSONArray((0 until replies.length()).map { replies.get(it) }.takeLast(19) + answer))
            }
            "phone-backup" -> backup(cmd)
            "search" -> status.put("searchReply", search(cmd.getString("id"), cmd.getString("q")))
            "your-ais" -> rows(status.optJSONArray("yourAis")).firstOrNull { it.optString("id") == cmd.getString("ai") }?.let { ai ->
                val patch = cmd.getJSONObject("patch")
                patch.keys().forEach { ai.put(it, patch.get(it)) }
            }
            "crew-automation" -> automation(cmd.getJSONObject("command"))
            "crew-screen-action" -> screenAction(cmd)
            "crew-stop-all" -> rows(status.optJSONArray("automation")).forEach { a ->
                rows(a.optJSONArray("jobs")).filter { it.optString("status") in setOf("waiting", "ready", "running") }
                    .forEach { it.put("status", "cancelled") }
            }
        }
    }

    /** One crew-setup operation on the PC's crews. */
    private fun setup(body: JSONObject): JSONObject {
        val setup = state.optJSONObject("setup") ?: JSONObject().also { state.put("setup", it) }
        val views = setup.optJSONObject("views") ?: JSONObject().also { setup.put("views", it) }
        fun view(): JSONObject = views.optJSONObject(body.getString("crew"))
            ?: throw IllegalArgumentException("This PC has no crew ${body.getString("crew")}.")
        return when (val op = body.optString("operation")) {
            "catalog" -> JSONObject().put("crews", status.optJSONArray("crews") ?: JSONArray())
                .put("firstUse", setup.optJSONObject("firstUse") ?: JSONObject.NULL)
            "dismiss" -> { setup.remove("firstUse"); JSONObject() }
            "view" -> view()
            "readiness" -> view().optJSONObject("readiness") ?: JSONObject()
            "save" -> view().also { v ->
                if (body.optInt("revision") != v.optInt("revision"))
                    throw IllegalStateException("These details changed on the PC since they were loaded.")
                v.put("profile", body.getJSONObject("profile")).put("revision", v.optInt("revision") + 1)
            }
            "complete" -> view().put("setupStep", false)
            // Connection requests that crews left waiting, and the user's choice on one of them.
            "connections.pending" -> JSONObject().put("connections", status.optJSONObject("connections") ?: JSONObject())
            "connections.decide" -> rows(status.optJSONObject("connections")?.optJSONArray("pending"))
                .firstOrNull { it.optString("id") == body.getString("id") && it.optString("status") == "waiting" }
                ?.put("status", if (body.getBoolean("allow")) "allowed" else "refused")
                ?.let { JSONObject().put("connections", status.getJSONObject("connections")) }
                ?: throw IllegalArgumentException("No such request is waiting.")
            "skills", "skill", "skill-save", "skill-reset" -> skills(view(), body)
            "install-preview" -> install(body, false)
            "install" -> install(body, true)
            else -> control(op, body)
        }
    }

    /** The PC admin operations (PcControl): each answers with the part of the state it read or changed. */
    private fun control(op: String, body: JSONObject): JSONObject {
        val part by lazy { op.substringBefore('.').let { state.optJSONObject(it) ?: JSONObject().also { p -> state.put(it, p) } } }
        fun list(name: String) = rows(part.optJSONArray(name))
        fun gone(): Nothing = throw IllegalArgumentException("The PC has no such request any more.")
        return when (op) {
            "start.status" -> JSONObject().put("start", part)
            "pictures.paid" -> JSONObject().put("paid", part)
            "pictures.paidDecide" -> {
                val request = list("pending").firstOrNull { it.optString("id") == body.optString("id") } ?: gone()
                part.put("pending", JSONArray(list("pending").filter { it !== request }))
                JSONObject().put("request", JSONObject().put("id", request.optString("id")).apply {
                    if (!body.optBoolean("yes")) put("state", "refused")
                    else put("state", "failed").put("error", "This PC stand-in has no picture service, so nothing was made or paid.")
                })
            }
            "updates.status", "updates.check" -> JSONObject().put("updates", part)
            "updates.get" -> JSONObject().put("updates", part.put("staged", part.remove("available")
                ?: throw IllegalStateException("No update is available.")))
            "updates.install" -> {
                val staged = part.remove("staged") as? JSONObject ?: throw IllegalStateException("No update is downloaded.")
                JSONObject().put("updates", part.put("rollback", JSONObject().put("version", part.optString("version")))
                    .put("version", staged.optString("version")))
            }
            "updates.rollback" -> {
                val back = part.remove("rollback") as? JSONObject ?: throw IllegalStateException("There is nothing to roll back.")
                JSONObject().put("updates", part.put("version", back.optString("version")))
            }
            "backups.status" -> JSONObject().put("backups", part)
            "backups.start" -> {
                part.put("started", true)
                val phrase = (1..8).joinToString(" ") { "%08x".format(SecureRandom().nextInt()) }
                JSONObject().put("backups", JSONObject(part.toString()).put("recoveryPhrase", phrase))
            }
            "backups.snapshot" -> {
                if (!part.optBoolean("started")) throw IllegalStateException("Start local backups first.")
                val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
                val kept = list("snapshots") + JSONObject().put("snapshotId", "s" + System.currentTimeMillis()).put("at", at)
                JSONObject().put("backups", part.put("snapshots", JSONArray(kept.takeLast(part.optInt("keep", 5)))))
            }
            "backups.restore" -> {
                val snap = list("snapshots").firstOrNull { it.optString("snapshotId") == body.optString("snapshot") }
                    ?: throw IllegalArgumentException("The PC has no such snapshot.")
                JSONObject().put("backups", part.put("undo", JSONObject().put("before", snap.optString("at"))))
            }
            "backups.undo" -> { part.remove("undo"); JSONObject().put("backups", part) }
            "ais.addable" -> JSONObject().put("addable", part.optJSONArray("addable") ?: JSONArray())
            "ais.browser" -> {
                rows(status.optJSONArray("yourAis")).filter { it.optString("kind") == "gemini" }.forEach { it.put("browser", body.optString("mode")) }
                JSONObject()
            }
            else -> throw IllegalArgumentException("This PC stand-in does not do \"$op\": it runs no AI and reaches no outside service.")
        }
    }

    /**
     * A crew's skills, under "skills" in its view: jobs holding skills with name, say, when, text
     * and revision, and "crew", the crew's own copy (none for one the owner added; no text for one
     * missing on this PC). "skill" answers one; a save or put-back answers the list and the skill.
     */
    private fun skills(view: JSONObject, body: JSONObject): JSONObject {
        val jobs = rows(view.optJSONArray("skills"))
        val fields = listOf("name", "say", "when", "text")
        fun status(s: JSONObject) = s.optJSONObject("crew").let { c ->
            when { !s.has("text") -> "missing"; c == null -> "added"; fields.any { s.optString(it) != c.optString(it) } -> "changed"; else -> "ready" }
        }
        fun list() = JSONObject().put("jobs", JSONArray(jobs.map { j ->
            JSONObject().put("id", j.getString("id")).put("name", j.optString("name")).put("skills", JSONArray(rows(j.optJSONArray("skills")).map {
                JSONObject().put("id", it.getString("id")).put("name", it.optString("name")).put("say", it.optString("say")).put("status", status(it))
            }))
        }))
        val job = jobs.firstOrNull { it.getString("id") == body.optString("job") }
        val all = job?.optJSONArray("skills") ?: JSONArray().also { job?.put("skills", it) }
        val skill = rows(all).firstOrNull { it.getString("id") == body.optString("skill") }
        fun one(s: JSONObject) = JSONObject(s.toString()).apply { remove("crew"); put("status", status(s)) }
        if (body.getString("operation") == "skills") return list()
        if (job == null || (skill == null && (body.optString("skill").isNotEmpty() || body.getString("operation") != "skill-save")))
            throw IllegalArgumentException("This crew has no such skill.")
        val changed = when (body.getString("operation")) {
            "skill" -> return if (skill!!.has("text")) one(skill) else throw IllegalStateException("This skill is missing on the PC.")
            "skill-reset" -> skill!!.also { s -> fields.forEach { s.put(it, s.getJSONObject("crew").opt(it)) } }
            else -> (skill ?: JSONObject().put("id", slug(body.getString("name"))).put("revision", 0).also { s ->
                if (rows(all).any { it.getString("id") == s.getString("id") }) throw IllegalStateException("This job has that skill already.")
                all.put(s)
            }).also { s ->
                if (skill != null && body.optInt("revision") != skill.optInt("revision"))
                    throw IllegalStateException("This skill changed on the PC since it was opened.")
                fields.forEach { s.put(it, body.optString(it)) }
            }
        }
        changed.put("revision", changed.optInt("revision") + 1)
        return list().put("skill", one(changed))
    }

    /**
     * A crew file ({"recipe": {name, version, author, jobs, components}, "files": [{path, text}]})
     * previewed with a receipt for that very text, then installed as a new crew with its jobs and
     * their skills.
     */
    private fun install(body: JSONObject, confirmed: Boolean): JSONObject {
        val text = body.getString("document")
        val doc = try { JSONObject(text) } catch (e: Exception) { throw IllegalArgumentException("This is not a crew file.") }
        val recipe = doc.getJSONObject("recipe")
        val files = rows(doc.optJSONArray("files")).associate { it.getString("path") to it.optString("text") }
        val receipt = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        val crews = status.optJSONArray("crews") ?: JSONArray().also { status.put("crews", it) }
        val jobs = rows(recipe.optJSONArray("jobs"))
        if (!confirmed) return JSONObject().put("receipt", receipt)
            .put("choices", JSONArray(rows(crews).filter { it.optString("name") == recipe.optString("name") }.map { JSONObject().put("id", it.getString("id")) }))
            .put("execution", JSONObject().put("reviewed", JSONObject.NULL))
            .put("preview", JSONObject().put("name", recipe.optString("name")).put("version", recipe.optString("version"))
                .put("author", recipe.optString("author")).put("components", recipe.optJSONArray("components") ?: JSONArray())
                .put("jobs", JSONArray(jobs.map { JSONObject().put("name", it.optString("name")).put("role", it.optString("role")) }))
                .put("instructions", JSONArray(files.map { (path, t) -> JSONObject().put("path", path).put("text", t) })))
        if (!body.optBoolean("confirmed") || body.optString("receipt") != receipt)
            throw IllegalStateException("The file changed since it was checked.")
        val name = body.optString("name").ifEmpty { recipe.optString("name") }
        val base = slug(name).ifEmpty { "crew" }
        val id = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { n -> rows(crews).none { it.optString("id") == n } }
        val members = JSONArray(jobs.mapIndexed { i, j -> JSONObject().put("id", j.getString("id")).put("name", j.optString("name")).put("lead", i == 0) })
        crews.put(JSONObject().put("id", id).put("name", name).put("title", name).put("version", recipe.optString("version")).put("members", members))
        val setup = state.optJSONObject("setup") ?: JSONObject().also { state.put("setup", it) }
        val views = setup.optJSONObject("views") ?: JSONObject().also { setup.put("views", it) }
        views.put(id, JSONObject().put("crew", JSONObject().put("id", id).put("name", name)).put("revision", 1).put("setupStep", true)
            .put("members", members).put("readiness", JSONObject().put("modes", JSONArray()))
            .put("profile", JSONObject().put("user", JSONObject().put("name", "")).put("projects", JSONArray()).put("activeProject", JSONObject.NULL))
            .put("skills", JSONArray(jobs.map { j -> JSONObject().put("id", j.getString("id")).put("name", j.optString("name"))
                .put("skills", JSONArray(rows(j.optJSONArray("skills")).map { k ->
                    val own = JSONObject().put("name", k.optString("name")).put("say", k.optString("say")).put("when", "")
                        .put("text", files[k.optString("instructions")].orEmpty())
                    JSONObject(own.toString()).put("id", k.getString("id")).put("revision", 1).put("crew", own)
                })) })))
        return JSONObject().put("crew", JSONObject().put("id", id).put("name", name))
    }

    /** Keeps the phone's settings copy, hands it back on request, and forgets the answer when done. */
    private fun backup(cmd: JSONObject) {
        when (cmd.optString("op")) {
            "save" -> state.put("backup", cmd.optJSONObject("backup") ?: JSONObject(gunzip(cmd.getString("gz"))))
                .put("backupAt", System.currentTimeMillis())
            "get" -> {
                val copy = state.optJSONObject("backup")
                val reply = JSONObject().put("request", cmd.getString("request")).put("found", copy != null)
                if (copy != null) {
                    reply.put("savedAt", state.optLong("backupAt"))
                    if (cmd.optBoolean("gz")) reply.put("backupGz", gzip(copy.toString())) else reply.put("backup", copy)
                }
                status.put("backupReply", reply)
            }
            "done" -> status.remove("backupReply")
        }
    }

    /** Every line holding all the words, newest first, at most 50 of them. */
    private fun search(id: String, q: String): JSONObject {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = lines.filter { l -> words.all { it in l.text.lowercase() } }.sortedByDescending { it.created }
        return JSONObject().put("id", id).put("words", JSONArray(words)).put("total", found.size).put("cut", found.size > 50)
            .put("hits", JSONArray(found.take(50).map { l ->
                val at = l.text.lowercase().indexOf(words.firstOrNull() ?: "").coerceAtLeast(0)
                JSONObject().put("kind", l.kind).put("id", l.id).put("session", l.session)
                    .put("title", chat(l.session)?.optString("title").orEmpty()).put("created", l.created)
                    .put("snippet", l.text.substring(maxOf(0, at - 60), minOf(l.text.length, at + 100)))
            }))
    }

    /** Triggers switched on or off, manual runs queued once per event, jobs answered or cancelled. */
    private fun automation(c: JSONObject) {
        val crew = rows(status.optJSONArray("automation")).firstOrNull { it.optString("crew") == c.optString("crew") } ?: return
        val triggers = rows(crew.optJSONArray("triggers"))
        val jobs = crew.optJSONArray("jobs") ?: JSONArray().also { crew.put("jobs", it) }
        fun job() = rows(jobs).firstOrNull { it.optString("id") == c.getJSONObject("route").optString("run") }
        when (c.optString("operation")) {
            "enable" -> triggers.firstOrNull { it.optString("id") == c.optString("trigger") }?.put("enabled", c.optBoolean("enabled"))
            "manual" -> triggers.firstOrNull { it.optString("id") == c.optString("trigger") }?.let { t ->
                if (rows(jobs).none { it.optString("id") == c.optString("event") })
                    jobs.put(JSONObject().put("id", c.optString("event")).put("trigger", t.getString("id"))
                        .put("member", t.optString("member")).put("status", "ready"))
            }
            "answer" -> job()?.put("status", "ready")?.put("answer", c.optString("answer"))
            "cancel" -> job()?.put("status", "cancelled")
        }
    }

    /** Saves a crew screen's values when the revision the phone saw is still the current one. */
    private fun screenAction(cmd: JSONObject) {
        val crew = rows(status.optJSONArray("crews")).firstOrNull { it.optString("id") == cmd.optString("crew") } ?: return
        val screen = rows(crew.optJSONArray("screenViews")).firstOrNull { it.optString("id") == cmd.optString("screen") } ?: return
        val request = cmd.getJSONObject("request")
        if (request.optLong("revision") != screen.optLong("revision")) {
            screen.put("last", JSONObject().put("request", request.optString("request"))
                .put("error", "The screen changed on the PC. Refresh and try again."))
            return
        }
        val data = screen.getJSONObject("data")
        val values = request.getJSONObject("values")
        if (values.has("text")) data.put("text", values.getString("text"))
        rows(data.optJSONArray("items")).forEach { if (values.has(it.getString("id"))) it.put("checked", values.getBoolean(it.getString("id"))) }
        rows(screen.optJSONArray("fields")).map { it.getString("id") }.filter { values.has(it) }.forEach {
            (data.optJSONObject("values") ?: JSONObject().also { v -> data.put("values", v) }).put(it, values.get(it))
        }
        screen.put("revision", screen.optLong("revision") + 1).put("last", JSONObject().put("request", request.optString("request")))
    }

    private fun slug(name: String) = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')

    private fun rows(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    private fun gzip(text: String): String = Base64.getEncoder().encodeToString(
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) } }.toByteArray())

    private fun gunzip(b64: String): String =
        GZIPInputStream(ByteArrayInputStream(Base64.getDecoder().decode(b64))).use { it.readBytes().toString(Charsets.UTF_8) }

    /* ---- the pairing key: "e1:" text, "e2:" replies with the session in the AAD ---- */

    private fun gcm(mode: Int, nonce: ByteArray, aad: ByteArray?) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, key, GCMParameterSpec(128, nonce))
        if (aad != null) updateAAD(aad)
    }

    private fun sealed(plain: ByteArray, aad: ByteArray? = null): String {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return Base64.getEncoder().encodeToString(nonce + gcm(Cipher.ENCRYPT_MODE, nonce, aad).doFinal(plain))
    }

    private fun seal(text: String): String =
        if (key == null || text.isEmpty()) text else "e1:" + sealed(text.toByteArray(Charsets.UTF_8))

    /** A reply typed at the PC: stamped with the time, under the "from pc" label. */
    private fun sealReply(session: String, text: String): String = if (key == null) text else
        "e2:" + sealed("${System.currentTimeMillis()}\n$text".toByteArray(Charsets.UTF_8),
            "claude-talk reply from pc\n$session".toByteArray(Charsets.UTF_8))

    /** The phone's reply opened, its time stamp dropped; null when it does not open under the key. */
    private fun openReply(session: String, s: String): String? {
        if (key == null) return s
        if (!s.startsWith("e2:")) return null
        return try {
            val b = Base64.getDecoder().decode(s.substring(3))
            val t = gcm(Cipher.DECRYPT_MODE, b.copyOfRange(0, 12), "claude-talk reply\n$session".toByteArray(Charsets.UTF_8))
                .doFinal(b, 12, b.size - 12).toString(Charsets.UTF_8)
            t.substringAfter('\n')
        } catch (e: Exception) { null }
    }
}
