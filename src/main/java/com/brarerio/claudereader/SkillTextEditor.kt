/*
 * Keeps the whole skill text in a StringBuilder and shows only a window of it in an EditText,
 * tracking where the window starts (offset) and how many characters it holds (shown). Once any
 * line runs past LONG_LINE characters, the editor switches to sectioned mode. In that mode render
 * picks a window of roughly SECTION characters and the navigation buttons move it; otherwise the
 * whole text is shown. Every keystroke passes an input filter that copies the edit into the
 * document and keeps a running UTF-8 byte count against limit. The filter also decides whether the
 * edit can stay in the box or the window must be rebuilt.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.text.InputFilter
import android.text.Layout
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

// Fixed-viewport skill editor. The document can be large, but the EditText only
// ever receives one section plus explicit section navigation.
class SkillTextEditor(
    a: Activity,
    initial: String,
    lines: Int,
    private val limit: Int
) : LinearLayout(a) {
    val box: EditText = Page.input(a, "", lines, Int.MAX_VALUE)
    private val status = TextView(a).apply {
        textSize = 13.5f
        setTextColor(Pal.muted)
    }
    private val navigation = LinearLayout(a)
    /**
     * document is the only full copy of the text. The box always holds document[offset, offset +
     * shown), so every edit must keep offset and shown in step with it.
     */
    private val document = StringBuilder(initial)
    /**
     * The filter updates bytes incrementally, so the whole document is never re-encoded on a
     * keystroke.
     */
    private var bytes = initial.toByteArray(Charsets.UTF_8).size
    private var sectioned = longLine(initial)
    private var offset = 0
    private var shown = 0
    /**
     * rendering lets render's own setText pass through the filter untouched. pending blocks edits
     * from the moment a deferred re-render is posted until it has run.
     */
    private var rendering = false
    private var pending = false

    fun value(): String = document.toString()

    fun setText(value: String) {
        val length = value.toByteArray(Charsets.UTF_8).size
        // Throws IllegalArgumentException when the text is over limit and IllegalStateException
        // while a deferred re-render is outstanding. On success the editor always returns to the
        // first window.
        require(length <= limit) { "The skill file exceeds the file limit." }
        check(!pending) { "A paste is still finishing." }
        document.replace(0, document.length, value)
        bytes = length
        sectioned = longLine(value)
        render(0)
    }

    init {
        orientation = VERTICAL
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        box.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        box.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE

        addView(status)
        // Next starts exactly where the current window ends, before render snaps it to a line
        // start, so consecutive sections neither skip nor repeat text.
        listOf(
            "First" to { goFirst() },
            "Prev" to { render(previousStart()) },
            "Next" to { render(offset + shown) },
            "Last" to { goLast() }
        ).forEach { (label, action) ->
            navigation.addView(Page.button(a, label, onClick = action).apply {
                maxLines = 1
                setPadding(
                    (4 * resources.displayMetrics.density).toInt(), 0,
                    (4 * resources.displayMetrics.density).toInt(), 0
                )
            }, LayoutParams(0, (44 * resources.displayMetrics.density).toInt(), 1f))
        }
        addView(navigation)
        addView(box)
        // Returning null accepts the edit as typed. Returning dest's replaced span leaves the box
        // unchanged.
        box.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            if (rendering) return@InputFilter null
            if (pending) {
                status.visibility = View.VISIBLE
                status.text = "The previous paste is finishing. Please try this edit again."
                return@InputFilter dest.subSequence(dstart, dend)
            }
            val added = source.subSequence(start, end).toString()
            val oldStart = offset + dstart
            val oldEnd = offset + dend
            // The byte change is measured over the edited span widened by one character on each
            // side, so a surrogate pair cut by the edit is counted whole. For example, replacing
            // one ASCII character inside three ASCII characters with "é" turns 3 bytes into 4, so
            // bytes rises by 1.
            val neighborhoodStart = (oldStart - 1).coerceAtLeast(0)
            val neighborhoodEnd = (oldEnd + 1).coerceAtMost(document.length)
            val oldNeighborhood = document.substring(neighborhoodStart, neighborhoodEnd)
            val oldNeighborhoodBytes = oldNeighborhood.toByteArray(Charsets.UTF_8).size
            val newNeighborhood = document.substring(neighborhoodStart, oldStart) + added +
                document.substring(oldEnd, neighborhoodEnd)
            val newBytes = bytes - oldNeighborhoodBytes +
                newNeighborhood.toByteArray(Charsets.UTF_8).size
            if (newBytes > limit) {
                status.visibility = View.VISIBLE
                status.text = "This edit exceeds the 2 MB file limit. Nothing was inserted."
                return@InputFilter dest.subSequence(dstart, dend)
            }
            // Only the box line holding the edit is rescanned, with the inserted text spliced in,
            // to see whether it now exceeds LONG_LINE.
            var lineStart = dstart
            while (lineStart > 0 && dest[lineStart - 1] != '\n' && dest[lineStart - 1] != '\r') lineStart--
            var lineEnd = dend
            while (lineEnd < dest.length && dest[lineEnd] != '\n' && dest[lineEnd] != '\r') lineEnd++
            val nextLongLine = longLine(
                dest.subSequence(lineStart, dstart).toString() +
                    added +
                    dest.subSequence(dend, lineEnd).toString()
            )
            val nextSectioned = sectioned || nextLongLine
            // A rebuild is needed when the text first becomes sectioned. It is also needed when an
            // already sectioned window would grow past BOX_MAX (SECTION plus LONG_LINE) or would
            // gain an over-long line.
            val crossesSection = (!sectioned && nextSectioned) || (sectioned && (
                dest.length - (dend - dstart) + added.length > BOX_MAX || nextLongLine
            ))
            // The document is updated first. In the rebuild case the box keeps its old text and
            // the posted render shows the change instead.
            document.replace(oldStart, oldEnd, added)
            bytes = newBytes
            sectioned = nextSectioned
            if (crossesSection) {
                pending = true
                val caret = oldStart + added.length
                // The render runs after the filter returns. The new window starts 4000 characters
                // before the caret, so a caret at 10000 gives render(6000). The caret is then
                // placed relative to the final offset and clamped into the window.
                box.post {
                    render((caret - 4000).coerceAtLeast(0))
                    box.setSelection((caret - offset).coerceIn(0, shown))
                    pending = false
                }
                return@InputFilter dest.subSequence(dstart, dend)
            }
            // An accepted edit changes the window length by inserted minus removed characters;
            // typing 3 characters over a 1-character selection adds 2.
            shown += added.length - (dend - dstart)
            null
        })
        render(0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        box.contentDescription = contentDescription
    }

    fun goFirst() = render(0)
    fun goLast() = render((document.length - LONG_LINE).coerceAtLeast(0))
    /**
     * Walks back from offset for up to SECTION characters and stops early after LONG_LINE
     * characters without a line break, mirroring how render ends a window. The outer loop returns
     * on its first pass.
     */
    private fun previousStart(): Int {
        var candidate = offset
        while (true) {
            var run = 0
            while (candidate > 0 && offset - candidate < SECTION && run < LONG_LINE) {
                if (document[candidate - 1] == '\n' || document[candidate - 1] == '\r') {
                    run = 0
                    candidate--
                    continue
                }
                run++
                candidate--
            }
            return boundary(candidate)
        }
    }

    /**
     * Clamps into the document, then steps back one character if the index would split a surrogate
     * pair or a \r\n, so no window edge falls inside either.
     */
    private fun boundary(value: Int): Int {
        var next = value.coerceIn(0, document.length)
        if (next in 1 until document.length &&
            (document[next].isLowSurrogate() ||
                document[next - 1] == '\r' && document[next] == '\n')
        ) next--
        return next
    }

    private fun render(at: Int) {
        offset = if (sectioned) boundary(at) else 0
        // If the line containing offset is at most LONG_LINE characters long, the window snaps
        // back to that line's start. For example, offset 70000 inside a line spanning 69950 to
        // 70020 becomes 69950; longer lines keep the raw offset.
        var lineStart = offset
        while (lineStart > 0 &&
            offset - lineStart < LONG_LINE &&
            document[lineStart - 1] != '\n' &&
            document[lineStart - 1] != '\r'
        ) lineStart--
        var firstLineEnd = offset
        while (firstLineEnd < document.length && firstLineEnd - lineStart <= LONG_LINE &&
            document[firstLineEnd] != '\n' && document[firstLineEnd] != '\r'
        ) firstLineEnd++
        if (firstLineEnd - lineStart <= LONG_LINE) offset = lineStart
        // A window starting at the very end would be empty, so it moves back by up to LONG_LINE
        // characters.
        if (offset == document.length && offset > 0) offset = boundary((offset - LONG_LINE).coerceAtLeast(0))
        val end = if (sectioned) {
            var lastBreak = offset
            var scan = offset
            var run = 0
            // The scan stops after SECTION characters or after LONG_LINE characters without a
            // break. The window then ends just after the last break seen unless the scan reached
            // the document end, so sections normally end on whole lines.
            while (scan < document.length && scan - offset < SECTION && run < LONG_LINE) {
                if (document[scan] == '\n' || document[scan] == '\r') {
                    run = 0
                    lastBreak = scan + 1
                } else run++
                scan++
            }
            boundary(if (scan < document.length && lastBreak > offset) lastBreak else scan)
        } else document.length
        shown = end - offset
        rendering = true
        box.setText(document.substring(offset, end))
        box.setSelection(0)
        rendering = false
        status.visibility = if (sectioned) View.VISIBLE else View.GONE
        navigation.visibility = if (sectioned) View.VISIBLE else View.GONE
        status.text = "Characters ${offset + 1} to $end of ${document.length}. " +
            "Edits and selection stay within this section. Changing sections clears Undo. " +
            "Save keeps the whole file."
    }

    companion object {
        /**
         * Returns true as soon as any run between \n or \r characters exceeds LONG_LINE; empty
         * text gives false.
         */
        private fun longLine(text: CharSequence): Boolean {
            var current = 0
            text.forEach { value ->
                if (value == '\n' || value == '\r') current = 0
                else {
                    current++
                    if (current > LONG_LINE) return true
                }
            }
            return false
        }
        const val SECTION = 65536
        const val LONG_LINE = 8000
        const val BOX_MAX = SECTION + LONG_LINE
    }
}
