/*
 * Shows a dialog for the selected crew with its triggers and jobs, plus buttons that send
 * automation commands to the PC through Relay. open builds an empty layout, calls draw once so
 * that status exists, and starts refresh when the dialog is shown. refresh loads state on a
 * background thread, picks this crew's automation entry and redraws it. Every button goes through
 * send, which stamps the crew, saves the command as the crew's last command and sends it on a
 * background thread. Result text is always written back on the UI thread.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CrewAutomation {
    fun open(activity: Activity, prefs: Prefs) {
        // With no crew selected, open returns without building or showing anything.
        val crew = CrewConfig.selected(prefs)?.optString("id") ?: return
        // A null array gives an empty range, so the `!!` is never reached for null.
        fun rows(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
        // lateinit because the b and send helpers refer to status, and refresh refers to draw,
        // before either one is assigned.
        lateinit var status: TextView
        lateinit var draw: (JSONObject) -> Unit
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12) }
        fun t(v: String): TextView { return TextView(activity).apply { text = v; setPadding(0, 12, 0, 8) }.also { content.addView(it) } }
        // Exceptions from an action, such as send's IllegalStateException, are shown in status
        // instead of escaping the click handler.
        fun b(v: String, a: () -> Unit) { content.addView(Button(activity).apply { text = v; isAllCaps = false; setOnClickListener { try { a() } catch (e: Exception) { status.text = e.message } } }) }
        val box = Drawer(activity).setTitle("Tools and automations").setView(ScrollView(activity).apply { addView(content) }).setNegativeButton("Close", null).create()
        val seen = activity.getSharedPreferences("crew-automation", Activity.MODE_PRIVATE)
        fun send(cmd: JSONObject) {
            if (prefs.replyKey.isEmpty()) throw IllegalStateException("Add the reply key in Settings first")
            // Commands built by the buttons have no crew field and pass this check. Resent
            // commands carry the crew that was stamped when they were saved.
            if (cmd.has("crew") && cmd.getString("crew") != crew) throw IllegalStateException("Saved command belongs to another crew")
            cmd.put("crew", crew)
            // Persist before sending so "Retry last command" resends exactly this command.
            seen.edit().putString("last-$crew", cmd.toString()).commit()
            status.text = "Sending..."
            Thread { try {
                Relay(prefs.url, prefs.key).reply("control", JSONObject().put("cmd", "crew-automation").put("command", cmd).toString(), prefs.replyKey)
                activity.runOnUiThread { status.text = "Sent. Refresh automations after the PC processes it." }
            } catch (e: Exception) { activity.runOnUiThread { status.text = "Delivery uncertain. Refresh before retrying." } } }.start()
        }
        fun refresh() {
            status.text = "Refreshing..."
            Thread { try {
                // A null second element of the state pair is treated as the PC being unavailable.
                val state = Relay(prefs.url, prefs.key).state().second ?: throw IllegalStateException("PC is unavailable")
                val crewState = rows(state.optJSONArray("automation")).firstOrNull { it.optString("crew") == crew } ?: throw IllegalStateException("No automation state for this crew")
                activity.runOnUiThread {
                    // The whole state is synced, but rendering uses only this crew's slice.
                    CrewConfig.sync(prefs, state)
                    // Drawing is skipped if the dialog was closed while the fetch was running.
                    if (box.isShowing) draw(crewState)
                }
            } catch (e: Exception) { activity.runOnUiThread { status.text = e.message } } }.start()
        }
        draw = { state ->
            content.removeAllViews()
            t("Questions and actions stay with this crew. Setup and approved access are required before enabling triggers. Stop all cancels waiting and running automation.")
            rows(state.optJSONArray("triggers")).forEach { m ->
                val id = m.getString("id"); val enabled = m.optBoolean("enabled")
                t("$id (${m.getString("type")})")
                // The command asks for the opposite of the current enabled value and is always
                // marked confirmed.
                b((if (enabled) "Disable " else "Enable ") + id) { send(JSONObject().put("operation", "enable").put("trigger", id).put("enabled", !enabled).put("confirmed", true)) }
                // Each tap creates a fresh event id, while Retry last command resends the saved
                // event unchanged.
                if (m.getString("type") == "manual") b("Run $id") { send(JSONObject().put("operation", "manual").put("trigger", id).put("event", UUID.randomUUID().toString())) }
            }
            rows(state.optJSONArray("jobs")).forEach { j ->
                t("${j.getString("trigger")}: ${j.getString("status")}")
                // run falls back to the job id. If question is absent, org.json drops the key
                // instead of storing null.
                val route = JSONObject().put("crew", crew).put("run", j.optString("run", j.getString("id"))).put("member", j.getString("member")).put("question", j.opt("question"))
                if (j.getString("status") == "waiting") {
                    t(j.getString("prompt"))
                    val choices = j.getJSONArray("choices")
                    for (i in 0 until choices.length()) { val choice = choices.getString(i); b(choice) { send(JSONObject().put("operation", "answer").put("route", route).put("answer", choice)) } }
                }
                // Cancel is offered only for jobs that are waiting, ready or running.
                if (j.getString("status") in listOf("waiting", "ready", "running")) b("Cancel ${j.getString("trigger")}") { send(JSONObject().put("operation", "cancel").put("route", route)) }
                j.optJSONObject("result")?.let { t(it.optString("stdout")) }
                if (j.has("error")) t(j.getString("error"))
            }
            b("Refresh automations") { refresh() }
            b("Retry last command") { send(JSONObject(seen.getString("last-$crew", null) ?: throw IllegalStateException("No saved command"))) }
            status = t("Refresh to check the PC. A repeated Run uses its original event identity.")
        }
        // Drawing an empty object produces only the fixed text and buttons, and it creates status
        // before any button can be used.
        draw(JSONObject())
        // refresh starts only once the dialog is actually shown.
        box.setOnShowListener { Drawer.style(box); box.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false; refresh() }
        box.show()
    }
}
