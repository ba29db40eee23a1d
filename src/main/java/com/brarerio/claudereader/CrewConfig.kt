/*
 * Keeps the crew list and AI catalog that state pushes store in Prefs as JSON strings, and works
 * out which crew owns a session, order or chat and which names, voices and members apply there.
 * sync writes the raw arrays into Prefs. Every other function reparses crewsJson or aisJson on
 * each call, so its answer reflects the last sync or adopt. A parse failure gives an empty list or
 * null, or an early return, never an exception. Ownership runs through crew, which belongs,
 * orderBelongs, member and names all build on.
 */
package com.brarerio.claudereader

import org.json.JSONArray
import org.json.JSONObject

// Helpers over the crews and AI catalog JSON synced from state pushes
// into Prefs (crewsJson / aisJson / aiInfoJson).
object CrewConfig {
    fun sync(prefs: Prefs, state: JSONObject?) {
        // A reported load error with an empty list must not erase the
        // last good list.
        val err = state?.optString("crewError")
        // Example: crewError "load failed" with crews [] skips the write, but the same error with
        // two crews, or no error with [], stores the array. With no crews key the elvis gives 1,
        // so the test passes and the let below finds nothing.
        if (state != null &&
            (err.isNullOrEmpty() ||
                (state.optJSONArray("crews")?.length() ?: 1) != 0)
        ) {
            state.optJSONArray("crews")?.let {
                prefs.crewsJson = it.toString()
                // ModeControls is taught from the list just stored, so newly synced crews apply at
                // once.
                ModeControls.learn(all(prefs))
            }
        }
        // The catalog is replaced whenever the key is present, even by an empty array, and kept as
        // it is otherwise.
        state?.optJSONArray("ais")?.let { prefs.aisJson = it.toString() }
        if (state != null && state.has("ai")) {
            // This is rebuilt only when the state has an ai key. A missing or non-object ai or
            // plan is stored as an empty object, so readers always find both keys.
            prefs.aiInfoJson = JSONObject()
                .put("ai", state.optJSONObject("ai") ?: JSONObject())
                .put("plan", state.optJSONObject("plan") ?: JSONObject())
                .toString()
        }
    }

    /** Catalog themes (kind, name) whose kind is a valid id; the name
     *  falls back to the kind. */
    fun ais(prefs: Prefs): List<Pair<String, String>> =
        try {
            // A kind must start with a lowercase letter and be at most 41 characters of lowercase
            // letters, digits and hyphens. Entries that fail are dropped, not treated as errors.
            val name = Regex("^[a-z][a-z0-9-]{0,40}$")
            val a = org.json.JSONArray(prefs.aisJson)
            (0 until a.length())
                .map { a.getJSONObject(it) }
                .filter { name.matches(it.optString("kind")) }
                .map { it.getString("kind") to it.optString("name").ifEmpty { it.getString("kind") } }
        } catch (e: Exception) {
            // An empty or malformed aisJson, or a non-object element, gives an empty list rather
            // than a partial one.
            emptyList()
        }

    /** Display name for a theme kind -- the synced catalog first, else the
     *  kind with its first letter capitalized. */
    fun aiName(prefs: Prefs, kind: String): String =
        ais(prefs).firstOrNull { it.first == kind }?.second
            ?: kind.replaceFirstChar { it.uppercase() }

    /** Owners the operator can seat a brain as: catalog entries (id, name)
     *  with a valid id, leaving out the built-ins claude and sol. */
    fun aiOwners(prefs: Prefs): List<Pair<String, String>> =
        try {
            // Ids may run to 64 characters, a wider limit than theme kinds. claude and sol are
            // left out even though they pass the pattern.
            val name = Regex("^[a-z][a-z0-9-]{0,63}$")
            val a = org.json.JSONArray(prefs.aisJson)
            (0 until a.length())
                .map { a.getJSONObject(it) }
                .filter { name.matches(it.optString("id")) && it.optString("id") !in listOf("claude", "sol") }
                .map { it.getString("id") to it.optString("name").ifEmpty { it.getString("id") } }
        } catch (e: Exception) {
            emptyList()
        }

    /**
     * Parses crewsJson afresh on every call, so selected can parse it twice and crew-based lookups
     * parse it each time.
     */
    fun all(prefs: Prefs): List<JSONObject> =
        try {
            val a = org.json.JSONArray(prefs.crewsJson)
            (0 until a.length()).map { a.getJSONObject(it) }.also {
                // First read of synced crews learns their names.
                if (ModeControls.customNames.isEmpty() && prefs.crewsJson.contains("modeRecipes")) {
                    // This runs only while ModeControls.customNames is empty and the raw JSON
                    // mentions modeRecipes, so later reads skip it.
                    ModeControls.learn(it)
                }
            }
        } catch (e: Exception) {
            emptyList()
        }

    /**
     * Falls back to the crew with id default when the selected id matches nothing, and gives null
     * if neither exists.
     */
    fun selected(prefs: Prefs): JSONObject? =
        all(prefs).firstOrNull { it.optString("id") == prefs.selectedCrew }
            ?: all(prefs).firstOrNull { it.optString("id") == "default" }

    /** Does this chat belong to the current selection? A session with no
     *  owning crew counts as the default crew, except crew group sessions,
     *  which belong to none. */
    fun belongs(
        prefs: Prefs,
        session: String,
    ): Boolean {
        // An unowned group-crew- session gets the empty id, so it matches only when selectedCrew
        // is itself empty.
        val owner = crew(prefs, session)?.optString("id")
            ?: if (session.startsWith("group-crew-")) "" else "default"
        return owner == prefs.selectedCrew
    }

    /** Where to follow a reply: only for a chat that belongs to the current
     *  selection (or, with orderChat, regardless of ownership) and is of the
     *  same kind as this view -- or the general chat on the claude view. */
    fun replyFits(
        prefs: Prefs,
        session: String,
        sessionMode: String,
        view: String,
        orderChat: Boolean = false,
    ): Boolean =
        (orderChat || belongs(prefs, session)) &&
            (
                sessionMode == view ||
                    (view == "claude" && session == "general")
            )

    /** The group session a crew's chats live in on this client. */
    fun group(crew: JSONObject?): String {
        val source = crew?.optJSONObject("source")
        // A legacy-project source wins even over the default id and gives group-<name>. A null or
        // default crew shares group-general.
        return when {
            source?.optString("kind") == "legacy-project" -> "group-${source.optString("name")}"
            crew == null || crew.optString("id") == "default" -> "group-general"
            else -> "group-crew-${crew.optString("id")}"
        }
    }

    /**
     * Normalizes a path for comparison by turning backslashes into slashes, dropping trailing
     * slashes and lowercasing. Example: C:\Work\ becomes c:/work.
     */
    private fun normalizedPath(value: String): String = value.replace('\\', '/').trimEnd('/').lowercase()

    /** Does this ORDER belong to the selected crew? Ownership comes from
     *  its own crew stamp, else its folder matched against crew roots,
     *  else the crew of its session, else the default crew. */
    fun orderBelongs(
        prefs: Prefs,
        order: JSONObject,
    ): Boolean {
        val folder =
            all(prefs).firstOrNull {
                // Crews with an empty project never match, whatever the order's folder is.
                it.optString("project").isNotEmpty() &&
                    normalizedPath(it.optString("project")) == normalizedPath(order.optString("folder"))
            }
        val id =
            order.optString("crew").ifEmpty {
                folder?.optString("id")
                    ?: crew(prefs, order.optJSONObject("from")?.optString("session") ?: order.optString("session"))
                        ?.optString("id")
                    ?: "default"
            }
        return id == prefs.selectedCrew
    }

    /** The crew a session belongs to (owner chain; unknown → general). */
    fun crew(prefs: Prefs, session: String = prefs.session): JSONObject? {
        // Parsed once here and reused for the default fallback below.
        val crews = all(prefs)
        // Each crew is tested in turn: a member seat's session, the legacy group name,
        // group-crew-<id>, then its chats list. The first crew matching any test wins, so list
        // order settles overlaps. With no match, a group-crew- session gives null instead of the
        // default crew.
        return crews.firstOrNull { c ->
            c.optJSONObject("members")?.let { m ->
                m.keys().asSequence().any { k ->
                    m.optJSONObject(k)?.optString("session")?.let { it.isNotEmpty() && it == session } == true
                }
            } == true ||
                (
                    c.optJSONObject("source")?.optString("kind") == "legacy-project" &&
                        session == "group-${c.optJSONObject("source")?.optString("name")}"
                ) ||
                session == "group-crew-${c.optString("id")}" ||
                owns(c, session)
        } ?: if (session.startsWith("group-crew-")) null else crews.firstOrNull { it.optString("id") == "default" }
    }

    /** Is this session listed in that crew's chats? */
    fun owns(
        crew: JSONObject,
        session: String,
    ): Boolean {
        val chats = crew.optJSONArray("chats") ?: return false
        // Without this check, an empty session would match any chat entry that lacks a session,
        // because optString gives "" for a missing key.
        if (session.isEmpty()) return false
        return (0 until chats.length()).any { chats.optJSONObject(it)?.optString("session") == session }
    }

    /** Adopt a brand-new chat into the SELECTED crew's chats list, stamped
     *  with its kind, the time, and the seated brain's catalog id when ai
     *  is not empty. */
    fun adopt(
        prefs: Prefs,
        session: String,
        kind: String,
        ai: String = "",
    ) {
        // The default crew is left as it is.
        if (prefs.selectedCrew == "default" || session.isEmpty()) return
        // Edits the raw array rather than the list from all(), so the change lands in the
        // JSONArray written back below. Malformed JSON quietly aborts.
        val a = try { org.json.JSONArray(prefs.crewsJson) } catch (e: Exception) { return }
        val target = (0 until a.length()).map { a.getJSONObject(it) }
            .firstOrNull { it.optString("id") == prefs.selectedCrew } ?: return
        if (owns(target, session)) return // a reopen keeps its own stamp
        // A crew with no chats array gets one attached to the target object, so it is saved along
        // with the rest.
        val chats = target.optJSONArray("chats") ?: org.json.JSONArray().also { target.put("chats", it) }
        val entry = JSONObject().put("session", session).put("kind", kind)
            .put("at", System.currentTimeMillis())
        if (ai.isNotEmpty()) entry.put("ai", ai)
        chats.put(entry)
        // The whole array is written back, leaving every other crew unchanged. A later sync that
        // carries crews replaces this local edit.
        prefs.crewsJson = a.toString()
    }

    /** A crew's project folder, or "" when it has none. */
    fun folder(crew: JSONObject?): String = crew?.optString("project") ?: ""

    fun members(crew: JSONObject?): List<JSONObject> {
        // Reads recipe.members, not the top-level members object that crew() searches for seat
        // sessions.
        val list = crew?.optJSONObject("recipe")?.optJSONArray("members") ?: return emptyList()
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    fun member(
        prefs: Prefs,
        id: String,
        session: String = prefs.session,
    ): JSONObject? {
        // With no session the selected crew is used, otherwise the crew owning the session. The id
        // sol is looked up as gpt, so both reach the same member.
        val members = members(if (session.isEmpty()) selected(prefs) else crew(prefs, session))
        val want = if (id == "sol") "gpt" else id
        return members.firstOrNull { it.optString("id") == want }
    }

    /** Display name for a role in the crew OWNING this session -- so any
     *  seat's messages and typing show that crew's names, not the
     *  selected crew's. */
    fun name(
        prefs: Prefs,
        id: String,
        session: String = prefs.session,
    ): String = member(prefs, id, session)?.optString("name") ?: if (id == "sol" || id == "gpt") "GPT" else "Claude"

    /** The crew's voice preference for this role's TTS pick; "" when the
     *  role has none. */
    fun voice(
        prefs: Prefs,
        id: String,
        session: String,
    ): String = member(prefs, id, session)?.optString("voice") ?: ""

    /** Name pairs for NameText -- every mentionable of the session's crew
     *  plus the group words; null when the crew has no members. */
    fun names(prefs: Prefs): List<Pair<String, List<String>>>? {
        val members = members(if (prefs.session.isEmpty()) selected(prefs) else crew(prefs))
        if (members.isEmpty()) return null
        val rows =
            members.map { m ->
                val aliases = m.optJSONArray("aliases") ?: org.json.JSONArray()
                // gpt is reported as sol, the reverse of the mapping in member.
                val role = if (m.optString("id") == "gpt") "sol" else m.optString("id")
                // Each role lists its name first, then its aliases in order.
                role to listOf(m.optString("name")) + (0 until aliases.length()).map { aliases.getString(it) }
            }
        // The group words are added last, under an empty role.
        return rows + ("" to listOf("crew", "everyone", "both", "guys", "team"))
    }
}
