/*
 * Decides which pinned, sound-enabled chats have moved past their stored lastId watermark, then
 * plays one notification tone for all of them. check calls due, which reads the watermark JSON
 * from prefs.pinSoundSeen and rewrites it on every call, then hands the Sol choice to play. play
 * takes the tone from the matching alert channel's sound.
 */
package com.brarerio.claudereader

import org.json.JSONObject

// What makes the sound on a pinned chat. A pinned chat with sound enabled earns
// its ding on new content (its lastId moves).
//
// The asks lane stays exempt when the newest message is an unnotified question —
// that alert is handled elsewhere.
//
// Pure: watermark arithmetic + the alarm.
object PinSound {
    /**
     * Any parse failure yields an empty map, so every pinned chat is then baselined without sound.
     */
    private fun seen(prefs: Prefs): Map<String, Long> = try {
        val o = JSONObject(prefs.pinSoundSeen)
        o.keys().asSequence().associateWith { o.optLong(it) }
    } catch (_: Exception) { emptyMap() }

    // Each newcomer's sound is owed ONCE. New-message watermarks are STRICT: every
    // lastId move past the stored watermark counts.
    // `open` = the chat open on screen: a new message arriving while you're
    // actively reading it is noise, not signal.
    fun due(prefs: Prefs, all: List<SessionInfo>, open: String?): List<SessionInfo> {
        // Only chats both pinned and sound-enabled count; if there are none, it returns before
        // touching the stored watermarks.
        val pinned = prefs.pinSound.intersect(prefs.pinned)
        if (pinned.isEmpty()) return emptyList()
        val s = seen(prefs)
        val newSeen = mutableMapOf<String, Long>()
        val hot = mutableListOf<SessionInfo>()
        for (x in all) {
            // Chats skipped here, or absent from all, are left out of the rewritten map, so their
            // next appearance is baselined again without sound.
            if (x.session !in pinned || x.lastId <= 0L) continue
            val known = s[x.session]
            // Watermark EVERY pinned chat every cycle — open-chat skips must not
            // arm a ghost ding later.
            newSeen[x.session] = maxOf(x.lastId, known ?: 0L)
            if (known == null) continue                 // first sight: baseline, no jump sound
            // Example: stored 40 and lastId 42 give a ding and watermark 42; lastId 38 keeps
            // watermark 40 through maxOf, so there is no sound until lastId passes 40.
            if (x.lastId > known) {
                if (x.session == open) continue         // watching it happen — not signal
                if (askAlert(prefs, x)) continue        // asks lane owns it
                hot.add(x)
            }
        }
        prefs.pinSoundSeen = JSONObject(newSeen).toString()
        return hot
    }

    // The same gate as the question alert: a chat whose newest message is a
    // question not yet notified is left to the asks lane.
    private fun askAlert(prefs: Prefs, s: SessionInfo) =
        prefs.askNotified != 0L && s.askId > 0L && s.askId == s.lastId && s.askId > prefs.askNotified

    // Same tone families the message-alert channels use — a Sol chat dings like
    // a Sol message.
    fun play(context: android.content.Context, sol: Boolean) {
        // Any failure in channel lookup or playback is swallowed, so a sound problem never
        // propagates out of check.
        try {
            ReaderService.alertChannel(context)
            val ch = context.getSystemService(android.app.NotificationManager::class.java)!!
                .getNotificationChannel(if (sol) "message_alert_sol" else "message_alert")
            // If the channel is not found, ch is null and the default notification sound is used.
            val uri = ch?.sound ?: android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION)
            android.media.RingtoneManager.getRingtone(context, uri)?.apply {
                audioAttributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                play()
            }
        } catch (_: Exception) {}
    }

    // The whole check: compute which pinned chats owe a ding, play it. The Sol
    // tone plays only when every due chat is a Sol chat.
    fun check(context: android.content.Context, prefs: Prefs, all: List<SessionInfo>, open: String?) {
        val hot = due(prefs, all, open)
        if (hot.isEmpty()) return
        android.util.Log.d("PocketCrewPin", "sound for ${hot.size} pinned chat(s)")
        // Example: two due chats, one Sol and one not, play the ordinary message_alert tone.
        play(context, hot.all { modeFor(it.session, it.title) == "sol" })
    }
}
