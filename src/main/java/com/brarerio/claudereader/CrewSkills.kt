/*
 * The skills page of one crew, opened from Finish setup for a readiness row whose fix is "skills".
 * A skill is the instruction text a job follows for one kind of work; the crew brings its own and
 * the owner may change them on the PC. The page lists each job's skills as the PC reports them
 * (crew-setup operation "skills"), opens one in SkillTextEditor ("skill"), saves it or adds a new
 * one ("skill-save"), and puts the crew's own version back over a changed or missing one
 * ("skill-reset"). Saves and put-backs answer with the fresh list under "jobs", and the saved or
 * restored skill under "skill". Every request goes through CrewSetup.ask on a worker thread, one at
 * a time across the pages of this screen; its answer is used on the UI thread while the list page
 * is open, and a failure shows in the status line of the page that asked, through say.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** One crew's skills: list, read and change, add, and put back the crew's own version. */
object CrewSkills {
    /** The editor's byte limit, the 2 MB that SkillTextEditor names when an edit passes it. */
    private const val LIMIT = 2 * 1024 * 1024

    /** A missing array gives an empty list; an element that is not an object throws. */
    private fun rows(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    /** Shows a status line; the same words are its accessible description. Empty hides it. */
    fun say(status: TextView, msg: String) {
        status.text = msg
        status.contentDescription = msg
        status.visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
    }

    /** A hidden status line at the foot of a page, tagged so that the list can find its own. */
    private fun statusLine(a: Activity, page: Page.Built): TextView = TextView(a).apply {
        tag = "status"
        textSize = 13.5f
        setTextColor(Pal.muted)
        val d = a.resources.displayMetrics.density
        setPadding((20 * d).toInt(), (8 * d).toInt(), (20 * d).toInt(), (12 * d).toInt())
        visibility = View.GONE
        page.root.addView(this)
    }

    /**
     * Sends one crew-setup request unless another is running. show gets the working words at once,
     * then "" on success or the failure's message. The answer is dropped when page, the one it is
     * for, has closed meanwhile.
     */
    private fun run(a: Activity, prefs: Prefs, page: Page.Built, busy: Ref.BooleanRef, body: JSONObject,
                    working: String, show: (String) -> Unit, done: (JSONObject) -> Unit) {
        if (busy.element) return
        busy.element = true
        show(working)
        Thread {
            val out = runCatching { CrewSetup.ask(prefs, body, 30_000L) }
            a.runOnUiThread {
                busy.element = false
                if (!page.dialog.isShowing) return@runOnUiThread
                out.onSuccess { show(""); done(it) }
                out.onFailure { show(it.message ?: "Something went wrong.") }
            }
        }.start()
    }

    /** Opens the list page for one crew and asks the PC for its skills. */
    fun open(activity: Activity, prefs: Prefs, crew: String, crewName: String) {
        val page = Page.open(activity, if (crewName.isEmpty()) "Skills" else "Skills \u00b7 $crewName")
        val status = statusLine(activity, page)
        fill(activity, prefs, crew, page, status, Ref.ObjectRef(), Ref.BooleanRef())
    }

    private fun fill(a: Activity, prefs: Prefs, crew: String, page: Page.Built, status: TextView,
                     current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef) {
        page.show(Page.note(a, "Getting the skills from your PC\u2026"))
        run(a, prefs, page, busy, JSONObject().put("operation", "skills").put("crew", crew),
            "", CrewSkillsSay(status)) {
            current.element = it
            draw(a, prefs, crew, page, current, busy)
        }
    }

    /** A skill's state in words, then what it does. */
    private fun about(skill: JSONObject): String = listOf(
        when (skill.optString("status")) {
            "changed" -> "Changed by you"
            "missing" -> "Missing on this PC"
            "added" -> "Added by you"
            else -> ""
        },
        skill.optString("say"),
    ).filter { it.isNotEmpty() }.joinToString(" \u00b7 ")

    /** Rebuilds the list page from the last answer: a section per job, a row per skill. */
    private fun draw(a: Activity, prefs: Prefs, crew: String, page: Page.Built,
                     current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef) {
        val v = current.element ?: return
        val status = page.root.findViewWithTag<TextView>("status")
        val jobs = rows(v.optJSONArray("jobs"))
        val items = mutableListOf<View>(Page.note(a, "Skills are the instructions a job follows for one kind of " +
            "work. Tap one to read or change it. Your changes stay on your PC."))
        for (job in jobs) {
            val jobId = job.optString("id")
            items.add(Page.section(a, job.optString("name").ifEmpty { jobId }))
            val skills = rows(job.optJSONArray("skills"))
            if (skills.isEmpty()) items.add(Page.note(a, "No skills yet."))
            for (skill in skills) {
                val id = skill.optString("id")
                val name = skill.optString("name").ifEmpty { id }
                val state = skill.optString("status")
                // Only a crew skill that was changed or is missing can be put back.
                val fix = if (state != "changed" && state != "missing") null
                    else Page.button(a, if (state == "missing") "Get it" else "Put back") {
                        CrewSkillsAskPutBackAction(skill, a, jobId, id, job, status, page, page, prefs, current, busy, crew)()
                    }.apply { contentDescription = (if (state == "missing") "Get " else "Put back ") + name }
                // A missing skill has no text on the PC to open.
                items.add(Page.row(a, name, about(skill), R.drawable.ic_edit_note, trailing = fix, onClick = {
                    if (state != "missing") CrewSkillsOpenAction(jobId, id, name, { draw(a, prefs, crew, page, current, busy) },
                        page, Ref.ObjectRef<Page.Built?>(),
                        state == "changed", current, busy, a, prefs, crew, page)()
                }))
            }
        }
        if (jobs.isEmpty()) items.add(Page.note(a, "This crew has no jobs, so it has no skills."))
        else items.add(Page.row(a, "Add a skill", "", R.drawable.ic_add, onClick = {
            add(a, prefs, crew, page, current, busy, jobs)
        }))
        page.show(Page.list(a, items))
    }

    /** A small page for a new skill: its name and the job it is for, the first job ticked. */
    private fun add(a: Activity, prefs: Prefs, crew: String, page: Page.Built,
                    current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef, jobs: List<JSONObject>) {
        val window = Page.open(a, "Add a skill")
        val status = statusLine(a, window)
        val name = Page.input(a, "", 1, 80)
        val ticks = LinkedHashMap<String, ImageView>()
        val first = jobs.first().optString("id")
        val choices = jobs.map { job ->
            val id = job.optString("id")
            val tick = Page.tick(a, id == first).also { ticks[id] = it }
            Page.row(a, job.optString("name").ifEmpty { id }, "", trailing = tick, onClick = {
                ticks.forEach { (k, t) -> t.visibility = if (k == id) View.VISIBLE else View.INVISIBLE }
            })
        }
        val body = JSONObject().put("operation", "skill-save").put("crew", crew).put("skill", "")
        window.show(Page.list(a, listOf(
            Page.field(a, "Name", "What the skill is for, in a few words", name),
            Page.section(a, "For which job"),
            Page.list(a, choices),
            Page.button(a, "Add and open", true) {
                CrewSkillsAddAction(jobs, ticks, name, status, body, window,
                    { draw(a, prefs, crew, page, current, busy) }, current, first, busy, a, prefs, crew, page)()
            },
        )))
    }

    /**
     * Add's button: refuses an empty name, then asks the PC to make the skill for the ticked job
     * (preset when none is ticked). On the answer the list is redrawn, this page closes and the new
     * skill opens in the editor.
     */
    internal fun addAndOpen(jobs: List<JSONObject>, ticks: Map<String, ImageView>, name: EditText, status: TextView, body: JSONObject,
                            window: Page.Built, redraw: Function0<Unit>, current: Ref.ObjectRef<JSONObject?>, preset: String,
                            busy: Ref.BooleanRef, a: Activity, prefs: Prefs, crew: String, page: Page.Built): Any? {
        val title = name.text.toString().trim()
        if (title.isEmpty()) return say(status, "Give the skill a name first.")
        val job = ticks.entries.firstOrNull { it.value.visibility == View.VISIBLE }?.key ?: preset
        val jobName = jobs.firstOrNull { it.optString("id") == job }?.optString("name") ?: job
        body.put("job", job).put("name", title).put("say", "").put("when", "").put("text", "")
        run(a, prefs, page, busy, body, "Adding $title for $jobName\u2026", { say(status, it) }) {
            current.element = it
            redraw()
            val made = it.optJSONObject("skill")
            if (made == null || !window.dialog.isShowing) return@run
            CrewSkillsOpenAction(job, made.optString("id"), made.optString("name").ifEmpty { title }, { redraw() }, window,
                Ref.ObjectRef<Page.Built?>(), false, current, busy, a, prefs, crew, page)()
        }
        return null
    }

    /**
     * Opens the editor page over the list and fills it from the PC ("skill"): name, what it does,
     * when the job uses it, and the text. editing holds the editor page while it is open; closed
     * runs when it closes and redraws the list from what the editor changed. A page under it other
     * than the list (the Add page) closes once the editor is open. offerPutBack adds Put back for a
     * crew skill that was changed.
     */
    internal fun openEditor(job: String, id: String, name: String, closed: Function1<Unit, Unit>, under: Page.Built,
                            editing: Ref.ObjectRef<Page.Built?>, offerPutBack: Boolean, current: Ref.ObjectRef<JSONObject?>,
                            busy: Ref.BooleanRef, a: Activity, prefs: Prefs, crew: String, page: Page.Built): Any? {
        if (busy.element) return null
        val editor = Page.open(a, name, onClose = { editing.element = null; closed(Unit) })
        editing.element = editor
        if (under !== page) under.dialog.dismiss()
        val status = statusLine(a, editor)
        editor.show(Page.note(a, "Getting $name from your PC\u2026"))
        val body = JSONObject().put("operation", "skill").put("crew", crew).put("job", job).put("skill", id)
        run(a, prefs, editor, busy, body, "", { say(status, it) }) { skill ->
            val title = Page.input(a, skill.optString("name"), 1, 80)
            val what = Page.input(a, skill.optString("say"), 2, 300)
            val whenUsed = Page.input(a, skill.optString("when"), 2, 600)
            val text = SkillTextEditor(a, skill.optString("text"), 12, LIMIT)
            text.contentDescription = "The text of $name"
            val jobRow = rows(current.element?.optJSONArray("jobs"))
                .firstOrNull { it.optString("id") == job } ?: JSONObject().put("id", job)
            // The job's other skill names, so a rename cannot take one of them.
            val others = rows(jobRow.optJSONArray("skills")).filter { it.optString("id") != id }.map { it.optString("name") }
            val loaded = listOf(skill.optString("name"), skill.optString("say"), skill.optString("when"), skill.optString("text"))
            val parts = mutableListOf<View>(
                Page.field(a, "Name", "", title),
                Page.field(a, "What it does", "One line the crew's AIs read first", what),
                Page.field(a, "When the job uses it", "", whenUsed),
                Page.section(a, "Instructions"),
                text,
                Page.button(a, "Save", true) {
                    CrewSkillsSaveAction(title, text, what, whenUsed, status, others, loaded, skill, id, editor, editing,
                        JSONObject().put("operation", "skill-save").put("crew", crew).put("job", job),
                        current, busy, a, prefs, crew, page)()
                },
            )
            if (offerPutBack) parts.add(Page.button(a, "Put back the crew's version") {
                CrewSkillsAskPutBackAction(skill, a, job, id, jobRow, status, editor, page, prefs, current, busy, crew)()
            })
            editor.show(Page.list(a, parts))
        }
        return null
    }

    /**
     * Asks before putting back the crew's own version of a skill: Put back for a changed one
     * (putBack), Get it for a missing one (getMissing). Asked from the editor, the editor closes
     * once it is done.
     */
    internal fun askPutBack(skill: JSONObject, a: Activity, job: String, id: String, jobRow: JSONObject,
                            status: TextView, from: Page.Built, page: Page.Built, prefs: Prefs,
                            current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef, crew: String): Any? {
        val name = skill.optString("name").ifEmpty { id }
        val jobName = jobRow.optString("name").ifEmpty { job }
        val body = JSONObject().put("operation", "skill-reset").put("crew", crew).put("job", job).put("skill", id)
        val close = Ref.ObjectRef<Page.Built?>().apply { element = from.takeIf { it !== page } }
        val ask = Drawer(a).setNegativeButton("Cancel", null)
        if (skill.optString("status") == "missing") ask.setTitle("Get $name?")
            .setMessage("$name is missing on this PC. This puts the crew's own copy back for $jobName.")
            .setPositiveButton("Get it", CrewSkillsGetListener(name, body, close, status, current, busy, a, prefs, crew, page))
        else ask.setTitle("Put back $name?")
            .setMessage("This replaces your changes to $name with the crew's own version. Your changed text is not kept.")
            .setPositiveButton("Put back", CrewSkillsPutBackListener(name, body, close, status, current, busy, a, prefs, crew, page))
        return ask.show()
    }

    internal fun putBack(name: String, body: JSONObject, close: Ref.ObjectRef<Page.Built?>, status: TextView,
                         current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef, a: Activity, prefs: Prefs, crew: String,
                         page: Page.Built, dialog: DialogInterface, which: Int) =
        resetOne(name, body, close, status, current, busy, a, prefs, crew, page, "Putting back $name\u2026")

    internal fun getMissing(name: String, body: JSONObject, close: Ref.ObjectRef<Page.Built?>, status: TextView,
                            current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef, a: Activity, prefs: Prefs, crew: String,
                            page: Page.Built, dialog: DialogInterface, which: Int) =
        resetOne(name, body, close, status, current, busy, a, prefs, crew, page, "Getting $name\u2026")

    /** Sends a put-back; the answer's list is drawn, and the editor it came from closes. */
    private fun resetOne(name: String, body: JSONObject, close: Ref.ObjectRef<Page.Built?>, status: TextView,
                         current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef, a: Activity, prefs: Prefs, crew: String,
                         page: Page.Built, working: String) {
        run(a, prefs, page, busy, body, working, CrewSkillsSay(status)) {
            current.element = it
            close.element?.dialog?.dismiss()
            draw(a, prefs, crew, page, current, busy)
            say(page.root.findViewWithTag("status"), "$name is back as the crew made it.")
        }
    }

    /**
     * The editor's Save: needs a name that no other skill of the job has, and a change. The
     * revision the skill was read at goes along, so the PC can refuse a save over a newer change.
     * On the answer the editor closes, which redraws the list.
     */
    internal fun save(title: EditText, text: SkillTextEditor, what: EditText, whenUsed: EditText, status: TextView,
                      others: List<String>, loaded: List<String>, skill: JSONObject, id: String, editor: Page.Built,
                      editing: Ref.ObjectRef<Page.Built?>, body: JSONObject, current: Ref.ObjectRef<JSONObject?>, busy: Ref.BooleanRef,
                      a: Activity, prefs: Prefs, crew: String, page: Page.Built): Any? {
        val name = title.text.toString().trim()
        val now = listOf(name, what.text.toString().trim(), whenUsed.text.toString().trim(), text.value())
        when {
            name.isEmpty() -> return say(status, "Give the skill a name first.")
            name in others -> return say(status, "This job already has a skill called $name.")
            now == loaded -> return say(status, "Nothing has changed.")
        }
        body.put("skill", id).put("name", now[0]).put("say", now[1]).put("when", now[2]).put("text", now[3])
            .put("revision", skill.opt("revision"))
        run(a, prefs, page, busy, body, "Saving\u2026", { say(status, it) }) {
            current.element = it
            (editing.element ?: editor).dialog.dismiss()
            say(page.root.findViewWithTag("status"), "Saved $name.")
        }
        return null
    }
}
