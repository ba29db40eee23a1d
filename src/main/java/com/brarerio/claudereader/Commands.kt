/*
 * Turns spoken transcripts into Cmd values and finds wake phrases that name a target. parse
 * normalizes the text, tries the exact-phrase sets in a fixed order, then the switch leads, then
 * the reply leads, and otherwise treats the whole text as a reply. wake builds a pool of
 * phrase-to-target pairs, either from the built-in names or from names the caller passes, and
 * keeps only those that match at the start of the text on a word boundary. findSession picks a
 * session whose title overlaps the spoken words. The phrase lists are built once when the object
 * is created and are never changed afterwards.
 */
package com.brarerio.claudereader

object Commands {
    private val pause = setOf(
        "pause", "stop", "stop talking", "hold on", "wait", "be quiet", "quiet",
    )
    private val resume = setOf(
        "resume", "continue", "", "carry on", "play", "keep going", "unpause",
    )
    private val skip = setOf("skip", "next", "skip it", "skip this", "next message")
    private val mute = setOf("mute", "mute it", "silence")
    private val unmute = setOf("unmute", "sound on", "unmute it")
    private val faster = setOf("faster", "speed up", "read faster", "talk faster")
    private val slower = setOf("slower", "slow down", "read slower", "talk slower")
    private val again = setOf(
        "again", "repeat", "repeat that", "say that again", "read that again",
        "read it again", "read the last message", "read the last message again",
        "what did you say", "what was that",
    )
    private val sessions = setOf(
        "sessions", "what sessions are available", "what sessions are there",
        "which sessions", "which sessions are available", "list sessions",
        "list the sessions", "what sessions", "available sessions",
    )
    private val switchLead = listOf(
        "switch to ", "change to ", "", "listen to ", "open ", "switch session to ",
    )
    private val replyLead = listOf(
        "reply ", "send ", "tell claude ", "message ", "say ",
    )

    // Spoken names (including mishearings) → canonical target:
    private val names: List<Pair<String, List<String>>> = listOf(
        "claude" to listOf("claude", "cloud", "clod", "claud"),
        "" to listOf("", "", "", "", "", "", ""),
        "" to listOf("crew", "everyone", "both", "guys", "team"),
    )
    /**
     * Maps every spoken variant to its target id, sorted longest first so that in wake the first
     * matching entry is the longest phrase.
     */
    private val heyWakes: List<Pair<String, String>> = names
        .flatMap { (id, ns) -> ns.map { "" + it to id } }
        .sortedByDescending { it.first.length }

    /**
     * Hold mode also accepts the bare spoken names of entries whose target id is non-empty, so the
     * combined list is sorted longest first again.
     */
    private val holdWakes: List<Pair<String, String>> =
        (heyWakes + names.filter { it.first.isNotEmpty() }
            .flatMap { (id, ns) -> ns.map { it to id } })
            .sortedByDescending { it.first.length }

    data class Wake(val who: String, val rest: String)

    private fun norm(s: String) =
        s.lowercase().replace(Regex(""), " ").replace(Regex(" +"), " ").trim()

    fun parse(text: String): Cmd {
        val raw = text.trim()
        val pre = norm(raw)
        /**
         * Exact-match sets are checked in this order, so a phrase found in more than one set
         * yields the earlier command.
         */
        if (pre.isEmpty()) return Cmd.Nothing
        if (pre in pause) return Cmd.Pause
        if (pre in resume) return Cmd.Resume
        if (pre in skip) return Cmd.Skip
        if (pre in mute) return Cmd.Mute
        if (pre in unmute) return Cmd.Unmute
        if (pre in faster) return Cmd.Faster
        if (pre in slower) return Cmd.Slower
        if (pre in again) return Cmd.Again
        if (pre in sessions) return Cmd.Sessions
        /**
         * Returns on the first lead that matches, so reply leads are never tried for that text;
         * "switch to the api session" becomes Switch("api"), while "all", "all sessions" and
         * "everything" become the all-sessions target.
         */
        for (lead in switchLead) if (pre.startsWith(lead)) {
            val n = pre.removePrefix(lead).removePrefix("the ")
                .removeSuffix(" session").trim()
            return Cmd.Switch(if (n == "all sessions" || n == "all" || n == "everything") "" else n)
        }
        for (lead in replyLead) {
            // The length check requires text after the lead, so a lead alone never produces an
            // empty reply.
            if (pre.startsWith(lead) && pre.length > lead.length) {
                // cut the first word from the raw text so the body keeps its casing
                val cut = raw.indexOf(' ').let { if (it < 0) raw.length else it + 1 }
                var body = raw.substring(cut)
                // This lead has two words, so one more word is dropped: "Tell Claude Fix it" gives
                // "Fix it", and with no further space the body becomes empty.
                if (lead == "tell claude ") body = body.substringAfter(' ', "")
                return Cmd.Reply(body.trimStart(*charArrayOf()).trim())
            }
        }
        return Cmd.Reply(raw) // anything else is dictation to reply with
    }

    /** Detects a wake phrase naming a target at the start of a transcript. */
    fun wake(text: String, hold: Boolean = false, memberNames: List<Pair<String, List<String>>>? = null): Wake? {
        // Matching uses the lowercased text, but the remainder returned below is cut from the
        // original text, so it keeps its casing.
        val t = text.trim().lowercase()
        val pool = if (memberNames != null) {
            val heys = memberNames.flatMap { (id, ns) -> ns.map { "" + it.lowercase() to id } }
            val alts = if (hold) memberNames.filter { it.first.isNotEmpty() }
                .flatMap { (id, ns) -> ns.map { it.lowercase() to id } } else emptyList()
            (heys + alts).sortedByDescending { it.first.length }
        } else if (hold) holdWakes else heyWakes
        // The phrase must end the text or be followed by a non-letter, non-digit character, so
        // "claudette" does not match "claude".
        val hits = pool.filter { (p, _) ->
            t.startsWith(p) && (t.length == p.length || !t[p.length].isLetterOrDigit())
        }
        // Hits that point to more than one target id give an "ambiguous" wake with no remainder
        // instead of choosing one.
        if (hits.map { it.second }.distinct().size > 1) return Wake("ambiguous", "")
        // Because the pool is sorted longest first, the first hit is the longest matching phrase.
        for ((p, id) in hits) {
            if (t.startsWith(p) && (t.length <= p.length || !t[p.length].isLetterOrDigit())) {
                return Wake(id, text.trim().substring(p.length).trimStart(*charArrayOf()))
            }
        }
        return null
    }

    /**
     * Best fuzzy-match of a spoken name against available sessions.
     * Returns the best SessionInfo if the overlap ratio ≥ 0.5, else null.
     */
    fun findSession(said: String, list: List<SessionInfo>): SessionInfo? {
        val tokens = norm(said).split(*charArrayOf()).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null
        var best: SessionInfo? = null
        var bestScore = 0.0
        for (s in list) {
            val title = norm(s.title)
            // An exact or prefix title match returns at once, before any later sessions are
            // scored.
            if (title == norm(said) || title.startsWith(norm(said))) return s
            val sw = title.split(*charArrayOf()).toSet()
            // A token counts if it equals a title word or, when longer than 3 characters, is a
            // prefix of one; for example, "front" matches "frontend".
            val hits = tokens.count { tok ->
                sw.any { w -> w == tok || (tok.length > 3 && w.startsWith(tok)) }
            }
            val score = hits.toDouble() / tokens.size
            // The strict comparison keeps the earlier session when scores tie; for example,
            // matching 1 of 2 tokens gives 0.5, which still passes the threshold below.
            if (score > bestScore) { bestScore = score; best = s }
        }
        return if (bestScore >= 0.5) best else null
    }
}
