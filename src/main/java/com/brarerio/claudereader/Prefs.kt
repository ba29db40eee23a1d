/*
 * Decides which mode view a message belongs in, from its session name, kind and title, and makes
 * new local-AI session names. Local-AI sessions are tested first in both inView and modeFor, so
 * they never land in a fixed mode.
 */
package com.brarerio.claudereader

import android.content.Context
import java.net.URI
import java.util.UUID
import org.json.JSONObject

const val MAX_SCALE = 2.5f
const val MIN_SCALE = 0.6f

/** The fixed message modes. */
val MODES = listOf("claude", "sol", "group")

// A local-AI session name: `ai-<kind>-<16 lowercase hex>`. The kind is open
// (`[a-z][a-z0-9-]{0,40}`), not a fixed list.
private val AI_SESSION = Regex("""^ai-([a-z][a-z0-9-]{0,40})-[0-9a-f]{16}$""")

/** The kind embedded in a session name, or "" if it is not a local-AI session. */
fun aiKind(session: String): String {
    // The kind may hold hyphens: "ai-my-bot-" plus 16 hex digits yields "my-bot", since the hex
    // tail is anchored at the end.
    val m = AI_SESSION.find(session) ?: return ""
    return m.groupValues[1]
}

/** A view that shows one local AI's replies. */
fun isAiMode(view: String): Boolean = view.startsWith("ai:") && view.length > 3

/** A fresh local-AI session name for `kind`: `ai-<kind>-` plus 16 random hex digits. */
fun newAiSession(kind: String): String =
    "ai-$kind-" + UUID.randomUUID().toString().replace("-", "").take(16)

/** Whether a message belongs in the given mode view. */
fun inView(view: String, mine: Boolean, kind: String, title: String, session: String): Boolean {
    // A local AI's messages live only in that AI's own view.
    if (isAiMode(view)) return aiKind(session) == view.removePrefix("ai:")
    // A local-AI message is hidden from every non-AI view, whatever its kind.
    if (aiKind(session).isNotEmpty()) return false
    val between = kind == "between" || kind == "aside"
    val group = kind.startsWith("group-") || session.startsWith("group-") || session.startsWith("collab-")
    return when (view) {
        "group" -> group || between
        // between-round messages not written by this user
        "between" -> between && !mine
        else -> {
            // The crew views, and any other view name, drop between-round and group messages.
            if (between || group) false
            // an untagged or notice message with the "PocketCrew" title shows in both crews
            else if (title == "PocketCrew" && (kind.isEmpty() || kind == "notice")) view == "claude" || view == "sol"
            else if (view == "sol") isSol(title)
            else !isSol(title) // claude = anything that is not Sol
        }
    }
}

/** Which mode a message belongs to, from its session and title. */
fun modeFor(session: String, title: String): String = when {
    // A session with a local-AI kind yields "ai:<kind>", the same view name that inView matches
    // against.
    aiKind(session).isNotEmpty() -> "ai:${aiKind(session)}"
    session.startsWith("group-") || session.startsWith("collab-") -> "group"
    isSol(title) -> "sol"
    else -> "claude"
}

/*
 * Keeps the app's settings in one private SharedPreferences file. Each setting is a property or a
 * getter/setter pair that reads with a default and writes with apply(). Many keys are scoped: per
 * crew through crewMode or a selectedCrew suffix, per session or id through a key suffix, and per
 * copy address through its hash code, so changing selectedCrew or url changes which stored values
 * those members return. The relay address passes through previewUrl on read, on write and in
 * follow. Small maps such as nicknames, seen marks and heard marks are kept as JSON strings,
 * parsed again on every call.
 */
/** One place for all saved settings. */
class Prefs(context: Context) {
    /**
     * Every member shares this one file. Writes made with apply() are asynchronous; only follow
     * uses commit(), so it can report whether the write succeeded.
     */
    private val p = context.getSharedPreferences("reader", Context.MODE_PRIVATE)
    /**
     * Used when url has never been stored, and whenever previewUrl rejects an address.
     */
    val defaultUrl: String = context.getString(R.string.relay_default_url)
    /**
     * True only when the package name ends in ".test". When false, previewUrl returns every
     * address unchanged.
     */
    private val localPreview = context.packageName.endsWith(".test")

    /** In a ".test" build only the test relay or a local 127.0.0.1 address is
     *  allowed; anything else falls back to the default address. */
    private fun previewUrl(value: String): String {
        // The test relay is matched by exact string, so the same address with a trailing slash
        // goes through the URI checks and is rejected.
        if (!localPreview || value == TEST_RELAY) return value
        return try {
            val uri = URI(value)
            if (uri.scheme == "http" && uri.host == "127.0.0.1" &&
                uri.userInfo == null && uri.port in 1..65535
            ) value else defaultUrl
        } catch (_: Exception) {
            // A parse failure never propagates; it yields the default address.
            defaultUrl
        }
    }

    /**
     * crewMode, crewView, openOrder and beforeOrders all read this to build their keys, so
     * switching crews switches the values they return.
     */
    var selectedCrew: String get() = p.getString("selectedCrew", "default") ?: "default"
        set(v) { p.edit().putString("selectedCrew", v).apply() }

    /** The folder last used for a new chat. */
    var lastNewFolder: String get() = p.getString("lastNewFolder", "") ?: ""
        set(v) { p.edit().putString("lastNewFolder", v).apply() }

    /** Whether orders of every crew are shown. */
    var allCrewOrders: Boolean get() = p.getBoolean("allCrewOrders", false)
        set(v) { p.edit().putBoolean("allCrewOrders", v).apply() }

    /** Selected-crew key for per-mode state; the default crew keeps the plain mode key. */
    private fun crewMode(mode: String) =
        if (selectedCrew == "default") mode else "crew:$selectedCrew:$mode"

    /** The crew view, remembered per crew; "group" until set. */
    fun crewView(): String = p.getString("crewView:$selectedCrew", "group") ?: "group"
    /**
     * Writes under the crew selected at the time of the call, so a save made after switching crews
     * goes to the new crew.
     */
    fun saveCrewView(v: String) { p.edit().putString("crewView:$selectedCrew", v).apply() }

    /** The crews list as a JSON array. */
    var crewsJson: String get() = p.getString("crews", "[]") ?: "[]"
        set(v) { p.edit().putString("crews", v).apply() }

    /**
     * Filtered both ways. A stored address that a test build rejects reads back as defaultUrl, and
     * a written value is trimmed before it is filtered.
     */
    var url: String
        get() = previewUrl(p.getString("url", defaultUrl) ?: defaultUrl)
        set(v) { p.edit().putString("url", previewUrl(v.trim())).apply() }

    /** The relay address used before the last follow(). */
    val previousUrl: String get() = p.getString("previousUrl", "") ?: ""

    /** The address to hand out for the relay you're on: the copy address
     *  remembered for it, else the address itself. */
    val copyUrl: String get() = copyUrlFor(url)
    /**
     * The key embeds the full address string, so addresses that differ by even one character get
     * separate entries. An address with no entry maps to itself.
     */
    fun copyUrlFor(u: String): String = p.getString("copyFor-$u", null) ?: u

    /** Follow an address you were given: the copy address of the old relay
     *  carries over to the new one. Returns false, changing nothing, if the
     *  address isn't allowed. */
    fun follow(from: String, to: String): Boolean {
        // previewUrl returns its input unchanged exactly when the address is allowed, so any
        // difference means a rejection. The address is not trimmed here, unlike in the url setter.
        if (previewUrl(to) != to) return false
        // copyUrlFor(from) is evaluated before the commit. If from has no entry of its own, the
        // new relay's copy address becomes from itself. All three keys are written in one commit.
        return p.edit()
            .putString("copyFor-$to", copyUrlFor(from))
            .putString("previousUrl", from)
            .putString("url", to)
            .commit()
    }

    /**
     * Trimmed on write, so a pasted key with surrounding spaces is stored without them.
     */
    var key: String get() = p.getString("key", "") ?: ""
        set(v) { p.edit().putString("key", v.trim()).apply() }

    var session: String get() = p.getString("session", "") ?: ""
        set(v) {
            // The old value is read directly from storage so that SwitchLog.note and the
            // seen-at-open record run only on a real change.
            val old = p.getString("session", "") ?: ""
            if (old != v) SwitchLog.note(old, v)
            // On a change, the same edit records which session was opened and its seenMap mark at
            // that moment, or 0 if it has none. Setting the same session again leaves the earlier
            // record untouched.
            p.edit().putString("session", v).also {
                // Remember the seen mark the newly opened chat was entered at.
                if (old != v) it.putString("seenAtOpenFor", v).putLong("seenAtOpen", seenMap()[v] ?: 0L)
            }.apply()
        }

    /** The seen-mark the current chat was entered at; 0 for any other chat. */
    fun seenAtOpen(session: String): Long =
        if (session.isNotEmpty() && p.getString("seenAtOpenFor", "") == session)
            /**
             * Only the most recent open is kept. Asking about any other session, or about an empty
             * one, returns 0.
             */
            p.getLong("seenAtOpen", 0L) else 0L

    var sessionTitle: String get() = p.getString("sessionTitle", "") ?: ""
        set(v) { p.edit().putString("sessionTitle", v).apply() }

    /** The session and title remembered per mode, kept per crew. */
    fun modeSession(mode: String): Pair<String, String> {
        // Under crew "a", mode "claude" reads "modeSession_crew:a:claude"; under the default crew
        // it reads "modeSession_claude". A missing entry gives empty strings.
        return (p.getString("modeSession_${crewMode(mode)}", "") ?: "") to (p.getString("modeTitle_${crewMode(mode)}", "") ?: "")
    }
    fun setModeSession(mode: String, session: String, title: String) {
        // Session and title are written in one edit so they stay paired.
        p.edit().putString("modeSession_${crewMode(mode)}", session)
            .putString("modeTitle_${crewMode(mode)}", title).apply()
    }

    /** The newest ask already notified about. */
    var askNotified: Long get() = p.getLong("askNotified", 0L)
        set(v) { p.edit().putLong("askNotified", v).apply() }

    /** The newest message we have notified about. */
    var lastHeard: Long get() = p.getLong("lastHeard", 0L)
        set(v) { p.edit().putLong("lastHeard", v).apply() }

    /**
     * No range is enforced on write or read.
     */
    var speed: Float get() = p.getFloat("speed", 1.0f)
        set(v) { p.edit().putFloat("speed", v).apply() }

    /** The voice for sol messages; empty = the normal voice. */
    var solVoice: String get() = p.getString("solVoice", "") ?: ""
        set(v) { p.edit().putString("solVoice", v).apply() }

    /**
     * Falls back to voice, which is itself empty when unset.
     */
    fun voiceFor(sol: Boolean): String =
        if (sol && solVoice.isNotEmpty()) solVoice else voice

    var voice: String get() = p.getString("voice", "") ?: ""
        set(v) { p.edit().putString("voice", v).apply() }

    /** The separate key replies sign with. */
    var replyKey: String get() = p.getString("replyKey", "") ?: ""
        set(v) { p.edit().putString("replyKey", v.trim()).apply() }

    /** What the screen shows — a mode or an assistant's chat. Migrates the
     *  old "between" to "group", and unknown ids to "claude". */
    var view: String
        get() {
            // The migration happens only on read. The stored value stays "between" until the
            // setter writes something else.
            val v = p.getString("view", "claude") ?: "claude"
            // Any value that is neither in MODES nor accepted by isAiMode reads as "claude".
            return if (v == "between") "group"
            else if (v in MODES || isAiMode(v)) v
            else "claude"
        }
        set(v) { p.edit().putString("view", v).apply() }

    /** Cached assistants list. */
    var aisJson: String get() = p.getString("ais", "[]") ?: "[]"
        set(v) { p.edit().putString("ais", v).apply() }

    /** Cached display info per tab key. */
    var aiInfoJson: String get() = p.getString("aiInfo", "{}") ?: "{}"
        set(v) { p.edit().putString("aiInfo", v).apply() }

    /** Tab keys in display order. */
    var tabOrder: List<String> get() = (p.getString("tabOrder", "") ?: "")
        .split(',').filter { it.isNotEmpty() }
        set(v) { p.edit().putString("tabOrder", v.joinToString(",")).apply() }

    /** Keys the user moved into the "more…" drawer. */
    var tabMore: Set<String> get() = (p.getString("tabMore", "") ?: "")
        .split(',').filter { it.isNotEmpty() }.toSet()
        set(v) { p.edit().putString("tabMore", v.joinToString(",")).apply() }

    var tabTips: Int get() = p.getInt("tabTips", 0)
        set(v) { p.edit().putInt("tabTips", v).apply() }

    /** Maximum received photo size, in MB. */
    var pictureMb: Int get() = p.getInt("pictureMb", 500)
        set(v) { p.edit().putInt("pictureMb", v).apply() }

    /** The text being written in a mode. */
    fun draft(mode: String): String = p.getString("draft-$mode", "") ?: ""
    /**
     * Draft keys do not go through crewMode, so every crew shares one draft per mode, unlike
     * textScale.
     */
    fun setDraft(mode: String, text: String) {
        p.edit().putString("draft-$mode", text).apply()
    }

    /** Text size per mode and crew, kept between 0.6 and 2.5. */
    fun textScale(mode: String): Float =
        p.getFloat("text-scale-${crewMode(mode)}", 1.0f).coerceIn(MIN_SCALE, MAX_SCALE)
    /**
     * Clamped on write as well as read, so 3.0 is stored as 2.5 and a stored out-of-range value
     * still reads inside the range.
     */
    fun setTextScale(mode: String, v: Float) {
        p.edit().putFloat("text-scale-${crewMode(mode)}", v.coerceIn(MIN_SCALE, MAX_SCALE)).apply()
    }

    /**
     * Keyed only by id, with an empty default.
     */
    fun place(id: String): String = p.getString("place-$id", "") ?: ""
    fun setPlace(id: String, v: String) {
        p.edit().putString("place-$id", v).apply()
    }

    /** Nickname registry: session -> name. */
    private fun names(): JSONObject = try {
        // Unparsable data reads as an empty registry. A rename made in that state writes back a
        // registry that holds only the new entry.
        JSONObject(p.getString("names", "{}") ?: "{}")
    } catch (e: Exception) {
        JSONObject()
    }

    fun rename(session: String, name: String) {
        val n = names()
        // A blank name removes the nickname; otherwise the name is trimmed, so "  Bob " is stored
        // as "Bob".
        if (name.isBlank()) n.remove(session) else n.put(session, name.trim())
        p.edit().putString("names", n.toString()).apply()
    }

    /**
     * Both a missing nickname and an empty one fall back to the given title.
     */
    fun nameOf(session: String, title: String): String =
        names().optString(session, "").takeIf { it.isNotEmpty() } ?: title

    /** Whether a chat carries a nickname. */
    fun renamed(session: String): Boolean = names().has(session)

    /**
     * Parsed and re-serialized, so bad stored data comes back as "{}".
     */
    fun namesJson(): String = names().toString()

    /** The names JSON last sent. */
    var namesSent: String get() = p.getString("names-sent", "") ?: ""
        set(v) { p.edit().putString("names-sent", v).apply() }

    /** "Clear for me" watermark per session; 0 or less removes it. */
    fun clearedBefore(session: String): Long =
        p.getLong("cleared_$session", 0L)
    fun setClearedBefore(session: String, t: Long) {
        p.edit().apply {
            // A value of 0 or less removes the key, so clearedBefore then returns its default of
            // 0.
            if (t <= 0L) remove("cleared_$session") else putLong("cleared_$session", t)
            apply()
        }
    }

    /** "Pause the reader". */
    var paused: Boolean get() = p.getBoolean("paused", false)
        set(v) { p.edit().putBoolean("paused", v).apply() }

    /** When the current pause began. */
    var pauseAt: Long get() = p.getLong("pause_at", 0L)
        set(v) { p.edit().putLong("pause_at", v).apply() }

    var muted: Boolean get() = p.getBoolean("muted", false)
        set(v) { p.edit().putBoolean("muted", v).apply() }

    /** "Float over other apps". */
    var overlay: Boolean get() = p.getBoolean("overlay", false)
        set(v) { p.edit().putBoolean("overlay", v).apply() }

    /** Show the floating bubble. */
    var bubble: Boolean get() = p.getBoolean("bubble", true)
        set(v) { p.edit().putBoolean("bubble", v).apply() }

    /** Where the bubble was left; -1 until placed. */
    var bubbleX: Int get() = p.getInt("bubbleX", -1)
        set(v) { p.edit().putInt("bubbleX", v).apply() }
    var bubbleY: Int get() = p.getInt("bubbleY", -1)
        set(v) { p.edit().putInt("bubbleY", v).apply() }

    /** Start listening when the app opens. */
    var autoStart: Boolean get() = p.getBoolean("autoStart", true)
        set(v) { p.edit().putBoolean("autoStart", v).apply() }

    var handsFree: Boolean get() = p.getBoolean("handsFree", false)
        set(v) { p.edit().putBoolean("handsFree", v).apply() }

    /** Per-session highest-seen id. */
    var seen: String get() = p.getString("seen", "{}") ?: "{}"   // {"session": id_seen}
        set(v) { p.edit().putString("seen", v).apply() }

    /**
     * Rebuilt from the seen JSON on every call, so callers get a snapshot that does not follow
     * later writes.
     */
    fun seenMap(): Map<String, Long> {
        // Malformed JSON gives an empty map rather than an exception.
        val j = try { JSONObject(seen) } catch (_: Exception) { JSONObject() }
        // optLong turns a non-numeric value into 0, so each key still appears in the map.
        return j.keys().asSequence().associateWith { j.optLong(it) }
    }

    /** Ids kept per session, stored comma-separated. */
    fun viewWait(session: String): List<Long> =
        (p.getString("viewWait.$session", "") ?: "")
            .split(',').mapNotNull { it.toLongOrNull() }

    /** Store only real changes. */
    fun setViewWait(session: String, ids: List<Long>) {
        // The comparison uses the parsed stored list. viewWait drops pieces that are not numbers,
        // so "1,,x,3" compares as [1, 3].
        if (ids == viewWait(session)) return
        p.edit().apply {
            // An empty list removes the key instead of storing an empty string.
            if (ids.isEmpty()) remove("viewWait.$session")
            else putString("viewWait.$session", ids.joinToString(","))
            apply()
        }
    }

    /** How far this phone has heard, per session. A chat without a mark
     *  defaults to the global lastHeard. */
    private fun heardMap(): JSONObject =
        try { JSONObject(p.getString("heardIn", "{}") ?: "{}") }
        catch (e: Exception) { JSONObject() }

    /**
     * A session with no entry falls back to lastHeard as it is at the time of the call.
     */
    fun heardIn(session: String): Long = heardMap().optLong(session, lastHeard)

    /** Whether this phone has a heard mark for the chat. */
    fun hasHeardIn(session: String): Boolean = heardMap().has(session)

    /** Advance-only: activity behind the cursor does not move it. */
    fun setHeardIn(session: String, id: Long) {
        // An empty session is ignored, so no "" key ever lands in the map.
        if (session.isEmpty()) return
        val m = heardMap()
        // The baseline for a new entry is 0, not lastHeard. With stored 40 and id 35, the mark
        // stays 40. A first mark below lastHeard is kept as is and then overrides the global
        // fallback.
        m.put(session, maxOf(m.optLong(session, 0), id))
        p.edit().putString("heardIn", m.toString()).apply()
    }

    /** Read-all: heard-through in every chat up to id. */
    fun heardAllTo(id: Long) {
        val m = heardMap()
        // The keys are copied into a list before the loop, because put() changes the object being
        // iterated.
        for (k in m.keys().asSequence().toList()) {
            // Only existing entries are raised. Sessions without an entry pick up the change
            // through lastHeard, which is raised below in the same edit.
            if (m.optLong(k) < id) m.put(k, id)
        }
        p.edit().putString("heardIn", m.toString())
            .putLong("lastHeard", maxOf(lastHeard, id)).apply()
    }

    /** Drops every per-chat heard mark. */
    fun forgetHeard() { p.edit().remove("heardIn").apply() }

    /**
     * Returns a freshly parsed object, so changing it does not change storage.
     */
    fun heardJson(): JSONObject = heardMap()

    /** Drafts shared with other phones, as JSON. */
    var sharedDrafts: String get() = p.getString("sharedDrafts", "{}") ?: "{}"
        set(v) { p.edit().putString("sharedDrafts", v).apply() }

    /** When the user last opened the chat. */
    var lastOpenAt: Long get() = p.getLong("lastOpenAt", 0L)
        set(v) { p.edit().putLong("lastOpenAt", v).apply() }

    /** Speak the speaker's name. Off by default. */
    var sayWho: Boolean get() = p.getBoolean("sayWho", false)
        set(v) { p.edit().putBoolean("sayWho", v).apply() }

    /** Chime on new messages. On by default. */
    var ding: Boolean get() = p.getBoolean("ding", true)
        set(v) { p.edit().putBoolean("ding", v).apply() }

    /** Vibrate on new messages. Off by default. */
    var vibrate: Boolean get() = p.getBoolean("vibrate", false)
        set(v) { p.edit().putBoolean("vibrate", v).apply() }

    /** End-to-end encryption key; setting it also hands it to E2E. */
    var e2eKey: String get() = p.getString("e2eKey", "") ?: ""
        set(v) {
            // The value is stored before it is handed to E2E, and both steps use the same trimmed
            // string.
            p.edit().putString("e2eKey", v.trim()).apply()
            E2E.keyB64 = v.trim()
        }

    /** Pinned chats. */
    var pinned: Set<String> get() = p.getStringSet("pinned", emptySet())?.toSet() ?: emptySet()
        set(v) { p.edit().putStringSet("pinned", v.toSet()).apply() }

    /**
     * Sets are copied with toSet on read and on write, so a caller changing the returned set does
     * not touch the set held by SharedPreferences.
     */
    var pinSound: Set<String> get() = p.getStringSet("pinSound", emptySet())?.toSet() ?: emptySet()
        set(v) { p.edit().putStringSet("pinSound", v.toSet()).apply() }

    var pinSoundSeen: String get() = p.getString("pinSoundSeen", "{}") ?: "{}"
        set(v) { p.edit().putString("pinSoundSeen", v).apply() }

    /** Archived chats. */
    var archived: Set<String> get() = p.getStringSet("archived", emptySet())?.toSet() ?: emptySet()
        set(v) { p.edit().putStringSet("archived", v.toSet()).apply() }

    /** Chats kept available offline. */
    var keepOffline: Set<String> get() = p.getStringSet("keepOffline", emptySet())?.toSet() ?: emptySet()
        set(v) { p.edit().putStringSet("keepOffline", v.toSet()).apply() }

    /** Marks kept per copy address. */
    var copyMsg: Long get() = p.getLong("copyMsg-${copyUrl.hashCode()}", 0)
        set(v) { p.edit().putLong("copyMsg-${copyUrl.hashCode()}", v).apply() }
    /**
     * These marks are keyed by the hash of copyUrl. Relays that share a copy address, as follow
     * arranges, share the same marks.
     */
    var copyReply: Long get() = p.getLong("copyReply-${copyUrl.hashCode()}", 0)
        set(v) { p.edit().putLong("copyReply-${copyUrl.hashCode()}", v).apply() }
    var copyAcked: String get() = p.getString("copyAcked-${copyUrl.hashCode()}", "") ?: ""
        set(v) { p.edit().putString("copyAcked-${copyUrl.hashCode()}", v).apply() }

    var finishedAlert: Boolean get() = p.getBoolean("finishedAlert", true)
        set(v) { p.edit().putBoolean("finishedAlert", v).apply() }

    var readDone: Long get() = p.getLong("readDone", 0)
        set(v) { p.edit().putLong("readDone", v).apply() }

    var orderChatMax: Boolean get() = p.getBoolean("orderChatMax", false)
        set(v) { p.edit().putBoolean("orderChatMax", v).apply() }

    /** The Orders chat, per crew; the default crew keeps the plain key. */
    var openOrder: String
        get() = p.getString(if (selectedCrew == "default") "openOrder" else "openOrder:$selectedCrew", "") ?: ""
        set(v) = p.edit().putString(if (selectedCrew == "default") "openOrder" else "openOrder:$selectedCrew", v).apply()

    /** Order chats whose banner was already seen, as JSON. */
    var orderBannerSeen: String get() = p.getString("orderBannerSeen", "{}") ?: "{}"
        set(v) { p.edit().putString("orderBannerSeen", v).apply() }

    /** Overrides to the minimum-data threshold, session → value, as JSON. */
    var needMin: String get() = p.getString("needMin", "{}") ?: "{}"
        set(v) { p.edit().putString("needMin", v).apply() }

    /** Minimum-data banner snooze per session, as JSON. */
    var bannerSnooze: String get() = p.getString("bannerSnooze", "{}") ?: "{}"
        set(v) { p.edit().putString("bannerSnooze", v).apply() }

    /** Per-order-chat nicknames — session → name, as JSON. */
    var orderChatNames: String get() = p.getString("orderChatNames", "{}") ?: "{}"
        set(v) { p.edit().putString("orderChatNames", v).apply() }
    /**
     * A missing session, an empty name and unparsable JSON all give null.
     */
    fun orderChatName(session: String): String? = try {
        JSONObject(orderChatNames).optString(session).takeIf { it.isNotEmpty() }
    } catch (_: Exception) { null }
    /** Sessions that have an order chat name. */
    fun orderChats(): Set<String> = try {
        // Unparsable JSON gives an empty set.
        val j = JSONObject(orderChatNames)
        j.keys().asSequence().toSet()
    } catch (_: Exception) { emptySet() }

    /** The previous Orders chat, per crew; the default crew keeps the plain key. */
    var beforeOrders: String
        get() = p.getString(if (selectedCrew == "default") "beforeOrders" else "beforeOrders:$selectedCrew", "") ?: ""
        set(v) = p.edit().putString(if (selectedCrew == "default") "beforeOrders" else "beforeOrders:$selectedCrew", v).apply()

    /** The folder the last order chat used. */
    var lastOrderFolder: String
        get() = p.getString("lastOrderFolder", "") ?: ""
        set(v) = p.edit().putString("lastOrderFolder", v).apply()

    /** Light or dark. */
    var dark: Boolean get() = p.getBoolean("dark", false)
        set(v) { p.edit().putBoolean("dark", v).apply() }

    /**
     * Reads url through previewUrl, so this needs both an address that the build accepts or that
     * falls back, and a non-empty key.
     */
    val configured: Boolean get() = url.isNotEmpty() && key.isNotEmpty()

    companion object {
        const val DEFAULT_URL = "https://primary.example/relay.php"
        // The one non-local address a test build accepts, compared by exact string in previewUrl
        // and follow.
        const val TEST_RELAY =
            "https://staging.example/relay.php"
    }
}
