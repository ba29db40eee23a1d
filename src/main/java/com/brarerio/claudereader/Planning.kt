/*
 * Builds the chat-side planning UI and the plain-text protocol behind it. stateOf scans crew posts
 * newest first for fixed phrases and a trailing [[plan]] JSON line to get a State, which head and
 * stepAt turn into a progress line. sheet gathers the planner, thinking and reading choices,
 * stores the first two in shared preferences, and emits a "[Plan: start]" line through startLine;
 * startShown turns that line back into a readable sentence. card builds the questions card from
 * the [[plan]] JSON and keeps picks and notes in maps for that card. answers formats them for
 * sending, lock freezes the card once sent, and readable lists the text a reader speaks.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

// The chat side of planning: the progress head, the questions card
// and the Send to planner sheet.
object Planning {
    /**
     * Also serves as the preferences key under which sheet stores the planner pick.
     */
    const val PLANNER = "planner"

    // A one-to-one session: not a group, collab or built-in room, and
    // not an AI session.
    fun solo(session: String): Boolean =
        session.isNotEmpty() && !session.startsWith("group-") &&
            !session.startsWith("collab-") &&
            session !in setOf("general", "control", "new") &&
            aiKind(session).isEmpty()

    // A crew post (group-*) in a solo session.
    fun soloPost(item: ChatItem): Boolean =
        !item.mine && item.kind.startsWith("group-") && solo(item.session)

    // A plan is in progress unless the newest crew post in a solo
    // session carries one of the closing phrases.
    fun soloActive(items: List<ChatItem>): Boolean {
        // lastOrNull(::soloPost) takes the newest crew post in a solo session; with no such post,
        // nothing counts as in progress.
        val last = items.lastOrNull(::soloPost) ?: return false
        // Falls back to the plain text when md is blank, so a post without markdown is still
        // checked.
        val md = last.md.ifBlank { last.text }
        // Any one of these phrases closes the plan; matching is a plain case-sensitive substring
        // test.
        return listOf("Nothing else runs.",
            "is in Work orders, waiting for your Start",
            "No plan is in progress here", "Planning stopped.")
            .none { md.contains(it) }
    }

    /**
     * Used as both the sheet's title and its only tab label.
     */
    const val SEND = "Send to planner"
    const val MAKE_DRAFT = "Make a plan draft"
    /**
     * cardOf only sees this mark when it begins the message's last line.
     */
    private val MARK = "[[plan]]"
    // Preferences file remembering the last planner and thinking picks.
    private const val PICK_PREFS = "planning_pick"
    // Display names of the planners, by id.
    private val NAMES = mapOf("fable" to "Fable 5.2", "astra" to "GPT 6.2 Astra")
    /**
     * Explanations shown under the Thinking row; the keys match the segment values and the stored
     * thinking pick.
     */
    private val THINK = mapOf(
        "standard" to "Questions at medium effort, the plan at high. Good for most plans.",
        "deep" to "High effort throughout. Slower and costs more; for big or risky plans.")
    // The line startLine writes, with its optional JSON settings.
    private val START = Regex("^\\s*\\[Plan: start]\\s*(\\{.*\\})?\\s*$")

    /**
     * stage is one of the STAGES names; round and of count the question rounds, defaulting to
     * round 1 of 3, and are shown only in the questions stage. stateOf builds these with an empty
     * name and copies the name in at the end.
     */
    data class State(val name: String, val stage: String, val round: Int = 1, val of: Int = 3)

    // The JSON after the [[plan]] mark on a message's last line, or null.
    fun cardOf(md: String): JSONObject? {
        // Only the last line counts, after trailing whitespace is trimmed: "Hi\n[[plan]]
        // {\"round\":2}\n" gives the line "[[plan]] {\"round\":2}". A message with no newline is
        // treated as a single line.
        val line = md.trimEnd().substringAfterLast('\n').trim()
        if (!line.startsWith(MARK)) return null
        // Malformed JSON after the mark gives null, the same result as no mark.
        return try { JSONObject(line.removePrefix(MARK).trim()) } catch (_: Exception) { null }
    }

    /**
     * Gives "[Plan: start] " followed by a JSON object with the keys planner, thinking, chat and
     * files, which START matches and startShown reads back.
     */
    fun startLine(planner: String, thinking: String, chat: Boolean, files: Boolean) =
        "[Plan: start] " + JSONObject().put("planner", planner).put("thinking", thinking)
            .put("chat", chat).put("files", files)

    /**
     * Returns null unless the whole text matches START. A planner id that is unknown or missing
     * shows the fable name, and any thinking value other than "deep" shows as Standard.
     */
    fun startShown(text: String): String? {
        val found = START.matchEntire(text) ?: return null
        // The group is empty when no JSON followed the tag, so "{}" is parsed instead; bad JSON
        // also becomes an empty object.
        val sent = try { JSONObject(found.groupValues[1].ifEmpty { "{}" }) } catch (_: Exception) { JSONObject() }
        val who = NAMES[sent.optString("planner")] ?: NAMES.getValue("fable")
        val heat = if (sent.optString("thinking") == "deep") "Deep" else "Standard"
        return "Sent the plan draft to $who ($heat thinking)"
    }

    // The planning stage and planner name, read from the newest crew posts.
    fun stateOf(items: List<ChatItem>): State {
        // Only posts that are not mine and whose kind starts with "group-" count; with none, the
        // stage is reading and the name is empty.
        val room = items.filter { !it.mine && it.kind.startsWith("group-") }
        if (room.isEmpty()) return State("", "reading")
        var name = ""
        var state: State? = null
        // Walks newest first. The name and the stage are found independently, each from the newest
        // post that yields it, and the loop stops once both are known.
        for (post in room.asReversed()) {
            val md = post.md.ifBlank { post.text }
            val card = cardOf(md)
            if (name.isEmpty()) {
                // A card's planner field wins; failing that, a line consisting only of "*By X*"
                // supplies X.
                name = card?.optString("planner").orEmpty()
                if (name.isEmpty())
                    name = Regex("^\\*By (.+)\\*$", RegexOption.MULTILINE).find(md)
                        ?.groupValues?.get(1).orEmpty()
            }
            // The order of these checks sets precedence within one post. A post that holds both
            // "is writing the work order from this plan" and a [[plan]] card is "order", not
            // "questions". A failed or refused work order drops back to "plan".
            if (state == null) state = when {
                md.contains("is in Work orders, waiting for your Start") -> State("", "ordered")
                md.contains("could not write the work order") || md.contains("work order draft was refused twice") -> State("", "plan")
                md.contains("is writing the work order from this plan") -> State("", "order")
                card != null -> State("", "questions",
                    card.optInt("round", 1), card.optInt("of", 3))
                Regex("^\\*\\*Plan · ", RegexOption.MULTILINE).containsMatchIn(md) -> State("", "plan")
                md.contains("could not read the draft") -> State("", "reading")
                else -> null
            }
            if (state != null && name.isNotEmpty()) break
        }
        // When no post named the planner, the newest crew post's kind decides: "group-sol" maps to
        // the astra name and anything else maps to fable.
        if (name.isEmpty()) name = if (room.last().kind == "group-sol") NAMES.getValue("astra") else NAMES.getValue("fable")
        // If no post matched any stage phrase, the stage stays at reading.
        return (state ?: State("", "reading")).copy(name = name)
    }

    /**
     * A stage's index here is its step's index in steps. "ordered" sits at index 4, past the four
     * steps, so every step shows as done.
     */
    private val STAGES = listOf("reading", "questions", "plan", "order", "ordered")
    /**
     * In the questions stage, the step reads for example "Questions 2 of 3" for round 2 of 3.
     */
    private fun steps(s: State) = listOf(
        "Draft read", if (s.stage == "questions") "Questions ${s.round} of ${s.of}" else "Questions",
        "Plan", "Work order")

    /**
     * Appends the bold title, five spaces, then the steps joined by "  ›  ". Steps before the
     * current one get a check mark, the current one is bold, and later ones are muted. Stage
     * "plan" gives "✓ Draft read › ✓ Questions › Plan › Work order" with Plan bold.
     */
    fun head(s: State): CharSequence {
        val out = SpannableStringBuilder()
        // Each span covers exactly the text just appended; exclusive-exclusive keeps later appends
        // from inheriting it.
        fun add(text: String, color: Int, bold: Boolean) {
            val at = out.length
            out.append(text)
            out.setSpan(ForegroundColorSpan(color), at, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (bold) out.setSpan(StyleSpan(Typeface.BOLD), at, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        add("Planning" + if (s.name.isNotEmpty()) " · ${s.name}" else "", Pal.planInk, true)
        out.append("     ")
        // An unknown stage falls back to index 0, reading.
        val at = STAGES.indexOf(s.stage).coerceAtLeast(0)
        steps(s).forEachIndexed { i, name ->
            if (i > 0) add("  ›  ", Pal.muted, false)
            val done = i < at
            val current = i == at
            add((if (done) "✓ " else "") + name,
                if (current || done) Pal.planInk else Pal.muted, current)
        }
        return out
    }

    // Where within the head the current stage's name starts, in chars.
    fun stepAt(s: State): Int {
        // Rebuilds the head text and finds the current step's name only after the five-space gap,
        // so the same word in the title cannot match. For "ordered" the index is past the steps
        // and the full length is returned; a miss gives 0.
        val text = head(s).toString()
        val i = STAGES.indexOf(s.stage).coerceAtLeast(0)
        val names = steps(s)
        if (i >= names.size) return text.length
        // If the gap is absent, the search starts at 0.
        val headEnd = text.indexOf("     ", 0).coerceAtLeast(0)
        return text.indexOf(names[i], headEnd).coerceAtLeast(0)
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun Context.dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * A rounded rectangle with a 1dp stroke; radius is in dp and defaults to 8.
     */
    private fun box(fill: Int, stroke: Int, c: Context, radius: Int = 8) = GradientDrawable().apply {
        cornerRadius = c.dp(radius).toFloat()
        setColor(fill)
        setStroke(c.dp(1), stroke)
    }

    private fun text(c: Context, t: CharSequence, size: Float, color: Int, bold: Boolean = false) =
        TextView(c).apply {
            text = t; setTextSize(TypedValue.COMPLEX_UNIT_SP, size); setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD)
            setLineSpacing(0f, 1.1f)
        }

    // A row of equal segments, painted from now(); the row's tag
    // repaints them.
    private fun segmented(c: Context, options: List<Pair<String, String>>,
                          now: () -> String, onPick: (String) -> Unit): LinearLayout {
        // Each segment has zero width and weight 1, so all segments share the row evenly; each,
        // the last included, has an 8dp end margin.
        val row = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
        val views = options.map { (value, label) ->
            text(c, label, 15f, Pal.ink).apply {
                gravity = Gravity.CENTER; setPadding(c.dp(10), c.dp(10), c.dp(10), c.dp(10))
                // A click only reports the value. The row repaints only when the caller runs the
                // tag, which is why sheet's callbacks run it after updating their variable.
                setOnClickListener { onPick(value) }
                row.addView(this, LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = c.dp(8) })
            }
        }
        // now() is read on every repaint, so the row reflects the caller's state at that moment.
        fun repaint() = options.forEachIndexed { i, (value, label) ->
            val on = now() == value
            views[i].background = box(if (on) Pal.planBg else Pal.surface,
                if (on) Pal.planInk else Pal.line, c)
            views[i].setTextColor(if (on) Pal.planInk else Pal.ink)
            views[i].setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            views[i].contentDescription = label + if (on) ", selected" else ""
        }
        repaint()
        // Callers repaint the row through its tag.
        row.tag = Runnable { repaint() }
        return row
    }

    // The Send to planner sheet: the planner, the thinking and what it reads.
    fun sheet(a: Activity, onSend: (String) -> Unit,
              onCancel: () -> Unit = {}): Dialog {
        // Restores the last picks, using fable and standard when none are stored.
        val prefs = a.getSharedPreferences(PICK_PREFS, Context.MODE_PRIVATE)
        var planner = prefs.getString(PLANNER, "fable") ?: "fable"
        var thinking = prefs.getString("thinking", "standard") ?: "standard"
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        body.addView(text(a, "One strong AI reads the draft, asks you up to 3 rounds of questions," +
            " then writes the plan. The crew makes the work order from it.", 15f, Pal.muted))
        fun label(t: String) = text(a, t, 15f, Pal.ink, true)
            .apply { setPadding(0, a.dp(14), 0, a.dp(6)) }
        body.addView(label("Planner"))
        // lateinit lets the click lambda refer to the row that segmented is still building; the
        // lambda runs only on a tap, by which time the row is assigned.
        lateinit var plannerRow: LinearLayout
        plannerRow = segmented(a, listOf("fable" to "Claude Fable 5.2", "astra" to "GPT 6.2 Astra"),
            { planner }) { planner = it; (plannerRow.tag as Runnable).run() }
        body.addView(plannerRow)
        body.addView(label("Thinking"))
        // Shows the text for the current thinking pick, or nothing if the stored value is not a
        // THINK key.
        val deep = text(a, THINK[thinking] ?: "", 14f, Pal.muted)
            .apply { setPadding(0, a.dp(6), 0, 0) }
        lateinit var thinkRow: LinearLayout
        thinkRow = segmented(a, listOf("standard" to "Standard", "deep" to "Deep"),
            { thinking }) { thinking = it; (thinkRow.tag as Runnable).run()
                deep.text = THINK[thinking] ?: "" }
        body.addView(thinkRow)
        body.addView(deep)
        body.addView(label("What it reads"))
        fun check(t: String, on: Boolean, editable: Boolean) =
            CheckBox(a).apply { text = t; isChecked = on; isEnabled = editable
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); setTextColor(Pal.ink)
                buttonTintList = ColorStateList.valueOf(Pal.planInk)
                body.addView(this) }
        // The draft is always read: its box is checked and disabled, and its state is never passed
        // on. Files default to on and the whole chat to off.
        check("The plan draft", true, false)
        val files = check("The files the draft names", true, true)
        val chat = check("The whole chat", false, true)
        // Separates a Send press from the other ways the dialog closes, since the dismiss listener
        // runs on every close.
        var sent = false
        val dialog = Sheets.infoSheet(a, SEND, listOf(SEND to body), listOf(
            MenuEntry("Send", R.drawable.ic_send) {
                sent = true
                // The picks are saved only on Send, so a cancel keeps the previously stored ones.
                prefs.edit().putString(PLANNER, planner).putString("thinking", thinking).apply()
                onSend(startLine(planner, thinking, chat.isChecked, files.isChecked))
            },
            MenuEntry("Cancel", R.drawable.ic_close) {},
        ))
        // Dismissed without Send counts as a cancel.
        dialog.setOnDismissListener { if (!sent) onCancel() }
        return dialog
    }

    // Tag on views the reader skips.
    private val UNSPOKEN = Any()

    // The reply to the planner: each question with its pick and note.
    // Empty when nothing was answered and Plan now was not asked for.
    fun answers(qs: List<String>, picks: Map<Int, String>, notes: Map<Int, String>,
                now: Boolean): String {
        // A question counts as answered when it has a non-empty pick or a non-blank note. With qs
        // ["Scope?","Tests?"], picks {0:"Small"}, notes {1:" unit only "} and now false, the
        // result is "[To: planner]\n1. Scope? Small\n2. Tests? Note: unit only". With nothing
        // answered and now true, it is "[To: planner]\nPlan now".
        val any = qs.indices.any { !picks[it].isNullOrEmpty() || !notes[it].isNullOrBlank() }
        // A pick and a note join with ". ", as in "Small. Note: x"; a question with neither reads
        // "(no answer)".
        val lines = qs.mapIndexed { i, q ->
            val line = listOfNotNull(
                picks[i]?.takeIf { it.isNotEmpty() },
                notes[i]?.trim()?.takeIf { it.isNotEmpty() }?.let { "Note: $it" }
            ).joinToString(". ").ifEmpty { "(no answer)" }
            "${i + 1}. $q $line"
        }
        val known = lines.joinToString("\n")
        if (!any && !now) return ""
        return "[To: planner]\n" + (if (any) known else "") +
            (if (now) "${if (any) "\n\n" else ""}Plan now" else "")
    }

    // The planner's questions as the card in the chat.
    fun card(c: Context, j: JSONObject, scale: Float, hear: (String) -> Unit = {},
             send: (String) -> Unit): View {
        // A missing questions array gives no question blocks. A non-object entry becomes an empty
        // object, so later questions keep their numbers.
        val qs = j.optJSONArray("questions")
        val list = (0 until (qs?.length() ?: 0)).map { qs!!.optJSONObject(it) ?: JSONObject() }
        // Keyed by question index and kept for the card's lifetime; the chip and note listeners
        // write them and go reads them.
        val picks = HashMap<Int, String>()
        val notes = HashMap<Int, String>()
        fun dp(v: Int) = c.dp(v)
        val root = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            background = box(Pal.planBg, Pal.planLine, c, 12)
            setPadding(dp(12), dp(10), dp(12), dp(12))
        }
        j.optString("approach").takeIf { it.isNotBlank() }?.let { check ->
            // A tap hands the approach text to hear.
            root.addView(LinearLayout(c).apply {
                orientation = LinearLayout.HORIZONTAL
                setOnClickListener { hear("Approach check.\n$check") }
                addView(View(c).apply { setBackgroundColor(Pal.planInk) },
                    LinearLayout.LayoutParams(dp(3), LinearLayout.LayoutParams.MATCH_PARENT).apply { marginEnd = dp(10) })
                addView(text(c, SpannableStringBuilder("Approach check\n").apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append(check)
                }, 15f * scale, Pal.ink))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }
        list.forEachIndexed { i, q ->
            val block = LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                // A tap hands the question and its options to hear.
                setOnClickListener {
                    val opts = q.optJSONArray("options") ?: JSONArray()
                    hear((listOf("${i + 1}. ${q.optString("q")}") +
                        (0 until opts.length()).map { opts.optString(it) }).joinToString("\n"))
                }
                addView(text(c, "${i + 1}. ${q.optString("q")}", 15f * scale, Pal.ink, true))
            }
            // Tagged UNSPOKEN, so readable leaves the reason out.
            q.optString("why").takeIf { it.isNotBlank() }?.let { why ->
                block.addView(text(c, why, 14f * scale, Pal.muted).apply {
                    setTypeface(null, Typeface.ITALIC); setPadding(0, dp(2), 0, 0); tag = UNSPOKEN
                })
            }
            val opts = q.optJSONArray("options") ?: JSONArray()
            val chips = ArrayList<TextView>()
            for (o in 0 until opts.length()) {
                val value = opts.optString(o)
                val chip = text(c, value, 15f * scale, Pal.ink, true).apply {
                    // The tag holds the option text, which paintChips compares with the question's
                    // pick.
                    tag = value; gravity = Gravity.CENTER; setPadding(dp(12), dp(9), dp(12), dp(9))
                    setOnClickListener {
                        // Tapping the picked chip clears the pick, and tapping another replaces
                        // it, so each question has at most one pick.
                        if (picks[i] == value) picks.remove(i) else picks[i] = value
                        paintChips(chips, picks, i, c)
                    }
                }
                block.addView(chip, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
                chips.add(chip)
            }
            // The first paint shows every chip as not picked.
            paintChips(chips, picks, i, c)
            val note = EditText(c).apply {
                hint = "Add a note (optional)"; contentDescription = "A note for question ${i + 1}"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f * scale)
                setTextColor(Pal.ink); setHintTextColor(Pal.muted)
                background = box(Pal.surface, Pal.planLine, c)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                addTextChangedListener(object : TextWatcher {
                    // Stores the raw text; answers trims it and ignores a blank note.
                    override fun afterTextChanged(s: Editable?) { notes[i] = s?.toString() ?: "" }
                    override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
                    override fun onTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
                })
            }
            block.addView(note, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            // childCount is read before the add, so the first block gets a 4dp top margin and
            // later ones 14dp.
            root.addView(block, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = if (root.childCount == 0) dp(4) else dp(14) })
        }

        // An empty result means there is nothing to send: a toast appears and the card stays live.
        // Otherwise the card is locked before send, so a second tap cannot send again.
        fun go(now: Boolean) {
            val known = answers(list.map { it.optString("q") }, picks, notes, now)
            if (known.isEmpty()) { Toast.makeText(c, "Pick an answer or write a note first, or tap Plan now.",
                Toast.LENGTH_SHORT).show(); return }
            lock(root); send(known)
        }
        val actions = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
        actions.addView(text(c, "Plan now", 15f * scale, Pal.planInk, true).apply {
            gravity = Gravity.CENTER; setPadding(dp(14), dp(9), dp(14), dp(9))
            background = box(Pal.surface, Pal.planInk, c)
            contentDescription = "Plan now: skip the other questions, the planner writes the plan now"
            setOnClickListener { go(now = true) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(8) })
        actions.addView(text(c, "Send answers", 15f * scale, Pal.onPlan, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(9), dp(14), dp(9))
            background = box(Pal.planInk, Pal.planInk, c)
            setOnClickListener {
                go(now = false)
            }
        })
        // The action row is added last; readable relies on this to leave it out.
        root.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
        return root
    }

    // Paints each option chip as picked or not.
    private fun paintChips(chips: List<TextView>, picks: Map<Int, String>, i: Int, c: Context) {
        chips.forEach { chip ->
            val on = picks[i] == chip.tag
            chip.background = box(if (on) Pal.planInk else Pal.surface,
                if (on) Pal.planInk else Pal.planLine, c)
            chip.setTextColor(if (on) Pal.onPlan else Pal.ink)
            chip.contentDescription = "${chip.tag}${if (on) ", picked" else ""}"
        }
    }

    // Once answers are sent the card is history: taps and edits stop.
    fun lock(v: View) {
        // Groups are walked into, not disabled themselves. Leaf views that are clickable, and all
        // EditTexts, are disabled and dimmed to 0.55 alpha.
        when {
            v is ViewGroup -> for (k in 0 until v.childCount) lock(v.getChildAt(k))
            v.isClickable || v is EditText -> { v.isEnabled = false; v.alpha = 0.55f }
        }
    }

    // The text views a reader speaks: note fields and UNSPOKEN views are skipped.
    private fun readableWalk(view: View): List<TextView> = when {
        // This check must come before the TextView one, because an EditText is a TextView; a match
        // also drops the view's whole subtree.
        view is EditText || view.tag === UNSPOKEN -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { readableWalk(view.getChildAt(it)) }
        else -> emptyList()
    }
    // The card's readable text, leaving out its last child, the action row.
    fun readable(card: View): List<TextView> = (card as? ViewGroup)
        ?.let { root -> (0 until root.childCount - 1).flatMap { readableWalk(root.getChildAt(it)) } }
        ?: emptyList()
}
