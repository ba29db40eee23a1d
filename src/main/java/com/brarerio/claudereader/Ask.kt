/*
 * Turns free text from Claude into a question, its numbered options and any trailing text. parse
 * finds number markers with MARK and keeps the longest run counting up from 1. It cuts the options
 * between markers and trims the last one at a sentence end with LAST_END. repeatsCard compares
 * option lists position by position with a word-overlap test. shortFirst splits a separate text
 * into a short lead question and the rest.
 */
package com.brarerio.claudereader

/** Splits a numbered list ("1. A 2. B 3. C") that Claude wrote inline, or squashed onto one line, into a lead-in, one option per entry and any text after the list. */
object Ask {
    /**
     * Group 1 is the start of the text or a whitespace char, and the option mark begins just after
     * it. Group 2 is the number.
     */
    private val MARK = Regex("""(^|\s)(\d{1,2})[.)]\s+""")
    // End of the last option: a sentence end followed by a word starting
    // upper case or an opening bracket. English tells only.
    private val LAST_END = Regex("""^.*?[.!?](?=\s+[A-Z(])""", RegexOption.DOT_MATCHES_ALL)
    /**
     * Strips a trailing comma or semicolon and a closing "or"/"and", so "red, or" becomes "red".
     */
    private val TRAIL = Regex("""(?:\s*[,;])?(?:\s+(?:or|and))?\s*$""", RegexOption.IGNORE_CASE)
    // A first sentence of 12 to 220 characters.
    private val HEAD = Regex("""^(.{12,220}?[.?!:])(\s|$)""", RegexOption.DOT_MATCHES_ALL)
    // A question that closes the text.
    private val END_Q = Regex("""([^.!?\n]{8,200}\?)\s*$""")
    // The last sentence of the text, ending in ".", "!" or ":".
    private val PREV = Regex("""[^.!?\n]*[^\s.!?][.!:]$""")

    /**
     * Drops any leading "1." or "1)" mark, splits on anything that is not a letter or digit, and
     * keeps words of three or more characters.
     */
    private fun words(s: String): Set<String> =
        s.lowercase().replace(Regex("^\\s*\\d{1,2}[.)]\\s*"), "")
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length >= 3 }.toSet()

    // Is this the same utterance, or plausibly a paraphrase? At least 60% of
    // the smaller word set must be shared; without words, compare the text.
    private fun alike(a: String, b: String): Boolean {
        val wa = words(a); val wb = words(b)
        if (wa.isEmpty() || wb.isEmpty()) return a.trim().equals(b.trim(), true)
        // With 5 and 4 words, 2.4 is needed, so at least 3 must be shared.
        return wa.intersect(wb).size >= minOf(wa.size, wb.size) * 0.6
    }

    /** Is this choice set a repeat of one already on the card? Positional
     *  so a squashed list ("1. A 2. B") matches its re-asked "1) A  2) B". */
    fun repeatsCard(choices: List<String>, cards: List<List<String>>): Boolean =
        choices.isNotEmpty() && cards.any { c ->
            c.size == choices.size && choices.indices.all { alike(choices[it], c[it]) }
        }

    data class Parsed(val question: String, val options: List<String>, val after: String)

    fun parse(text: String): Parsed {
        val t = text.trim()
        /**
         * A ")" mark after an unclosed "(" on the same line, as in "(see 2) here", is skipped.
         * Each Triple holds the number, the start of the digits and the end of the mark including
         * its spaces.
         */
        val marks = MARK.findAll(t)
            .filter { m -> !m.value.trim().endsWith(")") || !inBrackets(t, m.range.first + m.groupValues[1].length) }
            .map { Triple(it.groupValues[2].toInt(), it.range.first + it.groupValues[1].length, it.range.last + 1) }.toList()
        // longest run starting at 1: "20. base on" (a decimal, section
        // number or year) must not read as an option
        var list: List<Triple<Int, Int, Int>> = emptyList()
        for (i in marks.indices) if (marks[i].first == 1) {
            val run = mutableListOf(marks[i])
            // Marks that do not continue the count are skipped. The run is not cut at them.
            for (j in i + 1 until marks.size) if (marks[j].first == run.size + 1) run += marks[j]
            // Only a strictly longer run replaces the current one, so on a tie the earlier run
            // wins.
            if (run.size >= 2 && run.size > list.size) list = run
        }
        /**
         * With fewer than two options, the whole text is the question.
         */
        if (list.size < 2) return Parsed(t, emptyList(), "")
        val opts = ArrayList<String>()
        var after = ""
        for (i in list.indices) {
            var o = t.substring(list[i].third, if (i + 1 < list.size) list[i + 1].second else t.length).trim()
            if (i == list.size - 1) {
                val end = LAST_END.find(o)
                // "C. Let me know" becomes option "C." with after "Let me know". Without such a
                // break, the whole tail stays in the option.
                if (end != null && end.value.length < o.length) { after = o.substring(end.value.length).trim(); o = end.value }
            }
            opts.add(o.replace(TRAIL, "").trim())
        }
        /**
         * The question is everything before the first kept mark.
         */
        return Parsed(t.substring(0, list[0].second).trim(), opts, after)
    }

    private fun inBrackets(t: String, at: Int): Boolean {
        // Only the current line up to the mark is checked, so a bracket on an earlier line does
        // not count.
        val line = t.substring(t.lastIndexOf('\n', at - 1) + 1, at)
        return line.lastIndexOf('(') > line.lastIndexOf(')')
    }

    /** Splits text into a short leading question and the rest, so nothing
     *  is lost. */
    fun shortFirst(text: String): Pair<String, String> {
        val t = text.trim()
        val nl = t.indexOf('\n')
        // a complete header sentence like "Which path?"
        var q = HEAD.find(t)?.groupValues?.get(1) ?: t
        // If no header sentence is found, q is the whole text and rest is empty.
        var rest = if (HEAD.find(t) != null) t.substring(q.length).trim() else ""
        // a line break inside the header sentence: take the first line instead
        if (nl in 1..<q.length) { q = t.substring(0, nl).trim(); rest = t.substring(nl + 1).trim() }
        // the header isn't a question: take the question that ends the text
        val eq = END_Q.find(rest)
        // rest is a suffix of t, so the same question also ends t, and everything before it
        // becomes rest.
        if (eq != null && !q.endsWith("?")) { q = eq.groupValues[1].trim(); rest = t.substring(0, t.length - eq.value.length).trim() }
        // a short question takes the sentence before it along
        if (q.endsWith("?") && q.length < 50 && rest.isNotEmpty()) {
            val prev = PREV.find(rest)?.value?.trim()
            if (prev != null && prev.length in 11..200) {
                q = "$prev $q"
                rest = rest.substring(0, rest.length - PREV.find(rest)!!.value.length).trim()
            }
        }
        return q to rest
    }
}
