/*
 * Builds the phone panels for PC updates and PC backups. Each entry point asks the PC for a status
 * object through PcControl.call. A draw function turns that JSON into explanatory lines and a list
 * of labelled actions, and panel renders both. Every action either calls the PC directly or passes
 * through confirm first. Each PC reply redraws the same panel from the returned status, so the
 * screen follows the PC's latest answer rather than any state kept on the phone.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Phone screens for the PC's updates and backups. The PC does the work; the phone sends
 *  the operations the user chooses and shows the results. */
internal object PcMaintenance {
    /**
     * A reply without an "updates" object draws as an empty status. That shows version "unknown"
     * and the "Set up an update channel" line, with no actions.
     */
    fun updates(a: Activity, p: Prefs) {
        PcControl.call(a, p, "updates.status") { r ->
            drawUpdates(a, p, r.optJSONObject("updates") ?: JSONObject())
        }
    }

    /**
     * Developer copies and a blank channel get no actions at all. Otherwise a staged update takes
     * precedence over an available one, so check and download are hidden while something is
     * staged. Rollback depends only on a rollback object being present.
     */
    private fun drawUpdates(a: Activity, p: Prefs, u: JSONObject) {
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        val lines = mutableListOf("PC version: ${u.optString("version", "unknown")}")
        if (u.optBoolean("developerCopy")) {
            lines.add("This PC copy updates from git. Use its development tools.")
        } else {
            val channel = u.optString("channel")
            if (channel.isBlank()) lines.add("Set up an update channel in the PC window first.") else {
                val staged = u.optJSONObject("staged")
                val available = u.optJSONObject("available")
                // This line is added alongside the other states, not instead of them, so install
                // or check actions can still appear with it.
                if (u.optBoolean("recoveryRequired")) lines.add("An update stopped part way. Roll back to recover.")
                if (staged != null) {
                    val version = staged.optString("version")
                    lines.add("Version $version is downloaded and checked. Nothing installs until you choose it.")
                    // A positive running count only changes the wording; the install action is
                    // still offered.
                    if (u.optInt("running") > 0) lines.add("The update waits for running crew jobs to finish.")
                    actions.add("Update the PC now" to {
                        confirm(a, "Update PC to $version?",
                            "The PC waits for running jobs, then installs this version. Chats, crews and settings are kept.",
                            "Update PC") { runUpdate(a, p, "install") }
                    })
                } else {
                    if (available != null) {
                        lines.add("Available: ${available.optString("version")}\n${available.optString("notes")}")
                        // A missing "compatible" key counts as compatible, so only an explicit
                        // false blocks the download action.
                        if (available.optBoolean("compatible", true)) actions.add(
                            "Download and check" to { runUpdate(a, p, "get") }
                        ) else lines.add("The phone or relay needs an update first.")
                    }
                    // Check is offered whether or not a version is already available.
                    actions.add("Check for PC updates" to { runUpdate(a, p, "check") })
                }
                if (u.optJSONObject("rollback") != null) actions.add(
                    "Roll back PC update" to {
                        confirm(a, "Roll back the PC?",
                            "Put the earlier app version back. Chats, crews and settings stay as they are.",
                            "Roll back") { runUpdate(a, p, "rollback") }
                    }
                )
            }
        }
        panel(a, "PC updates", lines.joinToString("\n\n"), actions)
    }

    /**
     * The op is appended to form the command: "install" becomes "updates.install". The reply
     * redraws the panel.
     */
    private fun runUpdate(a: Activity, p: Prefs, op: String) {
        PcControl.call(a, p, "updates.$op") { r ->
            drawUpdates(a, p, r.optJSONObject("updates") ?: JSONObject())
        }
    }

    fun backups(a: Activity, p: Prefs) {
        PcControl.call(a, p, "backups.status") { r ->
            drawBackups(a, p, r.optJSONObject("backups") ?: JSONObject())
        }
    }

    /**
     * Serves both as the first render and as the redraw after every backups operation. It also
     * calls itself once the recovery phrase has been acknowledged.
     */
    internal fun drawBackups(a: Activity, p: Prefs, b: JSONObject) {
        // The recovery phrase is shown once, in a dialog that blocks screenshots.
        val recoveryPhrase = b.optString("recoveryPhrase")
        // When a phrase is present, nothing else is drawn. The dialog cannot be cancelled, so the
        // button is the only way on. It deletes the phrase from this same JSONObject and redraws,
        // so the second pass skips this branch and shows the normal panel.
        if (recoveryPhrase.isNotBlank()) {
            val dialog = Drawer(a).setTitle("Write down your recovery phrase")
                .setMessage(
                    "You see this once. Keep it somewhere private. A new PC needs it to restore.\n\n" +
                        b.getString("recoveryPhrase")
                )
                .setPositiveButton("I wrote it down") { _, _ ->
                    b.remove("recoveryPhrase")
                    drawBackups(a, p, b)
                }.create()
            dialog.setCancelable(false)
            dialog.show()
            // The secure flag is added after show(). If the window is null, no flag is set.
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            return
        }
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        val lines = mutableListOf(
            "PC backups include crews, chats and attachments, work orders, settings and protected account details. " +
                "Pins stored on the phone are not in PC backups."
        )
        // The folder counts as unset when it is absent, JSON null, blank or flagged missing. Then
        // no local start or snapshot action is offered, but warnings, snapshots and online copies
        // below are still processed.
        if (!b.has("folder") || b.isNull("folder") || b.optString("folder").isBlank() ||
            b.optBoolean("folderMissing")
        ) lines.add("Choose an available local backup folder in the PC window first.")
        else {
            lines.add("Local folder: ${b.optString("folder")}\nSnapshots kept: ${b.optInt("keep")}")
            // Start needs confirmation because it makes the PC create the phrase. That phrase
            // comes back through the recoveryPhrase branch above.
            if (b.optBoolean("started")) actions.add(
                "Take a local snapshot" to { runBackups(a, p, "snapshot") }
            ) else actions.add("Start local backups" to {
                confirm(a, "Start backups?", "The PC creates a recovery phrase. Write it down when it appears.", "Start") {
                    runBackups(a, p, "start")
                }
            })
        }
        // Only the first 8 warnings are shown. Object entries use their message, or a fallback if
        // the key is missing. Other entries use their string form, so a plain string "disk full"
        // becomes "Backup warning: disk full".
        b.optJSONArray("warnings")?.let { warnings ->
            for (i in 0 until minOf(8, warnings.length())) {
                val warning = warnings.opt(i)
                val text = (warning as? JSONObject)?.optString("message", "Check the PC backup screen.")
                    ?: warning.toString()
                lines.add("Backup warning: $text")
            }
        }
        // A missing or empty conflicts array adds nothing.
        b.optJSONArray("conflicts")?.takeIf { it.length() > 0 }?.let {
            lines.add(
                "Skill conflicts: ${it.length()}. Both edited copies are kept. Review them in the PC window. " +
                    "Running jobs keep their skill version."
            )
        }
        // Local snapshots become restore actions.
        addSnapshots(actions, b, a, p, b.optJSONArray("snapshots"), hosted = false)

        // The whole online section appears only when a hosted object exists with available set to
        // true.
        b.optJSONObject("hosted")?.takeIf { it.optBoolean("available") }?.let { hosted ->
            lines.add("Online copies are kept on PocketCrew's relay for paid hosting accounts. The trial does not include them.")
            val entitled = hosted.optBoolean("entitled")
            val on = hosted.optBoolean("on")
            // Without entitlement, turn-on and upload actions are withheld, but refresh and
            // restore of existing copies remain.
            if (!entitled) lines.add("New uploads are unavailable. You can still review and restore retained copies.")
            actions.add("Refresh online copies" to { runBackups(a, p, "hostedList") })
            // Turn-off is shown whenever online copies are on, regardless of entitlement. Turn-on
            // needs both entitlement and started backups.
            if (on) actions.add("Turn off online copies" to {
                confirm(a, "Turn off online copies?",
                    "New snapshots will stay local. Existing online copies follow the relay's retention rules.",
                    "Turn off") {
                    runBackups(a, p, "hosted", JSONObject().put("on", false))
                }
            })
            else if (entitled && b.optBoolean("started")) actions.add("Turn on online copies" to {
                confirm(a, "Turn on online copies?",
                    "After each local snapshot, the PC will upload a copy encrypted with your recovery phrase to PocketCrew's relay. Your hosting storage allowance applies.",
                    "Turn on") { runBackups(a, p, "hosted", JSONObject().put("on", true)) }
            })
            if (entitled && !b.optBoolean("started")) lines.add("Start local backups first to create your recovery phrase.")
            // Adds one upload action per local snapshot with a non-blank id. The label uses "at",
            // falling back to the id.
            if (on && entitled) {
                b.optJSONArray("snapshots")?.let { snapshots ->
                    for (i in 0 until snapshots.length()) {
                        snapshots.optJSONObject(i)?.let { snapshot ->
                            val id = snapshot.optString("snapshotId")
                            if (id.isNotBlank()) {
                                val at = snapshot.optString("at", id)
                                actions.add("Upload snapshot: $at" to {
                                    confirm(a, "Upload this snapshot?",
                                        "Send $at from the PC's local backup folder to PocketCrew's relay. Your hosting storage allowance applies.",
                                        "Upload") {
                                            runBackups(a, p, "hostedUpload", JSONObject().put("snapshot", id))
                                        }
                                })
                            }
                        }
                    }
                }
            }
            (hosted.optJSONObject("allowance") ?: b.optJSONObject("allowance"))?.let { allowance ->
                lines.add("Online storage: ${allowance.optLong("usedBytes")} of ${allowance.optLong("limitBytes")} bytes.")
            }
            // A missing phase reads as "unknown".
            hosted.optJSONObject("upload")?.let { upload ->
                lines.add("Last online upload: ${upload.optString("phase", "unknown")}.")
            }
            // A problem is shown unless it is absent or JSON null. It uses the same message
            // fallback as warnings.
            hosted.opt("problem")?.takeIf { it != JSONObject.NULL }?.let { problem ->
                val text = (problem as? JSONObject)?.optString("message", "Check the PC backup screen.")
                    ?: problem.toString()
                lines.add("Online backup problem: $text")
            }
            // Online copies become restore actions that carry the hosted flag.
            addSnapshots(actions, b, a, p, hosted.optJSONArray("copies"), hosted = true)
        }
        // Undo is offered if either an undo object or the canUndo flag is present.
        if (b.optJSONObject("undo") != null || b.optBoolean("canUndo")) actions.add(
            "Undo the last restore" to {
                confirm(a, "Undo PC restore?",
                    "Replace the restored PC state with the copy kept just before that restore. Waits for running jobs.",
                    "Undo restore") { runBackups(a, p, "undo") }
            }
        )
        panel(a, "PC backups", lines.joinToString("\n\n"), actions)
    }

    /**
     * Arguments default to an empty object. For example, op "hosted" with {"on":false} sends
     * "backups.hosted".
     */
    private fun runBackups(a: Activity, p: Prefs, op: String, args: JSONObject = JSONObject()) {
        PcControl.call(a, p, "backups.$op", args) { r ->
            drawBackups(a, p, r.optJSONObject("backups") ?: JSONObject())
        }
    }

    /**
     * Adds one restore action per entry. Entries that are not objects, or that lack a non-blank
     * id, are skipped. The started flag is read from b when the row is tapped, so it reflects the
     * status of this draw.
     */
    private fun addSnapshots(
        actions: MutableList<Pair<String, () -> Unit>>,
        b: JSONObject,
        a: Activity,
        p: Prefs,
        snapshots: JSONArray?,
        hosted: Boolean
    ) {
        if (snapshots == null) return
        for (i in 0 until snapshots.length()) {
            val snapshot = snapshots.optJSONObject(i) ?: continue
            val id = snapshot.optString("snapshotId").takeIf { it.isNotBlank() } ?: continue
            val at = snapshot.optString("at", id)
            val kind = if (hosted) "Online copy" else "Local snapshot"
            actions.add("$kind: $at" to {
                // The arguments are built fresh on each tap, so a phrase entered earlier never
                // carries over to a later tap.
                val args = JSONObject().put("snapshot", id)
                if (hosted) args.put("hosted", true)
                // When backups are started, the restore goes straight to confirmation. Otherwise a
                // recovery phrase is collected and added to the arguments first.
                if (b.optBoolean("started")) {
                    restoreSnapshot(a, p, "$kind: $at", args)
                } else {
                    val phraseInput = EditText(a)
                    phraseInput.hint = "Recovery phrase"
                    phraseInput.inputType =
                        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    val phraseDialog = Drawer(a).setTitle("Recovery phrase")
                        .setView(phraseInput)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Continue") { _, _ ->
                            val phrase = phraseInput.text.toString().trim()
                                .lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
                            // The field is cleared right after it is read, so the phrase does not
                            // stay in the input.
                            phraseInput.text.clear()
                            // The normalized phrase must be exactly 8 groups of 8 lowercase hex
                            // characters separated by single spaces. Input in upper case or with
                            // runs of spaces is lowercased and collapsed before matching.
                            if (Regex("[a-f0-9]{8}( [a-f0-9]{8}){7}").matches(phrase)) {
                                restoreSnapshot(a, p, "$kind: $at", args.put("phrase", phrase))
                            } else {
                                Toast.makeText(
                                    a,
                                    "Enter all 8 groups from your recovery phrase.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }.create()
                    // Clearing on dismiss also covers Cancel and any other way the dialog closes.
                    phraseDialog.setOnDismissListener { phraseInput.text.clear() }
                    phraseDialog.show()
                    phraseDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            })
        }
    }

    /**
     * Every restore goes through this confirmation. The label tells the user which copy will
     * replace the PC state.
     */
    private fun restoreSnapshot(a: Activity, p: Prefs, label: String, args: JSONObject) {
        confirm(a, "Restore everything on the PC?",
            "$label\n\nReplaces PC crews, chats, work orders and settings. A copy of the current state is kept for Undo. Waits for running jobs.",
            "Restore PC") { runBackups(a, p, "restore", args) }
    }

    // Shared panel: selectable detail text plus one row per action.

    internal fun panel(a: Activity, title: String, text: String, actions: List<Pair<String, () -> Unit>>) {
        // Sizes are given in dp and multiplied by the display density.
        val page = Page.open(a, title)
        val d = a.resources.displayMetrics.density
        val rows = mutableListOf<View>()
        // Blank text skips the detail view, so the page shows only action rows.
        if (text.isNotBlank()) {
            rows.add(TextView(a).apply {
                this.text = text
                textSize = 15.5f
                setTextColor(Pal.ink)
                setTextIsSelectable(true)
                setLineSpacing(2 * d, 1f)
                // At density 2.0 this padding becomes 40, 32, 40 and 20 pixels.
                setPadding((20 * d).toInt(), (16 * d).toInt(), (20 * d).toInt(), (10 * d).toInt())
            })
        }
        // Each row dismisses the page before running its action. Confirmation dialogs and the
        // redrawn panel therefore open without this page still showing.
        for (action in actions) rows.add(Page.row(a, action.first) {
            page.dialog.dismiss()
            action.second()
        })
        page.show(Page.list(a, rows))
    }

    /**
     * Cancel does nothing; the action runs only from the positive button.
     */
    internal fun confirm(a: Activity, title: String, text: String, label: String, action: () -> Unit) {
        Drawer(a).setTitle(title).setMessage(text)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(label) { _, _ -> action() }.show()
    }
}
