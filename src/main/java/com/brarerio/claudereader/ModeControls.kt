/*
 * Reads a crew's JSON to decide which conductor modes can be turned on, to describe each mode in
 * one line, and to find a stopped conversation that Continue can pick up. Most checks start from
 * group(), the members flagged "group", and compare their providers' "capabilities" with what a
 * mode needs. Custom modes come from recipe.modeRecipes and are looked up by the id after the
 * "mode:" prefix. debate() resolves the debate knobs once, and plan() and resumable() both use it,
 * while debatePatch() writes the same turn cap formula back. The only state is customNames, which
 * learn() replaces whole.
 */
package com.brarerio.claudereader

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Glue between the conductor modes and the UI. No Android.
 *
 * It names what a mode CAN do before the user reaches for it, says what a
 * mode WILL do before it is run, and reads an interrupted conversation
 * back so Continue can meet it.
 */
object ModeControls {

    /** The members a conversation can be conducted with: the group chat. */
    fun group(crew: JSONObject?): List<JSONObject> =
        CrewConfig.members(crew).filter { it.optBoolean("group") }

    /** The objects in a JSON array. */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map { getJSONObject(it) }

    /** A custom mode by its "mode:<id>" key, or null if the key is not a
     *  custom one or the crew no longer defines it. */
    fun custom(crew: JSONObject?, key: String): JSONObject? {
        // Keys without the prefix return null before any lookup; if two recipes share an id, the
        // first one wins.
        if (!key.startsWith("mode:")) return null
        return crew?.optJSONObject("recipe")?.optJSONArray("modeRecipes")
            ?.objects()?.firstOrNull { it.optString("id") == key.removePrefix("mode:") }
    }

    /** The custom modes this crew defines and also turns on, in the order
     *  they are defined. */
    fun customModes(crew: JSONObject?): List<JSONObject> {
        // A key turned on in recipe.modes with no matching recipe is left out, and the filter
        // keeps the order the recipes are defined in.
        val defined = crew?.optJSONObject("recipe")?.optJSONArray("modeRecipes")?.objects().orEmpty()
        return defined.filter { modes(crew).contains("mode:" + it.optString("id")) }
    }

    /** The human names of the crew's custom modes, keyed by their
     *  "mode:<id>" toggle key. */
    @Volatile
    var customNames: Map<String, String> = emptyMap()

    /** Learn the names of the custom modes defined by the given crews. */
    fun learn(crews: List<JSONObject>) {
        // The whole map is replaced rather than merged, and @Volatile makes the new map visible to
        // other threads; if two crews define the same id, toMap keeps the name from the later
        // crew.
        customNames = crews.flatMap { crew ->
            crew.optJSONObject("recipe")?.optJSONArray("modeRecipes")?.objects().orEmpty()
                .map { ("mode:" + it.optString("id")) to it.optString("name") }
        }.toMap()
    }

    private fun strings(a: JSONArray?): List<String> =
        a?.let { (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList()

    /** The capabilities of the provider a group member runs on, or null
     *  if the member or its provider is not found. */
    private fun capabilitiesFor(providers: List<JSONObject>, group: List<JSONObject>, member: String): JSONObject? {
        // optString gives "" rather than null for a missing "ai", so this returns null only when
        // no group member has the id.
        val aiId = group.firstOrNull { it.optString("id") == member }?.optString("ai") ?: return null
        return providers.firstOrNull { it.optString("id") == aiId }?.optJSONObject("capabilities")
    }

    /**
     * Why a mode cannot be turned on RIGHT NOW, or "" if it can.
     *
     * Custom modes are asked of their own recipe: its own teammates in
     * the group chat, and capability by member.
     */
    fun unavailable(crew: JSONObject?, key: String): String {
        // With no crew or an empty key there is nothing to refuse, so the mode counts as
        // available.
        if (crew == null || key.isEmpty()) return ""
        // A mode this crew did not turn on is off, not an error.
        if (key !in modes(crew)) return "Not turned on for this crew."
        // Custom modes skip the two-teammate rule below; their recipe's own participants decide
        // instead.
        if (key.startsWith("mode:")) return customUnavailable(crew, key)
        // Only "pins" may run with fewer than two group members.
        if (key != "pins" && group(crew).size < 2)
            return "Needs at least two AI teammates in the group chat."
        // lacking() names only members whose provider sets the capability to false, so a
        // capability that is absent counts as able. For example, if A lacks text and B lacks
        // cancel, the debate message names only A.
        return when (key) {
            "research" -> lacking(crew, "tools").takeIf { it.isNotEmpty() }
                ?.let { "Needs AIs that can look up sources; $it can't." } ?: ""
            // Debate asks both capabilities, but names one blocker:
            // the members lacking text first, else those lacking cancel.
            "debate" -> (lacking(crew, "text") + lacking(crew, "cancel")).takeIf { it.isNotEmpty() }
                ?.let { "Needs AIs that can be stopped part way; ${lacking(crew, "text").ifEmpty { lacking(crew, "cancel") }} can't." } ?: ""
            else -> ""
        }
    }

    /** Can't-do reasons for a custom mode: a participant missing from
     *  the group chat, or a step needing tools from a member whose
     *  provider has none. */
    private fun customUnavailable(crew: JSONObject, key: String): String {
        // The key is still turned on, but its recipe has gone from modeRecipes.
        val recipe = custom(crew, key) ?: return "This mode is no longer in the crew."
        val group = group(crew)
        // Returns on the first participant id that is not in the group, so only one reason is ever
        // given.
        strings(recipe.optJSONArray("participants")).forEach { id ->
            if (group.none { it.optString("id") == id })
                return "A teammate it needs is not in the group chat."
        }
        val providers = crew.optJSONArray("providers")?.objects().orEmpty()
        // Only steps whose "requires" lists "tools" are checked, and only members whose provider
        // says tools is false block the mode.
        val blocked = recipe.optJSONArray("steps")?.objects().orEmpty()
            .filter { "tools" in strings(it.optJSONArray("requires")) }
            .mapNotNull { step ->
                val member = step.optString("member")
                // A non-null result means the member was found in the group, so the first() lookup
                // that follows finds the same member; distinct() names a member only once, even
                // when several of its steps need tools.
                capabilitiesFor(providers, group, member)
                    ?.takeIf { it.has("tools") && !it.optBoolean("tools") }
                    ?.let { group.first { g -> g.optString("id") == member }.optString("name") }
            }
            .distinct()
        if (blocked.isNotEmpty())
            return "Needs AIs that can look up sources; ${names(blocked)} can't."
        return ""
    }

    /** The mode keys the crew's recipe turns on. */
    private fun modes(crew: JSONObject?): List<String> =
        crew?.optJSONObject("recipe")?.optJSONArray("modes")
            ?.let { a -> (0 until a.length()).map { a.getString(it) } }
            ?: emptyList()

    /**
     * The debate knobs on the crew: rounds clamped to 1..8 (else 2), a
     * lead that is in the group (else the first member), and the turn
     * cap (else derived from the rounds and the group size).
     */
    fun debate(crew: JSONObject?): Debate {
        val group = group(crew)
        val settings = crew?.optJSONObject("settings")?.optJSONObject("debate") ?: JSONObject()
        // An out-of-range or missing value falls back to 2: for example, 0 or 9 gives 2, and 5
        // stays 5.
        val rounds = settings.optInt("rounds", 2).takeIf { it in 1..8 } ?: 2
        // If the saved lead is no longer in the group, the first member takes over; with an empty
        // group the lead is "".
        val lead = settings.optString("lead").takeIf { id -> group.any { it.optString("id") == id } }
            ?: group.firstOrNull()?.optString("id").orEmpty()
        val maxTurns = settings.optInt("maxTurns", 0)
        // A cap of 0 or below is derived instead: 3 rounds with 3 members gives 3*3+1 = 10 turns.
        return Debate(rounds, if (maxTurns > 0) maxTurns else rounds * group.size + 1, lead)
    }

    /**
     * Debate is the resolved knobs after clamping and fallbacks; lead is a member id.
     */
    data class Debate(val rounds: Int, val maxTurns: Int, val lead: String)

    /** Names of the group members whose provider cannot give a thing. */
    private fun lacking(crew: JSONObject?, need: String): String {
        if (crew == null) return ""
        val providers = crew.optJSONArray("providers") ?: return ""
        val lacking = group(crew).filter { member ->
            val caps = capabilitiesOfProvider(providers, member.optString("ai"))
            // A provider that is not found, or one that does not mention the capability, leaves
            // the member out.
            caps != null && caps.has(need) && !caps.optBoolean(need)
        }
        return names(lacking.map { it.optString("name") })
    }

    private fun capabilitiesOfProvider(providers: JSONArray, id: String): JSONObject? =
        providers.objects().firstOrNull { it.optString("id") == id }?.optJSONObject("capabilities")

    private fun names(list: List<String>): String = when {
        // For example, [] gives "", ["A"] gives "A", and ["A","B","C"] gives "A, B and C".
        list.size < 2 -> list.firstOrNull().orEmpty()
        else -> list.dropLast(1).joinToString(", ") + " and " + list.last()
    }

    /**
     * One sentence about what the mode will do — who answers, in what
     * order, with what reading.
     */
    fun plan(crew: JSONObject?, key: String): String {
        val group = group(crew)
        // A null crew already yields an empty group, so both cases return "" here.
        if (crew == null || group.isEmpty()) return ""
        // An id that is not in the group is shown as the raw id.
        fun nameOf(id: String) = group.firstOrNull { it.optString("id") == id }?.optString("name") ?: id
        val team = names(group.map { it.optString("name") })
        custom(crew, key)?.let { recipe ->
            val steps = recipe.optJSONArray("steps")?.length() ?: 0
            // With 3 steps and maxRounds 2, the text reads "3 steps × 2 rounds, at most 6 turns";
            // with no maxRounds it is 1 and the rounds phrase is dropped.
            val rounds = recipe.optInt("maxRounds", 1)
            val turns = steps * rounds
            val who = names(strings(recipe.optJSONArray("participants")).map(::nameOf))
            return "$who · ${nameOf(recipe.optString("lead"))} leads · " +
                "$steps step${if (steps == 1) "" else "s"}" +
                (if (rounds > 1) " × $rounds rounds" else "") +
                ", at most $turns turn${if (turns != 1) "s" else ""} · read-only"
        }
        // Keys that are neither custom nor a built-in mode get the default sentence.
        return when (key) {
            "compare" -> "$team · each answers on their own; nobody changes files"
            "critique" -> "$team · the lead writes, the others review, then the lead revises"
            "research" -> "$team · each researches and checks the other's sources, read-only; the lead sums up"
            "debate" -> {
                val d = debate(crew)
                "$team · ${nameOf(d.lead)} leads and sums up · ${d.rounds} round${if (d.rounds != 1) "s" else ""}" +
                    ", at most ${d.maxTurns} turns"
            }
            else -> "$team · the lead takes turns; pick one in To: to ask only that teammate"
        }
    }

    /**
     * rounds and maxTurns are null when the record did not store them, which resumable() treats as
     * matching the current crew.
     */
    data class Stopped(val turns: Int, val rounds: Int?, val maxTurns: Int?, val mode: String = "debate")

    /**
     * The stopped conversation recorded on the crew for a session: a
     * debate, or a stopped custom mode the crew still defines. Null
     * means there is nothing to continue.
     */
    fun stopped(crew: JSONObject?, session: String): Stopped? {
        /**
         * Paused records are kept per session under crew.paused.
         */
        val mine = crew?.optJSONObject("paused")?.optJSONObject(session) ?: return null
        val mode = mine.optString("mode")
        /**
         * A paused debate is returned whatever its status, while a custom mode needs status
         * "stopped" and a recipe that is still defined.
         */
        val haltable = mode == "debate" || (mode.startsWith("mode:") &&
            mine.optString("status") == "stopped" && custom(crew, mode) != null)
        if (!haltable) return null
        return Stopped(
            turns = mine.optInt("turns"),
            rounds = mine.takeIf { it.has("rounds") }?.optInt("rounds"),
            maxTurns = mine.takeIf { it.has("maxTurns") }?.optInt("maxTurns"),
            mode = mode,
        )
    }

    /**
     * Whether Continue can pick the stopped conversation back up: a
     * stopped debate only when the knobs it was stopped under are still
     * the ones on the crew now.
     */
    fun resumable(crew: JSONObject?, session: String): Stopped? {
        val s = stopped(crew, session) ?: return null
        // A custom pause resumes from the record alone.
        if (s.mode != "debate") return s
        // For example, a debate paused with rounds 2 and maxTurns 7 under 3 members still resumes
        // if nothing changed, but once a fourth member joins, the derived cap becomes 9 and this
        // returns null, so stale() reports true.
        val now = debate(crew)
        return s.takeIf { (it.rounds ?: now.rounds) == now.rounds && (it.maxTurns ?: now.maxTurns) == now.maxTurns }
    }

    /** The debate knobs on the crew changed since it paused. */
    fun stale(crew: JSONObject?, session: String): Boolean =
        stopped(crew, session) != null && resumable(crew, session) == null

    /** The settings-patch body: the debate knobs PLUS their cap, derived
     *  from the group the panel sees, so the cap can never drift from the
     *  rounds it bounds. */
    @Throws(JSONException::class)
    fun debatePatch(crew: JSONObject?, rounds: Int, lead: String): JSONObject = JSONObject().put(
        "settings",
        JSONObject().put(
            "debate",
            JSONObject().put("rounds", rounds).put("maxTurns", rounds * group(crew).size + 1).put("lead", lead),
        ),
    )
}
