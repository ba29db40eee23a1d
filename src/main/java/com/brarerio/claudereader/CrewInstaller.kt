/*
 * Drives the phone's dialogs for installing a crew file, updating or undoing an update file by
 * file, allowing a crew's AI jobs to run, sharing, restoring and removing crews. Each flow builds
 * a Screen and asks the PC for a preview through CrewBuilder.ask or CrewSetup.ask on a background
 * thread. It draws the reply, and only a confirming tap sends the matching apply operation with
 * the preview's receipt and confirmed set to true. fromIntent and adopt park a shared Uri in
 * shareUri and shareHost so a rebuilt activity can reopen it, and closing a Screen forgets it.
 * Every screen overwrites the last* fields as it draws.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Installing, updating, removing, sharing and trusting crews from the phone.
 * Each change is previewed on the PC first and applied only after you confirm
 * it there.
 */
object CrewInstaller {
    /** Largest crew file the phone reads. */
    private const val LIMIT = 256 * 1024

    /**
     * Bundle key that savedShare reads the share Uri from, so whatever saves the activity's state
     * must put the Uri under this same key.
     */
    const val SAVED_SHARE = "crewShare"

    /** A shared file that has not been opened yet, kept across screen rebuilds. */
    @Volatile
    private var shareUri: Uri? = null
    /**
     * Weak, so a parked share never keeps a finished activity alive. pendingShare returns shareUri
     * only while this reference still points at the very activity asking, compared by identity.
     */
    @Volatile
    private var shareHost: WeakReference<Activity>? = null

    /** The pending share held for an activity, from its intent or the store. */
    fun pendingShare(a: Activity): Uri? =
        uriOf(a.intent) ?: shareUri.takeIf { shareHost?.get() === a }

    /** The share kept in a recreated activity's saved state. */
    fun savedShare(b: Bundle?): Uri? =
        b?.getParcelable<Parcelable>(SAVED_SHARE) as? Uri

    /** What the installer screens last showed and said. */
    @Volatile
    internal var lastScreen: String = ""
    /**
     * Collects one line for each piece of text that Screen's note, section, line and check add,
     * and that removedCrews adds by hand. pre text is not added, and Screen.clear empties it.
     */
    @Volatile
    internal var lastText: String = ""
    /**
     * The latest status message from Screen.say, from the draft panel's own status line, or from
     * the success line after allowing a crew. Unlike lastText, clear never resets it.
     */
    @Volatile
    internal var lastNote: String = ""
    /**
     * Root of the page most recently opened or cleared, set in Screen's init and again in clear.
     */
    @Volatile
    internal var lastRoot: View? = null
    /**
     * Activity of the most recently built Screen, replaced each time a new one is built.
     */
    @Volatile
    internal var lastActivity: Activity? = null

    /**
     * Act on a file PocketCrew was opened or shared with, if it was one. The
     * intent is cleared straight away so a rotation never reads the same file
     * twice. Returns true when the intent carried something to open.
     */
    fun fromIntent(a: Activity, prefs: Prefs, intent: Intent?): Boolean {
        // A null intent, or one with neither a usable Uri nor shared text, returns false and
        // leaves the activity's intent as it was.
        if (intent == null) return false
        val uri = uriOf(intent)
        // Text is read only for ACTION_SEND with no stream. A send that carries both a stream and
        // text takes the file path, and its text is ignored.
        val text = if (intent.action == Intent.ACTION_SEND && uri == null)
            intent.getStringExtra(Intent.EXTRA_TEXT) else null
        if (uri == null && text == null) return false
        // The intent is replaced before either branch, including the not-a-crew-file toast, so
        // both kinds of share are used up even when nothing opens.
        a.intent = Intent()
        if (text != null) {
            // Shared text is only opened when it looks like a crew file.
            if (text.trimStart().startsWith("{")) openText(a, prefs, text, "the shared text")
            else toast(a, "That is not a crew file, so nothing was opened.")
            return true
        }
        // uri is non-null here because the early return ruled out both being null and the text
        // branch has already returned. Only Uri shares are parked for rebuilds; text shares are
        // not.
        adopt(a, uri!!)
        // openUri reads on its own thread, so this returns true before any preview appears.
        openUri(a, prefs, uri)
        return true
    }

    /** The file a share carries, or null for anything the phone cannot act on. */
    private fun uriOf(intent: Intent?): Uri? {
        if (intent == null) return null
        return when (intent.action) {
            // A view counts only with a content: or file: scheme, so any other scheme gives null
            // and is not treated as a share.
            Intent.ACTION_VIEW -> intent.data?.takeIf { it.scheme == "content" || it.scheme == "file" }
            // For sends, the stream extra is read as a Parcelable and kept only if it is a Uri.
            // Anything else gives null.
            Intent.ACTION_SEND -> intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        }
    }

    /** Hold a shared file across rotation, and stop the intent replaying it. */
    fun adopt(a: Activity, uri: Uri) {
        // The intent is cleared only while it still carries a share. The latest call wins: a
        // second adopt replaces both the Uri and the host.
        if (uriOf(a.intent) != null) a.intent = Intent()
        shareUri = uri
        shareHost = WeakReference(a)
    }

    /**
     * Turns an optional JSON array into its object elements. A missing array gives an empty list,
     * and an element that is not an object makes getJSONObject throw.
     */
    private fun rows(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    /**
     * Same as rows, for arrays of strings. A missing array gives an empty list.
     */
    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    /** A readable name from an id. */
    private fun pretty(id: String): String {
        // Each run of dashes or underscores becomes one space and the first letter is capitalised,
        // so "web_search--tool" becomes "Web search tool". An id made only of separators gives "".
        val s = id.replace(Regex("[-_]+"), " ").trim()
        return if (s.isEmpty()) "" else s.replaceFirstChar { it.uppercaseChar() }
    }

    /** True when version a is newer than version b, comparing x.y.z numbers. */
    private fun newer(a: String, b: String): Boolean {
        // Any part that is not a whole number counts as 0, so "1.2.beta" reads as 1.2.0.
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0..2) {
            val xi = x.getOrElse(i) { 0 }
            val yi = y.getOrElse(i) { 0 }
            if (xi != yi) return xi > yi
        }
        return false
    }

    /**
     * Converts density-independent pixels to whole pixels for this activity's display. toInt
     * truncates, so 7 dp at density 1.5 is 10.5 and becomes 10.
     */
    private fun dp(activity: Activity, v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics,
        ).toInt()

    /** The default crew and legacy imports cannot be removed. */
    fun removable(crew: JSONObject?): Boolean {
        // A crew whose source kind begins with "legacy-" stays. A missing source or kind reads as
        // empty and passes, so every other non-default crew counts as removable.
        if (crew == null || crew.optString("id") == "default") return false
        val kind = crew.optJSONObject("source")?.optString("kind") ?: ""
        return !kind.startsWith("legacy-")
    }

    /**
     * install-preview and install go through CrewBuilder.ask. Every later operation goes through
     * setup below.
     */
    private fun builder(prefs: Prefs, body: JSONObject) = CrewBuilder.ask(prefs, body)

    /**
     * Every update, undo, trust, share, restore and remove request in this object passes through
     * here with 45_000L. Only the draft request calls CrewSetup.ask directly, with 150_000L.
     */
    private fun setup(prefs: Prefs, body: JSONObject) = CrewSetup.ask(prefs, body, 45_000L)

    /** The file's name from its own content provider, falling back to the path. */
    private fun displayName(activity: Activity, uri: Uri): String =
        runCatching {
            // This return leaves displayName itself because runCatching is inline. file: Uris skip
            // the content resolver and use the last path segment.
            if (uri.scheme == "file") return uri.lastPathSegment ?: ""
            // Any exception, a null cursor, no row, or a null name gives "", which openUri treats
            // as having no name.
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) ?: "" else "" } ?: ""
        }.getOrDefault("")

    fun openUri(a: Activity, prefs: Prefs, uri: Uri) {
        // Both the name lookup and the read run on a new thread. The results are handed to the UI
        // thread, where the screen is drawn.
        Thread {
            val name = displayName(a, uri)
            // A null stream from openInputStream throws inside runCatching, so it is reported as a
            // file that could not be read.
            val text = runCatching {
                a.contentResolver.openInputStream(uri)!!.use { stream ->
                    // Read the whole file, but give up once it passes the limit.
                    val out = ByteArrayOutputStream()
                    // Reads 16 KB at a time. read stays null when the loop ends because the buffer
                    // has grown past LIMIT, and that null later selects the size message.
                    val buf = ByteArray(16 * 1024)
                    var read: String? = null
                    do {
                        val n = stream.read(buf)
                        // At end of stream, everything read so far is decoded as UTF-8. A file of
                        // exactly 262144 bytes still fits, because the loop continues while the
                        // size is at most LIMIT. One byte more ends the loop with read still null.
                        if (n <= 0) {
                            read = String(out.toByteArray(), Charsets.UTF_8)
                            break
                        }
                        out.write(buf, 0, n)
                    } while (out.size() <= LIMIT)
                    read
                }
            }
            a.runOnUiThread {
                // The activity may have finished while the file was being read; in that case
                // nothing is drawn.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                val from = name.ifEmpty { "the file" }
                when {
                    // The checks run in order. A named file ending in neither .pcrew nor .json is
                    // refused even if it was read successfully. A file with no name skips this
                    // test.
                    name.isNotEmpty() && !name.endsWith(".pcrew", true) &&
                        !name.endsWith(".json", true) ->
                        failedScreen(a, from, "PocketCrew opens crew files (.pcrew), and " +
                            "this is not one.")
                    // The read exception's message, or "no reason given", is shown in parentheses.
                    text.isFailure -> failedScreen(a, from, "it could not be read " +
                        "(${text.exceptionOrNull()?.message ?: "no reason given"}).")
                    // A successful read that holds null means the file passed the size limit.
                    text.getOrNull() == null -> failedScreen(a, from, "crew files " +
                        "are at most 256 KB on the phone. Open it in the PC window instead.")
                    else -> openText(a, prefs, text.getOrNull()!!, from)
                }
            }
        }.start()
    }

    private fun toast(activity: Activity, m: String) =
        Toast.makeText(activity, m, Toast.LENGTH_LONG).show()

    /**
     * Builds a fresh screen with one Close button. Its sentence reads "<from> could not be opened:
     * <why> Nothing was installed.", so why should end with a full stop.
     */
    private fun failedScreen(activity: Activity, from: String, why: String) {
        val screen = Screen(activity, "Install a crew")
        lastScreen = "failed"
        screen.note("$from could not be opened: $why Nothing was installed.")
        screen.buttons("Close" to { screen.close() }, filled = "Close")
    }

    /** Preview a shared crew file and install it if you choose. */
    fun openText(a: Activity, prefs: Prefs, text: String, from: String = "the file") {
        // The screen opens before any check, so even the early failures appear in the same dialog.
        val screen = Screen(a, "Install a crew")
        lastScreen = "reading"
        // An empty replyKey stops here with the pairing note, before the text is looked at.
        if (prefs.replyKey.isEmpty()) {
            screen.note("Pair this phone with your PC first. Crews are installed on the PC.")
            lastScreen = "failed"
            screen.buttons("Close" to { screen.close() }, filled = "Close")
            return
        }
        // Blank text, including whitespace only, is refused without asking the PC.
        if (text.isBlank()) {
            screen.note("$from is empty. Nothing was installed.")
            lastScreen = "failed"
            screen.buttons("Close" to { screen.close() }, filled = "Close")
            return
        }
        screen.note("Reading $from...")
        // install-preview sends the whole text. drawInstall reads the reply's preview, choices,
        // execution and receipt.
        screen.work("Asking the PC...", {
            builder(prefs, JSONObject().put("operation", "install-preview").put("document", text))
        }, failed = { m ->
            screen.clear()
            lastScreen = "failed"
            screen.note("$from could not be opened: $m Nothing was installed.")
            screen.buttons("Close" to { screen.close() }, filled = "Close")
        }) { look ->
            drawInstall(screen, prefs, text, from, look)
        }
    }

    private fun drawInstall(s: Screen, prefs: Prefs, text: String, from: String, look: JSONObject) {
        val a = s.a
        s.clear()
        lastScreen = "install"
        // The preview object supplies the name, version, author, based, jobs, components and
        // instructions drawn below. getJSONObject throws if it is missing.
        val p = look.getJSONObject("preview")

        // The first choice that is an installed, removable crew makes this an update.
        val existing = rows(look.optJSONArray("choices")).firstOrNull { c ->
            val id = c.optString("id")
            // Each choice id is looked up among installed crews. An id with no installed match is
            // tested as a bare object holding only that id. The first choice that passes becomes
            // existing and turns this screen into an update offer.
            removable(CrewConfig.all(prefs).firstOrNull { it.optString("id") == id }
                ?: JSONObject().put("id", id))
        }
        val version = p.optString("version")
        // The title becomes the file's name followed by its version, such as "Helper 1.2.0".
        s.page.title.text = "${p.optString("name")} $version"

        val based = p.optJSONObject("based")
        val author = p.optString("author")
        // Joined with middle dots, for example "By unknown · based on Base 1.0 · from the file".
        // The based part is dropped when the preview has no based object.
        s.note(
            listOfNotNull(
                "By " + author.ifEmpty { "unknown" },
                based?.let { "based on ${it.optString("name")} ${it.optString("version")}" },
                "from $from",
            ).joinToString(" \u00b7 "),
        )
        // newer is tested both ways, so versions that differ only after the third part, or only in
        // non-numeric parts, read as the same version.
        if (existing != null) {
            val had = existing.optString("version")
            s.section("Already installed")
            s.line(
                when {
                    newer(version, had) ->
                        "You have ${existing.optString("name")} $had. This file is a newer version."
                    newer(had, version) ->
                        "You have ${existing.optString("name")} $had. This file is an older version."
                    else -> "You have ${existing.optString("name")} $had, the same version as this file."
                },
            )
        }

        s.section("Jobs in this crew")
        for (job in rows(p.optJSONArray("jobs"))) {
            // A role is cut to 140 characters. An empty role leaves just the job name after the
            // bullet.
            val role = job.optString("role").let { if (it.isEmpty()) "" else ": ${it.take(140)}" }
            s.line("\u2022 ${job.optString("name")}$role")
        }

        val components = strings(p.optJSONArray("components"))
        // The component names are listed only when the preview has any.
        if (components.isNotEmpty()) {
            s.note(
                "It also has offline parts (${components.joinToString(", ")}). " +
                    "They need setup and your own yes before they run.",
            )
        }

        // The instruction list starts hidden. Each tap flips shown and rebuilds body: either each
        // instruction's path in bold followed by its text, or nothing.
        var shown = false
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        s.body.addView(Page.row(a, "Read every instruction in the file", "",
            onTap = {
                shown = !shown
                body.removeAllViews()
                if (shown) for (i in rows(p.optJSONArray("instructions"))) {
                    s.line(i.optString("path"), true, body)
                    s.pre(i.optString("text"), body)
                }
            }))
        // body is added right after the row, so the expanded instructions appear directly beneath
        // it.
        s.body.addView(body)

        // Say whether this is a reviewed crew; if not, the AIs need a yes first.
        look.optJSONObject("execution")?.let { ex ->
            if (ex.optString("reviewed").isNotEmpty() && ex.optString("reviewed") != "null") {
                // reviewed counts only when it is present and is not the text "null", which is how
                // optString can render a JSON null. With no execution object, neither section is
                // shown.
                s.section("A reviewed PocketCrew crew")
                s.note(
                    "Claude, GPT and Gemini can run it once you pick who does each job." +
                        (if (existing != null) " A new copy with a new name may still ask for your yes in setup." else ""),
                )
            } else {
                s.section("Claude, GPT and Gemini need your yes first")
                s.note(
                    "This is not one of PocketCrew's reviewed crews. After installing, " +
                        "setup shows its instructions. Claude, GPT and Gemini can run it " +
                        "only after you read them and allow it.",
                )
            }
        }
        // Of all the notes, only this last one depends on whether a crew is already installed.
        s.note(
            if (existing != null)
                "Update keeps your chats, your private details, who does each job and the " +
                    "changes you made, unless you pick otherwise."
            else
                "Next you pick who does each job. Nothing runs until then.",
        )

        // The install request sends the text again, with the preview's receipt and confirmed set
        // to true. asCopy changes only the name sent, adding " (copy)".
        fun confirm(asCopy: Boolean) {
            s.work("Installing...", {
                builder(prefs, JSONObject()
                    .put("operation", "install").put("document", text)
                    .put("receipt", look.getString("receipt")).put("confirmed", true)
                    .put("name", if (asCopy) "${p.optString("name")} (copy)" else p.optString("name")))
            }, failed = { m -> s.say("Not installed: $m", true) }) { r ->
                val id = r.getJSONObject("crew").optString("id")
                // On success the dialog closes. If the host is MainActivity it switches to the new
                // crew id, and then CrewSetup opens at "choose" for that id.
                s.close()
                (a as? MainActivity)?.openCrew(id)
                CrewSetup.open(a, prefs, id, "choose")
            }
        }
        // A crew that is not installed gets a plain Install or Cancel.
        if (existing == null) {
            s.buttons("Install" to { confirm(false) }, "Cancel" to { s.close() },
                filled = "Install")
        } else {
            val old = existing.optString("version")
            // same is true when the file is equal or older, so the highlighted button falls back
            // to the copy. Example: 1.3.0 over an installed 1.2.0 offers and highlights "Update to
            // 1.3.0". 1.2.0 over 1.3.0 offers only a copy or Cancel.
            val same = !newer(version, old)
            // listOfNotNull drops the update entry when the file is not newer. The update entry
            // opens a separate update screen for the installed crew's id, with the same text.
            val choices = listOfNotNull<Pair<String, () -> Unit>>(
                if (newer(version, old)) ("Update to $version" to { update(a, prefs, existing.optString("id"), text, from) }) else null,
                "Install as a new copy" to { confirm(true) },
                "Cancel" to { s.close() },
            )
            s.buttons(
                *choices.toTypedArray(),
                filled = if (same) "Install as a new copy" else "Update to $version",
            )
        }
    }

    // Update. One row per file that differs between your version, the version
    // you installed and the new version; you pick yours, theirs, or a combined
    // version that an AI may draft for you but that never lands without your
    // reading and accepting it.

    private class Thing(
        val key: String,
        var label: String,
        val rows: List<JSONObject>,
        val files: MutableList<JSONObject>,
        val customized: Boolean,
        var choice: String,
    ) {
        /**
         * The accepted combined text. It is set only when choice becomes "merge" and cleared when
         * mine or theirs is picked.
         */
        var merged: String? = null
        /**
         * Your text and the other side's text for the editor. The Combine option is offered only
         * when both exist and mergeKey is not empty.
         */
        var mineText: String? = null
        var theirsText: String? = null
        /**
         * The files/ path whose entry in the choices carries the combined text. An empty value
         * means this change has nothing to combine.
         */
        var mergeKey: String = ""
    }

    /** The shared screen shell: a page, a body to fill, and a status line. */
    private class Screen(val a: Activity, title: String) {
        /**
         * Closing the page forgets the parked share, but not during a configuration change, so a
         * rotation keeps it for pendingShare. It does so only when this activity is the one that
         * parked the share.
         */
        val page: Page.Built = Page.open(a, title, onClose = {
            if (!a.isChangingConfigurations &&
                shareHost?.get() === a) {
                shareUri = null
                shareHost = null
            }
        })
        /**
         * Holds everything a screen draws. clear empties it, and the bottom padding keeps the last
         * button off the edge.
         */
        val body: LinearLayout =
            LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        /**
         * Created on demand by say and dropped by clear, so after each redraw it is placed
         * wherever the first say is called.
         */
        var status: TextView? = null
        /**
         * True while work, or the draft panel's own work, has a call running. Buttons and radios
         * check it and ignore taps while it is set.
         */
        var busy = false

        /**
         * Building a Screen shows it at once and makes it the page that lastRoot and lastActivity
         * point to.
         */
        init {
            body.setPadding(0, 0, 0, dp(a, 24))
            page.show(body)
            lastRoot = page.root
            lastActivity = a
        }

        /**
         * Empties the body but keeps the page, its title and lastNote.
         */
        fun clear() {
            body.removeAllViews()
            status = null
            lastText = ""
            lastRoot = page.root
        }

        /**
         * note and section add to lastText as well as to the page.
         */
        fun note(s: String) {
            lastText += s + "\n"
            body.addView(Page.note(a, s))
        }
        fun section(s: String) {
            lastText += s + "\n"
            body.addView(Page.section(a, s))
        }

        /**
         * Returns the TextView so callers can hide or restyle it, as aiDraft does for its status
         * line.
         */
        fun line(s: String, bold: Boolean = false, parent: LinearLayout = body) =
            TextView(a).apply {
                text = s
                textSize = 15.5f
                setTextColor(Pal.ink)
                setPadding(dp(a, 20), dp(a, 6), dp(a, 20), dp(a, 4))
                if (bold) typeface =
                    Typeface.create("sans-serif-medium", Typeface.NORMAL)
                lastText += s + "\n"
                parent.addView(this)
            }

        /** Selectable monospace text, for the files you read before anything is written. */
        fun pre(s: String, parent: LinearLayout = body) =
            TextView(a).apply {
                // Unlike line, pre does not add its text to lastText.
                text = s
                textSize = 14f
                setTextColor(Pal.ink)
                setTextIsSelectable(true)
                setPadding(dp(a, 20), dp(a, 4), dp(a, 20), dp(a, 8))
                typeface = Typeface.MONOSPACE
                parent.addView(this)
            }

        /**
         * Empty text hides the status line instead of removing it. The polite live region makes
         * screen readers announce each change without moving focus.
         */
        fun say(s: String, alert: Boolean = false) {
            lastNote = s
            val view = status ?: TextView(a).apply {
                textSize = 14.5f
                setPadding(dp(a, 20), dp(a, 10), dp(a, 20), dp(a, 4))
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                body.addView(this); status = this
            }
            view.text = s
            view.contentDescription = s
            view.setTextColor(if (alert) Pal.red else Pal.ink)
            view.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * Pairs whose action is null are skipped. The button whose label equals filled is drawn
         * filled. Every tap is ignored while busy.
         */
        fun buttons(vararg b: Pair<String, (() -> Unit)?>, filled: String = "") =
            LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(a, 20), dp(a, 14), dp(a, 20), dp(a, 4))
                for ((text, action) in b) {
                    if (action != null) addView(
                        Page.button(a, text, text == filled) { if (!busy) action() },
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(a, 8) },
                    )
                }
                body.addView(this)
            }

        /**
         * The listener is set after isChecked, so the starting state never fires onChange.
         */
        fun check(label: String, on: Boolean = false, parent: LinearLayout = body, onChange: (Boolean) -> Unit) =
            CheckBox(a).apply {
                text = label
                textSize = 15f
                setTextColor(Pal.ink)
                minimumHeight = dp(a, 48)
                contentDescription = label
                isChecked = on
                lastText += label + "\n"
                setOnCheckedChangeListener { _, c -> onChange(c) }
                parent.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(a, 14); marginEnd = dp(a, 14) })
            }

        /**
         * call runs on a new thread inside runCatching, so a thrown exception becomes a message
         * for failed. done and failed both run on the UI thread, and neither runs if the dialog
         * was dismissed in the meantime.
         */
        fun <T> work(working: String, call: () -> T, failed: (String) -> Unit = { m -> say(m, true) }, done: (T) -> Unit) {
            busy = true
            say(working)
            Thread {
                val result = runCatching(call)
                a.runOnUiThread {
                    // busy is cleared before the showing check, so a screen that was closed during
                    // the call does not stay busy.
                    busy = false
                    if (!page.dialog.isShowing) return@runOnUiThread
                    result.onSuccess(done)
                    // An exception with no message shows "something went wrong."
                    result.exceptionOrNull()?.let { failed(it.message ?: "something went wrong.") }
                }
            }.start()
        }

        /**
         * Also resets lastScreen to "", so an empty value means no installer screen was last left
         * open.
         */
        fun close() {
            lastScreen = ""
            page.dialog.dismiss()
        }
    }

    /**
     * Only the Thing's first row decides whether a side is missing. With mine missing and theirs
     * present the change is new; with theirs missing it is left out.
     */
    private fun changeText(t: Thing, other: String): String {
        val r = t.rows.firstOrNull() ?: JSONObject()
        val mine = value(r, "mine")
        val theirs = value(r, "theirs")
        // Otherwise the base and theirs values of every row and attached file are compared, and
        // any difference means the other side changed too. Example: a customized Thing whose files
        // all keep base equal to theirs reads "You changed this. The new version has the
        // original."
        return when {
            mine == null && theirs != null -> if (other == "the new version") "New in this version." else "Only in $other."
            theirs == null && mine != null -> if (t.customized) "You changed this, and $other leaves it out." else "Not in $other."
            (t.rows + t.files).any { !same(value(it, "base"), value(it, "theirs")) } ->
                if (t.customized) "You changed this, and $other is different too."
                else "Different in $other."
            // replaceFirstChar capitalises the other side's name, so "the earlier version" becomes
            // "The earlier version".
            t.customized -> "You changed this. ${other.replaceFirstChar { it.uppercase() }} has the original."
            else -> "Different in $other."
        }
    }

    /** Undo the last update, previewed like an update. */
    fun undo(a: Activity, prefs: Prefs, crew: String) = update(a, prefs, crew, null, "", true)

    /** Preview an update or an undo file by file, let you pick what to keep, then apply it. */
    fun update(
        a: Activity, prefs: Prefs, crew: String, text: String?,
        from: String = "the file", undo: Boolean = false,
    ) {
        // current is the installed crew config. It is used only for the recipe name and the
        // members.
        val current = CrewConfig.all(prefs).firstOrNull { it.optString("id") == crew }
        val crewName = current?.optJSONObject("recipe")?.optString("name")
            ?.ifEmpty { "crew" } ?: "crew"
        // Falls back to "crew" when the recipe or its name is missing or empty.
        val screen = Screen(a, if (undo) "Undo the last update" else "Update $crewName")
        lastScreen = "update-reading"

        // Text that does not parse leaves incoming null, and an undo never reads a file.
        val incoming = if (undo) null else text?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Maps job id to display name: installed members first, then the incoming jobs, which
        // overwrite any shared ids. things uses pretty(id) for ids found in neither.
        val jobNames = linkedMapOf<String, String>()
        current?.optJSONObject("recipe")?.optJSONArray("members")?.let { for (j in rows(it)) jobNames[j.optString("id")] = j.optString("name") }
        incoming?.optJSONObject("recipe")?.optJSONArray("jobs")?.let { for (j in rows(it)) jobNames[j.optString("id")] = j.optString("name") }
        // other is the wording for the far side, used in labels and in changeText.
        val other = if (undo) "the earlier version" else "the new version"

        // preview, changes and choices are the state this screen shares. draw reads them, and a
        // successful recheck replaces all three together.
        var preview = JSONObject()
        var changes = listOf<Thing>()
        var choices: JSONObject? = null
        // Assigned further down, after the nested functions that call it. The first call comes
        // only from the done callback of the initial load.
        lateinit var draw: (message: String) -> Unit

        fun load(picked: JSONObject?): JSONObject {
            // undo-preview sends only the crew. update-preview adds the package text. Choices are
            // sent only when some have been picked.
            val request = JSONObject().put("operation", if (undo) "undo-preview" else "update-preview")
                .put("crew", crew)
            if (!undo) request.put("package", text)
            if (picked != null) request.put("choices", picked)
            return setup(prefs, request)
        }

        // Builds choices from the current Things, redraws busy with "Checking...", then asks the PC
        // to preview them. On failure the previous preview and its choices stay and draw shows the
        // message in red, because it starts with "That choice".
        fun recheck() {
            val next = choicesFor(changes)
            screen.busy = true
            draw("Checking...")
            screen.work("Checking...", { load(next) }, failed = { m ->
                changes = things(rows(preview.optJSONArray("changes")), incoming, jobNames, other)
                draw("That choice does not work: $m")
            }) { p ->
                preview = p
                // choices is stored only once the PC accepts it, so the apply button always sends
                // the last accepted set.
                choices = next
                changes = things(rows(p.optJSONArray("changes")), incoming, jobNames, other)
                draw("")
            }
        }

        /** Ask one of this crew's Claude jobs for a first combined version of one file. */
        fun aiDraft(
            screen: Screen, t: Thing, editor: EditText, child: LinearLayout, reset: () -> Unit,
        ) {
            // Only members whose ai is "claude-code" and whose aiInstance is empty can write a
            // draft. If there are none, a note replaces the draft controls.
            val jobs = rows(current?.optJSONObject("recipe")?.optJSONArray("members"))
                .filter { it.optString("ai") == "claude-code" && it.optString("aiInstance").isEmpty() }
            if (jobs.isEmpty()) {
                screen.line("To have Claude write a first draft, give one of this crew's " +
                    "jobs to Claude in Choose AIs. You can still combine them yourself below.",
                    parent = child)
                return
            }
            screen.line("Ask Claude for a first draft", true, child)
            // With more than one Claude job, you pick whose job writes the draft.
            var member = jobs[0].optString("id")
            // The first qualifying job is preselected. With more than one, a radio list lets a tap
            // change member.
            if (jobs.size > 1) {
                val pick = RadioGroup(a).apply {
                    setPadding(dp(a, 14), 0, dp(a, 14), 0)
                    for (j in jobs) addView(RadioButton(a).apply {
                        id = View.generateViewId()
                        setText(j.optString("name"))
                        contentDescription = "Claude job ${j.optString("name")}"
                        textSize = 15f; setTextColor(Pal.ink)
                        minimumHeight = dp(a, 48)
                        isChecked = j.optString("id") == member
                        setOnClickListener { member = j.optString("id") }
                    })
                }
                child.addView(pick)
            }
            // Holds the consent step and is emptied when that step ends, whichever way it ends.
            val sharing = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
            }
            // This file's own status line, hidden until say gives it text.
            val status = screen.line("", parent = child).apply {
                visibility = View.GONE
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            fun say(s: String, alert: Boolean = false) {
                lastNote = s
                status.text = s
                status.contentDescription = s
                status.setTextColor(if (alert) Pal.red else Pal.ink)
                status.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
            // Like Screen.work, but reporting on this file's own status line.
            fun work(working: String, call: () -> JSONObject, fail: (String) -> Unit, done: (JSONObject) -> Unit) {
                // Uses the outer screen's busy flag, so the option radios and apply buttons also
                // ignore taps while a draft request runs.
                screen.busy = true
                say(working)
                Thread {
                    val result = runCatching(call)
                    a.runOnUiThread {
                        screen.busy = false
                        if (!screen.page.dialog.isShowing) return@runOnUiThread
                        result.onSuccess(done)
                        result.exceptionOrNull()?.let { fail(it.message ?: "something went wrong.") }
                    }
                }.start()
            }
            // Every draft request carries the update's receipt, this file's mergeKey as path, the
            // chosen member, and the accepted choices if any. member is read when the request is
            // built, so a later radio pick takes effect.
            fun body(operation: String) = JSONObject().put("operation", operation)
                .put("crew", crew).put("package", text)
                .put("receipt", preview.optString("receipt")).put("path", t.mergeKey)
                .put("member", member)
                .apply { choices?.let { put("choices", it) } }
            // Full-width layout params with 20 dp side margins and a top margin of top dp.
            fun wide(top: Int = 8) = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = dp(a, 20)
                marginEnd = dp(a, 20)
                topMargin = dp(a, top)
            }
            // Declared before it is built so its own click handler can read and disable it.
            lateinit var askButton: TextView
            askButton = Page.button(a, "Ask Claude for a draft") {
                // Disabled on tap. Only a failure, Not now or a finished draft enables it again,
                // so only one preview runs at a time.
                if (!screen.busy && askButton.isEnabled) {
                    askButton.isEnabled = false
                    // merge-preview asks the PC what would be shared. The reply holds a notice,
                    // the three file versions, the ai name and a sharingReceipt.
                    work("Checking what would be shared...",
                        { setup(prefs, body("merge-preview")) },
                        fail = { m ->
                            askButton.isEnabled = true
                            say("No draft: $m", true)
                        }) { p ->
                        say("")
                        sharing.removeAllViews()
                        lastScreen = "merge-share"
                        val model = p.optJSONObject("ai")?.optString("name") ?: ""
                        screen.line(p.optString("notice"), parent = sharing)
                        // The three versions that would be shared, shown on request.
                        val details = LinearLayout(a).apply {
                            orientation = LinearLayout.VERTICAL
                            visibility = View.GONE
                        }
                        val files = p.optJSONObject("files") ?: JSONObject()
                        // isNull is true for a missing key as well as for a JSON null, so either
                        // case shows "(no file)".
                        for ((key, label) in listOf(
                            "base" to "The version you installed",
                            "mine" to "Your version",
                            "theirs" to "The new version",
                        )) {
                            screen.line(label, true, details)
                            screen.pre(if (files.isNull(key)) "(no file)"
                                       else files.optString(key), details)
                        }
                        // Each tap toggles the three-version panel between hidden and shown.
                        val peek = Page.button(a,
                            "Show what Claude would see: three versions of this file, nothing else") {
                            details.visibility = if (details.visibility == View.GONE)
                                View.VISIBLE else View.GONE
                        }
                        peek.contentDescription = "Show what Claude would see: three versions of this file, nothing else"
                        sharing.addView(peek, wide())
                        sharing.addView(details)
                        // Tracks the consent box; Write the draft refuses to send until it is
                        // true.
                        var agreed = false
                        val agree = screen.check(
                            "Share these three versions with Claude (the $model job, Anthropic)",
                            false, sharing) { agreed = it }
                        // Refuses until the box is ticked, then locks the box for the length of
                        // the request.
                        val send = Page.button(a, "Write the draft", true) {
                            if (screen.busy) return@button
                            if (!agreed) {
                                say("Tick that you agree to share these three versions first.", true)
                                return@button
                            }
                            agree.isEnabled = false
                            // merge-draft adds the preview's sharingReceipt, consent set to true
                            // and a fresh random request id, and passes 150_000L instead of
                            // 45_000L.
                            work("Claude is writing a draft...", {
                                CrewSetup.ask(prefs, body("merge-draft").put("sharingReceipt",
                                    p.optString("sharingReceipt"))
                                    .put("consent", true).put("request", UUID.randomUUID().toString()),
                                    150_000L)
                            }, fail = { m ->
                                agree.isEnabled = true
                                agree.isChecked = false
                                say("No draft: $m Nothing changed.", true)
                            }) { r ->
                                editor.setText(r.optString("text"))
                                // setText has already fired the editor's watcher. reset also
                                // unticks accept, so a draft is never kept without a new tick.
                                reset()
                                sharing.removeAllViews()
                                lastScreen = "merge"
                                askButton.isEnabled = true
                                askButton.text = "Ask for another draft"
                                askButton.contentDescription = "Ask for another draft"
                                // Falls back to the name from the preview when the draft reply
                                // names no ai.
                                val draftModel = r.optJSONObject("ai")?.optString("name") ?: model
                                say("Draft from Claude (the $draftModel job) is below. Nothing is " +
                                    "applied. Read it, change anything you want, then tick the box.")
                            }
                        }
                        send.contentDescription = "Write the draft"
                        sharing.addView(send, wide())
                        // Dismisses the consent step without a request and enables the ask button
                        // again.
                        val no = Page.button(a, "Not now") {
                            if (screen.busy) return@button
                            sharing.removeAllViews()
                            askButton.isEnabled = true
                            say("")
                            lastScreen = "merge"
                        }
                        no.contentDescription = "Not now"
                        sharing.addView(no, wide())
                    }
                }
            }
            askButton.contentDescription = "Ask Claude for a draft"
            child.addView(askButton, wide(4))
            child.addView(sharing)
        }

        fun mergeEditor(t: Thing) {
            // Opens a second Screen over the update screen. Both of its buttons close it and
            // redraw the screen underneath.
            val m = Screen(a, "Combine both")
            lastScreen = "merge"
            m.note(
                "Write the version you want to keep. It starts as yours; ${if (undo) "the earlier version" else "the new version"} is below for reference. " +
                    "Nothing changes until you accept it and press ${if (undo) "Undo update" else "Update"}.",
            )
            m.section(t.label)
            val editorBody = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            m.body.addView(editorBody)
            val editor = EditText(a).apply {
                // Starts from an earlier combined text if there is one, otherwise from your text,
                // or empty.
                setText(t.merged ?: t.mineText.orEmpty())
                textSize = 15f; setTextColor(Pal.ink)
                minLines = 8; gravity = Gravity.TOP or Gravity.START
                contentDescription = "Combined version"
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            m.body.addView(editor, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(a, 16); marginEnd = dp(a, 16) })
            m.section(if (undo) "The earlier version" else "The new version")
            m.pre(t.theirsText.orEmpty())

            // Accepting means having read this version.
            var acceptTicked = false
            // Accept must be ticked before Use this version works.
            val accept = m.check("I have read this combined version and want to keep it",
                onChange = { acceptTicked = it })

            // A draft is offered only for updates, never for an undo. The reset lambda unticks
            // accept.
            if (!undo) aiDraft(m, t, editor, editorBody) { if (accept.isChecked) accept.isChecked = false }

            // Any edit asks for the version to be read and accepted again.
            editor.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Any change, including a draft landing, unticks accept, and onChange then clears
                // acceptTicked as well.
                override fun afterTextChanged(e: Editable?) { if (accept.isChecked) accept.isChecked = false }
            })
            m.buttons(
                "Use this version" to {
                    // Needs the tick and non-blank text. It then marks the Thing as merge with
                    // that text and rechecks with the PC, which may still refuse the combination.
                    if (!acceptTicked) m.say("Tick that you have read it first.", true)
                    else if (editor.text.isBlank()) m.say("The combined version is empty.", true)
                    else { t.choice = "merge"; t.merged = editor.text.toString(); m.close(); lastScreen = "update"; recheck() }
                },
                "Cancel" to { m.close(); lastScreen = "update"; draw("") },
                filled = "Use this version",
            )
        }

        // A radio is drawn disabled when the screen is busy at draw time.
        fun optionRadio(group: RadioGroup, t: Thing, value: String, label: String) =
            RadioButton(a).apply {
                id = View.generateViewId()
                setText(label)
                textSize = 15f; setTextColor(Pal.ink)
                minimumHeight = dp(a, 48)
                contentDescription = "${t.label}: $label"
                isChecked = t.choice == value
                isEnabled = !screen.busy
                group.addView(this)
                setOnClickListener {
                    // Picking merge opens the editor and leaves choice as it is until Use this
                    // version. Picking mine or theirs drops any combined text and rechecks.
                    // Tapping the current choice again does nothing.
                    if (value == "merge") mergeEditor(t)
                    else if (t.choice != value) { t.choice = value; t.merged = null; recheck() }
                }
            }

        // Rebuilt from scratch on every call, from preview, changes and message.
        draw = { message ->
            screen.clear()
            lastScreen = "update"
            val fromVersion = preview.optString("from"); val toVersion = preview.optString("to")
            val author = preview.optString("author")
            screen.note(if (undo) "Goes back from $fromVersion to $toVersion. Chats, your details and what you made since are kept."
            else "From $fromVersion to $toVersion${if (author.isEmpty()) "" else " \u00b7 by $author"} \u00b7 $from")
            screen.section(
                when {
                    // The count reads "Nothing in the crew changes" for 0, "1 change" for 1, and
                    // "3 changes" for 3.
                    changes.isEmpty() -> "Nothing in the crew changes"
                    changes.size == 1 -> "1 change"
                    else -> "${changes.size} changes"
                },
            )
            for (t in changes) {
                screen.line(t.label, true)
                screen.note(changeText(t, other))
                // A radio group: one choice, announced as a selection.
                val group = RadioGroup(a).apply {
                    setPadding(dp(a, 14), 0, dp(a, 14), dp(a, 6))
                }
                optionRadio(group, t, "mine", if (t.customized) "Keep mine" else "Keep what I have")
                optionRadio(group, t, "theirs",
                    if (undo) "Go back to the earlier version" else "Take the new version")
                // Combine appears only for changes that have a merge target and both texts.
                if (t.mergeKey.isNotEmpty() && t.mineText != null && t.theirsText != null) {
                    optionRadio(group, t, "merge",
                        if (t.choice == "merge") "Combined version (read and accepted)"
                        else "Combine both")
                }
                screen.body.addView(group)
            }
            preview.optJSONObject("execution")?.let { ex ->
                if (ex.optBoolean("separateConsent")) {
                    // losesAccess picks the stronger heading and adds the sentence saying the
                    // instructions are no longer ones you allowed.
                    val loses = ex.optBoolean("losesAccess")
                    screen.section(
                        if (loses) "Claude, GPT and Gemini stop running this crew"
                        else "Claude, GPT and Gemini still need your yes")
                    screen.note(
                        (if (loses) "After this ${if (undo) "undo" else "update"}, the crew's instructions are no longer " +
                            "ones you allowed or a reviewed PocketCrew version. " else "") +
                            "Claude, GPT and Gemini can run it only after you read the instructions " +
                            "and allow it again. Setup shows a Review button.",
                    )
                }
            }
            if (preview.optBoolean("permissionsRemoved")) {
                screen.note(
                    "Access you gave this crew is asked for again after " +
                        (if (undo) "undoing" else "updating") +
                        ". Chats, your private details and who does each job are kept.",
                )
            }
            screen.say(message, message.startsWith("That choice"))
            val work = if (undo) "Undo update" else "Update"
            screen.buttons(
                work to {
                    // Sends the receipt of the preview now shown, confirmed set to true, the
                    // package for an update, and choices only if a pick was ever accepted.
                    // Otherwise no choices are sent.
                    val confirm = JSONObject().put("operation", if (undo) "undo-apply" else "update-apply")
                        .put("crew", crew).put("receipt", preview.optString("receipt"))
                        .put("confirmed", true)
                    if (!undo) confirm.put("package", text)
                    choices?.let { confirm.put("choices", it) }
                    screen.work(if (undo) "Undoing..." else "Updating...", { setup(prefs, confirm) }, failed = { m ->
                        screen.say("${if (undo) "Not undone" else "Not updated"}: $m Nothing changed.", true)
                    }) { done(screen, prefs, crew, crewName, undo, preview) }
                },
                "Cancel" to { screen.close() },
                filled = "Update".takeIf { !undo } ?: "Undo update",
            )
        }

        // The first preview sends no choices. Its reply fills preview and changes, and draw runs
        // for the first time.
        screen.note("Checking what changes...")
        screen.work("Asking the PC...", { load(null) }, failed = { m ->
            screen.clear()
            lastScreen = "failed"
            screen.note("${if (undo) "Nothing to undo" else "Not updated"}: $m")
            screen.buttons("Close" to { screen.close() }, filled = "Close")
        }) { p ->
            preview = p
            changes = things(rows(p.optJSONArray("changes")), incoming, jobNames, other)
            draw("")
        }
    }

    private fun things(
        from: List<JSONObject>, pkg: JSONObject?, jobNames: Map<String, String>, other: String,
    ): List<Thing> {
        // Change rows list instruction and skill files under files/, so fileOf turns
        // "jobs/writer.md" into "files/jobs/writer.md".
        fun fileOf(path: String) = "files/$path"
        // A skill side that is a JSON object gives its instructions, references and helpers paths,
        // with empty ones dropped. Anything else, including a missing side, gives none.
        fun skillPaths(side: Any?): List<String> =
            if (side is JSONObject)
                (listOf(side.optString("instructions")) + strings(side.optJSONArray("references")) +
                    strings(side.optJSONArray("helpers"))).filter { it.isNotEmpty() }
            else emptyList()
        // A file's text in the incoming package, for rows that carry no text.
        fun theirsFile(path: String): String? =
            rows(pkg?.optJSONArray("files")).firstOrNull { it.optString("path") == path }
                ?.optString("text")

        // Rows by path. If a path appears twice, the last row is kept.
        val byPath = from.associateBy { it.optString("path") }
        // Paths of the files/ rows already attached to a Thing, so the second pass skips them.
        val consumed = LinkedHashSet<String>()
        val done = ArrayList<Thing>()

        for (r in from) {
            val path = r.optString("path")
            // Only jobs/, recipe/ and package/ rows become grouped Things here. files/ rows wait
            // for the second pass, and any other prefix is dropped.
            if (!path.startsWith("jobs/") && !path.startsWith("recipe/") && !path.startsWith("package/")) continue
            // "jobs/writer/skills/outline" splits into area jobs, job writer, leaf skills and
            // skill outline. "recipe/needs" gives job needs with leaf and skill empty.
            val parts = path.split("/"); val area = parts[0]
            val job = parts.getOrElse(1) { "" }; val leaf = parts.getOrElse(2) { "" }
            val skill = parts.getOrElse(3) { "" }
            // choice defaults to "mine" when the row has none.
            val t = Thing(path, "", mutableListOf(r), mutableListOf(), r.optBoolean("customized"), r.optString("choice", "mine"))
            val mine = value(r, "mine"); val theirs = value(r, "theirs")
            var instructions = ""; var theirsInstructions = ""
            if (area == "jobs") {
                val name = jobNames[job] ?: pretty(job)
                when (leaf) {
                    "instructions" -> {
                        t.label = "$name: instructions"
                        // For instructions, mine and theirs are file paths. The files/ rows for
                        // either path are attached, and a path shared by both sides is attached
                        // once because setOf removes duplicates.
                        instructions = mine as? String ?: ""; theirsInstructions = theirs as? String ?: ""
                        for (f in setOf(mine, theirs)) if (f is String && fileOf(f) in byPath) t.files.add(byPath.getValue(fileOf(f)))
                    }
                    "skills" -> {
                        var s = pretty(skill) + " skill"
                        // A skill missing on your side reads "new Outline skill", and one missing
                        // on the other side reads "Outline skill (not in the new version)".
                        if (mine == null) s = "new $s" else if (theirs == null) s = "$s (not in $other)"
                        t.label = "$name: $s"
                        instructions = (mine as? JSONObject)?.optString("instructions") ?: ""
                        theirsInstructions = (theirs as? JSONObject)?.optString("instructions") ?: ""
                        for (f in (skillPaths(mine) + skillPaths(theirs)).toSet())
                            if (fileOf(f) in byPath) t.files.add(byPath.getValue(fileOf(f)))
                    }
                    "\$present" -> t.label = when {
                        // The "$present" leaf marks the job itself being added or removed.
                        mine == null -> "New job: $name"
                        theirs == null -> "$name job (not in $other)"
                        else -> "$name job"
                    }
                    else -> t.label = "$name: ${mapOf("role" to "role", "name" to "name", "requires" to "what it needs", "goodAt" to "good at", "notGoodAt" to "not good at", "solo" to "solo chats", "group" to "group chats")[leaf] ?: pretty(leaf)}"
                }
            } else {
                // For recipe/ and package/ rows the second segment names the area. Known keys get
                // readable labels and others go through pretty, so "recipe/triggers" becomes "Crew
                // automations".
                val label = mapOf("needs" to "setup needs", "components" to "offline parts", "setup" to "setup questions", "triggers" to "automations", "tools" to "tools", "modes" to "chat modes", "screens" to "screens", "settings" to "settings", "name" to "name", "icon" to "icon", "description" to "description")[job] ?: pretty(job)
                t.label = "Crew $label"
            }
            // Marks the attached files as consumed so the second pass does not list them again as
            // separate files.
            for (f in t.files) consumed.add(f.optString("path"))
            // Your text comes from your instruction file; the new text from
            // theirs, or from the incoming package when the row has none.
            val keepAt = if (instructions.isNotEmpty()) byPath[fileOf(instructions)] else null
            // Your text comes from the mine side of the files/ row for your instruction file. A
            // missing row or a value that is not a string gives null, which hides Combine.
            t.mineText = keepAt?.let { value(it, "mine") } as? String
            // The other text comes from the theirs side of the row for the incoming instruction
            // file. If that is missing, it comes from the incoming package's files list, which is
            // empty for an undo.
            t.theirsText = byPath[fileOf(theirsInstructions)]?.let { value(it, "theirs") as? String }
                ?: if (theirsInstructions.isNotEmpty()) theirsFile(theirsInstructions) else null
            // The merge target is your instruction file's row, so combining writes into your
            // side's file path.
            t.mergeKey = keepAt?.optString("path") ?: ""
            // A merge already recorded keeps its choice and combined text.
            if (keepAt != null && keepAt.optString("choice") == "merge") {
                // A merge the PC already records keeps its choice and its combined text across
                // rechecks.
                t.choice = "merge"
                t.merged = keepAt.optString("merged")
            }
            done.add(t)
        }
        // Each files/ row not attached above stands alone, labelled by its path without "files/",
        // and is its own merge target.
        for (r in from) {
            val path = r.optString("path")
            if (!path.startsWith("files/") || path in consumed) continue
            val t = Thing(path, "File ${path.removePrefix("files/")}", mutableListOf(r), mutableListOf(), r.optBoolean("customized"), r.optString("choice", "mine"))
            t.mineText = value(r, "mine") as? String
            t.theirsText = value(r, "theirs") as? String
            t.mergeKey = path
            if (r.optString("choice") == "merge") {
                t.choice = "merge"
                t.merged = r.optString("merged")
            }
            done.add(t)
        }
        return done
    }

    /**
     * Values are compared by their string forms. A missing value becomes a fixed marker, so two
     * missing values match each other.
     */
    private fun same(x: Any?, y: Any?) =
        (x?.toString() ?: "\u0000none") == (y?.toString() ?: "\u0000none")

    /**
     * A missing key gives null. A key holding a JSON null gives JSONObject.NULL, whose string form
     * is "null".
     */
    private fun value(r: JSONObject, k: String): Any? = if (r.has(k)) r.get(k) else null

    /**
     * A plain choice maps every row and attached file path to mine or theirs. A merge maps
     * mergeKey to take merge with the text and accepted set to true, and every other path of the
     * Thing to mine. Example: rows ["jobs/w/skills/o"] and files ["files/o.md"] combined on
     * files/o.md give {"jobs/w/skills/o":"mine","files/o.md":{"take":"merge",...}}.
     */
    private fun choicesFor(changes: List<Thing>): JSONObject {
        val out = JSONObject()
        for (t in changes) {
            if (t.choice == "merge") {
                for (r in t.rows + t.files) if (r.optString("path") != t.mergeKey) out.put(r.optString("path"), "mine")
                out.put(t.mergeKey, JSONObject().put("take", "merge").put("text", t.merged).put("accepted", true))
            } else for (r in t.rows + t.files) out.put(r.optString("path"), t.choice)
        }
        return out
    }

    /**
     * Replaces the update screen's contents with the outcome. r is the preview that was applied,
     * so to is the version it named.
     */
    private fun done(screen: Screen, prefs: Prefs, crew: String, crewName: String, undo: Boolean, r: JSONObject) {
        val a = screen.a
        screen.clear()
        lastScreen = if (undo) "undone" else "updated"
        val to = r.optString("to")
        screen.page.title.text = if (undo) "Back to $to" else "Updated to $to"
        screen.line(
            "$crewName${if (undo) " is back to " else " is now "}$to." +
                " Your chats, private details and who does each job were kept.",
        )
        if (r.optBoolean("permissionsRemoved")) screen.note("Give it access again where it asks.")
        val ex = r.optJSONObject("execution")
        // needsYes is false when the preview has no execution object.
        val needsYes = ex != null && ex.optBoolean("separateConsent")
        if (needsYes) screen.note("Claude, GPT and Gemini can run it again after you read its instructions and allow it.")
        val buttons = mutableListOf<Pair<String, () -> Unit>>()
        // Finish setup opens CrewSetup at "needs", and Review AI access opens trust. Undo is
        // offered only after an update, never after an undo.
        buttons.add("Finish setup" to { screen.close(); CrewSetup.open(a, prefs, crew, "needs") })
        if (needsYes) buttons.add("Review AI access" to { screen.close(); trust(a, prefs, crew) })
        if (!undo) buttons.add("Undo this update" to { screen.close(); CrewInstaller.undo(a, prefs, crew) })
        buttons.add("Close" to { screen.close() })
        screen.buttons(*buttons.toTypedArray(), filled = "Finish setup")
    }

    /**
     * Let this crew's Claude, GPT and Gemini jobs run it, after you read its
     * instructions and allow it.
     */
    fun trust(a: Activity, prefs: Prefs, crew: String, done: (() -> Unit)? = null) {
        val current = CrewConfig.all(prefs).firstOrNull { it.optString("id") == crew }
        val crewName = current?.optJSONObject("recipe")?.optString("name").orEmpty()
            .ifEmpty { "this crew" }
        // The title uses the crew's recipe name, or "this crew" when it has none.
        val screen = Screen(a, "Let your AIs run $crewName?")
        lastScreen = "trust-reading"
        screen.note("Checking...")
        // trust-preview returns restricted, trustable, access, instructions, guidelines and a
        // receipt.
        screen.work("Asking the PC...", {
            setup(prefs, JSONObject().put("operation", "trust-preview").put("crew", crew))
        }, failed = { m ->
            screen.clear()
            lastScreen = "failed"
            screen.note("Could not check this crew: $m")
            screen.buttons("Close" to { screen.close() }, filled = "Close")
        }) { p ->
            screen.clear()
            lastScreen = "trust"
            // The preview leads to one of three results: already allowed, cannot be allowed, or
            // the full review. Only the Close in the first result calls done.
            if (!p.optBoolean("restricted")) {
                screen.line("Claude, GPT and Gemini can already run this crew.")
                screen.buttons("Close" to { screen.close(); done?.invoke() }, filled = "Close")
                return@work
            }
            if (!p.optBoolean("trustable")) {
                screen.line("This crew can't be allowed to use Claude, GPT or Gemini. " +
                    "Give its jobs an isolated AI in Choose your AIs instead.")
                screen.buttons("Close" to { screen.close() }, filled = "Close")
                return@work
            }
            screen.line("Claude, GPT and Gemini run as programs on your PC. With your yes they " +
                "follow this crew's instructions and can read files, run commands and use tools, " +
                "as far as your PC and AI settings allow.")
            // An access warning is shown only when it has text other than whitespace.
            p.optJSONObject("access")?.optString("warning")?.takeIf(String::isNotBlank)?.let { screen.note(it) }
            screen.line("• Only this crew, and only these exact instructions. If they change, you are asked again.")
            screen.line("• Account connections still ask for their own permission, job by job. Any account access this crew had is asked for again.")
            screen.line("• A crew can never send Gmail.")
            val intros = rows(p.optJSONArray("instructions"))
            // The heading counts the files, in the singular for exactly one.
            screen.section("Its instructions (${intros.size} ${if (intros.size == 1) "file" else "files"})")
            for (i in intros) {
                screen.line(i.optString("path"), true)
                screen.pre(i.optString("text"))
            }
            p.optString("guidelines").takeIf { it.isNotBlank() }?.let {
                screen.section("Notes it always reads")
                screen.pre(it)
            }
            // Allow refuses until this box is ticked.
            var read = false
            screen.check("I read these instructions and I trust this crew on this PC", onChange = { read = it })
            screen.buttons(
                "Allow" to {
                    if (!read) screen.say("Tick that you read the instructions first.", true)
                    else screen.work("Allowing...", {
                        setup(prefs, JSONObject().put("operation", "trust-apply").put("crew", crew)
                            .put("receipt", p.optString("receipt")).put("confirmed", true))
                    }, failed = { m -> screen.say("Not allowed: $m", true) }) {
                        // lastNote is set first, and the toast then shows the same text after the
                        // screen closes.
                        lastNote = "Claude, GPT and Gemini can run $crewName now"
                        screen.close()
                        toast(a, lastNote)
                        done?.invoke()
                    }
                },
                "Not now" to { screen.close() },
                filled = "Allow",
            )
        }
    }

    /**
     * Show what a shared crew file would contain, let you leave files out, and
     * share, copy or save it once any personal details are checked.
     */
    fun share(a: Activity, prefs: Prefs, crew: String) {
        val current = CrewConfig.all(prefs).firstOrNull { it.optString("id") == crew }
        val crewName = current?.optJSONObject("recipe")?.optString("name").orEmpty()
            .ifEmpty { "this crew" }
        val screen = Screen(a, "Share $crewName")
        lastScreen = "share-reading"
        screen.note("Checking what goes in the file...")
        // Paths you unticked. allFiles keeps the full list from the first preview, so a file stays
        // listed after being left out.
        val omitted = linkedSetOf<String>()
        var allFiles: List<String> = emptyList()
        var p = JSONObject()

        // The files list is sent only once something has been left out. Until then the PC chooses
        // the full set.
        fun load() = JSONObject().put("operation", "share-preview").put("crew", crew).apply {
            if (omitted.isNotEmpty()) put("files", JSONArray(allFiles.filter { it !in omitted }))
        }.let { setup(prefs, it) }

        lateinit var draw: (message: String) -> Unit
        fun toggle(path: String, keep: Boolean) {
            // omitted changes before the request. If the PC refuses, the change is reversed and
            // the redraw shows why.
            if (keep) omitted.remove(path) else omitted.add(path)
            screen.work("Checking...", { load() }, failed = { m ->
                if (keep) omitted.add(path) else omitted.remove(path)
                draw("That file is needed: $m")
            }) { r -> p = r; draw("") }
        }

        // Rebuilt from the latest preview p each time a file is toggled.
        draw = { message ->
            screen.clear()
            lastScreen = "share"
            val pkg = p.optJSONObject("package") ?: JSONObject()
            val r = pkg.optJSONObject("recipe") ?: JSONObject()
            val source = pkg.optJSONObject("source")
            val version = r.optString("version")
            screen.note(buildString {
                append("Version $version")
                // When the package has a source, its version is appended, plus " by <author>" only
                // when the author is not empty.
                source?.let { append(" \u00b7 based on version ${it.optString("version")}${if (it.optString("author").isEmpty()) "" else " by ${it.optString("author")}"}") }
                append(". Whoever installs it picks their own AIs.")
            })
            // One row per file, named for what a reader should make of it.
            val names = linkedMapOf<String, String>()
            for (j in rows(r.optJSONArray("jobs"))) {
                // Labels instruction files, skill files and references with job and skill names.
                // Any path not named here is listed by its own path.
                val jobName = j.optString("name").ifEmpty { pretty(j.optString("id")) }
                j.optString("instructions").takeIf { it.isNotEmpty() }
                    ?.let { names[it] = "$jobName instructions" }
                for (s in rows(j.optJSONArray("skills"))) {
                    val skillName = s.optString("name").ifEmpty { pretty(s.optString("id")) }
                    s.optString("instructions").takeIf { it.isNotEmpty() }
                        ?.let { names[it] = "$jobName: $skillName skill" }
                    for (ref in strings(s.optJSONArray("references")))
                        names[ref] = "$jobName: $skillName skill, ${ref.substringAfterLast('/')}"
                }
            }
            val sizes = linkedMapOf<String, Long>()
            for (f in rows(p.optJSONArray("files")))
                sizes[f.optString("path")] = f.optLong("bytes")

            screen.section("What goes in the file")
            for (path in allFiles) {
                val on = path !in omitted
                val label = names[path] ?: path
                // Sizes round to the nearest KB with a minimum of 1: 300 bytes shows 1 KB and 2600
                // bytes shows 3 KB. A left-out file has no size in the preview, so it shows "(left
                // out)".
                val size = sizes[path]?.let { bytes ->
                    ", " + maxOf(1L, Math.round(bytes / 1024.0)) + " KB"
                } ?: " (left out)"
                // Each tick change reruns the preview through toggle and redraws the list.
                val check = screen.check("$label$size", on = on) { toggle(path, it) }
                check.contentDescription = "In the file: ${names[path] ?: path}"
            }
            screen.section("Never in the file")
            for (x in strings(p.optJSONArray("excluded")))
                screen.line("\u2717 $x")
            val personal = p.optJSONArray("personalDetails")?.let { array ->
                (0 until array.length()).map { i ->
                    array.optJSONObject(i)?.optString("text") ?: array.optString(i)
                }.filter { it.isNotEmpty() }
            } ?: emptyList()
            var confirmed = personal.isEmpty()
            if (personal.isNotEmpty()) {
                // Entries may be objects with a text field or plain strings, and empty ones are
                // dropped. When any remain, confirmed starts false and must be ticked.
                screen.section("It looks like there are personal details in the file")
                personal.forEach { screen.line("\u2022 $it") }
                screen.check("I checked these and they are fine to share") { confirmed = it }
            } else {
                screen.note("No email addresses or other personal details were found. Still read your own instructions before sharing.")
            }

            val name = (CrewBuilder.slug(crewName).ifEmpty { "crew" }) + ".pcrew"
            val json = pkg.toString(2) + "\n"
            // Nothing leaves the phone until the personal details are checked.
            val ready = { if (!confirmed) {
                // Share, Copy and Save all run this check first and do nothing until the box is
                // ticked.
                screen.say("Tick that you checked the personal details first.", true); false
            } else true }
            screen.buttons(
                "Share file" to { if (ready()) { CrewBuilder.sendFile(a, name, json); screen.say("Sharing $name.") } },
                "Copy" to { if (ready()) {
                    // The file name comes from CrewBuilder.slug of the crew name plus ".pcrew", or
                    // "crew.pcrew" when the slug is empty. The JSON is indented by two spaces and
                    // ends with a newline.
                    CrewBuilder.copyFile(a, name, json)
                    screen.say("Copied the text of $name. Paste it into the crew builder on another device to install it there.")
                } },
                "Save as a file" to { if (ready()) CrewBuilder.saveFile(a, name, json) { m -> screen.say(m) } },
                "Close" to { screen.close() },
                filled = "Share file",
            )
            if (message.isNotEmpty()) screen.say(message, true)
        }

        // The first preview fixes allFiles. Later previews only update p.
        screen.work("Asking the PC...", { load() }, failed = { m ->
            screen.clear()
            lastScreen = "failed"
            screen.note("Not shared: $m")
            screen.buttons("Close" to { screen.close() }, filled = "Close")
        }) { reply ->
            p = reply
            allFiles = rows(reply.optJSONArray("files")).map { it.optString("path") }
            draw("")
        }
    }

    /** List the hidden and removed crews, and add one back. */
    fun removedCrews(a: Activity, prefs: Prefs) {
        val screen = Screen(a, "Removed crews")
        lastScreen = "removed-reading"
        screen.note("Reading...")
        screen.work("Asking the PC...", {
            setup(prefs, JSONObject().put("operation", "removed-list"))
        }, failed = { m ->
            screen.clear()
            lastScreen = "failed"
            screen.note("Could not read them: $m")
            screen.buttons("Close" to { screen.close() }, filled = "Close")
        }) { p ->
            screen.clear()
            lastScreen = "removed-list"
            // A missing crews array is treated as empty.
            val crews = p.optJSONArray("crews") ?: JSONArray()
            if (crews.length() == 0) {
                screen.line("No crews are hidden or removed.")
                screen.buttons("Close" to { screen.close() }, filled = "Close")
                return@work
            }
            screen.note("Adding a crew back brings its settings, chats, memory and AI choices with it.")
            val rows = ArrayList<LinearLayout>()
            for (i in 0 until crews.length()) {
                val c = crews.getJSONObject(i)
                val id = c.optString("id"); val name = c.optString("name")
                val icon = c.optString("icon")
                val label = if (icon.isNotEmpty()) "$icon  $name" else name
                // A tap restores that crew id. On success the dialog closes and MainActivity, if
                // that is the host, opens the crew.
                val row = Page.row(a, label, "Tap to add it back",
                    R.drawable.ic_add, onTap = {
                    if (!screen.busy) screen.work("Adding $name back...", {
                        setup(prefs, JSONObject().put("operation", "restore").put("crew", id))
                    }, failed = { m -> screen.say("Not added back: $m", true) }) {
                        screen.close(); (a as? MainActivity)?.openCrew(id)
                    }
                })
                // Added to lastText by hand because Page.row does not go through Screen.
                lastText += "$name\n"
                rows.add(row)
            }
            screen.body.addView(Page.list(a, rows))
            screen.buttons("Close" to { screen.close() }, filled = "Close")
        }
    }

    /**
     * First confirmation keeps an obvious way to change your mind; the decision
     * about the private data gets a second page.
     */
    fun remove(a: Activity, prefs: Prefs, crew: String) {
        val current = CrewConfig.all(prefs).firstOrNull { it.optString("id") == crew }
        val crewName = current?.optJSONObject("recipe")?.optString("name").orEmpty()
            .ifEmpty { "this crew" }
        val screen = Screen(a, "Remove $crewName")
        lastScreen = "remove-reading"
        screen.note("Checking what goes...")
        screen.work("Asking the PC...", {
            setup(prefs, JSONObject().put("operation", "remove-preview").put("crew", crew))
        }, failed = { m ->
            screen.clear()
            lastScreen = "failed"
            screen.note("Not removed: $m")
            screen.buttons("Close" to { screen.close() }, filled = "Close")
        }) { p ->
            screen.clear()
            lastScreen = "remove"
            // If the preview marks the crew as included, it can only be hidden, so the page offers
            // Hide and sends keep-data with no delete choice.
            if (p.optBoolean("included")) {
                // This only hides, so it asks about nothing.
                screen.page.title.text = "Hide $crewName"
                screen.line("It leaves your crew list. Its settings, chats, memory and AI choices stay on the PC. " +
                    "Add it back any time from More crew options, Removed crews.")
                val hiddenApply = JSONObject().put("operation", "remove-apply").put("crew", crew)
                    .put("receipt", p.optString("receipt")).put("confirmed", true).put("action", "keep-data")
                screen.buttons(
                    "Hide" to { screen.work("Hiding...", { setup(prefs, hiddenApply) }, failed = { m -> screen.say("Not hidden: $m", true) }) {
                        screen.clear(); lastScreen = "removed"
                        screen.page.title.text = "$crewName hidden"
                        screen.line("It is out of your crew list. Add it back from More crew options, Removed crews.")
                        // If the hidden crew was selected, the main screen switches to the default
                        // crew.
                        if (prefs.selectedCrew == crew) (a as? MainActivity)?.openCrew("default")
                        screen.buttons("Close" to { screen.close() }, filled = "Close")
                    }},
                    "Cancel" to { screen.close() },
                    filled = "Hide",
                )
                return@work
            }
            screen.section("What to remove")
            // A radio group: one choice, announced as a selection.
            val choice = RadioGroup(a).apply {
                setPadding(dp(a, 14), 0, dp(a, 14), 0)
            }
            // Each option adds a radio and a muted detail line to the group, and both go into
            // lastText.
            fun option(label: String, detail: String, on: Boolean): RadioButton {
                val button = RadioButton(a).apply {
                    id = View.generateViewId()
                    text = label
                    textSize = 15.5f; setTextColor(Pal.ink)
                    minimumHeight = dp(a, 48)
                    isChecked = on
                    contentDescription = label
                }
                lastText += label + "\n" + detail + "\n"
                choice.addView(button)
                TextView(a).apply {
                    text = detail
                    textSize = 13.5f; setTextColor(Pal.muted)
                    setPadding(dp(a, 32), 0, 0, dp(a, 8))
                    choice.addView(this)
                }
                return button
            }
            option("The crew only",
                "It leaves your crew list. Its settings and private data stay on the PC, so you can add it back from Removed crews.",
                true)
            // The delete option starts unchecked, so a plain Remove keeps the data.
            val deleteChoice = option("The crew and its private data",
                "Also deletes its crew memory, setup answers, private details and saved settings on the PC. This can't be undone.",
                false)
            screen.body.addView(choice)
            screen.line("• Access you gave this crew is removed.")
            if (p.optBoolean("programsKept")) screen.line("• Programs it used stay installed, so other crews keep working.")
            // The closing text depends on whether the data was deleted. If the removed crew was
            // selected, the default crew opens.
            fun finish(deleted: Boolean) {
                // Say what actually happened; the two endings are different decisions.
                screen.clear()
                lastScreen = "removed"
                screen.page.title.text = "$crewName removed"
                screen.line(if (deleted) "The crew and its private data are deleted. Programs other crews use are still installed."
                    else "It is out of your crew list. Its settings and private data are still on the PC. " +
                    "Add it back from More crew options, Removed crews.")
                if (prefs.selectedCrew == crew) (a as? MainActivity)?.openCrew("default")
                screen.buttons("Close" to { screen.close() }, filled = "Close")
            }
            // remove-apply carries the receipt, confirmed set to true and the chosen action.
            // delete-data also adds deleteConfirmed.
            fun apply(action: String) {
                val body = JSONObject().put("operation", "remove-apply").put("crew", crew)
                    .put("receipt", p.optString("receipt")).put("confirmed", true)
                    .put("action", action)
                if (action == "delete-data") body.put("deleteConfirmed", true)
                screen.work(if (action == "delete-data") "Deleting..." else "Removing...", { setup(prefs, body) }, failed = { m ->
                    screen.say((if (action == "delete-data") "Not deleted: " else "Not removed: ") + m, true)
                }) { finish(action == "delete-data") }
            }
            screen.buttons(
                "Remove" to {
                    // Without the delete option, Remove applies keep-data at once. With it, the
                    // screen is cleared for a separate confirmation page.
                    if (!deleteChoice.isChecked) apply("keep-data")
                    else {
                        // The decision that deletes the data gets its own page.
                        screen.clear()
                        lastScreen = "remove-confirm"
                        screen.page.title.text = "Delete for good?"
                        screen.line("Delete $crewName and its private data?", true)
                        screen.note("This can't be undone. Its crew memory, setup answers, private details and " +
                            "saved settings on the PC are deleted.")
                        var ticked = false
                        screen.check("I understand this can't be undone") { ticked = it }
                        // Delete needs its own tick. Cancel here closes and starts remove over,
                        // which asks the PC for a fresh preview and receipt.
                        screen.buttons(
                            "Delete for good" to {
                                if (!ticked) screen.say("Tick that you understand first.", true)
                                else apply("delete-data")
                            },
                            "Cancel" to { screen.close(); remove(a, prefs, crew) },
                            filled = "Delete for good",
                        )
                    }
                },
                "Cancel" to { screen.close() },
                filled = "Remove",
            )
        }
    }
}
