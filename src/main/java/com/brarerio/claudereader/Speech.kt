/*
 * Stateless text helpers: picking which agent voices a message, cutting text into speakable
 * chunks, and wording a length of time.
 */
package com.brarerio.claudereader

import org.json.JSONObject

/** Which agent an inbound message came from -- the side that should voice it. A "mode-end" message names its member
 *  in the route; otherwise the thread kind decides. */
fun voiceSender(m: Message?): String {
    if (m != null && m.kind == "mode-end" && m.route.isNotEmpty()) {
        // Unparseable route JSON yields an empty member, which falls through to the thread-kind
        // rule below.
        val member = try { JSONObject(m.route).optString("member") } catch (e: Exception) { "" }
        // "sol" is voiced as "gpt"; any other member name also falls through.
        if (member == "gpt" || member == "sol") return "gpt"
        if (member == "claude") return "claude"
    }
    return if (fromSol(m)) "gpt" else "claude"
}

/** Split text into speech segments of at most [maxLen], preferring line, then sentence, then word breaks. */
fun splitForSpeech(text: String, maxLen: Int): List<String> {
    if (text.isBlank()) return emptyList()
    if (text.length <= maxLen) return listOf(text)
    val parts = mutableListOf<String>()
    var rest = text
    while (rest.length > maxLen) {
        // Example with maxLen 10 and "Hello there. Bye now": no newline and no sentence end in the
        // first 10 characters, so the space at 5 cuts "Hello"; next " there. By" cuts after ". "
        // at 7, giving "there."; the remaining " Bye now" fits and becomes "Bye now".
        var cut = rest.substring(0, maxLen).lastIndexOf('\n')
        // Each break only counts if it lies in the back half of the window. The +1 keeps the
        // punctuation in this chunk, and when no sentence end is found, -1 becomes 0.
        if (cut < maxLen / 2) cut = maxOf(rest.substring(0, maxLen).lastIndexOf(". "),
            rest.substring(0, maxLen).lastIndexOf("? "), rest.substring(0, maxLen).lastIndexOf("! ")) + 1
        if (cut < maxLen / 2) cut = rest.substring(0, maxLen).lastIndexOf(' ')
        // No usable break, including a space at index 0, means a hard cut at maxLen, so every pass
        // shrinks rest.
        if (cut <= 0) cut = maxLen
        parts.add(rest.substring(0, cut).trim())
        rest = rest.substring(cut)
    }
    if (rest.isNotBlank()) parts.add(rest.trim())
    return parts
}

/** Prose duration ("minute", "5 minutes", "hour", "2 hours"). */
fun humanDuration(seconds: Long): String {
    // Integer division floors, so 119 seconds is 1 minute, and negative input lands on "minute".
    val minutes = seconds / 60
    return when {
        minutes < 1 -> "minute"
        minutes < 60 -> if (minutes == 1L) "minute" else "$minutes minutes"
        // Anything from 60 to 119 minutes reads as "hour"; 120 minutes gives "2 hours", and 150
        // also gives "2 hours".
        minutes < 120 -> "hour"
        else -> "${minutes / 60} hours"
    }
}
