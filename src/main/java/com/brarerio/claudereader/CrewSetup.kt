/*
 * Runs a tabbed setup dialog for one crew at a time, with every step backed by a guided command
 * that goes over the relay's "control" session and is answered by the PC. ask sends a command and
 * polls the relay state until the reply for its request id arrives. open keeps all page state in
 * local variables that its nested functions share. run moves each ask onto a worker thread and
 * hands the result back on the UI thread, and draw rebuilds the current tab from that state. Crew
 * views and the catalog are cached in the "crew-setup" preferences without the private profile, so
 * tabs can draw before the PC answers.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewParent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * First-run and revisit crew setup, shown as five tabs: Crew, Your AIs,
 * Finish setup, Try it and Your details.
 */
object CrewSetup {

    /**
     * Written by ask from the state's connections.pending array whenever an answered request
     * carries one, and read by drawReady to list connection requests still waiting. It is volatile
     * because ask runs on worker threads while drawReady runs on the UI thread. It stays null
     * until a reply brings that array, and it keeps its old value when a reply lacks it.
     */
    @Volatile internal var lastPending: JSONArray? = null

    /**
     * Internal step ids. Position matters: tabs holds the label for the same index, and the label
     * for a step is looked up through steps.indexOf.
     */
    private val steps = listOf("choose", "ais", "needs", "try", "details")
    /**
     * Labels in the same order as steps. A step added to steps needs its label at the same index,
     * or the tab titles shift by one.
     */
    private val tabs = listOf("Crew", "Your AIs", "Finish setup", "Try it", "Your details")

    /**
     * Turns a JSON array into a list of objects, giving an empty list for null. getJSONObject
     * throws if an element is not an object.
     */
    private fun rows(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    /**
     * Same as rows, but for arrays of strings, read with getString.
     */
    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    // Finish setup is left out when the crew says it has no setup step,
    // unless that step was asked for.
    internal fun shownSteps(start: String, setupStep: Boolean?): List<String> =
        steps.filterNot { it == "needs" && start != "needs" && setupStep == false }

    /**
     * True when the tabs were built without Finish setup but the loaded crew does not report
     * setupStep false, either because it reports true or because the key is absent (null).
     * Example: the cached view said false, so "needs" was dropped; a fresh view saying true
     * returns true, and load reopens the page.
     */
    internal fun reopenForSetup(shown: List<String>, setupStep: Boolean?): Boolean =
        "needs" !in shown && setupStep != false

    /** Joins words as "a, b and c". */
    private fun and(w: List<String>): String =
        if (w.size < 2) w.joinToString("") else w.dropLast(1).joinToString(", ") + " and " + w.last()

    /** Plain mode names. Custom "mode:" ids are shown as "Your mode …". */
    internal fun modeName(m: String): String = MODE_NAMES[m] ?: (if (m.startsWith("mode:")) "Your mode ${m.removePrefix("mode:")}" else m)

    /** Turns one mode's readiness into a title and a detail line. */
    internal fun modeLine(m: JSONObject): Pair<String, String> {
        // All of the mode's check rows. They are used both to count required missing steps and to
        // tell "not checked" from "not tested".
        val real = rows(m.optJSONArray("rows"))
        val name = modeName(m.optString("mode"))
        // Labels of rows that are not required and still missing. They are only shown for a mode
        // that is already ready.
        val optional = rows(m.optJSONArray("rows"))
            .filter { !it.optBoolean("required") && it.optString("status") == "missing" }
            .map { it.optString("label") }
        // Each branch of the when below assigns status and detail exactly once.
        val status: String
        val detail: String
        // Only "ready" and "needs-setup" get their own wording. Any other status, such as
        // "untested", falls to the last branch.
        when (m.optString("status")) {
            "ready" -> {
                status = "Ready for $name"
                // Example: optional labels ["A", "B"] give "Optional, not set up: A and B". With
                // none, the detail line is empty.
                detail = if (optional.isEmpty()) "" else "Optional, not set up: " + and(optional)
            }
            "needs-setup" -> {
                // Counts only required rows with status "missing". Example: 1 gives "1 step to do"
                // and 3 gives "3 steps to do". A needs-setup mode with no such rows reads "0 steps
                // to do".
                val missing = real.count { it.optBoolean("required") && it.optString("status") == "missing" }
                status = "$name: needs setup"
                detail = "$missing " + (if (missing == 1) "step" else "steps") + " to do"
            }
            else -> {
                // A mode with no rows at all has not been checked. One that has rows but no known
                // status has not been tested.
                status = "$name: " + if (real.isEmpty()) "not checked yet" else "not tested yet"
                detail = ""
            }
        }
        return Pair(status, detail)
    }

    /**
     * Builds the detail sentence for one readiness row from its "checks" object, which maps a
     * check id to a status string. Ids are translated through CHECK_WORDS, and unknown ids are
     * shown as they are. Example: {installed: missing, tested: untested} gives "Missing: the
     * install. Not checked yet: a test in this mode." With no checks it returns "".
     */
    internal fun lacks(r: JSONObject): String {
        val checks = r.optJSONObject("checks") ?: JSONObject()
        // Collects the ids whose value equals the given status, in the order keys() yields them.
        fun by(value: String) = checks.keys().asSequence().filter { checks.optString(it) == value }
            .map { CHECK_WORDS[it] ?: it }.toList()
        val missing = by("missing"); val untested = by("untested")
        // Empty groups become null and are dropped, so a row with only untested checks gets just
        // the "Not checked yet" sentence.
        return listOfNotNull(
            missing.takeIf { it.isNotEmpty() }?.let { "Missing: " + and(it) + "." },
            untested.takeIf { it.isNotEmpty() }?.let { "Not checked yet: " + and(it) + "." },
        ).joinToString(" ")
    }

    /** One guided setup command on the control session, answered by the PC. */
    internal fun ask(prefs: Prefs, body: JSONObject, waitMs: Long): JSONObject {
        // Fails before anything is sent when no reply key is set; run shows this message as the
        // status.
        if (prefs.replyKey.length <= 0) throw IllegalArgumentException("Add the reply key in Settings first.")
        // A fresh id for each call, so the reply to this command can be told apart from other
        // replies listed in setupReplies.
        val request = UUID.randomUUID().toString()
        // Envelope: {"cmd":"crew-setup","command":{"request":id,"body":body}}. The body carries
        // the operation, such as "view", "save" or "readiness".
        val command = JSONObject().put("cmd", "crew-setup").put("command",
            JSONObject().put("request", request).put("body", body))
        val relay = Relay(prefs.url, prefs.key)
        // The command is posted on the "control" session using the reply key.
        relay.reply("control", command.toString(), prefs.replyKey)

        // Poll the relay state until the PC posts the reply for this request.
        // Non-local transports wait at least 90 seconds.
        val startedAt = System.currentTimeMillis()
        // A local transport waits exactly waitMs. Any other transport waits at least 90 s: a 15
        // 000 ms request gets 90 000 ms, while 300 000 ms stays as it is.
        val deadline = startedAt + if (relay.localSetupTransport()) waitMs else Math.max(waitMs, 90_000L)
        while (System.currentTimeMillis() < deadline) {
            // Only the local transport pauses between polls: 1 s during the first 10 s, then 2.5
            // s. Other transports poll again without a pause here.
            if (relay.localSetupTransport()) {
                Thread.sleep(if (System.currentTimeMillis() - startedAt < 10_000) 1_000L else 2_500L)
            }
            // When no state is returned, the loop polls again until the deadline.
            val state = relay.state(true).second ?: continue
            // Takes the first reply with this request id. A reply still marked pending is skipped,
            // so polling continues.
            val answer = rows(state.optJSONArray("setupReplies")).firstOrNull { it.optString("request") == request }
                ?.takeIf { !it.optBoolean("pending") } ?: continue
            // Crew config is synced from the same state that carried the answer, before any result
            // is returned or error thrown.
            CrewConfig.sync(prefs, state)
            state.optJSONObject("connections")?.optJSONArray("pending")?.let { lastPending = it }
            // An "error" field wins over any result, and its text becomes the exception message
            // that run shows.
            if (answer.has("error")) throw IllegalStateException(answer.getString("error"))
            // A reply with neither error nor result makes getJSONObject throw, which run reports
            // like any other failure.
            return answer.getJSONObject("result")
        }
        // Reached only when the deadline passes without a finished reply for this request.
        throw IllegalStateException("The PC has not answered yet. Check that it is on, then try again.")
    }

    /**
     * Offers the first-use setup once on this device when the PC asks for it,
     * the PC has crews and the user has no control or general session yet.
     */
    fun maybeFirstUse(activity: Activity, prefs: Prefs, state: JSONObject?) {
        // Nothing happens without a state or without its setupFirstUse hint.
        val hint = state?.optJSONObject("setupFirstUse") ?: return
        // Same preferences file that open uses for its cache.
        val local = activity.getSharedPreferences("crew-setup", Context.MODE_PRIVATE)
        // Stops if the PC says first use was completed or dismissed, or if this device already
        // offered it.
        if (hint.optBoolean("completed") || hint.optBoolean("dismissed") ||
            local.getBoolean("offered", false)) return
        // There is nothing to pick when the PC lists no crews.
        if ((state.optJSONArray("crews")?.length() ?: 0) == 0) return
        // Any failure listing sessions returns without marking the offer, so a later call can try
        // again.
        val hasWork = try { Relay(prefs.url, prefs.key).sessions()
            .any { it.session == "control" || it.session == "general" } }
        catch (e: Exception) { return }
        if (hasWork) return
        // Commit before presenting the choice so it is offered only once.
        local.edit().putBoolean("offered", true).commit()
        // The page is opened on the UI thread, and only if the activity is still usable; the
        // "offered" flag is already set either way.
        activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) open(activity, prefs, first = true) }
    }

    /**
     * Converts dp to pixels by display density, truncating. Example: 20 at density 2.75 gives 55.
     */
    private fun dp(activity: Activity, n: Int): Int = (n * activity.resources.displayMetrics.density).toInt()

    /**
     * Reads a cached JSON object. A missing key gives null, and a stored string that does not
     * parse also gives null.
     */
    private fun cached(prefs: SharedPreferences, key: String): JSONObject? = try {
        prefs.getString(key, null)?.let { JSONObject(it) }
    } catch (e: Exception) { null }

    /**
     * Stores a copy made through its string form, so removing the private fields does not touch
     * the caller's object. apply writes in the background, and errors are ignored.
     */
    private fun keep(prefs: SharedPreferences, key: String, value: JSONObject) {
        try {
            val clone = JSONObject(value.toString())
            clone.remove("profile"); clone.remove("lastResult") // private details are not cached on the phone
            prefs.edit().putString(key, clone.toString()).apply()
        } catch (e: Exception) {}
    }

    /**
     * Throws if the view has no crew object or no id. Callers only pass views the PC returned.
     */
    private fun crewId(view: JSONObject) = view.getJSONObject("crew").getString("id")

    /**
     * Only afterTextChanged is used: the callback receives the whole current text after each edit.
     */
    private fun watch(edit: EditText, changed: (String) -> Unit) {
        edit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { changed(s.toString()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Clears the box first, so a new result replaces the old one; a null result leaves it empty.
     * Heading: no member name gives "Not available", ok gives "Answer from …", otherwise "No
     * answer from …".
     */
    private fun showResult(activity: Activity, box: LinearLayout, result: JSONObject?) {
        box.removeAllViews()
        result ?: return
        val who = result.optString("memberName")
        box.addView(Page.section(activity, when {
            who.isEmpty() -> "Not available"
            result.optBoolean("ok") -> "Answer from $who"
            else -> "No answer from $who"
        }))
        box.addView(TextView(activity).apply {
            // On success it shows the answer "text"; otherwise it shows the "error" field in red.
            text = result.optString(if (result.optBoolean("ok")) "text" else "error")
            textSize = 15f
            setTextIsSelectable(true)
            setTextColor(if (result.optBoolean("ok")) Pal.ink else Pal.red)
            setPadding(dp(activity, 20), dp(activity, 4), dp(activity, 20), dp(activity, 16))
        })
    }

    /**
     * Builds the setup page and starts loading. crew picks a crew directly, start picks the
     * opening tab, and first marks the first-use flow, which changes the wording and adds the
     * finish button.
     */
    fun open(
        activity: Activity,
        prefs: Prefs,
        crew: String? = null,
        start: String = "choose",
        first: Boolean = false,
    ) {
        // Shared with maybeFirstUse. It holds "catalog" and one "view:<crew id>" entry per crew.
        val store = activity.getSharedPreferences("crew-setup", Context.MODE_PRIVATE)
        // An unknown start step falls back to the crew list.
        var step = start.takeIf { it in steps } ?: "choose"
        // The cached catalog lets the crew list draw at once. catalogLoaded stays false until the
        // fresh catalog request ends, whether it succeeds or fails.
        var catalog = cached(store, "catalog")
        var catalogLoaded = false
        var selectedCrew = crew
        if (selectedCrew == null) {
            // Without a given crew, the choice goes in order: the cached catalog's first-use crew
            // (skipping empty and the text "null"), then the crew selected in CrewConfig, then the
            // first crew in the cached catalog.
            selectedCrew = catalog?.optJSONObject("firstUse")?.optString("crew").takeUnless { it.isNullOrEmpty() || it == "null" }
                ?: CrewConfig.selected(prefs)?.optString("id")
                ?: rows(catalog?.optJSONArray("crews")).firstOrNull()?.getString("id")
        }
        // Cached view of that crew, without profile or last try-out result. It is replaced when
        // load answers.
        var view: JSONObject? = selectedCrew?.let { cached(store, "view:$it") }
        // setupStep is read only when the key is present; an absent key gives null, which keeps
        // the Finish setup tab.
        val shown = shownSteps(start, view?.takeIf { it.has("setupStep") }?.optBoolean("setupStep"))
        // Tab labels for the shown steps, found by each step's position in steps.
        val shownTabs = shown.map { tabs[steps.indexOf(it)] }
        // Set when the page closes only to be reopened with other tabs.
        var reopening = false
        // Editable copy of the saved profile. It starts with an empty user object so the details
        // code can always call getJSONObject("user").
        var data: JSONObject = JSONObject().put("user", JSONObject())
        // True only after the profile of the current crew has loaded. It gates the details fields
        // and save.
        var ok = false
        // Number of requests in flight. Send, Save, Finish and Load latest do nothing while it is
        // above zero.
        var running = 0
        // Kept apart from the view so that draw can show the same message again after rebuilding.
        var statusText = ""
        // Try-tab state for the current crew. Both are reset on a crew change; member -1 means
        // "choose the lead".
        var task: String? = null
        var member = -1
        // Set when a save is refused with a "changed" message. It adds the Load latest button on
        // the details tab.
        var changedElsewhere = false
        // Last readiness answer, the crew it belongs to, and whether a request for it is already
        // running. A readiness answer is only reused while readyFor matches the crew.
        var ready: JSONObject? = null
        var readyFor: String? = null
        var readyBusy = false
        // Counts Finish setup redraws so late callbacks from an older one are ignored.
        var needsRound = 0
        // Downloads container of the latest Finish setup drawing. fix scrolls within it; while it
        // is null, fix opens the extras screen instead.
        var extras: View? = null
        // Assigned before any request can answer: status and bottom are built, draw is set, and
        // page comes from Page.open and its tab callback.
        lateinit var page: Page.Built
        lateinit var status: TextView
        lateinit var bottom: LinearLayout
        lateinit var draw: () -> Unit
        // Set false when the page closes. Answers that arrive later are then ignored, except for
        // the running count.
        var alive = true

        /** Shows a status line; the same words are its accessible description. */
        fun say(text: String) {
            statusText = text
            status.text = text
            status.contentDescription = text
            status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }

        // Runs one ask off the UI thread and delivers the outcome on it. On failure, the caller's
        // error handler is used if given; otherwise the message is shown unless silent is set and
        // a view exists, so a silent failure still shows while nothing is cached. Default wait is
        // 30 s.
        fun run(body: JSONObject, ms: Long = 30_000L, msg: String = "", silent: Boolean = false,
                error: ((Exception) -> Unit)? = null, done: (JSONObject) -> Unit) {
            running++
            if (msg.isNotEmpty()) say(msg)
            Thread {
                val out = try { Result.success(ask(prefs, body, ms)) } catch (e: Exception) { Result.failure<JSONObject>(e) }
                activity.runOnUiThread {
                    // The count goes down even after closing, so it stays balanced. The callbacks
                    // themselves are then skipped.
                    running--
                    if (!alive) return@runOnUiThread
                    out.onSuccess(done)
                    out.onFailure {
                        // A caller's own error handler replaces the status message.
                        if (error != null) error(it as Exception)
                        else if (!silent || view == null) say(it.message ?: "Something went wrong.")
                    }
                }
            }.start()
        }

        // Fetches the crew's view and profile. ok is cleared first so the details tab shows
        // "Getting…" meanwhile. An answer for a crew that is no longer selected is dropped. By
        // default it only redraws.
        fun load(id: String, done: () -> Unit = { draw() }) {
            ok = false
            run(JSONObject().put("operation", "view").put("crew", id)) { result ->
                if (id != selectedCrew) return@run
                // The view is cached without its private fields, while the in-memory view keeps
                // them.
                view = result; keep(store, "view:$id", result)
                val setupStep = result.takeIf { it.has("setupStep") }?.optBoolean("setupStep")
                // Checked on each fresh view: tabs built without Finish setup are rebuilt when
                // this crew does not rule that step out.
                if (reopenForSetup(shown, setupStep)) {
                    // The tabs no longer fit this crew, so reopen the page with the right ones.
                    reopening = true; page.dialog.dismiss()
                    // The same step is kept if it is valid, and the same first flag too, so the
                    // first-use wording survives.
                    open(activity, prefs, id, if (step in steps) step else "choose", first)
                    return@run
                }
                // A copy through the string form, so editing fields never changes the profile
                // inside view.
                data = JSONObject(result.getJSONObject("profile").toString())
                ok = true
                // Clears earlier "Couldn't…" and "The PC has not answered…" messages now that a
                // load has worked.
                if (statusText.startsWith("Couldn't") || statusText.startsWith("The PC")) statusText = ""
                done()
            }
        }

        // Tells the PC the first-use offer was dismissed. It runs unwatched on its own thread with
        // a 15 s wait, and failures are ignored.
        fun dismissFirstUse() {
            Thread {
                try {
                    ask(prefs, JSONObject().put("operation", "dismiss"), 15_000L)
                } catch (e: Exception) {}
            }.start()
        }

        // Adds one labelled input for a need. "name" gets 1 line, "examples" 4, and others 2, with
        // a maximum length of 16000 unless "max" is given. Each edit writes into values at once.
        // changed fires only for the "name" field, which the project list uses to refresh Current
        // project.
        fun fieldFor(box: LinearLayout, need: JSONObject, values: JSONObject, changed: (() -> Unit)? = null) {
            val id = need.getString("id")
            // Example: a required need labelled "Business name" shows as "Business name (needed)".
            val label = need.getString("label") + (if (need.optBoolean("required")) " (needed)" else "")
            val input = Page.input(activity, values.optString(id),
                when (id) { "name" -> 1; "examples" -> 4; else -> 2 }, need.optInt("max", 16000))
            watch(input) {
                values.put(id, it)
                if (id == "name" && changed != null) changed()
            }
            box.addView(Page.field(activity, label, need.optString("hint"), input))
        }

        // Crew tab: crewCatalog is the catalog and selectedCrewView the current crew's view. Either may
        // still be null while the PC has not answered.
        fun drawChoose(box: LinearLayout, selectedCrewView: JSONObject?, crewCatalog: JSONObject?) {
            box.addView(Page.note(activity, if (first)
                "PocketCrew gives you a crew of AI teammates. Pick one to start. Business details are optional and can be added later."
                else "Pick the crew whose setup you want to see or change."))
            val crews = rows(crewCatalog?.optJSONArray("crews"))
            if (crews.isEmpty()) {
                box.addView(Page.note(activity, "Getting the crews from your PC…"))
                return
            }
            // Until the catalog arrives, a chosen crew missing from the cached list is not shown.
            if (!catalogLoaded && selectedCrew != null && crews.none { it.optString("id") == selectedCrew }) {
                box.addView(Page.note(activity, "Getting the crews from your PC…"))
                return
            }
            // The list from the cache is shown, with this note, until the fresh catalog arrives or
            // fails.
            if (!catalogLoaded) box.addView(Page.note(activity, "Checking your PC for new or changed crews…"))
            Page.list(activity, crews.map { crewRow ->
                val id = crewRow.getString("id")
                // The subtitle joins the title, when it differs from the name, and "Set up" for
                // configured crews with " · ". It is empty when neither applies.
                val sub = listOfNotNull(
                    crewRow.getString("title").takeUnless { it == crewRow.getString("name") },
                    "Set up".takeIf { crewRow.optBoolean("configured") },
                ).joinToString(" · ")
                val mark = Page.tick(activity, id == selectedCrew)
                Page.row(activity, crewRow.getString("name"), sub, R.drawable.ic_people, mark) {
                    // Tapping the crew already selected does nothing. A new crew resets the
                    // per-crew state, draws from its cached view, then loads it fresh.
                    if (id != selectedCrew) {
                        selectedCrew = id; view = cached(store, "view:$id")
                        data = JSONObject().put("user", JSONObject()); task = null; member = -1
                        draw(); load(id)
                    }
                }
            }).also(box::addView)
            // Summarise the chosen crew and its members below the list.
            selectedCrewView?.let { crewView ->
                val summary = crewView.getJSONObject("crew")
                val title = summary.optString("title").takeUnless { it.isEmpty() || it == summary.optString("name") }
                box.addView(Page.section(activity, summary.optString("name") +
                    (title?.let { " · $it" } ?: "")))
                // Roles come from the recipe saved in CrewConfig, matched by member id. Members it
                // lacks get an empty subtitle.
                val saved = CrewConfig.all(prefs).firstOrNull { it.optString("id") == crewId(crewView) }
                val realMembers = rows(saved?.optJSONObject("recipe")?.optJSONArray("members"))
                    .associate { m -> m.optString("id") to m.optString("role") }
                Page.list(activity, rows(crewView.optJSONArray("members")).map {
                    Page.row(activity, it.optString("name") + if (it.optBoolean("lead")) " (lead)" else "",
                        realMembers[it.optString("id")].orEmpty(),
                        R.drawable.ic_robot)
                }).also(box::addView)
                box.addView(Page.note(activity, "Next, pick which of your AIs does each job, then finish only the steps that are still missing."))
            }
        }

        // AIs tab: lists each job with the provider that does it and opens the job picker on tap.
        fun drawAis(box: LinearLayout, v: JSONObject) {
            val id = crewId(v)
            box.addView(Page.note(activity, "Pick which of your AIs does each job. One AI can do more than one job."))
            // A job's provider is the first one whose member names include the job's name;
            // matching is by name, not by id.
            val providers = rows(v.optJSONArray("providers"))
            Page.list(activity, rows(v.optJSONArray("members")).map { job ->
                val doneBy = providers.firstOrNull { strings(it.optJSONArray("members")).contains(job.optString("name")) }
                    ?.optString("name")
                Page.row(activity, job.optString("name") + (if (job.optBoolean("lead")) " (lead)" else ""),
                    doneBy?.let { "Done by $it" } ?: "No AI picked yet", R.drawable.ic_robot) {
                    // This page is not redrawn from here. Choosing the AIs tab again reloads the
                    // view.
                    CrewJobs.open(activity, prefs, id)
                }
            }).also(box::addView)
            box.addView(Page.note(activity, "Tap a job to change its AI. Your choices stay on your PC and are never put in a shared crew."))
        }

        // Acts on a fix operation from a readiness row. Unknown operations fall through to
        // instructions for connecting the service on the PC.
        fun fix(id: String, operation: String, target: String) {
            when (operation) {
                "trust-preview" -> CrewInstaller.trust(activity, prefs, id) {
                    page.dialog.dismiss(); open(activity, prefs, id, "needs")
                }
                "skills" -> CrewSkills.open(activity, prefs, id,
                    CrewConfig.all(prefs).firstOrNull { it.optString("id") == id }
                        ?.optJSONObject("recipe")?.optString("name") ?: "")
                "test" -> { page.dialog.dismiss(); open(activity, prefs, id, "try") }
                "choose-ai" -> CrewJobs.open(activity, prefs, id)
                "permissions" -> PcConnections.open(activity, prefs)
                "extras", "licence" -> {
                    val box = extras
                    if (box != null) {
                        // Captured so that pending retries stop once Finish setup is redrawn or
                        // left.
                        val round = needsRound
                        // Scroll to the download row once it has been drawn, retrying for a while.
                        fun go(v: View, tries: Int) {
                            if (!alive || round != needsRound || step != "needs") return
                            // Looks for a view tagged "extra:" plus the target inside the
                            // downloads container.
                            val found = v.findViewWithTag<View>("extra:$target")
                            // Retries every 400 ms, up to 30 times (about 12 s), while the
                            // downloads are still being drawn.
                            if (found == null && tries > 0) {
                                v.postDelayed({ go(v, tries - 1) }, 400L)
                                return
                            }
                            // If the row never appears, it scrolls to the downloads container
                            // itself.
                            val at = found ?: v
                            var top = at.top
                            var parent: ViewParent? = at.parent
                            // View.top is relative to the direct parent, so offsets are summed up
                            // to the nearest ScrollView. Without a ScrollView ancestor, nothing
                            // scrolls.
                            while (parent is View && parent !is ScrollView) {
                                top += parent.top
                                parent = parent.parent
                            }
                            (parent as? ScrollView)?.smoothScrollTo(0, top)
                        }
                        go(box, 30)
                    } else CrewExtras.open(activity, prefs, id)
                }
                else -> Drawer(activity).setTitle("Connect it on the PC")
                    .setMessage("Connect " + (SERVICE_NAMES[target] ?: target) +
                        " in the PocketCrew window on your PC: Configuration, PC, Connection requests. The phone never signs in to your accounts.")
                    .setPositiveButton("Close", null).show()
            }
        }

        // Draws the readiness section for a crew. Without a readiness answer for that crew it
        // starts one request and shows a note; the answer redraws the page.
        fun drawReady(box: LinearLayout, crewId: String) {
            box.addView(Page.section(activity, "Ready now"))
            val readyView = ready?.takeIf { readyFor == crewId }
            if (readyView == null) {
                box.addView(Page.note(activity, "Checking what this crew can do now…"))
                // readyBusy stops a second request while one is out. The error handler clears it
                // again and reports the failure.
                if (!readyBusy) { readyBusy = true
                    run(JSONObject().put("operation", "readiness").put("crew", crewId),
                        error = { e -> readyBusy = false; say("Couldn't check this crew: ${e.message ?: ""}") }) { result ->
                    readyBusy = false; ready = result; readyFor = crewId
                    // Redraw only if the same crew's Finish setup tab is still showing.
                    if (step == "needs" && selectedCrew == crewId) draw()
                } }
                return
            }
            if (readyView.optBoolean("legacy")) box.addView(Page.note(activity,
                "This crew was made before crews listed what they need, so nothing here has been checked yet. It still works as before."))
            val modes = rows(readyView.optJSONArray("modes"))
            // Two or more untested modes without any rows are grouped into one line.
            val unknownRuns = modes.filter { it.optString("status") == "untested" &&
                (it.optJSONArray("rows")?.length() ?: 0) == 0 }
            // With fewer than two such modes, each is drawn by modeLine as "<mode>: not checked
            // yet".
            val modeRows = modes.filter { !(unknownRuns.size >= 2 && it in unknownRuns) }.map {
                val s = modeLine(it)
                Page.row(activity, s.first, s.second,
                    if (it.optString("status") == "ready") R.drawable.ic_check_circle else R.drawable.ic_checklist)
            }
            // Example: untested empty modes research, debate and pins give one row: "Research,
            // Debate and Summary of my pins: not checked yet".
            val unknownModes = if (unknownRuns.size < 2) emptyList() else listOf(
                Page.row(activity, and(unknownRuns.map { modeName(it.optString("mode")) }) + ": not checked yet", "",
                    R.drawable.ic_checklist))
            box.addView(Page.list(activity, modeRows + unknownModes))
            // One row per missing item and job; all AI permission reviews share one row.
            val needs = linkedMapOf<String, Pair<JSONObject, MutableList<String>>>()
            val services = linkedMapOf<String, String>()
            modes.forEach { m ->
                rows(m.optJSONArray("rows")).forEach { r ->
                    if (r.optString("status") == "ready") return@forEach
                    val policy = r.optString("id") == "execution-policy"
                    val key = if (policy) "execution-policy" else r.optString("id") + " " + r.optString("job")
                    val row = needs.getOrPut(key) { r to mutableListOf() }
                    modeName(m.optString("mode")).let { if (it !in row.second) row.second.add(it) }
                    if (policy) services.getOrPut(r.optString("job")) { PcConnections.jobName(prefs, crewId, r.optString("job")) }
                }
            }
            if (needs.isNotEmpty()) { box.addView(Page.section(activity, "What it still needs"))
            Page.list(activity, needs.values.map { (r, uses) ->
                val how = r.optJSONObject("fix") ?: JSONObject()
                // The merged policy row names every job gathered in services and every mode that
                // uses it.
                if (r.optString("id") == "execution-policy") Page.row(activity,
                    "Claude, GPT and Gemini need your yes to run this crew",
                    "Read its instructions and allow it on this PC. For ${and(services.values.toList())}. Used in " + and(uses) + ".",
                    trailing = Page.button(activity, "Fix") { fix(crewId, how.optString("operation"), how.optString("target")) }
                        .apply { contentDescription = "Fix: review AI access" })
                else {
                    // Example: label "API key" for job "writer", not required, reads "API key
                    // (<writer's name>), optional", with the name coming from jobName.
                    val label = r.optString("label") + " (" + PcConnections.jobName(prefs, crewId, r.optString("job")) + ")" +
                        if (r.optBoolean("required")) "" else ", optional"
                    // Only missing rows get a Fix button. Untested rows are listed without one.
                    val button = if (r.optString("status") == "missing")
                        Page.button(activity, "Fix") { fix(crewId, how.optString("operation"), how.optString("target")) }
                            .apply { contentDescription = "Fix: " + r.optString("label") }
                    else null
                    Page.row(activity, label, lacks(r) + " Used in " + and(uses) + ".", trailing = button)
                }
            }).also(box::addView) }
            // Each job whose browser is unavailable gets a note, with "no browser" when no reason
            // is given.
            rows(readyView.optJSONArray("browsers")).filter { !it.optBoolean("available") }.forEach {
                box.addView(Page.note(activity, PcConnections.jobName(prefs, crewId, it.optString("job")) + ": " +
                    it.optString("reason", "no browser") + "."))
            }
            // Connection requests for this crew that still wait for an answer.
            val answers = mutableListOf<View>()
            // Read once, because lastPending can be replaced by another request's answer at any
            // time.
            val pendingAll = lastPending
            val pending = (if (pendingAll != null) (0 until pendingAll.length()).mapNotNull { pendingAll.optJSONObject(it) }
                else emptyList()).filter {
                // Keeps only this crew's requests that are still waiting and not yet expired;
                // expiresAt is compared with the clock in milliseconds.
                it.optString("crew") == crewId && it.optString("status") == "waiting" &&
                    it.optLong("expiresAt") > System.currentTimeMillis() }
            pending.forEach {
                val name = PcConnections.who(prefs, crewId, it.optString("member"), it.optString("company"))
                answers.add(Page.row(activity,
                    "$name wants to ${it.optString("doing")} (${it.optString("service")})",
                    "Waiting for your answer", R.drawable.ic_shield) {
                    // After an answer, readyFor is cleared so the redraw fetches readiness again.
                    PcConnections.review(activity, prefs, it) { readyFor = null; if (alive) draw() } })
            }
            // Teammates whose chats hold account data they may not see yet.
            rows(readyView.optJSONArray("context")).filter { (it.optJSONArray("accounts")?.length() ?: 0) > 0 }
                .forEach { item ->
                val name = PcConnections.who(prefs, crewId, item.optString("member"), item.optString("company"))
                // Provider ids are de-duplicated before mapping to display names, so each service
                // is named once.
                val providers = rows(item.optJSONArray("accounts")).map { it.optString("provider") }
                    .distinct().map { SERVICE_NAMES[it] ?: it }
                answers.add(Page.row(activity, "$name can't see the ${and(providers)} data already in this crew's chats",
                    "Its chats in this crew wait until you choose", R.drawable.ic_shield) {
                    Drawer(activity).setTitle("Let $name see this?")
                        .setMessage("This crew's chats already hold ${and(providers)} data that one of its jobs read. If you allow, $name can see that data in the crew's shared chats from now on. This doesn't let it use your accounts. If you don't allow, its chats in this crew stay stopped.")
                        .setNegativeButton("Not now", null)
                        .setPositiveButton("Allow") { _, _ ->
                            run(JSONObject().put("operation", "context-allow")
                                .put("crew", crewId).put("member", item.optString("member")).put("receipt", item.optString("receipt"))
                                .put("confirmed", true), msg = "Allowing…") { readyFor = null; say("Allowed."); draw() } }.show()
                })
            }
            // The section appears only when there are pending requests or context items.
            if (answers.isNotEmpty()) { box.addView(Page.section(activity, "Questions for you")); box.addView(Page.list(activity, answers)) }
        }

        // Finish setup tab: readiness first, then downloads, providers, email and notes.
        fun drawNeeds(box: LinearLayout, view: JSONObject) {
            val id = crewId(view)
            val selectedContent = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also { box.addView(it) }
            drawReady(selectedContent, id)
            // Starts a new round. stillShown turns false once this tab is redrawn or left, or the
            // page closes.
            needsRound++
            val round = needsRound
            val stillShown = { alive && round == needsRound && step == "needs" }
            // Downloads sit below the readiness rows; after one, the readiness rows are redrawn in place.
            val extraContent = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; tag = "setup-extras" }
                .also { box.addView(it) }
            extras = extraContent
            // After a download, readiness is fetched silently, and only the readiness part is
            // rebuilt, so the download rows stay as they are.
            CrewExtras.fill(activity, prefs, id, extraContent, stillShown, "Downloads for this crew") {
                run(JSONObject().put("operation", "readiness").put("crew", id),
                    silent = true) { result -> ready = result; readyFor = id
                    if (stillShown()) { selectedContent.removeAllViews(); drawReady(selectedContent, id) } }
            }
            val providers = rows(view.optJSONArray("providers"))
            if (providers.isNotEmpty()) {
                box.addView(Page.section(activity, "Teammates and sign-in"))
                // Each provider row carries its guidance hidden under it.
                Page.list(activity, providers.map { provider ->
                    // Tapping the row shows or hides the sign-in guidance.
                    val details = Page.note(activity, provider.getString("guidance")).apply { visibility = View.GONE }
                    LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL
                        addView(Page.row(activity, provider.getString("name"),
                            provider.getString("status") + " · used by " + strings(provider.optJSONArray("members")).joinToString(", "),
                            0, null, false, false) { details.visibility = if (details.visibility == View.GONE) View.VISIBLE else View.GONE })
                        addView(details) }
                }).also(box::addView)
            }
            val mail = rows(view.optJSONArray("mail"))
            if (mail.isNotEmpty()) {
                box.addView(Page.section(activity, "Email"))
                Page.list(activity, mail.map { Page.row(activity, it.getString("label"), it.getString("detail")) })
                    .also(box::addView)
            }
            val notes = strings(view.optJSONArray("notes"))
            if (notes.isNotEmpty()) {
                box.addView(Page.section(activity, "Good to know"))
                notes.forEach { box.addView(Page.note(activity, it)) }
            }
            box.addView(Page.note(activity, "PocketCrew uses the sign-in you set up in each program and never asks for your passwords."))
        }

        // Try-it tab: pick a teammate, type or pick a task, send it, and see the answer.
        fun drawTry(box: LinearLayout, view: JSONObject) {
            box.addView(Page.note(activity, "Ask a teammate something general to check everything works. No business details are needed."))
            val members = rows(view.optJSONArray("members"))
            // An index out of range moves to the lead, or to the first member when none is lead
            // (indexOfFirst gives -1, which is raised to 0).
            if (member < 0 || member >= members.size)
                member = members.indexOfFirst { it.optBoolean("lead") }.coerceAtLeast(0)
            box.addView(Page.section(activity, "Who to ask"))
            val marks = mutableListOf<View>()
            Page.list(activity, members.mapIndexed { index, teammate ->
                val mark = Page.tick(activity, index == member)
                marks += mark
                Page.row(activity, teammate.getString("name"), if (teammate.optBoolean("lead")) "Lead" else "", R.drawable.ic_robot, mark) {
                    member = index
                    marks.forEachIndexed { i, image -> image.visibility = if (i == index) View.VISIBLE else View.INVISIBLE }
                }
            }).also(box::addView)
            val suggestions = strings(view.optJSONArray("tasks"))
            // The input starts with what was typed before, otherwise the first suggested task. At
            // most 4000 characters.
            val input = Page.input(activity, task ?: suggestions.firstOrNull() ?: "", 3, 4000)
            watch(input) { task = it }
            box.addView(Page.section(activity, "Task"))
            // The field's first child is hidden, because the section heading above already says
            // "Task".
            box.addView(Page.field(activity, "Task", "", input).apply { getChildAt(0).visibility = View.GONE })
            // Suggestions appear as rows only when there are at least two; the first already fills
            // the input.
            if (suggestions.size > 1) suggestions.map { prompt ->
                Page.row(activity, prompt, "", R.drawable.ic_edit_note, null, false, false) {
                    input.setText(prompt); input.setSelection(prompt.length) }
            }.let { Page.list(activity, it).also(box::addView) }
            val contentHolder = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            box.addView(LinearLayout(activity).apply {
                setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 4))
                addView(Page.button(activity, "Send the task", true) {
                    // Only one request at a time from this button.
                    if (running > 0) return@button
                    val teammate = members.getOrNull(member) ?: return@button
                    // Try-outs wait up to 300 s, since an AI answer can be slow.
                    run(JSONObject().put("operation", "try").put("crew", crewId(view))
                        .put("task", input.text.toString()).put("member", teammate.getString("id")),
                        300_000L, "Asking " + teammate.getString("name") + "… this can take a minute or two.") { result ->
                        view.put("lastResult", result)
                        // The result is also stored in the in-memory view, so it shows when the
                        // tab is drawn again; keep strips it from the cache.
                        showResult(activity, contentHolder, result)
                        say(if (result.optBoolean("ok")) "Done. The answer is saved and shows here next time."
                            else "The try-out did not work. See the message above.")
                    }
                }) })
            box.addView(contentHolder); showResult(activity, contentHolder, view.optJSONObject("lastResult"))
        }

        // Details tab: user fields, email route and projects, all edited directly inside data.
        fun drawDetails(box: LinearLayout, view: JSONObject) {
            if (view.getJSONObject("crew").optString("kind") == "content-studio")
                box.addView(Page.row(activity, "Optional extras", "", R.drawable.ic_add) {
                    CrewExtras.open(activity, prefs, crewId(view)) })
            box.addView(Page.note(activity, "Kept only on your PC, for this crew. Never in an export, copy or share. Only the name is needed."))
            // Without the loaded profile, no fields are drawn, so nothing empty can be saved over
            // it.
            if (!ok) {
                box.addView(Page.note(activity, "Getting your saved details from the PC…"))
                return
            }
            val user = data.getJSONObject("user")
            // Every need edits the same user object inside data.
            rows(view.optJSONArray("needs")).forEach { fieldFor(box, it, user) }
            val mail = rows(view.optJSONArray("mail"))
            if (mail.isNotEmpty()) {
                box.addView(Page.section(activity, "How email reaches your Service Rep"))
                val detail = Page.note(activity, "")
                val marks = mutableListOf<View>()
                // Stores the mailbox id in data and updates the ticks and the detail note. An
                // unavailable option gets an extra sentence.
                fun pick(i: Int) {
                    val option = mail[i]
                    data.put("mailbox", option.getString("id"))
                    marks.forEachIndexed { j, m -> m.visibility = if (j == i) View.VISIBLE else View.INVISIBLE }
                    val available = option.optBoolean("available")
                    val text = option.getString("detail")
                    detail.text = if (!available)
                        "$text Your choice is remembered; paste or import keeps working meanwhile." else text
                }
                Page.list(activity, mail.mapIndexed { i, option ->
                    val label = option.getString("label")
                    val mark = Page.tick(activity, false); marks += mark
                    Page.row(activity, label, "", trailing = mark) { pick(i) }
                }).also(box::addView)
                box.addView(detail)
                // The saved mailbox, or "paste", is ticked at first; an id not found selects the
                // first option. This initial pick also writes the mailbox into data.
                pick(mail.indexOfFirst { it.getString("id") == data.optString("mailbox", "paste") }.coerceAtLeast(0))
            }
            // The same array object that sits in data, so project edits land in data directly.
            val projects = data.optJSONArray("projects") ?: JSONArray().also { data.put("projects", it) }
            val entryContent = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val active = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            lateinit var drawProjects: () -> Unit

            fun drawCurrent() {
                active.removeAllViews()
                val list = rows(projects).filter { it.optString("name").isNotBlank() }
                if (list.isEmpty()) return
                // A JSON null for the current project becomes "", which matches the "None" option.
                val activeId = (if (data.isNull("activeProject")) null else data.optString("activeProject")) ?: ""
                active.addView(Page.section(activity, "Current project"))
                // An option's id is the project id, or the project name when the id is empty.
                val options = listOf("" to "None") + list.map {
                    (it.optString("id").ifEmpty { it.getString("name") }) to it.getString("name") }
                val marks = mutableListOf<View>()
                Page.list(activity, options.mapIndexed { i, (id, name) ->
                    val mark = Page.tick(activity, id == activeId); marks += mark
                    Page.row(activity, name, "", trailing = mark) {
                        // "None" stores JSON null rather than an empty string.
                        data.put("activeProject", id.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
                        marks.forEachIndexed { j, m -> m.visibility = if (j == i) View.VISIBLE else View.INVISIBLE }
                    }
                }).also(active::addView)
            }

            // Rebuilds every project editor from the array. Name edits refresh Current project
            // through fieldFor's callback.
            drawProjects = {
                entryContent.removeAllViews(); entryContent.addView(Page.section(activity, "Projects (optional)"))
                for (i in 0 until projects.length()) { val project = projects.getJSONObject(i)
                    if (i > 0) entryContent.addView(Page.divider(activity))
                    entryContent.addView(TextView(activity).apply { text = "Project ${i + 1}"; textSize = 15f; setTextColor(Pal.muted)
                        setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), 0) })
                    rows(view.optJSONArray("projectFields")).forEach { field -> fieldFor(entryContent, field, project) { drawCurrent() } }
                    entryContent.addView(Page.row(activity, "Remove project ${i + 1}", "", R.drawable.ic_delete, null, true, false) {
                        // Removing the current project also clears the pointer to it.
                        if (!data.isNull("activeProject") && data.optString("activeProject") == project.optString("id").ifEmpty { project.optString("name") })
                            data.put("activeProject", JSONObject.NULL)
                        // After a removal, both lists are redrawn so the project numbers and
                        // options match the array again.
                        projects.remove(i); drawProjects(); drawCurrent()
                    })
                }
                entryContent.addView(Page.row(activity, "Add a project", "", R.drawable.ic_add, null, false, false) {
                    // A new project starts with an empty name. It stays out of Current project,
                    // and save drops it until it is named.
                    projects.put(JSONObject().put("name", "")); drawProjects(); drawCurrent() })
            }
            box.addView(entryContent); box.addView(active); drawProjects(); drawCurrent()
        }

        // Saves the edited profile. It needs a loaded view, no request in flight, and a user name.
        fun save() {
            val v = view ?: return
            if (running > 0 || !ok) return
            if (data.getJSONObject("user").optString("name").isBlank()) {
                say("Add your name or business name first.")
                return
            }
            // Projects without a name are not sent.
            val projects = JSONArray(rows(data.optJSONArray("projects")).filter { it.optString("name").isNotBlank() })
            val profile = JSONObject().put("user", data.getJSONObject("user"))
                .put("projects", projects)
                .put("activeProject", if (data.isNull("activeProject")) JSONObject.NULL else data.optString("activeProject"))
            // The mailbox is sent only for crews that have email options.
            if (v.optJSONArray("mail") != null) profile.put("mailbox", data.optString("mailbox", "paste"))
            // The view's revision goes with the save. An error whose message contains "changed" is
            // treated as a conflict, keeping the typing and offering Load latest.
            run(JSONObject().put("operation", "save").put("crew", crewId(v))
                .put("profile", profile).put("revision", v.getInt("revision")), msg = "Saving…",
                error = { e ->
                    if ((e.message ?: "").contains("changed")) {
                        changedElsewhere = true
                        say("These details were changed somewhere else, maybe on the PC. Your typing is still here. Tap Load latest to see the saved version, then make your change again.")
                        draw()
                    } else say(e.message ?: "Could not save.")
                }) { saved ->
                view = saved
                keep(store, "view:" + crewId(saved), saved)
                // After saving, the edits are replaced by the profile the PC stored.
                data = JSONObject(saved.getJSONObject("profile").toString())
                changedElsewhere = false
                draw()
                say("Saved privately for " + saved.getJSONObject("crew").getString("name") + ".")
            }
        }

        // Marks setup complete on the PC and closes the page on success.
        fun finish() {
            val v = view ?: return
            run(JSONObject().put("operation", "complete").put("crew", crewId(v)), msg = "Finishing…") {
                page.dialog.dismiss()
                Toast.makeText(activity, "Setup finished. Change it any time in Configuration: Your private details.",
                    Toast.LENGTH_LONG).show()
            }
        }

        // Rebuilds the bottom bar: status line, then any action buttons aligned to the end.
        fun drawBottom() {
            bottom.removeAllViews()
            bottom.addView(status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            fun add(button: View) {
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                params.marginStart = dp(activity, 10)
                actions.addView(button, params)
            }
            val v = view
            // Load latest appears only on the details tab after a conflict. It reloads the view,
            // and with it replaces the typed edits.
            if (step == "details" && changedElsewhere && v != null) add(Page.button(activity, "Load latest") {
                if (running == 0) {
                    changedElsewhere = false
                    load(crewId(v)) { draw(); say("Loaded the latest saved details.") }
                }
            })
            // Shown in the first-use flow. It reads "Close" once the view reports first use
            // completed; both labels call finish.
            if (first && v != null) add(Page.button(activity,
                if (v.optJSONObject("firstUse")?.optBoolean("completed") == true) "Close" else "Finish for now") {
                if (running == 0) finish()
            })
            if (step == "details" && ok) add(Page.button(activity, "Save details", true) { save() })
            if (actions.childCount > 0) bottom.addView(actions)
            // The bar is hidden when it has neither buttons nor a status message.
            bottom.visibility = if (actions.childCount <= 0 && statusText.isEmpty()) View.GONE else View.VISIBLE
        }

        // Builds a new content box for the current step and shows it, then reapplies the status
        // text and rebuilds the bottom bar.
        draw = {
            val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(activity, 6), 0, dp(activity, 24)) }
            val v = view
            page.title.text = if (first) "Welcome to PocketCrew"
                else v?.getJSONObject("crew")?.getString("name")?.let { "Setup · $it" } ?: "Your private details"
            when {
                // The crew tab draws without a view; every other tab shows a loading note until
                // one exists.
                step == "choose" -> drawChoose(box, v, catalog)
                v == null -> box.addView(Page.note(activity, if (selectedCrew == null)
                    "Getting the crews from your PC…" else "Getting this crew from your PC…"))
                step == "ais" -> drawAis(box, v)
                step == "needs" -> drawNeeds(box, v)
                step == "try" -> drawTry(box, v)
                else -> drawDetails(box, v)
            }
            page.show(box)
            say(statusText)
            drawBottom()
        }

        // Created once and moved back into the bottom bar on every rebuild.
        status = TextView(activity).apply {
            textSize = 13.5f
            setTextColor(Pal.muted)
            setPadding(0, 0, 0, dp(activity, 8))
        }
        bottom = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), dp(activity, 12))
            setBackgroundColor(Pal.bar)
        }
        // The initial tab is the requested step's position in shown, or 0. The first callback runs
        // on close: it marks the page dead and, in the first-use flow, tells the PC the offer was
        // dismissed unless the page is only being reopened or the view says first use was
        // completed. The second gets the shown index and the built page.
        page = Page.open(activity, "Your private details", shownTabs, shown.indexOf(step).coerceAtLeast(0), {
            alive = false
            val v = view
            if (!reopening && first && v != null) {
                val firstUse = v.optJSONObject("firstUse")
                if (firstUse == null || !firstUse.optBoolean("completed")) dismissFirstUse()
            }
        }) { index, built ->
            page = built
            // The divider and the bottom bar are added to the page only once.
            if (bottom.parent == null) {
                built.root.addView(View(activity).apply { setBackgroundColor(Pal.line) },
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
                built.root.addView(bottom)
            }
            step = shown[index]
            // "Getting…" messages survive a tab change; any other message is cleared.
            statusText = if (!statusText.startsWith("Getting") && statusText.isNotEmpty()) "" else statusText
            // Entering Finish setup always asks for fresh readiness.
            if (step == "needs") { readyFor = null; readyBusy = false }
            draw()
            // The AIs tab reloads the view, since job choices made in the picker change its
            // providers.
            if (step == "ais") selectedCrew?.let { load(it) }
        }

        // The catalog is fetched on every open, without showing errors on its own. A failure still
        // ends the wait and warns that the list may be old.
        run(JSONObject().put("operation", "catalog"), silent = true,
            error = { e ->
                catalogLoaded = true
                draw()
                say("Couldn't get the latest crews from your PC: ${e.message ?: "no answer"} This list may be out of date.")
            }) {
            // The fresh catalog is cached and shown. It only picks a crew when none was chosen:
            // first the first-use crew, then the first crew listed.
            catalog = it; keep(store, "catalog", it); catalogLoaded = true
            if (selectedCrew == null) {
                selectedCrew = it.optJSONObject("firstUse")?.optString("crew")
                    ?.takeUnless { s -> s.isEmpty() || s == "null" }
                    ?: rows(it.optJSONArray("crews")).firstOrNull()?.getString("id")
                val id = selectedCrew
                if (id == null) { say("The PC has no crews yet."); return@run }
                load(id)
            }
            draw()
        }
        // With a crew already known, its view loads alongside the catalog request.
        selectedCrew?.let { load(it) }
    }

    /** Display names for mode and service ids. */
    private val MODE_NAMES = mapOf("answer" to "General", "compare" to "Compare", "critique" to "Critique",
        "debate" to "Debate", "research" to "Research", "pins" to "Summary of my pins")
    /**
     * Display names for service ids, used in the connect-on-PC message and in the chat-data
     * questions. Unknown ids are shown as they are.
     */
    private val SERVICE_NAMES = mapOf("gmail" to "Gmail", "calendar" to "Google Calendar", "drive" to "Google Drive",
        "sheets" to "Google Sheets", "slack" to "Slack", "notion" to "Notion", "web" to "Web search")
    // Owner-facing wording for each readiness check the PC sends.
    private val CHECK_WORDS = mapOf("installed" to "the install", "connected" to "a connected account",
        "allowed" to "your permission for this job", "usable" to "an AI that can do it", "tested" to "a test in this mode")
}
