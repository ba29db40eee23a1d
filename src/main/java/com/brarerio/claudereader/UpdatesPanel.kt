/*
 * Builds an updates and diagnostics section inside a given vertical layout, and handles checking
 * for an update, downloading it and passing it to Android's installer. Every long task goes
 * through work, which sets a busy flag, dims the check and update buttons while a task runs, runs
 * the task on a new thread and restores the controls on the UI thread. A check stores the release
 * it found and clears any cached download. Install uses that release, sends the user to the
 * unknown-sources settings when installs aren't allowed, and resumed carries on once they return.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.util.Locale

internal class UpdatesPanel(private val activity: Activity) {
    private val updates = PhoneUpdates(activity)
    private lateinit var status: TextView
    private lateinit var bar: ProgressBar
    private lateinit var checkNow: Button
    private lateinit var updateNow: Button
    /**
     * True while a work task runs. It is read and set on the UI thread, so a second tap during a
     * task is ignored rather than queued.
     */
    private var busy = false
    private var release: PhoneUpdates.Release? = null
    /**
     * The downloaded file for the current release. Every new check resets it to null, so a later
     * install reuses it only for the same release.
     */
    private var apk: File? = null
    /**
     * Set when install sends the user to settings. Resumed acts only while this is set, so
     * ordinary returns to the activity do nothing.
     */
    private var waitingForPermission = false

    /**
     * Views are inserted from position onward, and each add advances the index, so the section
     * stays together even when other children follow it. This must run before resumed or install,
     * because they use the lateinit views.
     */
    fun build(body: LinearLayout, position: Int = body.childCount) {
        var at = position
        fun add(view: View) = body.addView(view, at++)
        fun button(label: String, action: () -> Unit): Button = Button(activity).apply {
            text = label
            setOnClickListener { action() }
            add(this)
        }

        status = TextView(activity).apply {
            text = "${installedName()} (website)\nUpdates install only when you choose."
        }
        add(status)
        bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            progressTintList = ColorStateList.valueOf(Pal.accent)
            indeterminateTintList = ColorStateList.valueOf(Pal.accent)
        }
        // The bar is added directly rather than through add so it can take full-width layout
        // params; the index still advances.
        body.addView(bar, at++, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        checkNow = button("Check for updates") {
            // The check runs on the worker thread, while release, apk and the button's visibility
            // are updated on the UI thread.
            work("Checking for updates…", checkNow, "Checking…") {
                val found = updates.check()
                activity.runOnUiThread {
                    release = found
                    apk = null
                    updateNow.visibility = if (found == null) View.GONE else View.VISIBLE
                }
                statusText(
                    if (found == null) "You have the newest version (${installedName()})."
                    else {
                        val emergency = if (found.severity == "security") "Security update. " else ""
                        "${found.version} is ready. $emergency${found.notes}\n\nTap Update now to download and install it."
                    }
                )
            }
        }
        // The button stays hidden until a check finds a release.
        updateNow = button("Update now") { install() }.apply { visibility = View.GONE }
        val diagnostics = Diagnostics(activity)
        add(TextView(activity).apply {
            text = "Reports go encrypted to your paired relay, where your PC can read them. Automatic crash reports are optional. No chats, attachments or account keys are included automatically."
        })
        add(Switch(activity).apply {
            text = "Send automatic crash reports"
            isChecked = diagnostics.enabled
            setOnCheckedChangeListener { _, checked -> diagnostics.enabled = checked }
        })
        button("Report a problem") {
            val summary = EditText(activity).apply {
                hint = "What happened? Leave out passwords and private account details."
                minLines = 3
            }
            val include = CheckBox(activity).apply {
                text = "Include the saved crash code locations"
            }
            val layout = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(summary)
                addView(include)
            }
            Drawer(activity).setTitle("Send this report?").setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Send") { _, _ ->
                    val crash = if (!include.isChecked) ""
                    else File(activity.filesDir, "pending-crash.json")
                        .takeIf(File::exists)?.readText()?.take(12_000).orEmpty()
                    // This goes through work without a button, so the check and update buttons
                    // stay enabled and only the busy flag blocks overlapping tasks.
                    work {
                        statusText(
                            if (diagnostics.bug(summary.text.toString() + if (crash.isEmpty()) "" else "\n" + crash, true))
                                "Report sent to your paired relay."
                            else "Report not sent. Check pairing and the relay connection."
                        )
                    }
                }.show()
        }
        button("Review paused servers") {
            val paused = MaintenanceNetwork.paused(activity)
            if (paused.isEmpty()) statusText("No servers are paused.")
            else Sheets.choiceSheet(
                activity,
                "Paused servers",
                paused.map { server ->
                    MenuEntry(
                        label = server.server,
                        icon = R.drawable.ic_pause
                    ) {
                        // The wait is rounded up to whole minutes, with a floor of one. For
                        // example, 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2 min, and 0
                        // ms still shows 1 min.
                        Drawer(activity).setTitle("Clear this server's pause?")
                            .setMessage(
                                "${server.server}\n\nThis server refused a request or showed a check page, so the app is giving it a rest. It tries again by itself in about ${maxOf(1L, (server.left + 59_999) / 60_000L)} min. You don't need to do anything. Clear the pause only if you know the server is fine again."
                            )
                            .setNegativeButton("Keep paused", null)
                            .setPositiveButton("Clear pause") { _, _ ->
                                work {
                                    MaintenanceNetwork.clearPause(activity, server, true)
                                    statusText("Pause cleared. No request was sent. Choose an action when the server is ready.")
                                }
                            }.show()
                    }
                }
            )
        }
    }

    fun resumed() {
        if (!waitingForPermission) return
        waitingForPermission = false
        // Permission is checked again because the user may return without granting it; in that
        // case a fresh tap is needed.
        if (activity.packageManager.canRequestPackageInstalls()) install()
        else statusText("PocketCrew isn't allowed to install updates yet. Tap Update now to try again.")
    }

    private fun install() {
        // With no checked release, the only result is a prompt to check first.
        val found = release ?: return statusText("Check for updates first.")
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // The flag is set before leaving for settings so that resumed can pick up the install.
            waitingForPermission = true
            statusText("Allow updates from PocketCrew, then come back here. The update carries on by itself.")
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        work("Getting ${found.version} ready…", updateNow, "Getting ready…") {
            // A cached apk skips the download. Otherwise the progress callback drives the bar, the
            // button label and the status text on the UI thread.
            val file = apk ?: updates.download(found) { read, total ->
                activity.runOnUiThread {
                    // A negative byte count means the download is being verified.
                    if (read < 0) {
                        bar.isIndeterminate = true
                        updateNow.text = "Checking…"
                        status.text = "Checking the download is genuine…"
                    } else {
                        // Percent uses integer maths on longs: 3,500,000 of 7,000,000 bytes gives
                        // 50. An unknown or zero total shows 0 instead of dividing by zero.
                        val percent = if (total > 0) (read * 100 / total).toInt() else 0
                        bar.isIndeterminate = false
                        bar.progress = percent
                        updateNow.text = "Downloading… $percent%"
                        status.text = "Downloading ${found.version}… ${read.mb()} of ${total.mb()}"
                    }
                }
            }.also { downloaded -> activity.runOnUiThread { apk = downloaded } }
            activity.runOnUiThread {
                bar.isIndeterminate = true
                updateNow.text = "Opening…"
            }
            statusText("Verified ${found.version}. Opening Android's install prompt…")
            val install = updates.installIntent(file, found)
            // The activity is started on the UI thread. An exception from download or
            // installIntent reaches work's catch and shows as status text.
            activity.runOnUiThread { activity.startActivity(install) }
            statusText("${found.version} is downloaded and checked. Tap Install on Android's prompt to finish.")
        }
    }

    /**
     * Falls back to a fixed name when the package info can't be read or has no version name.
     */
    private fun installedName(): String =
        try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: Exception) {
            null
        } ?: BuildConfig.VERSION_NAME

    private fun statusText(value: String) {
        activity.runOnUiThread { status.text = value }
    }

    /**
     * Uses binary megabytes, so 1,572,864 bytes formats as 1.5 MB. The US locale keeps the decimal
     * separator a dot.
     */
    private fun Long.mb(): String = String.format(Locale.US, "%.1f MB", this / 1_048_576.0)

    private fun work(
        doing: String,
        button: Button? = null,
        active: String = "",
        action: () -> Unit
    ) {
        // Callers invoke this from click handlers on the UI thread, so another tap can't slip
        // between this check and the set.
        if (busy) return
        busy = true
        statusText(doing)
        // The original label is saved here so finish can restore it after the temporary active
        // text.
        val normal = button?.text
        val controls = listOf(checkNow, updateNow)
        if (button != null) {
            controls.forEach { control ->
                control.isEnabled = false
                control.alpha = 0.6f
            }
            button.text = active
            bar.isIndeterminate = true
            bar.visibility = View.VISIBLE
        }
        // Finish is posted to the UI thread after both success and failure, so the busy flag is
        // always cleared and the buttons always come back.
        val finish = Runnable {
            busy = false
            if (button != null) {
                controls.forEach { control ->
                    control.isEnabled = true
                    control.alpha = 1f
                }
                button.text = normal
                bar.visibility = View.GONE
            }
        }
        Thread {
            try {
                action()
            } catch (error: Exception) {
                // Error messages are cut to 180 characters, and an exception with no message gets
                // a generic line.
                statusText(error.message?.take(180) ?: "This action could not finish.")
            } finally {
                activity.runOnUiThread(finish)
            }
        }.start()
    }

    /**
     * This variant is for tasks with no button. It shows a generic working message and leaves the
     * controls and progress bar untouched.
     */
    private fun work(action: () -> Unit) {
        work("Working…", null, "", action)
    }
}
