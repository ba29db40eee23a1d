/*
 * Builds the phone page that lists the AIs offered by the PC and the sheets that change them.
 * openLoad fetches the PC's state on a background thread, then paints one row per AI, plus rows
 * for Gemini's browser and for adding an AI. Each row opens a sheet (edit, browser or add) and
 * hands it a callback that repaints the same page through openLoad after a change. An edit sends a
 * patch with Relay.reply, then awaitSaved polls the state until the lists read back as sent, so
 * the user hears "saved" only once the PC shows it. Every result returns through runOnUiThread and
 * is dropped if its dialog has closed.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone page for "Your AIs".
 *
 * Lists the AIs the PC offers, shows what each one is good and not good at,
 * and lets the user edit those lists, pick Gemini's browser and add an AI.
 */
object YourAis {

    /** Gemini's browser modes: the id sent to the PC, a label and a hint. */
    internal val BROWSER = listOf(
            listOf("none", "No browser", "Gemini can't open websites. Jobs that need a browser go to Claude."),
            listOf("profile",
                    "Its own Chrome profile (suggested)",
                    "PocketCrew opens a separate Chrome window on your PC just for Gemini. It is signed in only where you sign it in, so Gemini never sees your email, bank or shopping sign-ins."),
            listOf("everyday", "My everyday Chrome",
                    "Warning: Gemini can use every site you are signed in to. To allow it, open chrome://inspect/#remote-debugging in Chrome on your PC, turn it on, and click Allow when Chrome asks. While that is on, any program on your PC can control your Chrome, not just Gemini."),
    )

    /**
     * A null array gives an empty list, so callers can chain optJSONArray without a null check.
     */
    private fun rows(a: JSONArray?): List<JSONObject> =
            if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    /**
     * Drops blank entries and keeps order. The page display, the edit boxes and the awaitSaved
     * comparison all pass through here, so every list is normalised the same way.
     */
    private fun strings(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
                    .filter { it.isNotBlank() }

    /**
     * Converts dp to pixels and truncates, so 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(a: Activity, v: Int): Int =
            (v * a.resources.displayMetrics.density).toInt()

    /** Splits the text into trimmed lines, blanks dropped. */
    internal fun lines(s: String): List<String> =
            s.split('\n').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Any failure, network errors included, becomes null, which openLoad reports as the PC not
     * answering. Only the second part of the pair is used.
     */
    private fun state(prefs: Prefs): JSONObject? =
            try { Relay(prefs.url, prefs.key).state().second } catch (e: Exception) { null }

    /** Opens the page and loads the AIs from the PC. */
    fun open(a: Activity, prefs: Prefs) = openLoad(Page.open(a, "Your AIs"), a, prefs)

    // Loads the rows into an already-open page. The sheets opened from it
    // reload it through here after a change.
    private fun openLoad(built: Page.Built, a: Activity, prefs: Prefs) {
        // Shows a placeholder at once, so the page is not empty while the request runs.
        built.show(Page.list(a, listOf(
                Page.note(a, "Asking the PC\u2026"))))
        // Keeps the Relay call off the UI thread.
        Thread {
            val s = state(prefs)
            a.runOnUiThread {
                // The page went away while we waited: don't paint a dead dialog.
                if (!built.dialog.isShowing) return@runOnUiThread
                // Read before the null check; when s is null this is just an empty list.
                val ais = rows(s?.optJSONArray("yourAis"))
                // A null state means no answer. A state with an empty "yourAis" means the PC
                // answered without AIs, and it gets its own message below.
                if (s == null) {
                    built.show(Page.list(a, listOf(Page.note(
                            a, "The PC did not answer. Check that it is on, then try again."))))
                    return@runOnUiThread
                }
                if (ais.isEmpty()) {
                    built.show(Page.list(a, listOf(Page.note(
                            a, "The PC has not sent its AIs yet. It may need the newest PocketCrew."))))
                    return@runOnUiThread
                }
                val items = mutableListOf<View>(Page.note(a,
                        "Tap an AI to change what it is good and not good at. The lists guide your crews; they never stop an AI doing a job you give it."))
                for (ai in ais) {
                    // For example, goodAt ["Code", "", "Docs"] shows as "Code; Docs", and an empty
                    // or missing array shows as "nothing listed".
                    val good = strings(ai.optJSONArray("goodAt")).joinToString("; ")
                        .ifEmpty { "nothing listed" }
                    val bad = strings(ai.optJSONArray("notGoodAt")).joinToString("; ")
                        .ifEmpty { "nothing listed" }
                    // The reload callback is bound to this same built page, so a saved edit
                    // repaints the list in place and opens no second page.
                    items.add(Page.row(a, ai.optString("name"),
                            "Good at: $good\nNot good at: $bad",
                            R.drawable.ic_robot,
                            onClick = { edit(a, prefs, ai) { openLoad(built, a, prefs) } }))
                }
                items.add(Page.section(a, "More"))
                // The browser row appears only for the first gemini entry that carries a "browser"
                // key.
                val gemini = ais.firstOrNull {
                    it.optString("kind") == "gemini" && it.has("browser")
                }
                if (gemini != null) {
                    val mode = gemini.optString("browser")
                    // A mode missing from BROWSER falls back to the label "No browser". The raw
                    // mode string is still what gets passed to browser().
                    val current = BROWSER.firstOrNull { it[0] == mode }?.get(1)
                            ?: "No browser"
                    items.add(Page.row(a, "Gemini's browser",
                            current.removeSuffix(" (suggested)"),
                            R.drawable.ic_open,
                            onClick = { browser(a, prefs, mode) { openLoad(built, a, prefs) } }))
                }
                items.add(Page.row(a, "Add an AI",
                        "Another subscription AI already signed in on your PC",
                        R.drawable.ic_add,
                        onClick = { add(a, prefs) { openLoad(built, a, prefs) } }))
                items.add(Page.note(a,
                        "Your changes stay on your PC. They are never put in a shared crew."))
                built.show(Page.list(a, items))
            }
        }.start()
    }

    /** Pick how Gemini's browser reaches websites. */
    private fun browser(a: Activity, prefs: Prefs, current: String,
                        saved: () -> Unit) {
        val built = Page.open(a, "Gemini's browser")
        // Keeps every row's tick so a tap can hide the others.
        val ticks = HashMap<String, ImageView>()
        val items = ArrayList<View>()
        for (b in BROWSER) {
            // Only the row matching the mode passed in starts ticked.
            val tick = Page.tick(a, b[0] == current)
            ticks[b[0]] = tick
            items.add(Page.row(a, b[1], b[2], tick = tick, onClick = {
                if (b[0] == current) {
                    built.dialog.dismiss()
                } else {
                    // The ticks move before the PC answers. The sheet closes and the list reloads
                    // only in the success callback.
                    for ((mode, box) in ticks) box.visibility =
                            if (mode == b[0]) View.VISIBLE else View.INVISIBLE
                    PcControl.call(a, prefs, "ais.browser", JSONObject().put("mode", b[0])) {
                        Toast.makeText(a, "Gemini's browser: " +
                                b[1].removeSuffix(" (suggested)"),
                                Toast.LENGTH_SHORT).show()
                        built.dialog.dismiss()
                        saved()
                    }
                }
            }))
        }
        items.add(Page.note(a,
                "Every browser step still passes PocketCrew's checks. Gemini's commands run at low trust on your PC: they can change only the chat's project folder."))
        // Decided by the mode when the sheet opened. Picking "profile" here closes the sheet, so
        // this row appears on the next opening.
        if (current == "profile") items.add(Page.row(a, "Open it on the PC",
                "Show Gemini's own Chrome window on your PC", R.drawable.ic_open,
                onClick = {
                    PcControl.call(a, prefs, "ais.browserOpen") {
                        Toast.makeText(a,
                                "Gemini's Chrome is open on your PC",
                                Toast.LENGTH_SHORT).show()
                    }
                }))
        built.show(Page.list(a, items))
    }

    private fun add(a: Activity, prefs: Prefs, added: () -> Unit) {
        // Asks the PC which AIs can still be added. Nothing is shown until it answers.
        PcControl.call(a, prefs, "ais.addable") { s ->
            val addable = rows(s.optJSONArray("addable"))
            // An empty or missing "addable" array gives a message dialog instead of an empty
            // choice list.
            if (addable.isEmpty()) {
                Drawer(a).setTitle("Add an AI")
                        .setMessage("No more subscription AIs can be added right now. " +
                                "Set up sign-ins on your PC first.")
                        .setPositiveButton("Close", null).show()
                return@call
            }
            // Each choice opens a confirm dialog showing the AI's "how" text. Only "Check and add"
            // sends "ais.add" with that AI's id.
            val items = addable.map { ai ->
                MenuEntry(ai.optString("name"), R.drawable.ic_robot,
                        onClick = {
                            Drawer(a).setTitle("Add ${ai.optString("name")}?")
                                    .setMessage("${ai.optString("how")}\n\nThe PC sends a test request using its existing sign-in. It saves this AI only after a real answer.")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Check and add") { _, _ ->
                                        PcControl.call(a, prefs, "ais.add",
                                                JSONObject().put("id", ai.getString("id"))) {
                                            Toast.makeText(a,
                                                    "The PC checked and added ${ai.optString("name")}",
                                                    Toast.LENGTH_SHORT).show()
                                            // Reloads the list only after the PC reports success.
                                            added()
                                        }
                                    }.show()
                        })
            }
            Sheets.choiceSheet(a, "Add an AI", items)
        }
    }

    /**
     * Reads the home until it shows exactly the lines that were sent, or
     * [waitMs] runs out.
     */
    internal fun awaitSaved(prefs: Prefs, id: String, want: JSONObject,
                            waitMs: Long = 65_000L): Boolean {
        // Runs on the caller's thread and blocks it; edit calls it from its save thread.
        val relay = Relay(prefs.url, prefs.key)
        val deadline = System.currentTimeMillis() + waitMs
        // Each pass reads a fresh state. The loop ends on a match, on the deadline (65 s by
        // default), or by exception.
        while (System.currentTimeMillis() < deadline) {
            // The page went away: stop reading the PC.
            if (Thread.currentThread().isInterrupted) {
                // Closing the edit page interrupts this thread. The exception ends the loop, and
                // send turns it into an error string that is never shown because the dialog is
                // gone.
                throw InterruptedException("Save check cancelled")
            }
            // Pauses 2.5 s between reads only on the local setup transport. Otherwise each pass
            // starts as soon as the last read returns.
            if (relay.localSetupTransport()) Thread.sleep(2_500)
            // A null home gives no rows, so the loop keeps trying. An exception from state()
            // leaves this method and reaches the caller.
            val home = relay.state(true).second
            val shown = rows(home?.optJSONArray("yourAis"))
                    .firstOrNull { it.optString("id") == id }
            // The comparison is order-sensitive after blanks are dropped. If ["A","B"] was sent
            // and the PC shows ["B","A"], polling goes on.
            if (shown != null &&
                    strings(shown.optJSONArray("goodAt")) ==
                            strings(want.optJSONArray("goodAt")) &&
                    strings(shown.optJSONArray("notGoodAt")) ==
                            strings(want.optJSONArray("notGoodAt"))) return true
        }
        return false
    }

    /** Edit one AI's two lists. */
    private fun edit(a: Activity, prefs: Prefs, ai: JSONObject, saved: () -> Unit) {
        val name = ai.optString("name")
        val id = ai.optString("id")
        val good = editBox(a, strings(ai.optJSONArray("goodAt")))
        val bad = editBox(a, strings(ai.optJSONArray("notGoodAt")))
        // May be absent. Reset then shows empty boxes and expects empty lists back.
        val defaults = ai.optJSONObject("defaults")
        // Stays hidden until say() is given non-empty text.
        val note = Page.note(a, "").also { it.visibility = View.GONE }
        // Kept so closing the page can interrupt a save still polling.
        var send: Thread? = null
        // Blocks Save and Reset while a send runs. It is written only on the UI thread.
        var sending = false

        // Closing the page stops a save that is still waiting for the PC.
        val built = Page.open(a, name,
                onCanceled = { send?.interrupt() })

        fun say(s: String) { note.text = s; note.visibility =
                if (s.isEmpty()) View.GONE else View.VISIBLE }

        /** Send a change, then prove it on the home before anyone is told
         * it was saved. [want] is what a read-back must show. */
        fun send(patch: JSONObject, want: JSONObject) {
            sending = true
            say("Saving on the PC…")
            val t = Thread {
                val result = try {
                    // The exception's message becomes the note text, so the user sees this
                    // sentence.
                    if (prefs.replyKey.isEmpty()) throw IllegalArgumentException(
                            "Add the reply key in Settings first.")
                    // Sends the control command "your-ais" with the AI's id, the patch and the
                    // session, using the reply key.
                    Relay(prefs.url, prefs.key).reply("control", JSONObject()
                            .put("cmd", "your-ais").put("ai", id)
                            .put("patch", patch).put("session", prefs.session)
                            .toString(), prefs.replyKey)
                    // null means the read-back matched. Any string is shown in the note as the
                    // reason it was not saved.
                    if (awaitSaved(prefs, id, want)) null
                    else "The PC has not saved it yet. Check that it is on, " +
                            "or look for its message in the chat."
                } catch (e: Exception) { e.message ?: "Not saved." }
                a.runOnUiThread {
                    sending = false
                    // Drops the result if the page or the activity is going away.
                    if (!built.dialog.isShowing || a.isFinishing) return@runOnUiThread
                    if (result == null) {
                        Toast.makeText(a, "Saved what $name is good and not good at",
                                Toast.LENGTH_SHORT).show()
                        // The page may have been closed while the read-back ran.
                        if (built.dialog.isShowing) built.dialog.dismiss()
                        // Repaints the list page through openLoad.
                        saved()
                    } else {
                        say(result)
                    }
                }
            }
            t.start()
            // The thread is stored only after it starts. A close before this line finds send still
            // null.
            send = t
        }

        val save = Page.button(a, "Save", primary = true) {
            if (sending) return@button
            val goodLines = lines(good.text.toString())
            val badLines = lines(bad.text.toString())
            // Finds the first line over 80 characters, if any.
            val tooLong = (goodLines + badLines).firstOrNull { it.length > 80 }
            when {
                // Nine lines in either box stops the save with this message.
                goodLines.size > 8 || badLines.size > 8 -> say("Use at most eight lines in each list.")
                // Quotes only the first 40 characters of the long line.
                tooLong != null -> say("This line is too long (80 letters at most): "
                        + tooLong.take(40) + "...")
                else -> {
                    // lines() has already trimmed the text and dropped blanks, the same shape
                    // strings() gives on read-back, so the patch can double as the expected
                    // result.
                    val patch = JSONObject().put("goodAt", JSONArray(goodLines))
                            .put("notGoodAt", JSONArray(badLines))
                    // The read-back shows exactly what was typed.
                    send(patch, patch)
                }
            }
        }
        // Refills the boxes from the module defaults before sending. JSON null for each list asks
        // the PC to drop the custom lists, and the read-back must then match the defaults, or
        // empty arrays when there are none.
        val reset = Page.button(a, "Go back to the starting lists") {
            if (sending) return@button
            good.setText(strings(defaults?.optJSONArray("goodAt")).joinToString("\n"))
            bad.setText(strings(defaults?.optJSONArray("notGoodAt")).joinToString("\n"))
            send(JSONObject().put("goodAt", JSONObject.NULL).put("notGoodAt", JSONObject.NULL),
                    JSONObject()
                            .put("goodAt", defaults?.optJSONArray("goodAt") ?: JSONArray())
                            .put("notGoodAt", defaults?.optJSONArray("notGoodAt") ?: JSONArray()))
        }
        // Stacks Save above Reset, both full width, with 10 dp between them.
        val buttons = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 20), dp(a, 8), dp(a, 20), dp(a, 20))
            addView(save, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(reset, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(a, 10) })
        }
        // The status note sits just above the buttons so save messages appear next to them.
        val form = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(Page.field(a, "Good at", "One per line", good))
            good.contentDescription = "$name is good at"
            addView(Page.field(a, "Not good at", "One per line", bad))
            bad.contentDescription = "$name is not good at"
            addView(Page.note(a,
                    "The starting lists come from the $name module. Up to eight lines each, 80 letters a line."))
            addView(note)
            addView(buttons)
        }
        built.show(form)
    }

    /**
     * Starts with one entry per line. The eight-line and 80-character limits are checked in Save,
     * not here.
     */
    private fun editBox(a: Activity, lines: List<String>): EditText =
            Page.input(a, lines.joinToString("\n"), minLines = 3, maxChars = 800).apply {
                // Several lines of text, each starting with a capital.
                inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
}
