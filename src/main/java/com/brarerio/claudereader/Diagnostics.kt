/*
 * Saves at most one crash report in app storage while automatic reporting is on, and later sends
 * it as an end-to-end encrypted form POST; user-approved bug reports use the same sending path.
 * crash() replaces the pending file, and flush() reads it, checks the daily limit, sends it, then
 * deletes it and counts the send. Public entry points hold one shared lock, and send also locks on
 * MaintenanceNetwork, so file writes and preference counters never interleave. A 429 reply marks
 * the whole day as full, which stops automatic sends until the day number changes.
 */
package com.brarerio.claudereader

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

class Diagnostics(private val context: Context) {
    /**
     * Holds the opt-in flag, the day and count of automatic sends, and the day a 429 was seen.
     */
    private val choices = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
    private val pending get() = File(context.filesDir, "pending-crash.json")

    var enabled: Boolean
        get() = choices.getBoolean("automatic", false)
        set(value) = synchronized(lock) {
            // commit() writes synchronously, so the choice is stored before the pending file is
            // removed.
            choices.edit().putBoolean("automatic", value).commit()
            // Turning automatic reports off discards any saved crash report.
            if (!value) pending.delete()
        }

    /**
     * Stores only the exception's simple class name and up to 50 frames as class.method:line,
     * without the message, under a fresh id that stays the same across resends.
     */
    fun crash(error: Throwable): Unit = synchronized(lock) {
        if (!enabled) { pending.delete(); return }
        val text = error::class.java.simpleName + "\n" + error.stackTrace.take(50)
            .joinToString("\n") { "${it.className}.${it.methodName}:${it.lineNumber}" }
        pending.writeText(JSONObject().put("id", UUID.randomUUID().toString()).put("text", text).toString())
    }

    /**
     * Returns true only when the server answered 200; otherwise the file stays for a later call,
     * unless it cannot be read, which removes it.
     * The consent lambda rereads enabled, so switching reporting off during a send stops it.
     */
    fun flush(): Boolean = synchronized(lock) {
        if (!enabled) { pending.delete(); return false }
        if (!pending.exists()) return false
        val saved = runCatching { JSONObject(pending.readText()) }.getOrElse { pending.delete(); return false }
        if (!automaticAllowed()) return false
        val sent = send("crash", saved.getString("text"), saved.getString("id")) { enabled }
        if (sent) { pending.delete(); countAutomatic() }
        sent
    }

    /**
     * Whole days since the epoch in UTC, e.g. 172_800_000 ms gives day 2.
     */
    private fun today(): Long = System.currentTimeMillis() / 86_400_000
    /**
     * Refuses when a 429 was seen today; a stored day other than today means a fresh count;
     * otherwise allows while the count is below AUTOMATIC_PER_DAY, so the sixth send of a day is
     * refused.
     */
    private fun automaticAllowed(): Boolean {
        val day = today()
        if (choices.getLong("fullDay", -1) == day) return false
        if (choices.getLong("autoDay", -1) != day) return true
        return choices.getInt("autoCount", 0) < AUTOMATIC_PER_DAY
    }
    private fun countAutomatic() {
        val day = today()
        // A new day restarts the count, e.g. yesterday with count 5 becomes today with count 1.
        val earlier = if (choices.getLong("autoDay", -1) == day) choices.getInt("autoCount", 0) else 0
        choices.edit().putLong("autoDay", day).putInt("autoCount", earlier + 1).apply()
    }

    /**
     * Bug reports bypass the daily limit and the count, and the 429 day mark does not block them.
     */
    fun bug(text: String, approved: Boolean): Boolean = synchronized(lock) {
        if (!approved || text.isBlank()) return false
        send("bug", text) { approved }
    }

    private fun send(
        kind: String,
        text: String,
        id: String = UUID.randomUUID().toString(),
        consent: () -> Boolean,
    ): Boolean {
        // Consent is checked here and again after pace(), which may wait, just before the body is
        // written.
        if (!consent()) return false
        val settings = Prefs(context)
        if (settings.key.isEmpty() || settings.replyKey.isEmpty() || settings.e2eKey.isEmpty()) return false
        return try {
            synchronized(MaintenanceNetwork) {
                val url = URL(settings.url)
                // require throws on a failed check, and the catch below turns that into false.
                require(url.userInfo == null && url.protocol == "https")
                MaintenanceNetwork.guard(context, url)
                E2E.keyB64 = settings.e2eKey
                if (!E2E.on) return false
                // Text is cut to 10,000 characters and wrapped in JSON before encryption; only the
                // sealed string goes into the body.
                val content = JSONObject()
                    .put("schemaVersion", 1).put("version", BuildConfig.VERSION_NAME)
                    .put("channel", BuildConfig.DISTRIBUTION_CHANNEL).put("text", text.take(10_000))
                    .toString()
                val sealed = E2E.encryptText(content)
                require(sealed.startsWith("e1:"))
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    // Redirects are not followed, so the body only reaches the configured host,
                    // and short timeouts limit how long both locks are held.
                    instanceFollowRedirects = false; connectTimeout = 3_000; readTimeout = 3_000
                    requestMethod = "POST"; doOutput = true
                    setRequestProperty("X-Reader-Key", settings.key)
                    setRequestProperty("X-Reply-Key", settings.replyKey)
                    setRequestProperty("X-Relay-Move", "phone")
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                val body = mapOf(
                    "action" to "report_submit", "id" to id, "kind" to kind,
                    "consent" to "1", "sealed" to sealed,
                ).entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                try {
                    MaintenanceNetwork.pace(url)
                    if (!consent()) return false
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    val code = MaintenanceNetwork.inspect(context, url, connection)
                    if (code == 429) choices.edit().putLong("fullDay", today()).apply()
                    code == 200
                } finally { connection.disconnect() }
            }
        }
        catch (e: Exception) { false }
    }
    companion object {
        const val AUTOMATIC_PER_DAY = 5
        /**
         * Held in the companion, so separate Diagnostics instances still serialise on it.
         */
        private val lock = Any()
    }
}
