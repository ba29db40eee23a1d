/*
 * Maps verdict pin names to display colours and words, and splits message text into sentences.
 * Unknown pin names, including empty ones, fall back to green in both mappers.
 */
package com.brarerio.claudereader

// The verdict pin colours, and the plain-language words shown instead of the colour names.
const val PIN_GREEN = "green"
const val PIN_RED = "red"
const val PIN_YELLOW = "yellow"
val PIN_COLORS = listOf(PIN_GREEN, PIN_YELLOW, PIN_RED)

fun pinColor(c: String): Int = when (c) {
    PIN_RED -> Pal.pinRed
    PIN_YELLOW -> Pal.pinYellow
    else -> Pal.pinGreen
}

fun pinWords(c: String): String = when (c) {
    PIN_RED -> "Against"
    PIN_YELLOW -> "Not sure yet"
    else -> "For it"
}

/** Splits a text into its sentences, one list entry each. */
fun sentencesOf(text: String): List<String> {
    val out = mutableListOf<String>()
    // A bare list marker ("1." / "a."). It is not a sentence of its own, so it is
    // carried over and joined to the words that follow it.
    val bareMarker = Regex("^(\\d+|[A-Za-z])[.)]$")
    // Abbreviations whose period is not a sentence end; a piece ending in one is
    // joined to the next piece.
    val abbrev = Regex("""(?i)\b(e\.g|i\.e|vs|mr|mrs|dr|st)\.$""")

    // Text held back to prefix the next piece: a bare list marker, or a piece ending in an
    // abbreviation.
    var carry = ""
    for (raw in text.lines()) {
        val line = raw.trim()
            .replace("**", "")       // bold emphasis
            .removePrefix(">")       // quote marker
            .trim()
            .removePrefix("- ")
            .removePrefix("* ")
            .removePrefix("• ")
            .trim()
        if (line.isEmpty()) continue
        // Split where a sentence ends: punctuation, then a space, then a word that
        // starts the next one. Requiring the following capital or digit keeps
        // "end. see below" together.
        val parts = line.split(Regex("(?<=[.!?])\\s+(?=[\"'(\\[]?[A-Z0-9])"))
        for (part in parts) {
            val whole = (carry + part).trim()
            if (bareMarker.matches(whole) || abbrev.containsMatchIn(whole)) {
                carry = "$whole "
                continue
            }
            // Single-character leftovers such as a lone "." are dropped.
            if (whole.length > 1) out += whole
            carry = ""
        }
        // An abbreviation carry is flushed at the end of its line, but a bare marker such as "1."
        // on a line of its own is kept so it joins the next line's text.
        if (carry.isNotBlank() && !bareMarker.matches(carry.trim())) {
            out += carry.trim()
            carry = ""
        }
    }
    // A marker left over at the very end of the text becomes its own entry.
    if (carry.isNotBlank()) out += carry.trim()
    return out
}
