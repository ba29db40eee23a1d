/*
 * Describes one chat session: title, message count, time span, ids, busy and unread state, and
 * model settings. modelWords is the one piece of logic, turning the model and effort strings into
 * a short label.
 */
package com.brarerio.claudereader

data class SessionInfo(
    val session: String,
    val title: String,
    val count: Int,
    val first: Long,
    val last: Long,
    val lastId: Long = 0,
    val askId: Long = 0,
    val busy: Boolean = false,
    val unread: Int = 0,
    val shownId: Long = lastId,
    val compacting: Boolean = false,
    /* The chat's model + reasoning level as raw ids ("claude-opus-4-7" / "high");
     * empty when not known. */
    val model: String = "",
    val effort: String = "",
    /* The chat's mode as a raw token; "" when none is set. */
    val modeStatus: String = "",
) {
    /* "claude-opus-4-7" + "xhigh" → "Opus 4.7 · xhigh"; "gpt-5.1" → "GPT-5.1". Empty
     * parts are left out. */
    fun modelWords(): String {
        // Only the family and the first two numbers are read, so "claude-opus-4-7-x" still gives
        // "Opus 4.7".
        val m = Regex("""^claude-([a-z]+)-(\d+)-(\d+)""").find(model)
        val fromId = m?.let {
            it.groupValues[1].replaceFirstChar { c -> c.uppercase() } +
                " ${it.groupValues[2]}.${it.groupValues[3]}"
        } ?: Regex("""^gpt-([\d.]+)""").find(model)?.let { "GPT-" + it.groupValues[1] } ?: ""
        // When both parts are empty, the result is "".
        return listOf(fromId, effort).filter { it.isNotEmpty() }.joinToString(" · ")
    }
}
