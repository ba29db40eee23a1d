/*
 * Gives the rest of the app small search helpers. reply keeps a state's search answer only when
 * its id matches. line turns one hit into highlighted two-line text. open forwards to SearchPage
 * with null, 1 and the hit callback.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import org.json.JSONObject

/** Full-text search across every chat. The page itself is [SearchPage]; this is just the thin entry points the rest of the app calls. */
object SearchAll {
    // The state's searchReply, but only when it answers the search with this id.
    internal fun reply(state: JSONObject?, id: String): JSONObject? =
        state?.optJSONObject("searchReply")?.takeIf { it.optString("id") == id }

    // One hit → its chat title (or "Chat" when blank) over its snippet, with every
    // search word highlighted.
    internal fun line(hit: JSONObject, words: List<String>): CharSequence {
        val title = hit.optString("title").ifBlank { "Chat" }
        // Highlight offsets index into this combined text, so a word can be marked in the title as
        // well as in the snippet.
        val source = "$title\n${hit.optString("snippet")}"
        return SpannableString(source).apply {
            // Skipping blank words also guarantees first() below never sees an empty string.
            words.filter { it.isNotBlank() }.forEach { word ->
                // A word starting with a letter or digit only matches where no letter or
                // digit directly precedes it.
                val lead = if (word.first().isLetterOrDigit()) "(?<![\\p{L}\\p{N}])" else ""
                // Escaping keeps punctuation literal; with the lookbehind, "go" marks "Go," but
                // not the tail of "ago".
                Regex(lead + Regex.escape(word), RegexOption.IGNORE_CASE)
                    .findAll(source).forEach { m ->
                        setSpan(BackgroundColorSpan(Pal.highlight), m.range.first, m.range.last + 1, 0)
                    }
            }
        }
    }

    /**
     * onHit receives whichever hit JSONObject the search page passes back.
     */
    fun open(a: Activity, prefs: Prefs, onHit: (JSONObject) -> Unit) {
        SearchPage.open(a, prefs, null, 1, onHit)
    }
}
