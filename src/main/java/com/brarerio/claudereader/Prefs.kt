/*
 * Decides which mode view a message belongs in, from its session name, kind and title, and makes
 * new local-AI session names. Local-AI sessions are tested first in both inView and modeFor, so
 * they never land in a fixed mode.
 */
package com.brarerio.claudereader

import java.util.UUID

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
    val group = kind.startsWith("group-") || session.startsWith("group-")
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
