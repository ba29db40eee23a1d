/*
 * Keeps this device's view of who speaks, phone or PC, in step with a relay server, and mirrors
 * drafts, the open chat, pins, seen and heard timestamps and read requests through it. Presence
 * calls run on one background handler thread and feed apply, which overwrites the volatile fields
 * and, when the server's shared timestamp is newer than sharedAt, posts pullNow. pullNow stores
 * each shared kind in remote, routes open through takeOpen and merges the rest into local
 * preferences. Local edits go the other way through changed(kind), which debounces per kind and
 * publishes value(kind), a merge of the remote copy with local state. init must run first, because
 * prefs, net and the preference lookups need the application context; listener and reader-service
 * calls are always posted to the main thread.
 */
package com.brarerio.claudereader

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decides which device talks, the phone or the PC, as the relay reports it,
 * and keeps shared state in step with the relay: drafts, the open chat, pins,
 * seen and heard timestamps, and requests to read messages aloud.
 */
object Handover {
    /**
     * Holds the server's speaker string as given. Every check compares it against "phone" or "pc".
     * apply falls back to "phone" when the field is missing, and onPoll ignores an empty value.
     */
    @Volatile var speaker = "phone"
        private set
    /**
     * Mirrors the server's pc_open and is false when the field is missing; pcTalks and words both
     * depend on it.
     */
    @Volatile var pcOpen = false
        private set
    /** The reason for the current speaker, as the server gives it. */
    @Volatile var why = ""
        private set
    /** Idle seconds setting from the server, 30 when not given. */
    @Volatile var idle = 30
        private set
    /** Whether read requests are read at once; from the server, true when not given. */
    @Volatile var readNow = true
        private set
    /**
     * Becomes true after the first presence reply or pull has been handled. On the first pull it
     * is still false while readAsked runs, so a read request already waiting on the relay is
     * marked done but not read.
     */
    @Volatile private var pulledOnce = false

    /** Called on the main thread whenever the state changes. */
    @Volatile var listener: (() -> Unit)? = null

    /** Bumps when synced pins from the relay were adopted locally. */
    @Volatile var pinsVersion = 0
        private set

    /**
     * Only the application context is stored, so this static field does not hold an activity.
     */
    @SuppressLint("StaticFieldLeak") private lateinit var app: Context
    /** Hold the application context, never a page. */
    fun init(ctx: Context) { if (!::app.isInitialized) app = ctx.applicationContext }
    private val prefs by lazy { Prefs(app) }
    /**
     * One handler thread runs every relay request and every delayed publish in order, one at a
     * time. It is started on first use.
     */
    private val net by lazy { HandlerThread("handover").also { it.start() }.let { Handler(it.looper) } }
    private val main = Handler(Looper.getMainLooper())
    /**
     * A new Relay is built on each call, so a changed url or key in prefs applies to the next
     * request.
     */
    private fun relay() = Relay(prefs.url, prefs.key)

    @Volatile private var lastUse = 0L
    /** Tell the server this device is in use. Without `pickup` this only
     *  happens while the reader waits for a pickup. */
    fun used(ctx: Context, pickup: Boolean = false) {
        init(ctx)
        if (!prefs.configured) return
        // With pickup false, a presence call is sent only while the reader service reports it is
        // waiting for a pickup.
        val wanted = pickup || ReaderService.instance?.waitingPickup == true
        if (!wanted) return
        val now = System.currentTimeMillis()
        // For three seconds after toggle no presence is sent, so a use right after the long-press
        // cannot trigger a pickup through apply.
        if (now < quietUntil) return
        lastUse = now
        // Here wanted is always true, because the method returned otherwise. Failures are
        // swallowed, so a lost request leaves the state unchanged and is not retried.
        net.post { try { apply(relay().presence(emptyMap()), wanted) } catch (_: Exception) {} }
    }

    /** Until then [used] stays quiet. */
    @Volatile private var quietUntil = 0L
    /** The long-press: hand the turn to the other device, then keep [used]
     *  quiet for three seconds. */
    fun toggle(ctx: Context) {
        init(ctx)
        quietUntil = System.currentTimeMillis() + 3000
        // The next speaker comes from the current value: "phone" gives "pc", and any other value
        // gives "phone".
        val next = if (speaker == "phone") "pc" else "phone"
        // pickup is true only when the turn goes to the phone. changed then calls phoneTakesOver
        // even if the phone was already speaking.
        net.post { try { apply(relay().presence(mapOf("used" to next)), pickup = next == "phone") } catch (_: Exception) {} }
    }

    /** Send the idle seconds and read-at-once settings to the server. */
    fun settings(ctx: Context, idleSeconds: Int? = null, readAtOnce: Boolean? = null) {
        init(ctx)
        // Only the given settings are sent; with both null this is a plain presence call like
        // refresh. read_now is sent as "1" or "0".
        val fields = mutableMapOf<String, String>()
        idleSeconds?.let { fields["idle"] = it.toString() }
        readAtOnce?.let { fields["read_now"] = if (it) "1" else "0" }
        net.post { try { apply(relay().presence(fields), pickup = false) } catch (_: Exception) {} }
    }

    /** Ask the server who speaks and what the rules are, off the main thread. */
    fun refresh(ctx: Context) {
        init(ctx)
        if (!prefs.configured) return
        net.post { try { apply(relay().presence(emptyMap()), pickup = false) } catch (_: Exception) {} }
    }

    /** A poll result: the current speaker and when shared state last changed. */
    fun onPoll(ctx: Context, who: String, changedAt: Long) {
        init(ctx)
        // An empty who carries no information, and the listener runs only on a real change, never
        // as a pickup.
        if (who.isNotEmpty() && who != speaker) {
            val was = speaker
            speaker = who
            changed(was, false)
        }
        // Example: with sharedAt 1000, a poll with changedAt 1200 posts a pull; with changedAt
        // 1000 nothing is pulled, but pulledOnce is set.
        if (changedAt > sharedAt) pull() else pulledOnce = true
    }

    /**
     * Runs on the net thread. Every field is overwritten, with these defaults for missing keys:
     * speaker "phone", idle 30, readNow true.
     */
    private fun apply(j: JSONObject, pickup: Boolean) {
        val was = speaker
        speaker = j.optString("speaker", "phone")
        pcOpen = j.optBoolean("pc_open")
        why = j.optString("why")
        idle = j.optInt("idle", 30)
        readNow = j.optBoolean("read_now", true)
        if (j.optLong("shared_at") > sharedAt) pull() else pulledOnce = true
        // Called after every reply, even an unchanged one, so the listener runs after each
        // presence call.
        changed(was, pickup)
    }

    /** Tell the listener, and let the reader go quiet for the PC or take over
     *  when the speaker moved (or on a pickup). */
    private fun changed(was: String, pickup: Boolean) {
        // Posted to the main thread; the listener always runs before the reader service is told.
        main.post {
            listener?.invoke()
            val instance = ReaderService.instance ?: return@post
            // Example: going from "phone" to "pc" calls quietForPc. Staying "phone" with pickup
            // true calls phoneTakesOver(true), and with pickup false only the listener runs.
            if (speaker == "pc" && was != "pc") {
                instance.quietForPc()
            } else if (speaker == "phone" && (was != "phone" || pickup)) {
                instance.phoneTakesOver(pickup)
            }
        }
    }

    /**
     * When pcOpen is false, that message wins whatever the speaker is.
     */
    fun words(): String =
        if (!pcOpen) "The PocketCrew window on the PC is closed, so the phone talks."
        else if (speaker == "pc") "Now the PC talks." else "Now the phone talks."

    /** Timestamp of the newest shared state pulled from the relay. */
    @Volatile private var sharedAt = 0L
    /**
     * Posting to net puts the pull behind any presence call already queued, whichever thread
     * onPoll came from.
     */
    private fun pull() = net.post { pullNow() }

    fun pullNow() {
        try {
            // Asks only for shared kinds changed since sharedAt and gets back the map and the
            // relay's timestamp.
            val (shared, at) = relay().shared(sharedAt)
            // maxOf keeps sharedAt from ever moving backwards when the relay answers with an older
            // time.
            sharedAt = maxOf(sharedAt, at)
            // `open` goes through takeOpen; everything else is kept as the remote copy.
            for ((k, v) in shared) {
                if (k == "open") {
                    takeOpen(v)
                    continue
                }
                remote[k] = v
            }
            // The merges run after remote is updated, so any publish they schedule merges against
            // this pulled copy.
            shared["heard"]?.let { mergeHeard(it) }
            shared["seen"]?.let { mergeSeen(it) }
            shared["pins"]?.let { mergePins(it) }
            shared["read"]?.let { readAsked(it) }
            // Set only after readAsked has run, which produces the first-pull behaviour described
            // at the field.
            pulledOnce = true
            // The listener runs only when the pull brought something.
            if (shared.isNotEmpty()) main.post { listener?.invoke() }
            if (shared.containsKey("open")) {
                // Follow the PC only while the app is not in front.
                main.post {
                    if (!MainActivity.visible) ReaderService.instance?.followPc()
                }
            }
        } catch (_: Exception) {
        }
    }

    /** Apply a shared `open` value that arrived over the link. */
    fun fromLink(kind: String, json: String) {
        // Does nothing before init. Unlike pullNow, it leaves sharedAt alone.
        if (kind == "open" && ::app.isInitialized) {
            takeOpen(json)
            main.post {
                listener?.invoke()
                if (!MainActivity.visible) ReaderService.instance?.followPc()
            }
        }
    }

    /** Never throws: null or malformed input gives an empty object. */
    private fun obj(s: String?) = try { JSONObject(s ?: "{}") } catch (_: Exception) { JSONObject() }

    /** Adopt newer heard timestamps from the shared copy, and publish ours
     *  again when any of them is newer than the shared one. */
    private fun mergeHeard(json: String) {
        val shared = obj(json)
        shared.keys().forEach {
            // "*" is skipped here; it holds the overall last-heard time, which value("heard")
            // rebuilds from prefs.lastHeard.
            if (it != "*" && it.isNotEmpty() && shared.optLong(it) > prefs.heardIn(it)) {
                prefs.setHeardIn(it, shared.optLong(it))
            }
        }
        var behind = false
        val ours = prefs.heardJson()
        // After adopting, ours is never older than shared, so behind means some local key is
        // strictly newer. Example: ours a=500 and shared a=400 leads to a publish; equal values do
        // not.
        ours.keys().forEach { if (ours.optLong(it) > shared.optLong(it)) behind = true }
        if (behind) changed("heard")
    }

    /** Adopt newer `seen` timestamps from the shared copy, and publish ours
     *  again when any of them is newer than the shared one. */
    private fun mergeSeen(json: String) {
        val shared = obj(json)
        val mine = obj(prefs.seen)
        var adopted = false
        var mineNewer = false
        // Each key keeps the larger timestamp, and seen is written back only when something was
        // adopted.
        shared.keys().forEach { if (shared.optLong(it) > mine.optLong(it)) { mine.put(it, shared.optLong(it)); adopted = true } }
        mine.keys().forEach { if (mine.optLong(it) > shared.optLong(it)) mineNewer = true }
        if (adopted) prefs.seen = mine.toString()
        if (mineNewer) changed("seen")
    }

    /** Adopt the shared pin set per message, the newer `_at` wins; publish
     *  ours again when a local pin is newer than the shared one. */
    private fun mergePins(json: String) {
        // The "pins" preferences hold one JSON string per message id, each carrying an _at
        // timestamp.
        val shared = obj(json)
        val sp = app.getSharedPreferences("pins", Context.MODE_PRIVATE)
        var adopted = false
        var unadoptedLocal = false
        for (id in shared.keys()) {
            val sharedPin = shared.optJSONObject(id) ?: continue
            val localJson = sp.getString(id, null)?.let(::obj)
            // A local pin is kept when timestamps tie; only a strictly newer remote pin replaces
            // it.
            if (localJson != null && sharedPin.optLong("_at") <= localJson.optLong("_at")) continue
            sp.edit().putString(id, sharedPin.toString()).apply()
            adopted = true
        }
        sp.all.forEach { (key, value) ->
            if (value is String) {
                val localAt = obj(value).optLong("_at")
                val sharedPin = shared.optJSONObject(key)
                // A local pin missing from the shared copy compares against -1, so even one
                // without _at (read as 0) counts as unpublished and triggers a publish.
                if (localAt > (sharedPin?.optLong("_at") ?: -1L)) unadoptedLocal = true
            }
        }
        // Bumped so observers can tell that stored pins were replaced from the relay.
        if (adopted) pinsVersion++
        if (unadoptedLocal) changed("pins")
    }

    fun pcTalks(): Boolean = speaker == "pc" && pcOpen

    // ---- Read on demand ----

    /** Have the PC read this: publish up to 40 messages (text capped at
     *  20000 characters) as the shared `read`. [done] gets whether it was
     *  stored. */
    fun askRead(ctx: Context, list: List<Message>, done: (Boolean) -> Unit) {
        init(ctx)
        // Only the first 40 messages are sent, each text cut to 20000 characters.
        val items = JSONArray().also { arr ->
            list.take(40).forEach { m ->
                val item = JSONObject()
                    .put("id", m.id).put("session", m.session).put("title", m.title)
                    .put("kind", m.kind).put("from", m.from)
                    .put("text", m.text.take(20000))
                if (m.route.isNotEmpty()) {
                    // An invalid route is dropped silently and the item is still sent.
                    try { item.put("route", JSONObject(m.route)) } catch (_: Exception) {}
                }
                arr.put(item)
            }
        }
        // Tagged "by phone" so that readAsked, which accepts only "pc", ignores this request when
        // it comes back in a pull.
        val body = JSONObject().put("at", System.currentTimeMillis()).put("by", "phone")
            .put("items", items).toString()
        net.post {
            var ok = false
            try {
                // Published at once rather than through the debounced changed, and copied into
                // remote on success.
                relay().setShared("read", body)
                remote["read"] = body
                ok = true
            } catch (_: Exception) {
            }
            // done always runs on the main thread, false when the relay call threw.
            main.post { done(ok) }
        }
    }

    /** The PC asked to have messages read: each request once, and only read
     *  when shared state was pulled before and the phone talks. */
    private fun readAsked(json: String) {
        val j = obj(json)
        val asked = j.optLong("at")
        // readDone holds the at of the last request handled. Example: with readDone 5000, a
        // request at 5000 is ignored. It is stored before the checks below, so a skipped request
        // is never read later.
        if (j.optString("by") != "pc" || asked <= prefs.readDone) return
        prefs.readDone = asked
        Log.d("PocketCrewRead", "the PC asked to read ${j.optJSONArray("items")?.length() ?: 0}: " +
            if (!pulledOnce) "from before, not read"
            else if (speaker != "phone") "the PC talks now, not read" else "reading")
        if (!pulledOnce || speaker != "phone") return
        val items = j.optJSONArray("items") ?: return
        // Entries that are not objects are skipped, and messages with blank text are dropped after
        // rebuilding.
        val msgs = (0 until items.length()).mapNotNull { items.optJSONObject(it) }
            .map { o ->
                Message(o.optLong("id"), o.optString("session"), o.optString("title"),
                    o.optString("text"), 0L, kind = o.optString("kind"), from = o.optString("from"),
                    route = o.optJSONObject("route")?.toString() ?: "")
            }
            .filter { it.text.isNotBlank() }
        if (msgs.isNotEmpty()) main.post { ReaderService.instance?.readFrom(msgs) }
    }

    // ---- Shared copies of local state ----

    /** The shared draft text of a chat when it is newer than ours, else null. */
    fun newerDraft(session: String): String? {
        val got = obj(remote["drafts"]).optJSONObject(session) ?: return null
        val have = obj(prefs.sharedDrafts).optJSONObject(session)
        // Example: shared at 2000 against local at 1500 returns the shared text; with no local
        // draft the local time counts as 0.
        return if (got.optLong("at") > (have?.optLong("at") ?: 0L)) got.optString("text") else null
    }

    /** Text of the local draft of a chat, or null. */
    fun ownDraft(session: String): String? =
        obj(prefs.sharedDrafts).optJSONObject(session)?.optString("text")

    /** The newest `open` the PC published. */
    @Volatile private var pcChoice: String? = null

    /**
     * Opens not made by the PC, including this phone's own echoed back, are only stored as the
     * remote copy.
     */
    private fun takeOpen(json: String) {
        val j = obj(json)
        if (j.optString("by") != "pc") {
            remote["open"] = json
            return
        }
        // Synchronized because pullNow on the net thread and fromLink may both call this. A PC
        // open with at no newer than the current pcChoice is dropped.
        synchronized(this) {
            if (j.optLong("at") > obj(pcChoice).optLong("at")) {
                pcChoice = json
                remote["open"] = json
            }
        }
    }

    /** Counts opens, local or followed from the PC. */
    @Volatile var opens = 0
        private set

    /** The chat the PC opened, when it is newer than the last local open. */
    fun newerOpen(): String? {
        // An empty session in the PC's choice gives null.
        val j = obj(pcChoice); val s = j.optString("session")
        if (s.length == 0) return null
        // lastOpenAt is set by opened and advanced by followedPc, so a PC choice returns here only
        // until it has been followed or a local open is newer.
        return if (j.optLong("at") > prefs.lastOpenAt) s else null
    }

    /** Adopt what the PC opened. Returns true when `to` of a group chat
     *  changed. */
    fun followedPc(): Boolean {
        // Advancing lastOpenAt to the PC's at means newerOpen returns null for this same choice
        // afterwards.
        opens++
        val j = obj(pcChoice)
        val at = j.optLong("at")
        if (at > prefs.lastOpenAt) prefs.lastOpenAt = at
        val session = j.optString("session")
        // Only group chats carry a to value. An empty to removes the stored target, and true is
        // returned only when the stored value actually changed.
        if (j.has("to") && session.startsWith("group-")) {
            val to = j.optString("to")
            val sp = app.getSharedPreferences(TO_PREFS, Context.MODE_PRIVATE)
            val cur = sp.getString(session, "") ?: ""
            if (cur != to) {
                sp.edit().apply { if (to.isEmpty()) remove(session) else putString(session, to) }.apply()
                return true
            }
        }
        return false
    }

    /**
     * The chat's stored @-target: "planner", or a character that is in the
     * chat's group ("sol" is sent as "gpt"). Empty otherwise.
     */
    fun picked(ctx: Context, prefs: Prefs, session: String): String {
        // "planner" is always accepted; any other stored target must match an id in the chat's
        // group. Example: a stored "sol" that is in the group returns "gpt".
        val stored = ctx.getSharedPreferences(TO_PREFS, Context.MODE_PRIVATE).getString(session, "") ?: ""
        if (stored != "planner") {
            if (stored.isEmpty()) return ""
            val onStage = ModeControls.group(CrewConfig.crew(prefs, session)).any { it.optString("id") == stored }
            if (!onStage) return ""
        }
        return if (stored == "sol") "gpt" else stored
    }

    /**
     * Per-chat @-targets, keyed by session; the open payload also publishes it for group chats.
     */
    const val TO_PREFS = "collab_to"

    /** Store a locally typed draft and schedule its publish. */
    fun typed(ctx: Context, session: String, text: String) {
        init(ctx)
        // Drafts without a session are ignored, and unchanged text is neither re-stamped nor
        // published.
        if (session.isEmpty()) return
        val all = obj(prefs.sharedDrafts)
        val prev = all.optJSONObject(session)
        if (prev != null && prev.optString("text") == text) return
        all.put(session, JSONObject().put("text", text).put("at", System.currentTimeMillis()))
        prefs.sharedDrafts = all.toString()
        changed("drafts")
    }

    fun opened(ctx: Context, session: String) {
        init(ctx)
        opens++
        prefs.lastOpenAt = System.currentTimeMillis()
        changed("open")
    }

    /** Kinds waiting to be published. */
    private val pending = mutableSetOf<String>()

    /** Debounced publish of one shared kind: 250 ms for `open`, 1.5 s for
     *  the rest. */
    fun changed(kind: String) {
        // Before init nothing is published, since value needs prefs and the preference files.
        if (!::app.isInitialized) return
        // A kind already waiting is not scheduled again, and the value is built when the timer
        // fires. Example: three edits within 1.5 s lead to one publish of the latest state.
        synchronized(pending) { if (!pending.add(kind)) return }
        net.postDelayed({
            // The kind is removed before the value is built, so a change made during the send
            // schedules another publish.
            synchronized(pending) { pending.remove(kind) }
            val v = value(kind)
            // `open` also goes over the live link, and to the relay as well.
            if (kind == "open") Link.current?.share(kind, v)
            // Failures are swallowed; the kind goes out again only on its next change.
            try { relay().setShared(kind, v) } catch (_: Exception) {}
        }, if (kind == "open") 250L else 1500L)
    }

    /**
     * Builds the payload by merging the remote copy with local state, then stores it as the new
     * remote copy, so the next merge starts from what was sent.
     */
    private fun value(kind: String): String {
        val v: String
        when (kind) {
            // The newer edit of each chat wins.
            "drafts" -> {
                // When timestamps tie, the remote draft is kept.
                val merged = obj(remote["drafts"])
                val mine = obj(prefs.sharedDrafts)
                mine.keys().forEach { k ->
                    val m = mine.getJSONObject(k)
                    if ((merged.optJSONObject(k)?.optLong("at") ?: 0L) < m.optLong("at")) merged.put(k, m)
                }
                v = merged.toString()
            }
            "open" -> v = JSONObject().put("session", prefs.session)
                .put("at", prefs.lastOpenAt).put("by", "phone").put("orders", 1)
                .also { j -> if (prefs.session.startsWith("group-"))
                    j.put("to", app.getSharedPreferences(TO_PREFS, Context.MODE_PRIVATE).getString(prefs.session, "") ?: "") }
                .toString()
            // A local pin wins unless the remote one is newer; remote pins stay.
            "pins" -> {
                val sp = app.getSharedPreferences("pins", Context.MODE_PRIVATE)
                val merged = obj(remote["pins"])
                sp.all.forEach { (k, raw) ->
                    if (raw is String) {
                        val m = obj(raw)
                        // Here a local pin wins ties (>=), unlike drafts. Remote pins with no
                        // local entry stay in the payload.
                        if (m.optLong("_at") >= (merged.optJSONObject(k)?.optLong("_at") ?: -1L)) merged.put(k, m)
                    }
                }
                v = merged.toString()
            }
            // Newest timestamp per key.
            "seen" -> {
                val merged = obj(remote["seen"])
                val mine = obj(prefs.seen)
                mine.keys().forEach { k -> merged.put(k, maxOf(merged.optLong(k), mine.optLong(k))) }
                v = merged.toString()
            }
            // Newest timestamp per key, plus "*" for the last heard overall.
            "heard" -> {
                val merged = obj(remote["heard"])
                val mine = prefs.heardJson()
                mine.keys().forEach { k -> merged.put(k, maxOf(merged.optLong(k), mine.optLong(k))) }
                // "*" takes the larger of the shared value and prefs.lastHeard.
                merged.put("*", maxOf(merged.optLong("*"), prefs.lastHeard))
                v = merged.toString()
            }
            else -> v = "{}"
        }
        remote[kind] = v
        return v
    }

    /**
     * The last known shared value per kind, from pulls and from this device's own publishes. It is
     * a concurrent map because the main thread reads it while the net thread writes it.
     */
    private val remote = ConcurrentHashMap<String, String>()
}
