/*
 * Handles Firebase callbacks: a rotated token goes straight to Push.register, and only data
 * messages whose kind is "new" lead to any work.
 */
package com.brarerio.claudereader

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM entry point. Token rotation re-registers with the relay; a data "new" wakes a sync right away (via the running
 *  service, or a one-shot check if the service isn't up). */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = Push.register(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data["kind"] != "new") return
        val reader = ReaderService.instance
        // A non-null instance means the reader service is running, so it is told of the wake and
        // sent poll_now; otherwise BadgeJob does a one-off check.
        if (reader != null) {
            reader.pushWake()
            ReaderService.send(this, "poll_now")
        } else {
            BadgeJob.checkNow(this)
        }
    }
}
