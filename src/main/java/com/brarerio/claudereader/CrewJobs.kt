/*
 * Builds two dialogs that exchange JSON with the PC through CrewSetup.ask: one assigns an AI to
 * each crew job, and the other chooses which crew skills an AI uses. Both use a Screen, whose run
 * method sends a request on a background thread and passes the reply to a draw closure. That
 * closure clears the layout and rebuilds it entirely from the reply. While a request is pending,
 * the Screen's busy flag makes buttons ignore clicks, and a reply that arrives after the dialog
 * closes is dropped.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.graphics.Typeface
import android.text.TextUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Screens for picking which AI does each crew job and which crew skills an AI uses. */
internal object CrewJobs {
  /**
   * A null array gives an empty list; any element that is not an object makes getJSONObject throw.
   */
  private fun rows(a: JSONArray?): List<JSONObject> =
    a?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } } ?: emptyList()

  /**
   * Truncates to whole pixels: at density 2.75, 8 dp gives 22.
   */
  private fun Activity.dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  /**
   * Shows the dialog holding only the status line, asks the PC for the jobs view, then draws it.
   * Every save reply is also a full view and is drawn the same way.
   */
  fun open(a: Activity, prefs: Prefs, crew: String) {
    val screen = Screen(a, prefs, "Who does each job")
    // Holds the fresh-conversation message from the last assign reply. Redraws, including "Pick
    // another AI", keep showing it until the next assign reply replaces it.
    var note = ""
    // Declared before assign and defined after it because assign and the handlers built inside
    // draw call draw again.
    lateinit var draw: (JSONObject) -> Unit

    // With confirmed false, the reply may carry a confirm entry for the job; draw then shows its
    // warning, and "Keep" resends the same choice with confirmed true.
    fun assign(job: String, ai: String, confirmed: Boolean) {
      val body = JSONObject().put("operation", "assign").put("crew", crew).put("job", job)
        .put("ai", ai).put("confirmed", confirmed)
      screen.run(body, "Saving on the PC...") { v ->
        val changed = v.optJSONObject("changed")
        // The note is empty unless changed.fresh is true. The job's name is found by matching its
        // id in the reply's jobs list, falling back to "This job".
        note = if (changed == null || !changed.optBoolean("fresh")) "" else {
          val name = rows(v.optJSONArray("jobs")).firstOrNull { it.optString("id") == changed.optString("job") }
            ?.optString("name") ?: "This job"
          val kept = if (changed.optBoolean("keptChat")) " Its old chat is kept." else ""
          "$name starts a fresh conversation.$kept"
        }
        draw(v)
      }
    }

    draw = { v ->
      screen.layout.removeAllViews()
      screen.page.title.text = v.getJSONObject("crew").optString("name") + " \u00B7 Jobs"
      screen.text(screen.layout, "Pick which of your AIs does each job. One AI can do more than one job.")
      val fixed = v.optString("fixed")
      if (fixed.isNotEmpty()) screen.text(screen.layout, fixed, 14f, color = Pal.muted)
      val ais = rows(v.optJSONArray("ais"))
      val confirm = v.optJSONObject("confirm")
      for (job in rows(v.optJSONArray("jobs"))) {
        val box = screen.card()
        box.contentDescription = "Job " + job.optString("name")
        val lead = if (job.optBoolean("lead")) " (lead)" else ""
        screen.text(box, job.optString("name") + lead, 16f, true)
        job.optString("role").takeIf { it.isNotEmpty() }?.let {
          screen.text(box, it, 14f, color = Pal.muted).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
          }
        }
        screen.text(box, job.optString("needsText"), 14f, color = Pal.muted)

        val current = job.optString("ai")
        // A pending confirmation for this job overrides what is saved
        val pending = confirm?.takeIf { it.optString("job") == job.optString("id") }
        // Can be empty when no AI is saved and nothing is pending.
        val selected = pending?.optString("ai") ?: current
        // With no selection, a placeholder label and an empty value are prepended together so
        // positions in labels and values still match. For example, two AIs and no selection give
        // three entries, and position 0 is the placeholder.
        val labels = (if (selected.isEmpty()) listOf("Pick an AI") else emptyList()) +
          ais.map { it.optString("name") + it.optString("model").takeIf { m -> m.isNotEmpty() }?.let { m -> " \u00B7 $m" }.orEmpty() }
        val values = (if (selected.isEmpty()) listOf("") else emptyList()) + ais.map { it.optString("id") }
        val spinner = Spinner(a)
        spinner.contentDescription = "AI for " + job.optString("name")
        spinner.adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, labels)
        // An id not in the list gives indexOf -1, which is raised to 0. Passing false turns off
        // the selection animation.
        spinner.setSelection(values.indexOf(selected).coerceAtLeast(0), false)
        // A non-empty fixed text locks every job's spinner.
        spinner.isEnabled = fixed.isEmpty()
        box.addView(spinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
          override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, pos: Int, id: Long) {
            val value = values[pos]
            // Skips the placeholder and the already shown AI, so the spinner's first selection
            // callback does not send a save.
            if (value.isNotEmpty() && value != selected && !screen.busy) assign(job.optString("id"), value, false)
          }
          override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        if (pending != null) {
          val chosen = ais.firstOrNull { it.optString("id") == pending.optString("ai") }?.optString("name") ?: "This AI"
          screen.text(box, "\u26A0 " + pending.optString("warning"), 14f, color = Pal.ink)
            .contentDescription = "Warning. " + pending.optString("warning")
          val row = LinearLayout(a); row.orientation = LinearLayout.HORIZONTAL; box.addView(row)
          screen.button(row, "Keep $chosen") { assign(job.optString("id"), pending.optString("ai"), true) }
          // Redraws without a request, from a parsed copy of the reply with confirm removed. The
          // spinner returns to the saved AI, and v itself is left unchanged.
          screen.button(row, "Pick another AI") { draw(JSONObject(v.toString()).apply { remove("confirm") }) }
        } else {
          val gaps = job.optString("warning").takeIf { it.isNotEmpty() }
          screen.text(box, gaps?.let { "\u26A0 $it" } ?: "\u2713 Has everything this job needs", 14f,
            color = if (gaps == null) Pal.green else Pal.ink)
        }
        if (job.optInt("keptChats") > 0) screen.text(box, "Earlier chats kept: " + job.optInt("keptChats"), 13.5f, color = Pal.muted)
      }
      if (note.isNotEmpty()) screen.text(screen.layout, note, 14f, true)
      screen.text(screen.layout, "Your choices stay on this PC. They are never put in a shared crew.", 14f, color = Pal.muted)
      screen.layout.addView(screen.status)
    }

    // The dialog must be showing before run, because run drops any reply that arrives while it is
    // not showing.
    screen.dialog.show()
    // Added so "Asking the PC..." is visible until the first draw clears the layout.
    screen.layout.addView(screen.status)
    screen.run(JSONObject().put("operation", "jobs").put("crew", crew), "Asking the PC...") { draw(it) }
  }

  /**
   * Fetches the adapt view on its own thread. With onlyIfNew, failures stay silent, and the dialog
   * opens only when the AI is talk-only, no choice is saved yet, skills exist, and the AI has no
   * own job.
   */
  fun adapt(a: Activity, prefs: Prefs, crew: String, kind: String, onlyIfNew: Boolean = false) {
    Thread {
      val v = try {
        CrewSetup.ask(prefs, JSONObject().put("operation", "adapt-view").put("crew", crew).put("ai", kind), 60_000)
      } catch (e: Exception) {
        if (!onlyIfNew) a.runOnUiThread { android.widget.Toast.makeText(a, e.message ?: "The PC did not answer.", android.widget.Toast.LENGTH_LONG).show() }
        return@Thread
      }
      val skills = rows(v.optJSONArray("skills"))
      if (onlyIfNew && (v.optBoolean("chosen") || skills.isEmpty() || v.optString("ownJob").isNotEmpty() ||
          !v.getJSONObject("ai").optBoolean("talkOnly"))) return@Thread
      // Skips the dialog if the activity closed while the request ran.
      a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) showAdapt(a, prefs, crew, kind, v) }
    }.start()
  }

  /**
   * Draws the reply adapt already fetched, so no request runs on opening.
   */
  private fun showAdapt(a: Activity, prefs: Prefs, crew: String, kind: String, reply: JSONObject) {
    val aiName = reply.getJSONObject("ai").optString("name")
    val screen = Screen(a, prefs, "Use " + reply.getJSONObject("crew").optString("name") + "'s skills with $aiName?")
    lateinit var draw: (JSONObject) -> Unit
    draw = { v ->
      screen.layout.removeAllViews()
      screen.text(screen.layout, v.optString("intro"))
      val skills = rows(v.optJSONArray("skills"))
      val boxes = skills.map { skill ->
        val status = skill.optString("status")
        val box = CheckBox(a).apply {
          text = skill.optString("name") + "\n" + skill.optString("say")
          textSize = 15f; setTextColor(Pal.ink)
          // A "cant" skill is always shown unchecked and disabled, whatever its "on" flag says.
          isChecked = skill.optBoolean("on") && status != "cant"
          isEnabled = status != "cant"
          contentDescription = skill.optString("name") + ". " + skill.optString("say")
          setPadding(a.dp(4), a.dp(6), 0, a.dp(6))
        }
        // Returning the box keeps boxes index-aligned with skills, which the save step relies on.
        screen.layout.addView(box); box
      }
      v.optString("small").takeIf { it.isNotEmpty() }?.let { screen.text(screen.layout, it, 14f, color = Pal.muted) }
      screen.text(screen.layout, "Always your choice. You can change it in Crew settings at any time.", 14f, color = Pal.muted)
      val row = LinearLayout(a); row.orientation = LinearLayout.HORIZONTAL; screen.layout.addView(row)
      if (skills.isNotEmpty()) {
        screen.button(row, "Not now") {
          // Sends notNow and closes the dialog once the PC answers, without redrawing.
          screen.run(JSONObject().put("operation", "adapt").put("crew", crew).put("ai", kind).put("notNow", true), "Saving...") {
            screen.dialog.dismiss()
          }
        }
        val ok = screen.button(row, useText(boxes.count { it.isChecked }), true) {
          // Maps checked positions back to skill ids. For example, if boxes 0 and 2 are checked,
          // the ids of skills 0 and 2 are sent.
          val ids = JSONArray(boxes.indices.filter { boxes[it].isChecked }.map { skills[it].optString("id") })
          screen.run(JSONObject().put("operation", "adapt").put("crew", crew).put("ai", kind).put("skills", ids), "Saving...") {
            val count = boxes.count { it.isChecked }
            // The count is read from the boxes when the reply arrives.
            android.widget.Toast.makeText(a, "$aiName uses $count skill${if (count == 1) "" else "s"} in this crew.", android.widget.Toast.LENGTH_SHORT).show()
            screen.dialog.dismiss()
          }
        }
        // Keeps the primary button's label in step with the number of checked boxes.
        boxes.forEach { box -> box.setOnCheckedChangeListener { _, _ -> ok.text = useText(boxes.count { it.isChecked }) } }
      }
      if (v.optBoolean("chosen") && !v.optBoolean("notNow")) {
        val back = LinearLayout(a); back.orientation = LinearLayout.HORIZONTAL; screen.layout.addView(back)
        screen.button(back, "Go back to the default") {
          // Sends neither skills nor notNow, and redraws from the reply in place.
          screen.run(JSONObject().put("operation", "adapt").put("crew", crew).put("ai", kind), "Saving...") { draw(it) }
        }
      }
      screen.layout.addView(screen.status)
    }
    screen.dialog.show()
    draw(reply)
  }

  /**
   * For example, 0 gives "Use no skills", 1 gives "Use 1 skill" and 3 gives "Use 3 skills".
   */
  private fun useText(n: Int) = if (n == 0) "Use no skills" else "Use $n skill${if (n == 1) "" else "s"}"

  /**
   * Shared dialog scaffold: a padded vertical layout inside a scroll view, in a window from
   * Page.window.
   */
  private class Screen(val a: Activity, val prefs: Prefs, title: String) {
    val layout = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8)) }
    val page = Page.window(a, title, ScrollView(a).apply { addView(layout) })
    val dialog = page.dialog
    // Set while a request to the PC is running; buttons ignore clicks meanwhile
    var busy = false
    /**
     * Every draw detaches this with removeAllViews, so each draw re-adds it last.
     */
    val status = TextView(a).apply { textSize = 14f; setTextColor(Pal.muted); setPadding(0, a.dp(6), 0, a.dp(6)) }

    fun say(s: String) { status.text = s; status.contentDescription = s }
    fun text(parent: LinearLayout, value: String, size: Float = 15f, bold: Boolean = false, color: Int = Pal.ink) = TextView(a).apply {
      text = value; textSize = size; setTextColor(color); setPadding(0, a.dp(3), 0, a.dp(3))
      if (bold) setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
    }.also { parent.addView(it) }
    fun button(parent: LinearLayout, title: String, primary: Boolean = false, go: () -> Unit) =
      Button(a).apply {
        text = title; isAllCaps = false; textSize = 15f
        if (primary) setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
        // Clicks that arrive while a request is running are dropped, not queued.
        setOnClickListener { if (!busy) go() }
      }.also { parent.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = a.dp(8) }); Page.restyle(it, primary) }
    /**
     * Each card is appended to the main layout.
     */
    fun card() = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(0, a.dp(10), 0, a.dp(12)); Page.plainBox(this) }.also { layout.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = a.dp(10) }) }

    // Sends the request off the UI thread and hands the answer to done while the dialog is still open
    fun run(body: JSONObject, working: String, done: (JSONObject) -> Unit) {
      // Runs on the UI thread before the worker starts, so a second click cannot slip in.
      busy = true; say(working)
      Thread {
        val result: Result<JSONObject> = try {
          Result.success(CrewSetup.ask(prefs, body, 60_000))
        } catch (e: Exception) {
          Result.failure(e)
        }
        a.runOnUiThread {
          busy = false
          // busy is cleared even when the dialog has closed; the result is then discarded.
          if (!dialog.isShowing) return@runOnUiThread
          result.onSuccess { say(""); done(it) }
          // On failure, done is not called, so the previous layout stays and only the status line
          // shows the error.
          result.onFailure { say(it.message ?: "Something went wrong.") }
        }
      }.start()
    }
  }
}
