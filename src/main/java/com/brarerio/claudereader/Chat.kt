/*
 * Classifies chat messages by author, kind and privacy, reads and strips the header lines that a
 * message's text may begin with, and builds the labels and status lines the chat screen shows or
 * reads aloud. The header helpers build on one another: toLineOf and kindLineOf each remove one
 * header line, and withoutTo chains them for reply quotes. messageStatuses and foldThumbs each
 * walk a whole ordered message list in one pass. Beyond the regexes and constants here, the only
 * other state they read is Pal, Prefs, CrewConfig and ModeControls.
 */
package com.brarerio.claudereader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.json.JSONObject

/** The line after which a Collab note carries the messages pulled from the chat. */
internal const val FROM_CHAT = "[From the chat]"

/** Epoch seconds before which a notice may lack kind="notice" (see [isNotice]). */
const val NOTICE_MARKED = 1_795_420_800L

/** Epoch seconds from which my own messages carry their private recipient in a To-line. */
const val PRIVATE_SINCE = 1_796_610_615L

const val THUMB_UP = "👍"

const val WORK_DONE = "Work done. The switch is back on Chat."

// GPT's group messages: the name colour.
internal val SOL_GREEN get() = Pal.solName

// Claude's group-messages tint.
internal val CLAUDE_BG get() = Pal.claudeBg

internal val HIGHLIGHT get() = Pal.highlight

/**
 * isSol and bareTitle must use the same "Sol · " prefix; if one changes without the other, a
 * stripped title could still be classed as the assistant's.
 */
internal fun isSol(title: String) = title.startsWith("Sol · ")

internal fun bareTitle(title: String) = title.removePrefix("Sol · ")

/** An in-app status line, authored by the APP. Marked by `kind`; older rows without a kind count as
 *  notices when they carry the default local title, no author, and were written before [NOTICE_MARKED]. */
internal fun isNotice(item: ChatItem) = item.kind == "notice" ||
    (item.kind.isEmpty() && item.from.isEmpty() && item.title == "PocketCrew" && item.created < NOTICE_MARKED)

/**
 * This is a plain val, unlike the getters above, so it reads Pal.group once, when this file's
 * top-level values are first initialized.
 */
internal val GROUP_PURPLE = Pal.group

/** Whether [m] was written by GPT: its kind or author says so, else its title does. */
fun fromSol(m: Message?): Boolean = m != null && when {
    // The "sol" test runs first, so a message with kind "group-claude" but from "sol" still counts
    // as "sol"; the title decides only when neither field gives an answer.
    m.kind == "group-sol" || m.from == "sol" -> true
    m.kind == "group-claude" || m.from == "claude" -> false
    else -> isSol(m.title)
}

fun isQuick(md: String) = md.startsWith("[[quick]]")

/** [md] without a leading `[[quick]]` or `[[thinking]]` marker. */
fun withoutQuick(md: String): String = when {
    // Only one marker is removed: "[[quick]] [[thinking]] x" becomes "[[thinking]] x".
    isQuick(md) -> md.removePrefix("[[quick]]").trimStart()
    md.startsWith("[[thinking]]") -> md.removePrefix("[[thinking]]").trimStart()
    else -> md
}

/** The "Name: " label a group message is spoken with, or "" when labels are off or the kind has none. */
fun speaker(kind: String, on: Boolean, prefs: Prefs? = null, session: String = ""): String {
    if (!on) return ""
    val who = when (kind) {
        "group-claude" -> "claude"
        "group-sol" -> "gpt"
        else -> return ""
    }
    // The "group-sol" kind maps to the id "gpt", not "sol", so CrewConfig.name is asked for "gpt"
    // and "claude" only.
    return (if (prefs == null) (if (who == "gpt") "GPT" else "Claude") else CrewConfig.name(prefs, who, session)) + ": "
}

/** Opens [url] in the default browser when there is one, else in whatever app takes it. */
fun openInBrowser(ctx: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not just an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Resolve an ordinary web link to learn which app is the default browser.
    val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    // MATCH_DEFAULT_ONLY resolves to the default handler; when no default is set, the result is
    // the system chooser, whose package is checked for below.
    val browser = ctx.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
    // "android" is the chooser, not a browser.
    if (browser != null && browser != "android") intent.setPackage(browser)
    try {
        ctx.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // If the pinned browser cannot take this URL, the intent is retried with any app; a second
        // ActivityNotFoundException reaches the caller.
        intent.setPackage(null)
        ctx.startActivity(intent)
    }
}

/** The chat's name as it is read aloud. */
fun spokenFrom(prefs: Prefs, session: String, title: String): String {
    // A user rename wins; otherwise the ordered chat name is used, falling back to the given
    // title, and the "Sol · " prefix is stripped.
    val name = if (prefs.renamed(session)) prefs.nameOf(session, title)
        else bareTitle(prefs.orderChatName(session) ?: title)
    val spoken = spokenName(name)
    // When the name falls back to the raw session id, it is read as "New chat" rather than
    // spelling the id out.
    return if (spoken.isEmpty() || spoken == session) "New chat" else spoken
}

/** [s] with its arrows and dots turned into words and punctuation that read aloud well. */
fun spokenName(s: String): String {
    val plain = s.removePrefix("Claude ↔ Sol · ")
        .replace("→", " to ")
        .replace("←", " from ")
        .replace("↔", " to ")
        .replace("·", ",")
    // Example: "Notes · A→B" becomes "Notes , A to B", and the last steps give "Notes, A to B".
    return Regex("\\s+").replace(plain, " ").replace(" ,", ",").trim()
}

// The Collab modes, in the order they're offered: key, label, then what it does.
val COLLAB_MODES = listOf(
    Triple("", "General", "Chat with Claude and GPT as usual"),
    Triple("critique", "Critique", "One reviews it, the other answers or fixes it; you settle what's left"),
    Triple("compare", "Compare", "Both answer on their own; you pick the one you like"),
    Triple("research", "Research & fact check", "Both research with links, then check each other's facts"),
    Triple("debate", "Debate", "Take turns arguing it out for a set number of rounds; the lead sums up"),
)

// A header line a message may begin with: a source mark, a To-line, a Collab mode line, or a Collab
// kind line, whose kind is group 1.
private val HEAD_LINE = Regex("""^[ \t]*\[(?:Sent from the phone \(PocketCrew app\)|Typed in the PocketCrew window on the PC|To: [a-z][a-z0-9-]{0,63}|Collab mode: [^\]\r\n]{1,80}|Collab: (chat|work)(?: brainstorm)?)][ \t]*(?:\r?\n|$)""", RegexOption.IGNORE_CASE)

/** [text] minus its leading To-line and kind line — so a reply quote shows the message, not its route. */
internal fun withoutTo(text: String): String {
    // toLineOf removes the To-line only where it directly follows the source lines; kindLineOf
    // then removes the kind line from anywhere among the remaining header lines.
    return withoutKind(toLineOf(text)?.second ?: text)
}

/** The assistant a message was addressed to and the message without that To-line, or null when the
 *  first line after any source lines is no To-line. The source lines are kept. */
internal fun toLineOf(text: String): Pair<String, String>? {
    // The source lines a message may start with.
    val marks = Regex("^(?:[ \\t]*\\[(?:Sent from the phone \\(PocketCrew app\\)|Typed in the PocketCrew window on the PC)][ \\t]*\\r?\\n)*")
        .find(text)?.value ?: ""
    // The To-line is matched on the text after the source marks, and it may be the last line with
    // no line break.
    val m = Regex("^[ \\t]*\\[To: ([a-z][a-z0-9-]{0,63})][ \\t]*(?:\\r?\\n|$)")
        .find(text.substring(marks.length)) ?: return null
    // m.range.last + 1 is the length of the matched line. Example: "[Sent from the phone
    // (PocketCrew app)]\n[To: sol]\nHi" gives "sol" paired with the source line followed by "Hi".
    return m.groupValues[1] to marks + text.substring(marks.length + m.range.last + 1)
}

/** The assistant a message stayed private to, or "" when everyone saw it. My own messages say so in
 *  their To-line; the others carry it in their route. "sol" is shown as gpt. */
internal fun privateOf(item: ChatItem): String {
    val p = if (item.mine) {
        // My messages written before PRIVATE_SINCE always count as seen by everyone, even when
        // they carry a To-line.
        if (item.created >= PRIVATE_SINCE) toLineOf(item.text)?.first ?: "" else ""
    } else {
        try {
            // optString gives "" when there is no "private" key; an empty or malformed route
            // throws and also yields "".
            JSONObject(item.route).optString("private")
        } catch (e: Exception) {
            ""
        }
    }
    return if (p == "sol") "gpt" else p
}

/** The Collab kind a message's header lines name ("" when none) and the text without that line.
 *  Other header lines before it are kept. */
internal fun kindLineOf(text: String): Pair<String, String> {
    var head = 0
    while (true) {
        // Each pass matches a header line at the start of what remains, and the first line that is
        // not a header ends the search with no kind.
        val h = HEAD_LINE.find(text.substring(head)) ?: return "" to text
        if (h.groupValues[1].isNotEmpty()) {
            // Example: "[To: sol]\n[Collab: work brainstorm]\nGo" skips the 10-character To-line,
            // finds "work", reports "brainstorm" and returns "[To: sol]\nGo".
            val kind = if (h.value.contains("brainstorm", true)) "brainstorm" else h.groupValues[1].lowercase()
            return kind to (text.substring(0, head) + text.substring(head + h.value.length))
        }
        head += h.value.length
    }
}
internal fun withoutKind(text: String): String = kindLineOf(text).second

/** The Collab MODE a message's first line names, or null. */
internal fun collabModeOf(text: String): String? {
    // The name is a `mode:` custom id or a single word.
    val m = Regex("""^\[Collab mode: (\w+|mode:[a-z][a-z0-9-]{0,63})]""").find(text.trim())
    // The text is trimmed first, so leading blank lines do not hide the mode line; the raw key is
    // returned, such as "critique" or "mode:x".
    return m?.groupValues?.get(1)
}

/**
 * "general" and "answer" are not keys in COLLAB_MODES, whose General key is "", so they are named
 * here; unknown keys are shown as they are.
 */
fun collabModeName(key: String): String = when (key) {
    "pins" -> "Summary of my pins"
    "answer", "general" -> "General"
    else -> if (key.startsWith("mode:")) ModeControls.customNames[key] ?: "Custom mode"
        else COLLAB_MODES.firstOrNull { it.first == key }?.second ?: key
}

/** A Collab mode message as shown: the mode's name in bold, the note as its own paragraph, and a count
 *  of the messages or pins pulled from the chat. A message with no mode line is returned as it is. */
internal fun collabModeShown(text: String): String {
    val mode = collabModeOf(text) ?: return text
    val name = collabModeName(mode)
    val body = text.trim()
    // The note ends where the pulled chat begins; each pulled item starts with a "--- " line.
    val note = body.substringAfter("\n", "")
    val spoke = note.substringBefore(FROM_CHAT).trim()
    // Splitting on lines that start with "--- " leaves the text before the first item as an extra
    // part, so size - 1 is the item count: "\n--- a\n--- b" gives 2.
    val pulled = if (note.contains(FROM_CHAT)) note.substringAfter(FROM_CHAT).split(Regex("(?m)^--- ")).size - 1 else 0
    // Only the key "general" shows no bold heading.
    val head = if (mode == "general") "" else "**$name**"
    val tail = spoke.ifEmpty { "" }.let { if (head.isNotEmpty() && it.isNotEmpty()) "\n\n$it" else it }
    // Pins are named when " · pinned " appears in the note, and the noun is plural unless exactly
    // one item was pulled, as in "_2 messages from the chat_".
    val count = if (pulled > 0) "${if (" · pinned " in note) "pin" else "message"}${if (pulled == 1) "" else "s"}" else ""
    val pin = if (count.isEmpty()) "" else "\n\n_$pulled $count from the chat_"
    return "$head$tail$pin".trim()
}

/** Whether [answer] is the suggestion to switch to Work mode, ignoring any trailing note. */
internal fun turnsOnWork(answer: String): Boolean {
    // Example: "Run it on Work\n\nNote: costs more" gives true.
    val lead = answer.substringBefore("\n\nNote:").trim()
    return lead == "Turn on Work mode" || lead == "Run it on Work"
}

/** The status line under each of my messages, by key: sending, sent, reached the PC, waiting, or who
 *  answered and who had nothing to add. [expected] are the assistants a message without a To-line asks. */
fun messageStatuses(
    list: List<StatusIn>,
    busy: Boolean,
    working: String,
    expected: List<String>,
    nameOf: (String) -> String,
): Map<String, String> {
    val statuses = HashMap<String, String>()
    // "A", "A and B", "A, B and C"
    val names = { ids: List<String> ->
        if (ids.size < 2) ids.joinToString("") { nameOf(it) }
        else ids.dropLast(1).joinToString(", ") { nameOf(it) } + " and " + nameOf(ids.last())
    }
    // This is the index of the last finished reply; it is -1 when there is none, which makes every
    // one of my messages unanswered.
    val lastAnswer = list.indexOfLast { !it.mine && !it.progress }
    // This counts unanswered messages in order, so only the first one shows the working text while
    // busy.
    var waiting = 0
    for ((i, msg) in list.withIndex()) {
        if (!msg.mine) continue
        // A message typed at the PC counts as delivered.
        val delivered = msg.delivered || msg.pc
        val asked = if (msg.to.isNotEmpty()) listOf(msg.to) else expected
        statuses[msg.key] = when {
            msg.sending -> "sending…"
            // Not answered yet
            i > lastAnswer -> {
                waiting++
                when {
                    !delivered -> "sent"
                    busy -> if (waiting == 1) working else "waiting behind another turn"
                    // Past lastAnswer, any later item not mine is a progress row, so this applies
                    // when progress rows have come in but no turn is busy.
                    list.drop(i + 1).any { !it.mine } ->
                        if (asked.size >= 2 && msg.to.isEmpty()) names(asked) + " had nothing to add" else "answered"
                    msg.pc -> "typed at the PC"
                    else -> "reached the PC"
                }
            }
            else -> {
                val later = list.drop(i + 1)
                // Who answered it before my next message
                val spoke = ArrayList<String>()
                for (next in later) {
                    if (!next.mine) {
                        // Each author is listed once, and progress rows are ignored.
                        if (!next.progress && next.author !in spoke) spoke.add(next.author)
                        continue
                    }
                    // My next message ends the scan only once someone has replied, so replies
                    // after an unanswered follow-up still count for this one.
                    if (spoke.isNotEmpty()) break
                }
                // This is true when no later message of mine exists, apart from ones still
                // sending.
                val newest = later.none { it.mine && !it.sending }
                val silent = if (asked.size >= 2 && msg.to.isEmpty()) asked.filter { it !in spoke } else emptyList()
                when {
                    // Example: with two assistants asked and only "sol" replying while busy, this
                    // gives the name of "sol" followed by " answered · " and the working text.
                    newest && busy -> (if (spoke.isEmpty()) "" else if (asked.size >= 2) names(spoke) + " answered · " else "answered · ") + working
                    spoke.isEmpty() && silent.isNotEmpty() -> names(silent) + " had nothing to add"
                    silent.isNotEmpty() -> "answered · " + names(silent) + " had nothing to add"
                    else -> "answered"
                }
            }
        }
    }
    return statuses
}

/** Who wrote a message: "me", "app" for notices, "sol" or "claude". */
internal fun authorOf(item: ChatItem): String = when {
    item.mine -> "me"
    isNotice(item) -> "app"
    // A non-empty from decides; the title is consulted only when from is empty, and kind
    // "group-sol" also marks "sol".
    item.from == "sol" || (item.from.isEmpty() && isSol(item.title)) || item.kind == "group-sol" -> "sol"
    else -> "claude"
}

/** The key of the message my thumbs-up row points at (`[[thumb m1]]` or `[[thumb! r1]]`), or null. */
internal fun thumbTarget(item: ChatItem): String? {
    if (!item.mine) return null
    // Example: "[[thumb! r12]]" gives "r12"; the text is trimmed first.
    return Regex("^\\[\\[thumb!? ([mr]\\d+)]]").find(item.text.trim())?.groupValues?.get(1)
}

/** An assistant's message that is only a thumbs-up, with no images or files. */
internal fun isAiThumb(item: ChatItem): Boolean =
    !item.mine && item.images == 0 && item.files.isEmpty() && isThumbText(item.text)

/** Whether [t] is a thumbs-up alone, ignoring spaces, dots, exclamation marks, the emoji variation
 *  selector and skin-tone modifiers. */
internal fun isThumbText(t: String) =
    Regex("[\\s.!\\uFE0F]|[\\x{1F3FB}-\\x{1F3FF}]").replace(t, "") == "👍"

/** The messages without their thumbs-up rows, and who gave each message a thumbs-up, by key. An
 *  assistant's thumb goes to the latest message written by someone else. */
internal fun foldThumbs(all: List<ChatItem>): Pair<List<ChatItem>, Map<String, List<String>>> {
    val rows = ArrayList<ChatItem>()
    val praise = HashMap<String, MutableList<String>>()
    for (item in all) {
        val target = thumbTarget(item)
        if (target != null) {
            // Each of my thumbs rows adds a separate "me", so repeats are kept.
            praise.getOrPut(target) { ArrayList() }.add("me")
            continue
        }
        if (isAiThumb(item)) {
            val who = authorOf(item)
            // Thumbs rows are never added to rows, so they cannot host a thumb; when no earlier
            // row is by someone else, the thumb is dropped.
            val host = rows.lastOrNull { authorOf(it) != who }
            if (host != null) praise.getOrPut(host.key) { ArrayList() }.add(who)
            continue
        }
        rows.add(item)
    }
    return rows to praise
}
