/*
 * Builds the Extras section for one crew from what the paired PC reports through CrewSetup.ask,
 * drawing one column per extra with its description, notes, links, a status line and the buttons
 * its state allows. fill drives the flow. It shows a placeholder, fetches the catalog to collect
 * paid add-ons, then calls load, which fetches the crew's extras and hands the reply to draw. Each
 * button sends an extra-action request; when the PC answers, the section reloads and changed is
 * called. While any extra is installing, draw schedules another load every four seconds, and open
 * wraps fill in a scrolling dialog whose visibility serves as the alive check.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

// Optional downloads for a crew: status and the actions that fit. The work
// runs on the paired PC; the phone only shows what the PC reports back.
object CrewExtras {
    /**
     * A null array gives an empty list, so callers can iterate a missing field without checks; an
     * element that is not an object makes getJSONObject throw.
     */
    private fun rows(a: JSONArray?) =
        if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    /** dp expressed in pixels for this screen's density. */
    private fun Activity.dp(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics)
            .toInt()

    /** Ready for use, not merely on disk:
      *  other built-ins must end enabled; a skills pack that is
      *  copied in needs no toggle; a downloaded program is live as
      *  soon as it is installed. */
    internal fun ready(e: JSONObject): Boolean =
        e.optBoolean("installed") &&
            (e.optBoolean("enabled") || e.optString("id") == "gemini-browser" ||
             e.optString("kind") == "skills" || e.optString("kind") == "program")

    /**
     * A program entry never gets Turn off or Remove, and no Cancel is offered while it installs.
     */
    private fun program(e: JSONObject) = e.optString("kind") == "program"

    /**
     * Any status starting with Installing counts, so "Installing" plus a word like other also
     * satisfies the other() test below.
     */
    internal fun installing(e: JSONObject): Boolean =
        e.optString("status").startsWith("Installing")
    /**
     * Used only alongside installing(), where it means the install runs outside this screen: no
     * progress detail and no Cancel button.
     */
    private fun other(e: JSONObject) = e.optString("status").contains("other")

    /**
     * A download that was cancelled, interrupted, or failed offers Retry;
     * one that is installed or still running does not.
     */
    private fun canRetry(e: JSONObject): Boolean {
        // An installed or running entry never offers Retry, even if an old error string is still
        // present.
        if (e.optBoolean("installed") || installing(e)) return false
        // Any one of three signals is enough: status exactly Cancelled, a status containing
        // interrupted in any case, or a non-empty error.
        return e.optString("status") == "Cancelled" ||
            e.optString("status").contains("interrupted", ignoreCase = true) ||
            e.optString("error").isNotEmpty()
    }


    /**
     * Checks run in a fixed order and the first match wins: installing, then ready, guide, program
     * outcomes, installed but off, and finally the cancelled, interrupted and error cases, falling
     * back to Not downloaded.
     */
    private fun statusText(e: JSONObject): String {
        val name = e.optString("name")
        if (installing(e)) {
            if (other(e)) return "Installing in the PocketCrew window on your PC. It shows here when it finishes."
            // How far along, in plain language the owner can act on.
            val p  = e.optJSONObject("progress") ?: JSONObject()
            val n  = p.optInt("requests")
            // Any phase not in this map, including a missing one, shows as Working.
            val what = mapOf(
                "starting"    to "Starting",
                "verifying"   to "Checking the download",
                "downloading" to "Downloading",
                "installing"  to "Installing. Windows may ask you for permission",
            )[p.optString("phase")] ?: "Working"
            // For example, phase downloading with 3 requests gives "Downloading (3 files so
            // far)…", 1 request gives "(1 file so far)", and 0 adds nothing.
            val done = if (n > 0) " ($n ${if (n == 1) "file" else "files"} so far)" else ""
            return "$what$done…"
        }
        // Ready is tested before guide, so an installed guided extra reports Ready rather than the
        // install hint.
        if (ready(e))
            return "Ready. " + when {
                e.optString("id") == "gemini-browser" -> "Gemini can use its own Chrome."
                e.optString("kind") == "skills" -> "They are on this PC for your AIs."
                program(e) -> "$name is on your PC."
                else -> "$name is turned on for this crew."
            }
        // A guided extra is installed from its official page, not from here.
        if (e.optBoolean("guide")) return "Not on your PC. Install it from the official page above, then choose Check again."
        if (program(e) && e.optString("error").isNotEmpty()) return e.optString("error")
        if (program(e) && e.optString("status").contains("interrupted", ignoreCase = true)) {
            return "The install stopped part way. Choose Retry, or Check again if you finished it yourself."
        }
        if (program(e)) return "Not on your PC."
        // Installed but not ready means it is not yet turned on.
        if (e.optBoolean("installed")) return "Downloaded. Turn it on for this crew to use it."
        if (e.optString("status") == "Cancelled")
            return "Download cancelled. Nothing was turned on. Choose Retry to start again."
        if (e.optString("status").contains("interrupted", ignoreCase = true))
            return "The download stopped part way. Nothing was turned on. Choose Retry."
        if (e.optString("error").isNotEmpty())
            return "The download did not finish: ${e.optString("error")}"
        return "Not downloaded."
    }

    /**
     * Fill a crew's Extras into [box]: live status, then the actions that fit.
     * [header] labels the section. [alive] stops further work once the page
     * has gone.
     */
    fun fill(activity: Activity, prefs: Prefs, crew: String, box: LinearLayout, alive: () -> Boolean,
             header: String? = null, changed: () -> Unit = {}) {
        // Kept outside draw so a tick survives the rebuild each reload does; every new checkbox
        // starts from this map.
        val consent = HashMap<String, Boolean>()          // licence checkbox state
        val ui = Handler(Looper.getMainLooper())
        // Action buttons ignore taps while this is set; both the success and failure callbacks
        // clear it, while load itself does not touch it.
        var inFlight = false                         // one PC request at a time
        // Filled once from the catalog before the first load; draw matches entries to an extra by
        // id prefix.
        var paid = listOf<JSONObject>()              // off-PC add-ons (catalog)
        // Remembers whether the previous draw saw an install, so the first draw after it ends
        // calls changed exactly once.
        var wasInstalling = false
        // Declared ahead because draw and the button callbacks call load, which is defined after
        // draw.
        lateinit var load: () -> Unit

        // Runs the blocking request on a new thread with a 30000 ms timeout, then returns to the
        // UI thread; if alive() is false by then neither callback runs. A failure without a
        // message reports that the PC did not answer.
        fun ask(req: JSONObject, then: (JSONObject) -> Unit, fail: (String) -> Unit) {
            Thread {
                val r = runCatching { CrewSetup.ask(prefs, req, 30000L) }
                activity.runOnUiThread {
                    if (!alive()) return@runOnUiThread
                    r.onSuccess(then)
                    r.onFailure { fail(it.message ?: "The PC did not answer.") }
                }
            }.start()
        }

        // Returns the view so the caller can keep updating it, as with the status line.
        fun text(box: LinearLayout, t: String, strong: Boolean = false): TextView =
            TextView(activity).apply {
                text = t; textSize = 15f
                setTextColor(Pal.ink)
                setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(4))
                if (strong) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            }.also { box.addView(it) }

        fun draw(response: JSONObject) {
            // Every draw rebuilds the whole box, so no view from a previous reply survives.
            box.removeAllViews()
            val extras = rows(response.optJSONArray("extras"))
            // Without a header an empty list says so; with a header the title appears only when
            // there are extras, so an empty crew inside a card shows nothing.
            if (extras.isEmpty() && header == null)
                box.addView(Page.note(activity, "This crew has no optional downloads."))
            if (extras.isNotEmpty() && header != null)
                box.addView(Page.section(activity, header))
            extras.forEach { e ->
                val id = e.optString("id"); val name = e.optString("name")
                val col = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    tag = "extra:$id"
                    setPadding(0, activity.dp(4), 0, activity.dp(12)) }
                box.addView(col)
                // Empty parts are dropped, so an extra with no version is titled by its name
                // alone.
                col.addView(Page.section(activity, listOf(name, e.optString("version"))
                    .filter { it.isNotEmpty() }.joinToString(" ")))
                text(col, e.optString("description"))
                // The size line appears only when downloadMB is above 0, and disk use falls back
                // to the download size: downloadMB 120 with no diskMB reads "Download about 120
                // MB. Uses about 120 MB on your PC." A missing licence yields "Licence: ", which
                // the filter removes.
                listOf(
                    if (e.optInt("downloadMB") > 0)
                        "Download about ${e.optInt("downloadMB")} MB. Uses about " +
                        "${e.optInt("diskMB", e.optInt("downloadMB"))} MB on your PC." else "",
                    "Licence: ${e.optString("licence")}",
                    e.optString("prices"),
                    e.optString("removal"),
                ).filter { it.isNotEmpty() && it != "Licence: " }
                 .forEach { col.addView(Page.note(activity, it)) }
                // Each link opens its url with ACTION_VIEW; runCatching keeps a missing handler
                // from crashing the page.
                rows(e.optJSONArray("links")).forEach { link ->
                    col.addView(Page.row(activity, link.optString("label"), "",
                        R.drawable.ic_open, onClick = {
                            runCatching { activity.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(link.optString("url")))) }
                        }))
                }
                val status = text(col, statusText(e), strong = true)
                // The polite live region lets screen readers announce changes such as Working…
                // without interrupting.
                status.contentDescription = status.text
                status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                // Guided extras get no licence checkbox.
                val offerInstall = !e.optBoolean("guide") &&
                    (!e.optBoolean("installed") && !installing(e)
                     || (e.optBoolean("installed") && !ready(e)))
                // A checkbox is drawn only when offerInstall holds: a non-guided extra that is
                // neither installed nor installing, or installed but not ready. confirm collects
                // the buttons that depend on that checkbox.
                val confirm = mutableListOf<View>()
                var agree: CheckBox? = null
                if (offerInstall) {
                    agree = CheckBox(activity).apply {
                        text = e.optString("confirmation")
                        textSize = 14.5f
                        setTextColor(Pal.ink)
                        // Restores a tick given before the last redraw.
                        isChecked = consent[id] == true
                        contentDescription = "Accept the licence for $name"
                        setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6))
                        setOnCheckedChangeListener { _, ticked ->
                            consent[id] = ticked
                            // Toggling enables or disables every dependent button for this extra,
                            // dimming disabled ones to 0.45 alpha.
                            confirm.forEach { it.isEnabled = ticked; it.alpha = if (ticked) 1f else 0.45f }
                        }
                    }
                    col.addView(agree, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = activity.dp(12); marginEnd = activity.dp(16) })
                }
                val row = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(activity.dp(20), activity.dp(6), activity.dp(20), 0)
                }
                // Builds one button into row; needsTerms ties it to the checkbox and attaches the
                // terms to the request.
                fun act(label: String, action: String, needsTerms: Boolean = false,
                        primary: Boolean = false) {
                    val btn = Page.button(activity, label, primary) {
                        // One guard covers every extra in this box, so a second tap anywhere waits
                        // for the first answer.
                        if (inFlight) return@button
                        inFlight = true
                        // Show progress in the status line until the PC answers.
                        status.text = if (action == "cancel") "Cancelling…" else "Working…"
                        status.contentDescription = status.text
                        val req = JSONObject().put("operation", "extra-action")
                            .put("crew", crew).put("extra", id).put("action", action)
                        if (needsTerms) {
                            // The acceptance checkbox decides what is sent as accepted.
                            val ok = agree?.isChecked == true
                            req.put("terms", e.optString("terms"))
                                .put("accept", ok).put("qualify", ok).put("free", ok)
                            // Consent is cleared once sent, so the rebuilt checkbox starts
                            // unticked.
                            consent.remove(id)
                        }
                        // On success the section reloads and the owner is notified; on failure the
                        // message replaces the status and nothing reloads.
                        ask(req, { inFlight = false
                            load(); changed() },
                            { message -> inFlight = false; status.text = message
                                status.contentDescription = message })
                    }
                    btn.contentDescription = label
                    if (needsTerms) {
                        // The button starts in step with the checkbox as it was when drawn.
                        val ticked = agree?.isChecked == true
                        btn.isEnabled = ticked; btn.alpha = if (ticked) 1f else 0.45f
                        confirm += btn
                    }
                    row.addView(btn, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = activity.dp(8) })
                }
                // Each state offers one primary action.
                when {
                    // A guided extra only gets Check again until it is installed, and nothing from
                    // this block afterwards.
                    e.optBoolean("guide") -> {
                        if (!e.optBoolean("installed")) act("Check again", "check")
                    }
                    // An install running elsewhere skips this branch, and since canRetry and the
                    // next branch both exclude installing, it gets no action here.
                    installing(e) && !other(e) -> {
                        // A program install is not cancelled from here.
                        if (!program(e)) act("Cancel download", "cancel")
                    }
                    // Retry comes before the plain install, so a failed entry shows one primary
                    // button.
                    canRetry(e) -> act("Retry download", "retry", needsTerms = true, primary = true)
                    // For example "Download Foo (120 MB)", or "Install Foo" for a program with no
                    // size.
                    !e.optBoolean("installed") && !installing(e) ->
                        act("${if (program(e)) "Install " else "Download "}$name" +
                            (if (e.optInt("downloadMB") > 0) " (${e.optInt("downloadMB")} MB)" else ""),
                            "install", needsTerms = true, primary = true)
                }
                // A program that is not on the PC can be checked again.
                if (program(e) && !e.optBoolean("guide") &&
                    !e.optBoolean("installed") && !installing(e)) {
                    // So a program that is not on the PC shows its install or retry button plus
                    // Check again.
                    act("Check again", "check")
                }
                // A downloaded extra that is not yet in use can be turned on,
                // as a consent action.
                if (e.optBoolean("installed") && !ready(e))
                    // offerInstall is true in this state, so the checkbox exists to gate this
                    // button.
                    act("Turn on $name", "enable", needsTerms = true, primary = true)
                // Turn off only a separately loaded component.
                if (ready(e) && e.optString("id") != "gemini-browser" &&
                    e.optString("kind") != "skills" && !program(e))
                    // Only a ready extra that is not the browser one, not skills and not a program
                    // can be turned off.
                    act("Turn off", "disable")
                // Remove is offered for any installed non-program, whether turned on or not.
                if (e.optBoolean("installed") && !program(e))
                    act("Remove", "remove")
                // The button row is added only when at least one action fit.
                if (row.childCount > 0) col.addView(row)

                // Paid add-ons for this extra are listed but not yet available.
                paid.filter { it.optString("id").startsWith("$id-") }.forEach { add ->
                    val offer = Page.button(activity, "Not available yet") {}
                    offer.isEnabled = false; offer.alpha = 0.45f
                    offer.contentDescription = "${add.optString("name")}: add-on after launch, not available yet"
                    col.addView(Page.row(activity, "${add.optString("name")}: add-on after launch",
                        add.optString("description"), trailing = offer))
                }
            }
            // Keep the status current while a download runs, and report a
            // finished one.
            val installingNow = extras.any { installing(it) }
            // Each draw schedules at most one reload 4000 ms later, and only if the page is still
            // alive then.
            if (installingNow) ui.postDelayed({ if (alive()) load() }, 4000)
            else if (wasInstalling) changed()
            wasInstalling = installingNow
        }

        // A failed fetch replaces the whole box with the error message.
        load = {
            ask(JSONObject().put("operation", "extras").put("crew", crew), { draw(it) },
                { box.removeAllViews()
                  box.addView(Page.note(activity, "Couldn't load the optional extras: $it")) })
        }
        // Placeholder state while the PC reports.
        box.removeAllViews()
        // A card header already announces the section, so say only the state.
        if (header == null)
            box.addView(Page.note(activity, "Getting the downloads from your PC…"))
        // Paid add-ons come from the catalog.
        ask(JSONObject().put("operation", "extra-catalog"),
            { response -> paid = rows(response.optJSONArray("extras"))
                .filter { it.optBoolean("paid") }; load() }, { load() })
    }

    /**
     * Shows the Extras in a dialog and calls onClose when it is dismissed.
     */
    fun open(activity: Activity, prefs: Prefs, crew: String, onClose: () -> Unit = {}) {
        val col = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, activity.dp(6), 0, activity.dp(24)) }
        val scroll = ScrollView(activity).also { it.addView(col) }
        val page = Page.window(activity, "Optional extras", scroll)
        val scope = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        col.addView(Page.note(activity, "Extras are optional downloads for your PC. Each one asks for its own yes. Nothing is installed on the phone."))
        col.addView(scope)
        page.dialog.setOnDismissListener { onClose() }
        page.dialog.show()
        // The dialog's visibility is the alive check, so answers arriving after dismissal are
        // dropped and polling stops.
        fill(activity, prefs, crew, scope, { page.dialog.isShowing })
    }
}
