/*
 * Turns the latest PC state into at most one notification. It collects pending connection requests
 * that are still waiting and not yet expired. It cancels the notice when none remain, and
 * otherwise posts one that opens MainActivity with OPEN_REQUESTS set.
 */
package com.brarerio.claudereader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** Shows a notification while PC connection requests wait for approval. The notice only
 *  opens the app; it approves nothing. */
internal object PcNotices {
    /**
     * Intent extra key that MainActivity can check to open the requests view.
     */
    const val OPEN_REQUESTS = "pc-open-connection-requests"
    /**
     * The same ID is used for notify, cancel and the PendingIntent request code, so each new post
     * replaces the earlier notice.
     */
    private const val ID = 24601

    /**
     * A null state, or one without a pending array, returns without touching the notification, so
     * an existing notice stays.
     */
    fun observe(context: Context, state: JSONObject?) {
        val pending = state?.optJSONObject("connections")?.optJSONArray("pending") ?: return
        val waiting = buildList {
            for (index in 0 until pending.length()) {
                val item = pending.optJSONObject(index) ?: continue
                // A missing expiresAt reads as 0 and counts as expired.
                if (item.optString("status") == "waiting" && item.optLong("expiresAt") > System.currentTimeMillis()) {
                    add(item)
                }
            }
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (waiting.isEmpty()) {
            manager.cancel(ID)
            return
        }
        // Creating a channel that already exists is allowed by the platform, so this can run on
        // every call.
        manager.createNotificationChannel(
            NotificationChannel("pc-approvals", "PC approval requests", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(OPEN_REQUESTS, true)
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        val open = PendingIntent.getActivity(
            context, ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notice = Notification.Builder(context, "pc-approvals")
            .setSmallIcon(R.drawable.ic_robot)
            .setContentTitle("A crew needs your approval")
            .setContentText("Open PocketCrew to review. Nothing is approved by this notice.")
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
        // If the app may not post notifications, the SecurityException is swallowed and no notice
        // appears.
        try { manager.notify(ID, notice) } catch (_: SecurityException) { }
    }
}
