/*
 * Copies a fixed set of SharedPreferences files to the PC through the relay, and offers once after
 * pairing to restore a copy the PC already holds. dump and snapshot turn each file into typed
 * JSON, saveCommand shrinks that until the encrypted command fits, and maybeSend sends it on a
 * background thread with a time and hash throttle. check, paired and offer drive a single ask: ask
 * polls the relay for a matching reply, show opens the dialog, and restore writes the values back.
 * The state is shared through the "phone-backup" preferences (settled, hash, at, status) and the
 * volatile fields current, waiting and askedThisRun. maybeSend stays silent until the settled flag
 * has been set.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * In-app phone backup backed by encrypted relay storage.
 */
object PhoneBackup {
    /**
     * Upper bound, in UTF-8 bytes, on the encrypted save command. saveCommandFits checks against
     * it, and maybeSend passes it as maxBytes to the relay reply.
     */
    const val SEALED_LIMIT = 40_000
    /**
     * Minimum gap between sends that are not forced: 120,000 ms is two minutes, measured from the
     * stored "at".
     */
    private const val EVERY_MS = 120_000L
    /**
     * Default threshold for snapshot when no maxBytes is given. saveCommand passes Int.MAX_VALUE
     * instead, so snapshot never drops anything on that path.
     */
    private const val MAX_BYTES = 28_000

    // Preference files in the backup, and reader keys that are never backed up or restored.
    val FILES = listOf("reader","pins","email","crew-builder","crew-setup","crew-automation")
    /**
     * These keys are filtered on both dump and restore, so a restore never overwrites them on this
     * phone.
     */
    private val NEVER = setOf("url","key","replyKey","e2eKey","names-sent","lastHeard","heardIn","seen","readDone",
        "lastOpenAt","pause_at","paused","session","sessionTitle","bubbleX","bubbleY","askNotified")
    /**
     * Prefix match: a key such as "copyMsg-42" in the reader file is skipped.
     */
    private val NEVER_PREFIX = listOf("copyMsg-","copyReply-","copyAcked-","place-")
    /**
     * The latest Activity handed to check. It is held weakly, so this object does not keep a
     * closed screen alive.
     */
    @Volatile private var current: WeakReference<Activity>? = null
    /**
     * A found backup that had no live screen to show on. The next check consumes it.
     */
    @Volatile private var waiting: JSONObject? = null
    /**
     * Set for the life of the process so quiet asks are not repeated. paired resets it, and so
     * does a failed quiet ask.
     */
    @Volatile private var askedThisRun = false

    /**
     * This file holds the module's own bookkeeping: the settled gate, the last hash, the last send
     * time and the status line.
     */
    private fun own(ctx: Context) = ctx.getSharedPreferences("phone-backup", Context.MODE_PRIVATE)

    // Only the reader file filters keys: pairing secrets and per-session state are skipped.
    internal fun kept(file: String, key: String): Boolean {
        // Every file other than "reader" is copied whole.
        if (file != "reader") return true
        if (key in NEVER) return false
        return NEVER_PREFIX.none { key.startsWith(it) }
    }

    /**
     * Each value is wrapped as {t, v} with a type tag so that restore can call the matching
     * putter. Sorted keys and sorted string sets give a repeatable string, which the hash in
     * maybeSend compares between runs.
     */
    private fun dump(ctx: Context, file: String): JSONObject {
        val out = JSONObject()
        ctx.getSharedPreferences(file, Context.MODE_PRIVATE).all.toSortedMap().forEach { (k, v) ->
            if (!kept(file, k)) return@forEach
            // Floats are stored as doubles, and restore narrows them back. Any other type maps to
            // null, and the elvis operator then skips the key.
            out.put(k, when (v) {
                is String -> JSONObject().put("t", "s").put("v", v)
                is Boolean -> JSONObject().put("t", "b").put("v", v)
                is Int -> JSONObject().put("t", "i").put("v", v)
                is Long -> JSONObject().put("t", "l").put("v", v)
                is Float -> JSONObject().put("t", "f").put("v", v.toDouble())
                is Set<*> -> JSONObject().put("t", "ss").put("v", JSONArray(v.filterIsInstance<String>().sorted()))
                else -> null
            } ?: return@forEach)
        }
        return out
    }

    /**
     * Build the backup. If it would be larger than maxBytes, drop the rebuildable crews cache from
     * the reader file. Returns (backup, droppedNames).
     */
    internal fun snapshot(ctx: Context, maxBytes: Int = MAX_BYTES): Pair<JSONObject, List<String>> {
        // Every name in FILES gets an entry, even when its file is empty, so "reader" always
        // exists for the getJSONObject calls below.
        val files = JSONObject().also { f -> FILES.forEach { f.put(it, dump(ctx, it)) } }
        val dropped = arrayListOf<String>()
        val json = files.toString()
        // The size is measured once, and only crews can be dropped. For example, 30,000 bytes with
        // crews against the default 28,000 removes crews and reports ["reader.crews"]. If the
        // result is still over the limit, it is returned as it is.
        if (json.toByteArray(Charsets.UTF_8).size > maxBytes && files.getJSONObject("reader").has("crews")) {
            files.getJSONObject("reader").remove("crews"); dropped.add("reader.crews")
        }
        // A null versionName or a failed lookup both become "".
        val app = try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }
        return JSONObject().put("v", 1).put("at", System.currentTimeMillis()).put("app", app).put("files", files) to dropped
    }

    /** A save command plus the same object that was saved and any disclosed omissions. */
    class Saved(val command: JSONObject, val backup: JSONObject, val left: List<String>)
    /**
     * Tries three forms in order (plain, gzipped, gzipped without crews) and returns the first one
     * whose sealed size fits. It throws if none of them fit.
     */
    internal fun saveCommand(ctx: Context): Saved {
        /**
         * require throws IllegalArgumentException. maybeSend maps that to its "too large or
         * pairing is unavailable" message.
         */
        require(E2E.on) { "Pair with your PC before saving phone settings." }
        val snapshot = snapshot(ctx, Int.MAX_VALUE).first
        val plain = saveCommandBase().put("backup", snapshot)
        if (saveCommandFits(plain)) return Saved(plain, snapshot, emptyList())

        // Compression is the fit path. Only after that do we disclose omissions.
        val gzip = saveCommandBase().put("gz", gzip(snapshot.toString()))
        if (saveCommandFits(gzip)) return Saved(gzip, snapshot, emptyList())

        /**
         * remove changes snapshot in place. As a result, Saved.backup and the hash taken from it
         * describe exactly what was sent.
         */
        val reader = snapshot.getJSONObject("files").getJSONObject("reader")
        if (reader.has("crews")) {
            reader.remove("crews")
            val minimal = saveCommandBase().put("gz", gzip(snapshot.toString()))
            if (saveCommandFits(minimal)) return Saved(minimal, snapshot, listOf("reader.crews"))
        }
        /**
         * This is reached when there was no crews entry to drop, or when even the minimal form is
         * too large.
         */
        throw IllegalArgumentException("Phone settings are too large for the relay. Nothing was sent. Your settings remain on this phone.")
    }

    /**
     * The encrypted text is what is measured, so each attempt encrypts once, up to three times per
     * save.
     */
    private fun saveCommandFits(command: JSONObject): Boolean =
        E2E.encryptReply("control", command.toString()).toByteArray(Charsets.UTF_8).size <= SEALED_LIMIT

    private fun saveCommandBase(): JSONObject =
        JSONObject().put("cmd", "phone-backup").put("op", "save")

    internal fun gzip(text: String): String {
        val raw = ByteArrayOutputStream()
        GZIPOutputStream(raw).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        // NO_WRAP keeps the base64 on one line, and gunzip decodes it with the same flag.
        return Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The decompressed size is checked after each 16 KiB chunk. With the default of 2,000,000, the
     * output can pass the cap by at most one chunk before the call throws.
     */
    internal fun gunzip(b64: String, max: Int = 2_000_000): String {
        val out = ByteArrayOutputStream()
        GZIPInputStream(ByteArrayInputStream(Base64.decode(b64, Base64.NO_WRAP))).use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buffer); if (n < 0) break
                out.write(buffer, 0, n)
                if (out.size() > max) throw IllegalArgumentException("The PC's copy is too big.")
            }
        }
        return out.toString("UTF-8")
    }

    /** Last-send status line. */
    fun status(ctx: Context): String = own(ctx).getString("status", null)
        ?: "No settings copy has been sent by this app version yet."

    /**
     * Only "files" is hashed, so the changing "at" and "app" fields never make a copy look new.
     */
    private fun hash(files: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(files.toString().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // The ask-once gate. A pending answer survives until it is shown.
    fun settled(ctx: Context): Boolean = own(ctx).getBoolean("settled", false)
    /**
     * apply writes to disk asynchronously, but settled reads in the same process see the new value
     * at once.
     */
    private fun markSettled(ctx: Context) = own(ctx).edit().putBoolean("settled", true).apply()

    /** Offer once, after the phone settles into paired. */
    fun check(activity: Activity, prefs: Prefs) {
        // The Activity is recorded before any early return, so an offer already in flight can find
        // the newest screen.
        current = WeakReference(activity)
        // A parked backup takes priority and is cleared before it is shown. The return skips a new
        // ask even when the gate is already settled.
        waiting?.let { backup -> waiting = null; if (!settled(activity)) show(activity, prefs, backup); return }
        if (askedThisRun || settled(activity) || !prefs.configured || prefs.replyKey.isEmpty() || prefs.e2eKey.isEmpty()) return
        // This is set before the thread starts, so repeated check calls in one run launch only one
        // ask.
        askedThisRun = true
        offer(activity, prefs, quiet = true)
    }

    /** Pairing just completed. Re-arm the once-per-run ask. */
    fun paired(activity: Activity, prefs: Prefs) {
        // Clearing the flag lets check ask again after a new pairing, though a settled gate still
        // blocks it.
        askedThisRun = false
        check(activity, prefs)
    }

    /**
     * Send a fresh copy when something worth keeping changed and the copy is older than EVERY_MS.
     * Runs on an applicationContext and must not touch anything that needs an Activity.
     */
    fun maybeSend(ctx: Context, prefs: Prefs, force: Boolean = false) {
        // Same pairing guard as check. Without keys, neither the send nor the encryption can
        // happen.
        if (!prefs.configured || prefs.replyKey.isEmpty() || prefs.e2eKey.isEmpty()) return
        // Only send once the restore offer has been answered.
        if (!settled(ctx)) return
        val o = own(ctx)
        // Example: last send at 1,000,000 and now at 1,100,000 gives a difference of 100,000,
        // which is under 120,000, so the call returns.
        if (!force && System.currentTimeMillis() - o.getLong("at", 0) < EVERY_MS) return
        // Only the application context goes into the thread, in line with the rule above.
        val app = ctx.applicationContext
        Thread {
            try {
                val saved = saveCommand(app)
                val command = saved.command
                val dropped = saved.left
                val files = saved.backup.getJSONObject("files")
                val h = hash(files)
                // "at" is not refreshed on this skip, so every later call rebuilds and hashes
                // again until the content changes.
                if (!force && h == o.getString("hash", null)) return@Thread
                Relay(prefs.url, prefs.key).reply("control", command.toString(), prefs.replyKey, sealedLimit = SEALED_LIMIT)
                val note = if (dropped.isEmpty()) "" else
                    " The rebuildable crews cache was omitted. Pins, drafts and settings were kept."
                // The hash and time are stored only after the reply call returns without throwing,
                // so a failed send is retried on the next call.
                o.edit().putString("hash", h).putLong("at", System.currentTimeMillis())
                    .putString("status", "Settings copy sent to the relay. PC receipt is not yet confirmed.$note").apply()
            } catch (e: Exception) {
                // IllegalArgumentException comes from the pairing require or from the size check.
                // Anything else is treated as a transport failure.
                val message = if (e is IllegalArgumentException)
                    "Phone settings are too large or pairing is unavailable. Nothing was sent. Your settings remain on this phone."
                else
                    "The settings copy could not be sent. Your settings remain on this phone. Try again after checking the PC and connection."
                o.edit().putString("status", message).apply()
            }
        }.start()
    }

    /** Synchronous  run off the main thread. Blocks up to ~90s for the PC to answer. */
    internal fun ask(prefs: Prefs, waitMs: Long = 90_000): JSONObject? {
        require(prefs.replyKey.isNotEmpty()) { "Pair with your PC first." }
        // A random id ties the answer to this request, so replies left over from earlier asks are
        // ignored.
        val request = UUID.randomUUID().toString()
        val relay = Relay(prefs.url, prefs.key)
        relay.reply("control", JSONObject().put("cmd", "phone-backup").put("op", "get")
            .put("request", request).put("gz", true).toString(), prefs.replyKey)
        val deadline = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < deadline) {
            // The local transport is polled with a pause between checks.
            if (relay.localSetupTransport()) Thread.sleep(2_500)
            // A missing state, a missing reply or another request's reply just keeps polling until
            // the deadline.
            val state = relay.state(true).second ?: continue
            val reply = state.optJSONObject("backupReply") ?: continue
            if (reply.optString("request") != request) continue
            // The PC's error text becomes the exception message, which offer shows in a toast when
            // it is not quiet.
            if (reply.has("error")) throw IllegalStateException(reply.getString("error"))
            // A compressed reply is expanded into "backup", so callers see the same shape either
            // way.
            if (reply.has("backupGz")) {
                reply.put("backup", JSONObject(gunzip(reply.getString("backupGz"))))
                reply.remove("backupGz")
            }
            // A reply that is not found, or that has no backup, returns null. offer treats that as
            // nothing to restore.
            return if (reply.optBoolean("found") && reply.has("backup")) reply else null
        }
        throw IllegalStateException("The PC has not answered. Check that it is on and PocketCrew is running there, then try again.")
    }

    /** Replace this phone's backed-up preferences with the saved set. */
    internal fun restore(ctx: Context, backup: JSONObject) {
        // Only the names in FILES are read, so any other file names in the backup are ignored.
        val files = backup.getJSONObject("files")
        for (file in FILES) {
            // Nothing is cleared first, so keys absent from the backup keep their current values
            // on the phone.
            val saved = files.optJSONObject(file) ?: continue
            val editor = ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
            val keys = saved.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // The same filter as dump applies, so a backup that contains pairing or session
                // keys cannot overwrite them.
                if (!kept(file, key)) continue
                // Entries that are not objects, and unknown type tags, are skipped without error.
                val item = saved.optJSONObject(key) ?: continue
                when (item.optString("t")) {
                    "s" -> editor.putString(key, item.optString("v"))
                    "b" -> editor.putBoolean(key, item.optBoolean("v"))
                    "i" -> editor.putInt(key, item.optInt("v"))
                    "l" -> editor.putLong(key, item.optLong("v"))
                    "f" -> editor.putFloat(key, item.optDouble("v").toFloat())
                    "ss" -> item.optJSONArray("v")?.let { a ->
                        editor.putStringSet(key, (0 until a.length()).map { a.optString(it) }.toSet())
                    }
                }
            }
            editor.commit() // commit, not apply()  the caller recreates immediately after
        }
    }

    /**
     * Tells the PC the request was handled. Any failure is swallowed, because the restore or
     * decline has already taken effect.
     */
    private fun done(prefs: Prefs, request: String) = try {
        Relay(prefs.url, prefs.key).reply("control", JSONObject().put("cmd", "phone-backup")
            .put("op", "done").put("request", request).toString(), prefs.replyKey)
    } catch (_: Exception) {}

    /**
     * Medium date and short time, in the device's default locale.
     */
    private fun date(ms: Long) = DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM, DateFormat.SHORT).format(Date(ms))

    /**
     * The whole offer. The ask blocks up to 90s so it runs off the main thread; the dialog is shown
     * back on it and only while the Activity is neither finishing nor destroyed; an answer with no
     * live screen is parked until the next check(). The WeakRef is a convenience, if it has already
     * been cleared we still have the Activity we started with.
     */
    fun offer(activity: Activity, prefs: Prefs, quiet: Boolean) {
        if (!quiet) Toast.makeText(activity, "Asking your PC...", Toast.LENGTH_SHORT).show()
        Thread {
            // ask blocks for up to 90 s, so it runs here and off the main thread.
            val backup = try { ask(prefs) } catch (e: Exception) {
                // Clearing the flag lets the next check retry a quiet ask that failed.
                if (quiet) askedThisRun = false
                if (!quiet) activity.runOnUiThread {
                    if (!activity.isFinishing) Toast.makeText(activity, e.message ?: "The PC did not answer.", Toast.LENGTH_LONG).show()
                }
                return@Thread
            }
            // Only "the PC has nothing" is recorded here. A failed ask stays retryable (above). A found
            // backup marks the gate on accept and on decline.
            if (backup == null) markSettled(activity)
            activity.runOnUiThread {
                // The newest live screen is preferred, falling back to the Activity that started
                // the offer.
                val live = current?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }
                    ?: activity.takeIf { !it.isFinishing && !it.isDestroyed }
                if (backup == null) {
                    if (!quiet && live != null) Toast.makeText(live, "Your PC has no copy of this phone's settings yet.", Toast.LENGTH_LONG).show()
                } else if (live == null) {
                    waiting = backup // show it on the next check() rather than over a dead screen
                } else {
                    show(live, prefs, backup)
                }
            }
        }.start()
    }

    private fun show(activity: Activity, prefs: Prefs, r: JSONObject) {
        val request = r.optString("request")
        // "left" lists the parts the PC's copy omitted. Only "pins" changes the message.
        val left = r.optJSONArray("left")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        val extra = if ("pins" in left) "\n\nPins were too many to keep in this copy. They come back from the relay instead." else ""
        Drawer(activity)
            .setTitle("Restore from your PC?")
            .setMessage("Your PC has a copy of this phone's settings, voices, pins, unsent drafts and crew drafts from " +
                date(r.optLong("savedAt")) + ".\n\nRestoring replaces those on this phone. Your pairing stays as it is." + extra)
            .setPositiveButton("Restore") { _, _ ->
                restore(activity, r.getJSONObject("backup"))
                // The gate is set before recreate, so the recreated screen's check does not offer
                // again.
                markSettled(activity)
                // The done call runs on its own thread because it does relay network work.
                Thread { done(prefs, request) }.start()
                Toast.makeText(activity, "Restored from your PC", Toast.LENGTH_SHORT).show()
                Pal.load(activity)
                // recreate rebuilds the screen from the restored preferences, which commit has
                // already written.
                activity.recreate()
            }
            .setNegativeButton("Not now") { _, _ ->
                markSettled(activity) // declining closes the offer for good
                // A decline still tells the PC the request was handled.
                Thread { done(prefs, request) }.start()
            }
            .setCancelable(false)
            .show()
    }
}
