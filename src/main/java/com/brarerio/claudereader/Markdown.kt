package com.brarerio.claudereader

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.QuoteSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan

/**
 * A small markdown renderer for assistant messages:
 *
 *  * Plain prose: adjacent lines are joined into one paragraph and inline markers are stripped
 *    (the bold/italic/monospace style is kept via spans).
 *  * Headings, list items and blockquotes keep their own lines; list items are indented by
 *    nesting depth.
 *  * Tables are either kept as a [TableSpot] or flattened into a labelled list (each row becomes
 *    a heading plus `Column: value` lines).
 *  * Fenced code blocks are shown monospaced inside a shaded block.
 *
 * It produces a [SpannableStringBuilder].
 */
internal object Markdown {
    fun render(md: String, density: Float, tables: Boolean = false): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        val lines = md.replace("\r\n", "\n").split("\n")
        var i = 0
        while (i < lines.size) {
            // Each block below (heading, table, fenced code block, quote or list item) starts on
            // a fresh line.
            val trimmed = lines[i].trim()
            when {
                trimmed.startsWith("```") -> {
                    // Fenced code block: everything up to the closing fence is shown verbatim.
                    renderNewline(out)
                    val start = out.length
                    i++
                    val code = StringBuilder()
                    while (i < lines.size && !lines[i].trim().startsWith("```")) {
                        code.append(lines[i]).append('\n')
                        i++
                    }
                    out.append(code.toString().trimEnd(*charArrayOf()))
                    out.setSpan(TypefaceSpan("monospace"), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(BackgroundColorSpan(codeBg), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(RelativeSizeSpan(0.85f), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.append('\n')
                }
                trimmed.startsWith("|") -> {
                    // A run of `|`-lines is a markdown table.
                    renderNewline(out)
                    val rows = mutableListOf<List<String>>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        val row = lines[i].trim()
                        // Rows with nothing left once the pattern is removed are skipped.
                        if (row.replace(Regex(""), "").isNotEmpty()) {
                            rows.add(row.trim(*charArrayOf()).split("|").map { it.trim() })
                        }
                        i++
                    }
                    i--
                    if (tables && rows.isNotEmpty()) {
                        // Kept as a real table: a grid of cells.
                        val cols = rows.fold(rows[0].size) { acc, r -> maxOf(acc, r.size) }
                        val cells = rows.mapIndexed { rowIndex, row ->
                            (0 until cols).map { col ->
                                SpannableStringBuilder().also { cell ->
                                    appendInline(cell, row.getOrElse(col) { "" })
                                    // Bold the header row, where there is one to bold.
                                    if (rowIndex == 0 && rows.size > 1) {
                                        cell.setSpan(StyleSpan(Typeface.BOLD), 0, cell.length,
                                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    }
                                }
                            }
                        }
                        out.setSpan(TableSpot(cells, head = rows.size > 1), out.length, out.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        out.append('\n')
                    } else {
                    val header = rows.firstOrNull() ?: emptyList()
                    val data = if (rows.size > 1) rows.drop(1) else rows
                    val indent = (14f * density).toInt()  // indent for a row's cells
                    data.forEachIndexed { rowIndex, cells ->
                        if (rowIndex > 0) out.append('\n')
                        val rowStart = out.length
                        appendInline(out, cells.firstOrNull() ?: "")
                        out.setSpan(StyleSpan(Typeface.BOLD), rowStart, out.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        out.append('\n')
                        for (col in 1 until cells.size) {
                            if (cells[col].isEmpty()) continue
                            // Label each cell with its column header only when there is a header,
                            // so a header-less table does not gain blank, colon-led labels.
                            val itemStart = out.length
                            val label = header.getOrElse(col) { "" }
                            if (label.isNotEmpty() && rows.size > 1) {
                                appendInline(out, "$label: ")
                                out.setSpan(ForegroundColorSpan(Pal.muted), itemStart, out.length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            appendInline(out, cells[col])
                            out.setSpan(LeadingMarginSpan.Standard(indent), itemStart, out.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            out.append('\n')
                        }
                    }
                    }
                }
                Regex("").containsMatchIn(trimmed) -> {
                    renderNewline(out)
                    val level = trimmed.takeWhile { it == '#' }.length
                    val start = out.length
                    appendInline(out, trimmed.drop(level).trim())
                    out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(
                        RelativeSizeSpan(if (level == 1) 1.3f else if (level == 2) 1.18f else 1.08f),
                        start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    out.append('\n')
                }
                Regex("").containsMatchIn(trimmed) || Regex("").containsMatchIn(trimmed) -> {
                    // Keep list items on their own lines, indented by nesting depth (two characters
                    // of leading whitespace per level), with a hanging indent for wrapped text.
                    renderNewline(out)
                    val level = lines[i].length - lines[i].trimStart().length
                    val indent = ((level / 2) * 16 * density).toInt()
                    val bullet = if (trimmed[0].isDigit()) trimmed.substringBefore(' ') + " " else ""
                    val start = out.length
                    out.append(bullet)
                    appendInline(out, trimmed.substringAfter(' ').trim())
                    out.setSpan(
                        LeadingMarginSpan.Standard(indent, indent + (16 * density).toInt()),
                        start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    out.append('\n')
                }
                trimmed.startsWith(">") -> {
                    renderNewline(out)
                    val start = out.length
                    appendInline(out, trimmed.trimStart(*charArrayOf()).trim())
                    out.setSpan(QuoteSpan(Pal.accent), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.append('\n')
                }
                trimmed.isEmpty() -> {
                    // A blank line closes the current paragraph.
                    if (out.length > 0 && !out.endsWith("\n\n")) {
                        renderNewline(out)
                        out.append('\n')
                    }
                }
                Regex("").matches(trimmed) -> {
                    renderNewline(out)
                    out.append("")
                }
                else -> {
                    // Plain prose: join consecutive lines with a space.
                    if (out.length > 0 && !out.endsWith("\n")) out.append(' ')
                    appendInline(out, trimmed)
                }
            }
            i++
        }
        while (out.isNotEmpty() && out[out.length - 1] == '\n') out.delete(out.length - 1, out.length)
        return out
    }

    /** Start a fresh line unless one is already in progress. */
    private fun renderNewline(out: SpannableStringBuilder) {
        if (out.length > 0 && out[out.length - 1] != '\n') out.append('\n')
    }

    /** Where a table sits in the finished text, with its cells. */
    class TableSpot(val rows: List<List<CharSequence>>, val head: Boolean)

    /** Marks where a picture that is not a web address sits in the text. */
    class PictureSpot

    /** One word of a piece of text, with where it sits. */
    class Word(val start: Int, val end: Int, val key: String)

    /**
     * Lines up what was SPOKEN with what is SHOWN, for following the voice through the page.
     *
     * The two texts share most of their words, in the same order, so they are aligned as
     * sequences - the longest common subsequence of their words - and a word the voice has reached
     * is then found on the page by that alignment.
     */
    class Aligner(spoken: String, shown: String) {
        private val sw = words(spoken)
        private val dw = words(shown)
        private val map = IntArray(sw.size) { -1 }   // spoken word -> shown word, -1 if none

        init {
            val n = sw.size
            val m = dw.size
            if (n.toLong() * m <= 3_000_000) {
                // Classic LCS over two rows, with one byte per cell to remember which way it went.
                var dp = IntArray(m + 1)
                var prev = IntArray(m + 1)
                val from = ByteArray((n + 1) * (m + 1))
                // 0 = matched, 1 = this word was dropped, 2 = that word was inserted.
                for (i in 1..n) {
                    prev = dp.also { dp = prev }
                    dp[0] = 0
                    for (j in 1..m) {
                        val idx = i * (m + 1) + j
                        if (sw[i - 1].key == dw[j - 1].key) {
                            dp[j] = prev[j - 1] + 1
                            from[idx] = 0
                        } else if (prev[j] >= dp[j - 1]) {
                            dp[j] = prev[j]; from[idx] = 1
                        } else {
                            dp[j] = dp[j - 1]; from[idx] = 2
                        }
                    }
                }
                var i = n
                var j = m
                while (i > 0 && j > 0) {
                    val f = from[i * (m + 1) + j]
                    if (f == 0.toByte()) {
                        map[i - 1] = j - 1; i--; j--
                    } else if (f == 1.toByte()) i-- else j--
                }
            } else {
                // Too long for that: walk both lists in step, looking a short way ahead in the
                // shown words for each spoken one.
                var j = 0
                for (i in sw.indices) {
                    for (k in j until minOf(dw.size, j + 25)) {
                        if (dw[k].key == sw[i].key) {
                            // Only take a match further along if what follows confirms it, so a
                            // stray common word does not throw the alignment off.
                            if (k == j || ((1..2).all { step -> i + step >= sw.size || k + step >= dw.size || sw[i + step].key == dw[k + step].key })) {
                                map[i] = k; j = k + 1
                                break
                            }
                        }
                    }
                }
            }
        }

        /** Where on the page the given character of the SPOKEN text belongs, or null. */
        fun range(pos: Int): IntRange? {
            val at = sw.indexOfFirst { pos < it.end }
            if (at < 0) return null
            var k = at
            while (k >= 0 && map[k] < 0) k--
            if (k < 0) return null
            val w = dw[map[k]]
            return w.start until w.end
        }
    }

    /** A link that is not a web address, carrying the part its pattern captured. */
    class LocalLink(val path: String)

    private val codeBg: Int
        get() = Pal.shade

    /** Read plain prose into its words, noting where each sits. */
    fun words(s: String): List<Word> =
        Regex("").findAll(s).map { Word(it.range.first, it.range.last + 1, it.value.lowercase()) }.toList()

    /**
     * Apply the inline markdown in one span of text. The text is otherwise left untouched, but
     * markers are removed (a link is shown as its label), so characters can drop out of it.
     */
    private fun appendInline(out: SpannableStringBuilder, text: String) {
        var pos = 0
        for (m in inlineRegex.findAll(text)) {
            out.append(text.substring(pos, m.range.first))
            val token = m.value
            val start = out.length
            when {
                token.startsWith("**") || token.startsWith("__") -> {
                    out.append(token.substring(2, token.length - 2))
                    out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                token.startsWith("`") -> {
                    // Code is shown verbatim in monospace.
                    out.append(token.substring(1, token.length - 1))
                    out.setSpan(TypefaceSpan("monospace"), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(BackgroundColorSpan(codeBg), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                token.startsWith("![") -> {
                    // A picture: one on the web is shown as a link, any other leaves a marker.
                    val path = token.substring(token.indexOf("](") + 2, token.length - 1).trim()
                    when {
                        path.startsWith("http://") || path.startsWith("https://") -> {
                            val alt = token.substring(2, token.indexOf("]("))
                            out.append(alt.ifEmpty { "Picture" })
                            out.setSpan(URLSpan(path), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            out.setSpan(UnderlineSpan(), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            out.setSpan(ForegroundColorSpan(Pal.link), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        else -> {
                            // An empty spot in the text, so it adds no character to it.
                            out.setSpan(PictureSpot(), start, start, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
                token.startsWith("[") -> {
                    // A link: show the label, underlined and tinted. A web address opens with a
                    // tap; anything else becomes a LocalLink when its pattern matches.
                    out.append(token.substring(1, token.indexOf("](")))
                    val href = token.substring(token.indexOf("](") + 2, token.length - 1).trim()
                    when {
                        href.startsWith("http://") || href.startsWith("https://") ->
                            out.setSpan(URLSpan(href), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        else -> Regex("").find(href)?.let {
                            out.setSpan(LocalLink(it.groupValues[1]), start, out.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                    out.setSpan(UnderlineSpan(), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(ForegroundColorSpan(Pal.link), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                else -> {
                    out.append(token.substring(1, token.length - 1))
                    out.setSpan(StyleSpan(Typeface.ITALIC), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            pos = m.range.last + 1
        }
        out.append(text.substring(pos))
    }

    /** The inline tokens that [appendInline] styles. */
    private val inlineRegex = Regex("")
}
