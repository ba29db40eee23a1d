/*
 * Shows a search overlay with one text field and, when a chat is open, two scopes: the open chat
 * or every chat on the PC. open builds the views and hands the scope switch to Page.open, whose
 * callback routes to doChat, doAll or idleAll. doChat runs the chat's finder on a thread. doAll
 * sends a search command through Relay, then check polls for the answer by id. All paths share a
 * generation counter that marks late results as stale, and a busy flag that allows one all-chats
 * request at a time. mark highlights the query words in each snippet.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * The search overlay. One field, two places to look: this chat, or every chat on the PC. The all-chats option asks the PC to search
 * every transcript and saved crew result, and shows the matches.
 */
object SearchPage {
    /** The open chat as a place to look: a line to show while idle, a finder, and an optional way to load older messages. */
    class ChatSource(val idle: () -> String, val find: (String, () -> Boolean) -> Pair<List<Hit>, String>, val older: (((String?, Boolean) -> Unit) -> Unit)?)

    /**
     * Converts density-independent pixels to whole pixels, truncating; at density 2.0, 20 dp gives
     * 40 px.
     */
    private fun dp(a: Activity, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), a.resources.displayMetrics).toInt()

    fun open(
        a: Activity, prefs: Prefs, chat: ChatSource?, start: Int, onAllHit: (JSONObject) -> Unit
    ) {
        val main = Handler(Looper.getMainLooper())
        /**
         * With no open chat there are no scope tabs and the mode is forced to 1, all chats, so
         * start only matters when a chat is given.
         */
        val scopes = if (chat != null) listOf("This chat", "All chats") else emptyList()
        var mode = if (chat == null) 1 else start
        /**
         * Every new search or scope change increments this; background work keeps the value it
         * started with and drops its result if the counter has moved on.
         */
        var generation = 0
        /**
         * True from sending an all-chats search until finish runs, so a second press while waiting
         * starts nothing.
         */
        var busy = false
        /**
         * lateinit because showResults and check read page.dialog, which only exists once
         * Page.open returns; they only run after that.
         */
        lateinit var page: Page.Built

        val field = EditText(a); val status = TextView(a); val results = LinearLayout(a)
        val older = TextView(a).apply {
            text = "Look further back in this chat"; textSize = 14.5f; setTextColor(Pal.accent); gravity = Gravity.CENTER
            setPadding(dp(a, 20), dp(a, 16), dp(a, 20), dp(a, 20)); isClickable = true; visibility = View.GONE
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_clock, 0, 0, 0); compoundDrawablePadding = dp(a, 8)
            compoundDrawablesRelative[0]?.setTint(Pal.accent)
        }
        status.textSize = 13.5f; status.setTextColor(Pal.muted); status.setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 8))
        results.orientation = LinearLayout.VERTICAL
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; addView(status); addView(results)
            addView(older, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        }
        /**
         * If the URL cannot be parsed the host is empty and the longer wait applies.
         */
        val host = try { URI(prefs.url).host } catch (_: Exception) { "" }
        /**
         * Loopback and emulator hosts poll every second, others every 30 seconds; with three tries
         * a remote answer is awaited for up to 90 seconds after sending.
         */
        val wakeWait = if (host in listOf("127.0.0.1", "localhost", "10.0.2.2")) 1000L else 30_000L
        val timeFormat = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())

        /** Show matches as rows, with a divider between them. */
        fun showResults(hits: List<Hit>) {
            // Clears old rows on every call, so an empty list empties the pane.
            results.removeAllViews()
            for ((i, m) in hits.withIndex()) {
                // Dividers go only before rows after the first, so n matches get n-1 dividers.
                if (i > 0) results.addView(Page.divider(a))
                results.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(a, 20), dp(a, 12), dp(a, 20), dp(a, 12))
                    background = RippleDrawable(ColorStateList.valueOf(Pal.ripple),
                        null, GradientDrawable().apply { setColor(Color.WHITE) }); isClickable = true
                    // The overlay closes before the match's action runs.
                    setOnClickListener { page.dialog.dismiss(); m.go() }
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                        addView(TextView(a).apply { text = m.head; textSize = 14.5f; setTextColor(Pal.ink); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        addView(TextView(a).apply { text = m.time; textSize = 12.5f; setTextColor(Pal.muted); setPadding(dp(a, 10), 0, 0, 0) })
                    })
                    addView(TextView(a).apply { text = m.snippet; textSize = 14.5f; setTextColor(Pal.ink); maxLines = 3; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(a, 3), 0, 0) })
                    // Lets a screen reader read the whole row as one phrase.
                    contentDescription = "${m.head}, ${m.time}. ${m.snippet}"
                })
            }
        }

        /** Find the matches in the open chat on a background thread. */
        fun doChat() {
            val source = chat ?: return
            val query = field.text.toString().trim()
            // The finder gets `generation != mine` as its stop check, so more typing can end a
            // running search early.
            val mine = ++generation
            older.visibility = if (source.older != null) View.VISIBLE else View.GONE
            // Below two characters nothing is searched; the increment above still makes any
            // running search stale.
            if (query.length < 2) { showResults(emptyList()); status.text = source.idle(); return }
            status.text = "Searching…"
            Thread {
                // A failing finder counts as no matches with an empty note.
                val (hits, note) = try { source.find(query) { generation != mine } } catch (_: Exception) { emptyList<Hit>() to "" }
                // Results land only if this is still the newest search and the scope is still this
                // chat.
                a.runOnUiThread { if (generation == mine && mode == 0) { showResults(hits); status.text = note } }
            }.start()
        }

        /**
         * Clearing busy here is what allows the next all-chats search.
         */
        fun finish(note: String) { busy = false; status.text = note }

        // Ask the PC for the answer to search [id]; while none has come, try again after the wake wait until the tries run out.
        fun check(id: String, mine: Int, left: Int) {
            // Polling ends once the overlay is closed or a newer search has started.
            if (!page.dialog.isShowing || mine != generation) return
            Thread {
                var err: String? = null
                // reply yields null while the PC has not answered this id; any exception, a failed
                // cast included, becomes the connection message.
                val answer: JSONObject? = try { SearchAll.reply(Relay(prefs.url, prefs.key).state().second as JSONObject, id) } catch (_: Exception) { err = "Couldn't reach the PC. Check the connection and search again."; null }
                a.runOnUiThread {
                    if (!page.dialog.isShowing || mine != generation) return@runOnUiThread
                    if (err != null) { finish(err!!); return@runOnUiThread }
                    if (answer == null) {
                        // Counts the tries down: doAll starts at 3, so the PC is asked three times
                        // before giving up.
                        if (left > 1) main.postDelayed({ check(id, mine, left - 1) }, wakeWait)
                        else finish("The PC did not answer. Check that it is on, then search again.")
                        return@runOnUiThread
                    }
                    // The PC's error text is shown as the status and no rows are drawn.
                    if (answer.has("error")) { finish(answer.optString("error")); return@runOnUiThread }
                    // The words used for highlighting; if absent, snippets show unmarked.
                    val words = answer.optJSONArray("words")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } } ?: emptyList<String>()
                    val ha = answer.optJSONArray("hits")
                    val found = ArrayList<Hit>()
                    if (ha != null) for (i in 0 until ha.length()) {
                        val m = ha.optJSONObject(i) ?: continue
                        // Keeps only entries of kind m or r with a positive id.
                        if (m.optString("kind") !in listOf("m", "r") || m.optLong("id") <= 0) continue
                        // Drops entries with no session or in the control session.
                        if (m.optString("session").isEmpty() || m.optString("session") == "control") continue
                        val head = m.optString("title").ifBlank { "Chat" }
                        // created is in seconds, so it is multiplied by 1000 for Date, which takes
                        // milliseconds; zero or less leaves the time blank.
                        val time = if (m.optLong("created") > 0) timeFormat.format(Date(m.optLong("created") * 1000)) else ""
                        val line = mark(m.optString("snippet"), words)
                        // Tapping the row passes the raw entry to onAllHit.
                        found.add(Hit(head, time, line) { onAllHit(m) })
                    }
                    showResults(found)
                    val total = answer.optInt("total")
                    // Status choice: total 0 says nothing found; cut means the PC trimmed its
                    // list; otherwise a total of 120 with 50 rows gives "Showing 50 of 120".
                    finish(when {
                        total == 0 -> "Nothing found"
                        answer.optBoolean("cut") -> "$total found. The PC sent ${found.size}. More specific words show fewer."
                        total > found.size -> "Showing ${found.size} of $total. More specific words narrow it."
                        else -> "$total found"
                    })
                }
            }.start()
        }

        fun doAll() {
            older.visibility = View.GONE
            val query = field.text.toString().trim()
            // The hint shows even while a search is busy, because this check comes first; the old
            // rows stay.
            if (query.length < 2) { status.text = "Type at least two characters, then press search."; return }
            if (busy) return
            busy = true; showResults(emptyList()); status.text = "Asking the PC…"
            // Incremented only after the busy check, so a refused press does not make the pending
            // search stale.
            val mine = ++generation
            // Each search gets an id, and only the reply to the current one is shown, so an old one coming back late cannot stand in for this one.
            val id = UUID.randomUUID().toString()
            Thread {
                // Starts as the failure message and is cleared only if reply returns without
                // throwing.
                var err: String? = "Couldn't send the search. Check the connection and try again."
                try {
                    val relay = Relay(prefs.url, prefs.key)
                    val cmd = JSONObject().put("cmd", "search").put("id", id).put("q", query).toString()
                    // The search travels as a JSON command to the control session, carrying the id
                    // that check later looks up.
                    relay.reply("control", cmd, prefs.replyKey); err = null
                } catch (_: Exception) {}
                val note = err
                a.runOnUiThread {
                    if (page.dialog.isShowing && mine == generation) {
                        // The first poll waits one full wake wait, with three tries in all.
                        if (note != null) finish(note) else main.postDelayed({ check(id, mine, 3) }, wakeWait)
                    }
                }
            }.start()
        }

        /**
         * Only resets the view; an all-chats search waits for the search key.
         */
        fun idleAll() {
            older.visibility = View.GONE
            showResults(emptyList())
            status.text = "Searches every chat and crew result saved on your PC. Press search on the keyboard."
        }

        // Bumping the generation and dropping queued callbacks makes any late answer stale.
        page = Page.open(a, "Search", scopes, mode, { generation++; main.removeCallbacksAndMessages(null) }) { m, built ->
            mode = m; generation++; busy = false
            // The shared body is added only the first time the callback runs.
            if (built.body.childCount == 0) built.show(body)
            // This chat searches at once; all chats re-runs only for a query of two or more
            // characters and a field already on screen, which it is not during setup.
            if (m == 0) doChat()
            else if (field.text.toString().trim().length >= 2 && field.isAttachedToWindow) doAll()
            else idleAll()
        }
        /**
         * The search chip takes the place of the title.
         */
        page.title.visibility = View.GONE

        // Magnifier left, the words, a clear button right, all in one rounded chip. No underline, no window title.
        val clear = ImageView(a).apply {
            // Hidden until there is text; the watcher shows and hides it.
            setImageResource(R.drawable.ic_close); setColorFilter(Pal.muted); contentDescription = "Clear"
            setPadding(dp(a, 10), dp(a, 10), dp(a, 10), dp(a, 10)); visibility = View.GONE; isClickable = true
            // Emptying the text fires the watcher, which hides this button and refreshes the chat
            // results.
            setOnClickListener { field.setText("") }
        }
        val searchRow = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { setColor(Pal.track); cornerRadius = dp(a, 12).toFloat() }
            setPadding(dp(a, 14), 0, dp(a, 4), 0)
            addView(ImageView(a).apply { setImageResource(R.drawable.ic_search); setColorFilter(Pal.muted) }, LinearLayout.LayoutParams(dp(a, 20), dp(a, 20)))
            field.hint = "Search"; field.setSingleLine(); field.textSize = 16f; field.setTextColor(Pal.ink); field.setHintTextColor(Pal.muted)
            field.background = null; field.imeOptions = EditorInfo.IME_ACTION_SEARCH; field.setPadding(dp(a, 10), dp(a, 10), dp(a, 4), dp(a, 10)); field.contentDescription = "Search words"
            addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(clear, LinearLayout.LayoutParams(dp(a, 40), dp(a, 40)))
        }
        /**
         * Weight 1 lets the chip fill the bar's free width.
         */
        page.bar.addView(searchRow, LinearLayout.LayoutParams(0, dp(a, 44), 1f))

        /**
         * Typing only searches live in this-chat mode; all chats waits for the key.
         */
        val again = Runnable { if (mode == 0) doChat() }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit cancels the pending run and schedules another in 300 ms, so typing "cats"
            // quickly searches once, 300 ms after the last key.
            override fun afterTextChanged(s: Editable?) { clear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE; main.removeCallbacks(again); main.postDelayed(again, 300) }
        })
        field.setOnEditorActionListener { _, action, event ->
            val go = action == EditorInfo.IME_ACTION_SEARCH || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            // Returning true consumes the key so the field does not act on it too.
            if (go) { if (mode == 1) doAll() else doChat(); true } else false
        }
        older.setOnClickListener {
            // A chat with no loader ignores the tap.
            val more = chat?.older ?: return@setOnClickListener
            // Disabled while loading so one tap cannot start two loads.
            older.isEnabled = false; older.text = "Looking further back…"
            more { note, done ->
                a.runOnUiThread {
                    older.isEnabled = true; older.text = "Look further back in this chat"
                    // When the loader reports done, the button stays disabled with the final
                    // label.
                    if (done) older.text = "That's the start of this chat"; if (done) older.isEnabled = false
                    if (note != null) status.text = note
                    // Re-runs the chat search so newly loaded messages are included.
                    if (mode == 0) doChat()
                }
            }
        }
        /**
         * Opens the keyboard with the overlay and shrinks the window so the results stay above it.
         */
        page.dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        /**
         * Posted so the keyboard request runs after the field is laid out and focused.
         */
        field.requestFocus(); field.post { (a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(field, 0) }
    }

    /** One match, ready to show as a row. */
    class Hit(val head: String, val time: String, val snippet: CharSequence, val go: () -> Unit)

    // Highlight each query word inside the text. A word that starts with a letter or a number only matches at the start of a word.
    fun mark(text: String, words: List<String>): CharSequence {
        /**
         * Spans go on a copy, so the text passed in is left unchanged.
         */
        val span = SpannableString(text)
        for (w in words.filter { it.isNotBlank() }) {
            // The lookbehind needs no letter or digit just before the match: "cat" marks "Cat nap"
            // but not "bobcat", while "#cat" has no lead and matches anywhere.
            val lead = if (w.first().isLetterOrDigit()) "(?<![\\p{L}\\p{N}])" else ""
            val pattern = Regex(lead + Regex.escape(w), RegexOption.IGNORE_CASE)
            // The span end is exclusive, hence last + 1; overlapping words simply get stacked
            // highlights.
            pattern.findAll(text).forEach { span.setSpan(BackgroundColorSpan(Pal.highlight), it.range.first, it.range.last + 1, 0) }
        }
        return span
    }
}
