/*
 * Stand-in for Firebase (stubs/, see README): there is no push server here, so nothing ever calls
 * these hooks; PushService overrides them as it would under real Firebase.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
}
