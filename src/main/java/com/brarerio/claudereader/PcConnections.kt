/*
 * Fetches pending connection requests from the PC, keeps those still waiting and not yet expired,
 * and lists them in a choice sheet. Picking one opens a review dialog that names the asking job
 * and its AI, and the crewmates who would also see what it reads. Allow or Refuse sends the choice
 * back through PcControl, then runs the caller's after callback. Job names come from the crew
 * recipes in CrewConfig, and AI names come from the company table.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection requests that crews leave waiting on the PC. They are listed here, and each one can be
 * reviewed and then allowed or refused on the PC.
 */
object PcConnections {

    /**
     * Keys are the company strings carried in requests; values are the AI names shown to the user.
     */
    private val COMPANY = mapOf(
        "Anthropic" to "Claude", "OpenAI" to "GPT", "Google" to "Gemini", "Local" to "a local AI",
    )

    /**
     * A company not in the table shows as its own string, and an empty one reads "its AI".
     */
    internal fun aiName(company: String): String = COMPANY[company] ?: company.ifEmpty { "its AI" }

    /** The member's name in the crew's recipe, or the member id when it has none. */
    internal fun jobName(prefs: Prefs, crew: String, member: String): String =
        CrewConfig.all(prefs).firstOrNull { it.optString("id") == crew }
            ?.optJSONObject("recipe")?.optJSONArray("members")
            ?.let { members ->
                (0 until members.length()).mapNotNull { members.optJSONObject(it) }
                    .firstOrNull { it.optString("id") == member }
                    ?.optString("name")?.takeIf { it.isNotEmpty() }
            }
            ?: member

    /** The job's name, followed by its AI unless the two read the same. */
    internal fun who(prefs: Prefs, crew: String, member: String, company: String): String {
        // The job's name is compared with the AI name ignoring case, so a member named after its
        // AI is not shown as "Claude on Claude".
        val job = jobName(prefs, crew, member)
        val ai = aiName(company)
        return if (job.equals(ai, true)) job else "$job on $ai"
    }

    /**
     * Joins names as English prose: ["A","B","C"] gives "A, B and C", ["A","B"] gives "A and B",
     * one name stands alone and an empty list gives "".
     */
    private fun and(items: List<String>): String =
        if (items.size < 2) items.joinToString("")
        else items.dropLast(1).joinToString(", ") + " and " + items.last()

    fun open(a: Activity, prefs: Prefs) {
        // The result callback runs only when the PC answers, so everything below is built from
        // that reply.
        PcControl.call(a, prefs, "connections.pending") { r ->
            val pending = r.optJSONObject("connections")?.optJSONArray("pending")
            // A reply without the connections or pending arrays counts as an empty list. Requests
            // whose expiresAt is at or before the current time are dropped here even if their
            // status still says waiting.
            val open = (pending ?: JSONArray()).let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { it.optString("status") == "waiting" && it.optLong("expiresAt") > System.currentTimeMillis() }
            }
            // With nothing to show, the sheet is never opened and the user is told where else to
            // manage accounts.
            if (open.isEmpty()) {
                Drawer(a).setTitle("Connection requests").setMessage(
                    "No requests are waiting. Connect accounts and take back crew permissions in the PC window."
                ).setPositiveButton("Close", null).show()
                return@call
            }
            // Each entry passes its own request object to review, with the default after callback,
            // which does nothing.
            val entries = open.map { req ->
                MenuEntry(
                    label = req.optString("crewName") + " (" + req.optString("service") + ")",
                    icon = R.drawable.ic_shield,
                    sub = jobName(prefs, req.optString("crew"), req.optString("member")) + ": " + req.optString("doing"),
                ) { review(a, prefs, req) }
            }
            Sheets.choiceSheet(a, "Connection requests", entries)
        }
    }

    /** Shows one request and sends the choice to allow or refuse it to the PC. */
    internal fun review(a: Activity, prefs: Prefs, request: JSONObject, after: () -> Unit = {}) {
        // The dialog works on its own copy of the request.
        val req = JSONObject(request.toString())
        val job = jobName(prefs, req.optString("crew"), req.optString("member"))
        val body = LinearLayout(a)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(24, 12, 24, 12)
        // Each call appends one text view to body, so lines appear in the order they are called.
        fun line(s: String, size: Float = 15f) {
            val view = TextView(a)
            view.text = s
            view.textSize = size
            view.setPadding(0, 0, 0, 12)
            body.addView(view)
        }
        // Repeats the rule in who(): the " on <AI>" part is left out when the job name already
        // reads the same as the AI name.
        line(
            "In " + req.optString("crewName") + ", the " + job + " job" +
                (if (job.equals(aiName(req.optString("company")), true)) "" else " on " + aiName(req.optString("company"))) +
                " wants to " + req.optString("doing") + " in your " + req.optString("service") + " account.", 16f
        )
        line("If you allow, only this job on this AI can do this one thing with this account. It is asked again if the job's AI, its instructions or the account change.")
        // The requesting member is filtered out, so only the other recipients are named. Missing
        // recipients give an empty list, and the shared-chat line is then skipped.
        val crewNames = (req.optJSONArray("recipients") ?: JSONArray()).let { mates ->
            (0 until mates.length()).mapNotNull { mates.optJSONObject(it) }
                .filter { it.optString("member") != req.optString("member") }
                .map { who(prefs, req.optString("crew"), it.optString("member"), it.optString("company")) }
        }
        if (crewNames.isNotEmpty())
            line("What it reads goes into the crew's shared chats, so " + and(crewNames) + " can see it too.")
        line("Crews never send email. Nothing is allowed when a request runs out or is refused.")
        val builder = Drawer(a).setTitle("Allow " + job + " to " + req.optString("doing") + "?")
        // The body is wrapped in a ScrollView so long text stays reachable in the dialog.
        // Close sends nothing, so the request stays waiting on the PC.
        builder.setView(ScrollView(a).apply { addView(body) })
            .setNegativeButton("Refuse") { _, _ -> decide(a, prefs, req, after, false) }
            .setNeutralButton("Close", null)
            .setPositiveButton("Allow") { _, _ -> decide(a, prefs, req, after, true) }
            .show()
    }

    private fun decide(a: Activity, prefs: Prefs, req: JSONObject, after: () -> Unit, allow: Boolean) {
        val params = JSONObject().put("id", req.getString("id")).put("allow", allow)
        // The confirmation and the after callback run only after the PC replies to the decision.
        PcControl.call(a, prefs, "connections.decide", params) {
            Drawer(a).setTitle("Connection request").setMessage(
                if (allow) "The PC accepted your choice."
                else "Refused. Nothing was allowed by this choice."
            ).setPositiveButton("Close", null).show()
            // Runs after the confirmation is shown, so a caller can refresh its own view of the
            // requests.
            after()
        }
    }

}
