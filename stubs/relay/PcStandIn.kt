/*
 * Stand-in for the PC program beside the relay stand-in, for the tests and the README's start. It
 * keeps a small PC state loaded from the "pc" part of the JSON file given to RelayStandIn: its
 * chats (posted to the relay at start as messages, and as replies typed at the PC), its status
 * (served through the relay's state action), its orders and its copy of the phone's settings. It
 * answers the commands the app sends as replies to the session "control" ({"cmd": ...}) from that
 * state, changes the state by the commands that change it, and writes each answer where the app
 * looks for it in the status (setupReplies, backupReply, searchReply ...); a reply to the session
 * "new" starts a chat in the folder it names. Each crew comes from its crew file (setup.packages),
 * which installs, updates, shares and removals change. The crew gallery and crew sharing live
 * online; this PC keeps a small gallery and its sharing in its own state instead. It runs no AI:
 * a try-out says that no one answered, and a command that would need an AI is answered with an
 * error. With a pairing key ("key") it seals what it posts and opens what the phone sends, with
 * the app's AES-GCM formats.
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
    /** The crews the phone lists; their setup views, crew files and the files before each one's last update; crews
     *  removed with their data kept. */
    private val crews = arr(status, "crews")
    private val setupPart = obj(state, "setup")
    private val views = obj(setupPart, "views")
    private val packages = obj(setupPart, "packages")
    private val before = obj(setupPart, "before")
    private val removed = arr(setupPart, "removed")

    init { packages.keys().forEach { crewFrom(it, packages.getJSONObject(it), keep = true) } }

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
                patch.keys().forEach { ai.put(it, if (patch.isNull(it)) ai.optJSONObject("defaults")?.optJSONArray(it) ?: JSONArray() else patch.get(it)) }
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
        val crew by lazy { body.getString("crew") }
        fun view(): JSONObject = views.optJSONObject(crew) ?: throw IllegalArgumentException("This PC has no crew $crew.")
        fun member(id: String) = rows(view().optJSONArray("members")).firstOrNull { it.optString("id") == id }
            ?: throw IllegalArgumentException("This crew has no such job.")
        return when (val op = body.optString("operation")) {
            "catalog" -> JSONObject().put("crews", JSONArray(rows(crews).map { c -> c.getJSONObject("recipe").optString("name").let {
                JSONObject().put("id", c.getString("id")).put("name", it).put("title", it)
                    .put("configured", views.optJSONObject(c.getString("id"))?.optBoolean("setupStep") == false) } }))
                .put("firstUse", setupPart.optJSONObject("firstUse") ?: JSONObject.NULL)
            "dismiss" -> { setupPart.remove("firstUse"); JSONObject() }
            "view" -> view().put("providers", providers(view()))
            // A crew's yes to run its instructions holds while they stay the ones read; a skill (the target of a row
            // fixed in the skills) is there while its job holds its text.
            "readiness" -> (view().optJSONObject("readiness") ?: JSONObject()).also { r ->
                fun held(row: JSONObject) = rows(rows(view().optJSONArray("skills")).firstOrNull { it.optString("id") == row.optString("job") }
                    ?.optJSONArray("skills")).any { it.optString("id") == row.getJSONObject("fix").optString("target") && it.has("text") }
                rows(r.optJSONArray("modes")).forEach { m ->
                    val all = rows(m.optJSONArray("rows"))
                    val policy = all.filter { it.optString("id") == "execution-policy" }
                    val skills = all.filter { it.optJSONObject("fix")?.optString("operation") == "skills" }
                    if (policy.isEmpty() && skills.isEmpty()) return@forEach
                    policy.forEach { it.put("status", if (trusted(crew)) "ready" else "missing") }
                    skills.forEach { it.put("status", if (held(it)) "ready" else "missing") }
                    m.put("status", if (all.all { !it.optBoolean("required") || it.optString("status") == "ready" }) "ready" else "needs-setup")
                }
            }
            "context-allow" -> view().optJSONObject("readiness")?.optJSONArray("context").let { items ->
                val item = rows(items).firstOrNull { it.optString("member") == body.optString("member") && it.optString("receipt") == body.optString("receipt") }
                    ?: throw IllegalArgumentException("Nothing waits for that yes any more.")
                items!!.drop(item); JSONObject()
            }
            "try" -> JSONObject().put("memberName", member(body.getString("member")).optString("name")).put("ok", false)
                .put("error", "This PC stand-in runs no AI, so no one answered \"${body.optString("task")}\".").also { view().put("lastResult", it) }
            "jobs" -> jobs(view(), null)
            "assign" -> member(body.getString("job")).let { m ->
                if (rows(status.optJSONArray("yourAis")).none { it.optString("id") == body.optString("ai") }) throw IllegalArgumentException("This PC has no such AI.")
                val had = m.optString("ai")
                m.put("ai", body.getString("ai"))
                jobs(view(), JSONObject().put("job", m.getString("id")).put("fresh", had.isNotEmpty() && had != m.getString("ai")).put("keptChat", had.isNotEmpty()))
            }
            "adapt-view" -> adapt(view(), body.getString("ai"))
            "adapt" -> obj(view(), "adapt").let { choices ->
                when {
                    body.optBoolean("notNow") -> choices.put(body.getString("ai"), JSONObject().put("notNow", true))
                    body.has("skills") -> choices.put(body.getString("ai"), JSONObject().put("skills", body.getJSONArray("skills")))
                    else -> choices.remove(body.getString("ai"))
                }
                adapt(view(), body.getString("ai"))
            }
            "extra-catalog" -> JSONObject().put("extras", setupPart.optJSONArray("extraCatalog") ?: JSONArray())
            "extras" -> JSONObject().put("extras", view().optJSONArray("extras") ?: JSONArray())
            "extra-action" -> extra(view(), body)
            "trust-preview" -> mine(crew).let { doc ->
                JSONObject().put("restricted", !trusted(crew)).put("trustable", true).put("receipt", trustReceipt(doc))
                    .put("instructions", doc.optJSONArray("files") ?: JSONArray())
            }
            "trust-apply" -> { confirm(body, trustReceipt(mine(crew))); view().put("trusted", body.getString("receipt")); JSONObject() }
            "update-preview", "update-apply", "undo-preview", "undo-apply" -> change(body, op.startsWith("undo"), op.endsWith("apply"))
            "share-preview" -> share(mine(crew), body.optJSONArray("files"))
            "remove-preview" -> JSONObject().put("receipt", sha("remove $crew ${view().optInt("revision")}"))
                .put("included", crewOf(crew).optBoolean("included"))
                .put("programsKept", rows(view().optJSONArray("extras")).any { it.optBoolean("installed") })
            "remove-apply" -> {
                confirm(body, sha("remove $crew ${view().optInt("revision")}"))
                val c = crewOf(crew)
                if (body.optString("action") != "delete-data") removed.put(c)
                else if (!body.optBoolean("deleteConfirmed")) throw IllegalStateException("Confirm that its data goes for good.")
                else { views.remove(crew); packages.remove(crew); before.remove(crew) }
                crews.drop(c); JSONObject()
            }
            "removed-list" -> JSONObject().put("crews", JSONArray(rows(removed).map {
                JSONObject().put("id", it.getString("id")).put("name", it.getJSONObject("recipe").optString("name")).put("icon", it.optString("icon"))
            }))
            "restore" -> rows(removed).firstOrNull { it.getString("id") == crew }?.let { c ->
                removed.drop(c); crews.put(c); JSONObject().put("crew", JSONObject().put("id", crew))
            } ?: throw IllegalArgumentException("No removed crew is called $crew.")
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
            else -> if (op.startsWith("gallery.") || op.startsWith("sharing.")) gallery(op, body) else control(op, body)
        }
    }

    /** The PC admin operations (PcControl): each answers with the part of the state it read or changed. */
    private fun control(op: String, body: JSONObject): JSONObject {
        val part by lazy { op.substringBefore('.').let { state.optJSONObject(it) ?: JSONObject().also { p -> state.put(it, p) } } }
        fun list(name: String) = rows(part.optJSONArray(name))
        fun gone(): Nothing = throw IllegalArgumentException("The PC has no such request any more.")
        return when (op) {
            // Each step is done as the state shows it: an AI, the phone paired, a crew set up, a try-out.
            "start.status" -> rows(crews).mapNotNull { views.optJSONObject(it.getString("id")) }.let { v ->
                val done = mapOf("ai" to rows(status.optJSONArray("yourAis")).isNotEmpty(), "phone" to (key != null),
                    "crew" to v.any { !it.optBoolean("setupStep", true) }, "job" to v.any { it.has("lastResult") })
                JSONObject().put("start", JSONObject().put("steps", JSONObject(done.mapValues { JSONObject().put("done", it.value) })))
            }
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
            "ais.add" -> list("addable").firstOrNull { it.optString("id") == body.optString("id") }?.let { ai ->
                part.put("addable", JSONArray(list("addable").filter { it !== ai }))
                arr(status, "yourAis").put(JSONObject().put("id", ai.getString("id")).put("kind", ai.getString("id")).put("name", ai.optString("name"))
                    .put("goodAt", JSONArray()).put("notGoodAt", JSONArray()))
                arr(status, "ais").put(JSONObject().put("kind", ai.getString("id")).put("name", ai.optString("name")))
                JSONObject()
            } ?: throw IllegalArgumentException("That AI can't be added on this PC.")
            "ais.browserOpen" -> rows(status.optJSONArray("yourAis")).firstOrNull { it.optString("kind") == "gemini" && it.optString("browser") == "profile" }
                ?.let { it.put("browserOpen", true); JSONObject() } ?: throw IllegalStateException("Gemini has no Chrome profile of its own on this PC.")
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
        val receipt = sha(text)
        val jobs = rows(recipe.optJSONArray("jobs"))
        if (!confirmed) return JSONObject().put("receipt", receipt)
            .put("choices", JSONArray(rows(crews).map { it.getString("id") to it.getJSONObject("recipe") }.filter { it.second.optString("name") == recipe.optString("name") }
                .map { (id, r) -> JSONObject().put("id", id).put("name", r.optString("name")).put("version", r.optString("version")) }))
            .put("execution", JSONObject().put("reviewed", JSONObject.NULL))
            .put("preview", JSONObject().put("name", recipe.optString("name")).put("version", recipe.optString("version"))
                .put("author", recipe.optString("author")).put("components", recipe.optJSONArray("components") ?: JSONArray())
                .put("jobs", JSONArray(jobs.map { JSONObject().put("name", it.optString("name")).put("role", it.optString("role")) }))
                .put("instructions", JSONArray(files.map { (path, t) -> JSONObject().put("path", path).put("text", t) })))
        confirm(body, receipt)
        val name = body.optString("name").ifEmpty { recipe.optString("name") }
        return JSONObject().put("crew", JSONObject().put("id", addCrew(doc, name)).put("name", name))
    }

    /** Adds a crew file as a new crew named [name], under a free id made from it. */
    private fun addCrew(doc: JSONObject, name: String): String {
        val base = slug(name).ifEmpty { "crew" }
        val id = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { !views.has(it) && crew(it) == null }
        packages.put(id, doc.put("recipe", doc.getJSONObject("recipe").put("name", name)))
        crewFrom(id, doc)
        return id
    }

    /**
     * Gives a crew what its crew file says: the name, version, modes, custom modes and jobs the phone lists (each job
     * with its group flag keeps the AI it had), and the setup view's jobs and their skills, each with the crew's own copy
     * ([keep]: skills the view holds stay).
     */
    private fun crewFrom(id: String, doc: JSONObject, keep: Boolean = false) {
        val recipe = doc.getJSONObject("recipe")
        val files = rows(doc.optJSONArray("files")).associate { it.getString("path") to it.optString("text") }
        val view = views.optJSONObject(id) ?: JSONObject().put("revision", 1).put("setupStep", true).put("readiness", JSONObject().put("modes", JSONArray()))
            .put("profile", JSONObject().put("user", JSONObject().put("name", "")).put("projects", JSONArray()).put("activeProject", JSONObject.NULL))
            .also { views.put(id, it) }
        val had = rows(view.optJSONArray("members")).associate { it.optString("id") to it.optString("ai") }
        val jobs = rows(recipe.optJSONArray("jobs"))
        val members = JSONArray(jobs.mapIndexed { i, j -> JSONObject().put("id", j.getString("id")).put("name", j.optString("name"))
            .put("role", j.optString("role")).put("lead", i == 0).put("group", j.optBoolean("group")).put("ai", had[j.getString("id")].orEmpty()) })
        val name = recipe.optString("name")
        (crew(id) ?: JSONObject().put("id", id).also { crews.put(it) })
            .put("recipe", JSONObject().put("name", name).put("version", recipe.optString("version")).put("members", members)
                .put("modes", recipe.opt("modes")).put("modeRecipes", recipe.opt("modeRecipes")))
        view.put("crew", JSONObject().put("id", id).put("name", name)).put("members", members)
        if (!keep || !view.has("skills")) view.put("skills", JSONArray(jobs.map { j -> JSONObject().put("id", j.getString("id")).put("name", j.optString("name"))
            .put("skills", JSONArray(rows(j.optJSONArray("skills")).map { k ->
                val own = JSONObject().put("name", k.optString("name")).put("say", k.optString("say")).put("when", "")
                    .put("text", files[k.optString("instructions")].orEmpty())
                JSONObject(own.toString()).put("id", k.getString("id")).put("revision", 1).put("crew", own)
            })) }))
    }

    private fun crew(id: String) = rows(crews).firstOrNull { it.optString("id") == id }
    private fun crewOf(id: String) = crew(id) ?: throw IllegalArgumentException("This PC has no crew $id.")

    /** The crew's file as it is now: its skills' texts as the owner left them. */
    private fun mine(id: String): JSONObject {
        val doc = JSONObject((packages.optJSONObject(id) ?: throw IllegalArgumentException("This PC has no crew file for $id.")).toString())
        val own = rows(views.optJSONObject(id)?.optJSONArray("skills")).flatMap { j ->
            rows(j.optJSONArray("skills")).map { "${j.optString("id")}/${it.optString("id")}" to it } }.toMap()
        val texts = rows(doc.getJSONObject("recipe").optJSONArray("jobs")).flatMap { j -> rows(j.optJSONArray("skills")).mapNotNull { k ->
            own["${j.optString("id")}/${k.optString("id")}"]?.takeIf { it.has("text") }?.let { k.optString("instructions") to it.getString("text") } } }.toMap()
        rows(doc.optJSONArray("files")).forEach { f -> texts[f.getString("path")]?.let { f.put("text", it) } }
        return doc
    }

    /** Who does each job: the PC's AIs with the names of the jobs they do. */
    private fun providers(view: JSONObject) = JSONArray(rows(status.optJSONArray("yourAis")).mapNotNull { ai ->
        rows(view.optJSONArray("members")).filter { it.optString("ai") == ai.optString("id") }.ifEmpty { null }?.let { jobs ->
            JSONObject().put("name", ai.optString("name")).put("members", JSONArray(jobs.map { it.optString("name") }))
                .put("status", "Signed in on this PC").put("guidance", "Uses the sign-in of ${ai.optString("name")} on this PC.")
        }
    })

    /** The jobs of a crew with the AI that does each, and the AIs there are to pick from. */
    private fun jobs(view: JSONObject, changed: JSONObject?) = JSONObject().put("crew", view.getJSONObject("crew"))
        .put("changed", changed ?: JSONObject.NULL)
        .put("ais", JSONArray(rows(status.optJSONArray("yourAis")).map { JSONObject().put("id", it.optString("id")).put("name", it.optString("name")) }))
        .put("jobs", JSONArray(rows(view.optJSONArray("members")).map {
            JSONObject(it.toString()).put("warning", if (it.optString("ai").isEmpty()) "No AI does this job yet." else "")
        }))

    /** Which of a crew's skills an AI of the PC uses when it does no job there: all of them until the owner chooses. */
    private fun adapt(view: JSONObject, kind: String): JSONObject {
        val ai = rows(status.optJSONArray("ais")).firstOrNull { it.optString("kind") == kind } ?: throw IllegalArgumentException("This PC has no AI $kind.")
        val kinds = rows(status.optJSONArray("yourAis")).associate { it.optString("id") to it.optString("kind") }
        val own = rows(view.optJSONArray("members")).firstOrNull { kinds[it.optString("ai")] == kind }
        val choice = view.optJSONObject("adapt")?.optJSONObject(kind)
        val picked = choice?.optJSONArray("skills")?.let { a -> (0 until a.length()).map { a.getString(it) } }
        val name = view.getJSONObject("crew").optString("name")
        return JSONObject().put("crew", view.getJSONObject("crew")).put("ai", JSONObject(ai.toString()).put("talkOnly", own == null))
            .put("intro", "Pick which of $name's skills ${ai.optString("name")} uses when you talk with it in this crew.")
            .put("chosen", choice != null).put("notNow", choice?.optBoolean("notNow") == true).put("ownJob", own?.optString("id").orEmpty())
            .put("skills", JSONArray(rows(view.optJSONArray("skills")).flatMap { j -> rows(j.optJSONArray("skills")).map { k ->
                val id = "${j.optString("id")}/${k.optString("id")}"
                JSONObject().put("id", id).put("name", k.optString("name")).put("say", k.optString("say"))
                    .put("status", if (k.has("text")) "ok" else "cant").put("on", picked?.contains(id) ?: true)
            } }))
    }

    /** An optional download of a crew: fetched, turned on or off and removed once the owner accepts its licence. */
    private fun extra(view: JSONObject, body: JSONObject): JSONObject {
        val e = rows(view.optJSONArray("extras")).firstOrNull { it.optString("id") == body.optString("extra") }
            ?: throw IllegalArgumentException("This crew has no such extra.")
        val action = body.optString("action")
        if (action in setOf("install", "retry", "enable") && !body.optBoolean("accept")) throw IllegalStateException("Accept the licence first.")
        when (action) {
            "install", "retry" -> { e.put("installed", true).put("status", "").remove("error") }
            "enable", "disable" -> e.put("enabled", action == "enable")
            "remove" -> e.put("installed", false).put("enabled", false)
            "cancel" -> e.put("status", "Cancelled")
            "check" -> {}
            else -> throw IllegalArgumentException("No such action: $action")
        }
        return JSONObject().put("extras", view.getJSONArray("extras"))
    }

    private fun trustReceipt(doc: JSONObject) = sha((doc.optJSONArray("files") ?: JSONArray()).toString())
    private fun trusted(crew: String) = views.optJSONObject(crew)?.optString("trusted") == trustReceipt(mine(crew))

    /** A crew file as paths: recipe/<key>, jobs/<job>/\$present, jobs/<job>/<key>, jobs/<job>/skills/<skill> and files/<path>. */
    private fun flat(doc: JSONObject): LinkedHashMap<String, Any> {
        val out = LinkedHashMap<String, Any>()
        val recipe = doc.getJSONObject("recipe")
        recipe.keys().forEach { if (it !in setOf("jobs", "version", "author")) out["recipe/$it"] = recipe.get(it) }
        for (j in rows(recipe.optJSONArray("jobs"))) {
            val at = "jobs/${j.getString("id")}/"
            out[at + "\$present"] = JSONObject().put("id", j.getString("id"))
            j.keys().forEach { if (it != "id" && it != "skills") out[at + it] = j.get(it) }
            rows(j.optJSONArray("skills")).forEach { out[at + "skills/" + it.getString("id")] = it }
        }
        rows(doc.optJSONArray("files")).forEach { out["files/" + it.getString("path")] = it.optString("text") }
        return out
    }

    /** The crew file that [flat] paths make, with the version and author of [to]. */
    private fun unflat(paths: Map<String, Any>, to: JSONObject): JSONObject {
        val recipe = JSONObject().put("version", to.optString("version")).put("author", to.optString("author"))
        val jobs = LinkedHashMap<String, JSONObject>()
        val files = JSONArray()
        for ((path, v) in paths) {
            val p = path.split("/", limit = 4)
            when (p[0]) {
                "recipe" -> recipe.put(p[1], v)
                "files" -> files.put(JSONObject().put("path", path.removePrefix("files/")).put("text", v))
                else -> jobs.getOrPut(p[1]) { JSONObject().put("id", p[1]) }.let { j ->
                    if (p[2] == "skills") arr(j, "skills").put(v)
                    else if (p[2] != "\$present") j.put(p[2], v)
                }
            }
        }
        return JSONObject().put("recipe", recipe.put("jobs", JSONArray(jobs.values))).put("files", files)
    }

    /**
     * An update of a crew to a new crew file ([undo]: back to the file before its last update), row by row where the
     * crew as it is ("mine") and the new file ("theirs") differ, beside the file as installed ("base"). A job added or
     * dropped is one row. A row keeps the owner's choice, else the owner's change, else the new file; [apply] makes
     * the crew so when the receipt is the one previewed.
     */
    private fun change(body: JSONObject, undo: Boolean, apply: Boolean): JSONObject {
        val id = body.getString("crew")
        val now = mine(id)
        val next = if (undo) before.optJSONObject(id) ?: throw IllegalStateException("This crew has had no update since it was installed.")
            else try { JSONObject(body.getString("package")) } catch (e: Exception) { throw IllegalArgumentException("This is not a crew file.") }
        val base = flat(packages.getJSONObject(id)); val mine = flat(now); val theirs = flat(next)
        val choices = body.optJSONObject("choices") ?: JSONObject()
        fun job(p: String) = p.split("/").takeIf { it[0] == "jobs" }?.let { "jobs/${it[1]}/\$present" }
        val out = LinkedHashMap(theirs)
        val changes = JSONArray()
        for (p in (theirs.keys + mine.keys).distinct()) {
            if (mine[p]?.toString() == theirs[p]?.toString() || job(p).let { it != null && it != p && (mine[it] == null) != (theirs[it] == null) }) continue
            val row = JSONObject().put("path", p).put("customized", mine[p]?.toString() != base[p]?.toString())
            listOf("base" to base, "mine" to mine, "theirs" to theirs).forEach { (k, m) -> m[p]?.let { row.put(k, it) } }
            val c = choices.opt(p)
            val take = (c as? JSONObject)?.takeIf { p.startsWith("files/") && it.optBoolean("accepted") }?.optString("take")
                ?: c as? String ?: if (row.getBoolean("customized")) "mine" else "theirs"
            // A job's row takes all its paths from the side chosen.
            val whole = p.takeIf { it == job(p) }?.removeSuffix("\$present")
            when (take) {
                "theirs" -> {}
                "mine" -> { out.keys.removeAll { it == p || whole != null && it.startsWith(whole) }; out.putAll(mine.filterKeys { it == p || whole != null && it.startsWith(whole) }) }
                "merge" -> { out[p] = (c as JSONObject).optString("text"); row.put("merged", c.optString("text")) }
                else -> throw IllegalArgumentException("There is no choice \"$take\".")
            }
            changes.put(row.put("choice", take))
        }
        val to = next.getJSONObject("recipe")
        val result = unflat(out, to)
        val loses = trusted(id) && trustReceipt(result) != trustReceipt(now)
        val preview = JSONObject().put("from", now.getJSONObject("recipe").optString("version")).put("to", to.optString("version"))
            .put("author", to.optString("author")).put("changes", changes).put("receipt", sha("$id\n$changes\n$to"))
            .put("execution", JSONObject().put("separateConsent", !trusted(id) || loses).put("losesAccess", loses))
        if (!apply) return preview
        confirm(body, preview.getString("receipt"))
        if (undo) before.remove(id) else before.put(id, now)
        packages.put(id, result)
        crewFrom(id, result)
        return preview
    }

    /** A crew's file as it would be shared, without the files left out (a job's instructions stay), and the
     *  personal details found in it. */
    private fun share(doc: JSONObject, files: JSONArray?): JSONObject {
        val keep = files?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        if (keep != null) {
            for (j in rows(doc.getJSONObject("recipe").optJSONArray("jobs"))) {
                j.optString("instructions").takeIf { it.isNotEmpty() && it !in keep }
                    ?.let { throw IllegalArgumentException("$it holds what ${j.optString("name")} does.") }
                j.put("skills", JSONArray(rows(j.optJSONArray("skills")).filter { it.optString("instructions") in keep }))
            }
            doc.put("files", JSONArray(rows(doc.optJSONArray("files")).filter { it.getString("path") in keep }))
        }
        val all = rows(doc.optJSONArray("files"))
        return JSONObject().put("package", doc)
            .put("files", JSONArray(all.map { JSONObject().put("path", it.getString("path")).put("bytes", it.optString("text").toByteArray().size) }))
            .put("excluded", JSONArray(listOf("Chats", "Your private details", "Who does each job", "Sign-ins and account connections")))
            .put("personalDetails", JSONArray(all.flatMap { f -> Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+").findAll(f.optString("text")).map { it.value }.toList() }.distinct()))
    }

    /**
     * The crew gallery and crew sharing, which live online: this PC keeps a small gallery ("gallery": entries with
     * their crew files) and the sharing it takes part in ("sharing": its sharing ID, its shared crews with the version
     * last sent, and invites that reached it) in its own state, and answers from there.
     */
    private fun gallery(op: String, body: JSONObject): JSONObject {
        val part = obj(state, op.substringBefore('.'))
        val list = arr(part, if (op.startsWith("gallery.")) "entries" else "crews")
        val me = part.optString("me")
        fun entry() = rows(list).firstOrNull { it.optString("id") == body.optString("id") }
            ?: throw IllegalArgumentException("That crew is not there any more.")
        fun owned() = entry().takeIf { it.optString("role") == "owner" } ?: throw IllegalStateException("Only its owner can do that.")
        fun version(crew: String) = mine(crew).let { JSONObject().put("version", it.getJSONObject("recipe").optString("version")).put("by", me).put("package", it) }
        fun review(doc: JSONObject) = doc.getJSONObject("recipe").let { r -> JSONObject().put("version", r.optString("version"))
            .put("jobs", r.optJSONArray("jobs") ?: JSONArray()).put("components", r.optJSONArray("components") ?: JSONArray())
            .put("instructions", doc.optJSONArray("files") ?: JSONArray()) }
        fun publication(): JSONObject {
            val meta = body.getJSONObject("meta")
            if (meta.optString("title").isBlank()) throw IllegalArgumentException("Give the crew a title.")
            val doc = mine(body.getString("crew"))
            return review(doc).put("title", meta.optString("title")).put("authorName", meta.optString("authorName"))
                .put("description", meta.optString("description")).put("receipt", sha("$meta\n$doc"))
        }
        fun use(doc: JSONObject) = JSONObject(doc.toString()).let { addCrew(it, it.getJSONObject("recipe").optString("name")) }
        return when (op) {
            "gallery.list" -> (body.optString("cursor").toIntOrNull() ?: 0).let { from ->
                JSONObject().put("nextCursor", if (from + 20 < list.length()) "${from + 20}" else JSONObject.NULL)
                    .put("entries", JSONArray(rows(list).drop(from).take(20).map { JSONObject(it.toString()).apply { remove("package"); remove("myStars") } }))
            }
            "gallery.details" -> entry().let { e -> review(e.getJSONObject("package")).put("problem", "").put("receipt", sha(e.getJSONObject("package").toString()))
                .put("entry", JSONObject(e.toString()).apply { remove("package") }) }
            "gallery.install" -> entry().let { confirm(body, sha(it.getJSONObject("package").toString())); JSONObject().put("crew", JSONObject().put("id", use(it.getJSONObject("package")))) }
            "gallery.rate" -> entry().let { e ->
                val had = e.optInt("myStars"); val count = e.optInt("ratingCount") + if (had == 0) 1 else 0
                e.put("rating", (e.optDouble("rating", 0.0) * e.optInt("ratingCount") - had + body.getInt("stars")) / count)
                    .put("ratingCount", count).put("myStars", body.getInt("stars"))
                JSONObject()
            }
            "gallery.remove" -> entry().takeIf { it.optBoolean("mine") }?.let { list.drop(it); JSONObject() }
                ?: throw IllegalStateException("Only its author can take it down.")
            "gallery.prepare" -> JSONObject().put("preview", publication())
            "gallery.publish" -> publication().let { p ->
                confirm(body, p.getString("receipt"))
                list.put(JSONObject(body.getJSONObject("meta").toString()).put("id", "g${System.nanoTime()}").put("version", p.getString("version"))
                    .put("reviewed", false).put("mine", true).put("rating", 0).put("ratingCount", 0).put("package", mine(body.getString("crew"))))
                JSONObject()
            }
            "sharing.list" -> JSONObject().put("me", me).put("crews", JSONArray(rows(list).map { JSONObject(it.toString()).apply { remove("sent") } }))
            "sharing.join" -> {
                val invites = arr(part, "invites")
                val invite = rows(invites).firstOrNull { it.optString("code") == body.optString("code") } ?: throw IllegalArgumentException("There is no such invite.")
                if (invite.optString("recipient") != me) throw IllegalStateException("This invite is for another sharing ID.")
                invites.drop(invite); list.put(invite.getJSONObject("crew")); JSONObject()
            }
            "sharing.share" -> crewOf(body.getString("crew")).let { c ->
                if (rows(list).any { it.optString("crewId") == c.getString("id") && it.optString("role") == "owner" }) throw IllegalStateException("You share this crew already.")
                list.put(JSONObject().put("id", "s${System.nanoTime()}").put("title", c.getJSONObject("recipe").optString("name")).put("role", "owner")
                    .put("crewId", c.getString("id")).put("members", JSONArray()))
                JSONObject()
            }
            "sharing.invite" -> owned().let { c ->
                val code = "${c.getString("id")}-${"%08x".format(SecureRandom().nextInt())}"
                arr(c, "invites").put(JSONObject().put("code", code).put("recipient", body.getString("recipient")).put("role", body.getString("role")))
                JSONObject().put("code", code)
            }
            "sharing.remove" -> owned().let { c -> c.put("members", JSONArray(rows(c.optJSONArray("members")).filter { it.optString("account") != body.optString("member") })); JSONObject() }
            "sharing.preview" -> JSONObject().put("preview", review(mine(owned().getString("crewId"))))
            "sharing.send" -> owned().let { it.put("sent", version(it.getString("crewId"))); JSONObject() }
            "sharing.changes" -> entry().takeIf { it.optString("role") == "editor" && crew(it.optString("crewId")) != null }
                ?.let { it.put("sent", version(it.getString("crewId"))); JSONObject() } ?: throw IllegalStateException("Only an editor with the crew can send changes.")
            "sharing.stop" -> { list.drop(owned()); JSONObject() }
            "sharing.forget" -> { list.drop(entry()); JSONObject() }
            "sharing.check" -> entry().let { c ->
                val sent = c.optJSONObject("sent")
                when {
                    c.optBoolean("removed") -> JSONObject().put("removed", true)
                    sent == null -> JSONObject().put("waiting", true)
                    sent.optString("version") == c.optString("have") -> JSONObject().put("upToDate", true)
                    else -> review(sent.getJSONObject("package")).put("by", sent.optString("by")).put("receipt", sha(sent.toString()))
                }
            }
            "sharing.use" -> entry().let { c ->
                val sent = c.optJSONObject("sent") ?: throw IllegalStateException("The owner has sent no version yet.")
                confirm(body, sha(sent.toString()))
                val doc = JSONObject(sent.getJSONObject("package").toString())
                if (crew(c.optString("crewId")) == null) c.put("crewId", use(doc))
                else { packages.put(c.getString("crewId"), doc); crewFrom(c.getString("crewId"), doc) }
                c.put("have", sent.optString("version")); JSONObject()
            }
            else -> throw IllegalArgumentException("This PC stand-in does not do \"$op\".")
        }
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

    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Refuses an apply that is not confirmed, or whose receipt is not that of what it would do now. */
    private fun confirm(body: JSONObject, receipt: String) {
        if (!body.optBoolean("confirmed") || body.optString("receipt") != receipt) throw IllegalStateException("This changed since it was checked.")
    }

    private fun obj(o: JSONObject, name: String): JSONObject = o.optJSONObject(name) ?: JSONObject().also { o.put(name, it) }
    private fun arr(o: JSONObject, name: String): JSONArray = o.optJSONArray(name) ?: JSONArray().also { o.put(name, it) }
    private fun JSONArray.drop(o: JSONObject) { remove((0 until length()).first { opt(it) === o }) }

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
