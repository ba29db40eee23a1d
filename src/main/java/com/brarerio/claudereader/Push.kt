/*
 * Switches on push wake-ups. A background thread fetches Firebase settings from the relay,
 * initialises the default Firebase app from them when none exists, and asks for the messaging
 * token. register then reports that token to the relay on its own thread and stores the outcome in
 * active. Nothing starts until Prefs reports a configured relay.
 */
package com.brarerio.claudereader

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

/**
 * FCM wake. The app's Firebase config comes from the relay, Firebase is initialised at runtime from it, and the
 * device token gets handed to the relay. Everything here fails soft: no config or no Firebase simply leaves push off.
 */
object Push {

    // True once the relay has accepted our token.
    @Volatile var active = false

    fun start(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.configured) return
        Thread {
            try {
                // A null config ends the thread quietly; a missing key makes getString throw,
                // which the catch below absorbs.
                val config = Relay(prefs.url, prefs.key).pushConfig() ?: return@Thread
                // Reusing an existing default app means a repeated start in the same process skips
                // a second initialisation.
                var app = FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
                if (app == null) {
                    val options = FirebaseOptions.Builder()
                        .setApiKey(config.getString("apiKey"))
                        .setApplicationId(config.getString("appId"))
                        .setProjectId(config.getString("projectId"))
                        .setGcmSenderId(config.getString("senderId"))
                        .build()
                    app = FirebaseApp.initializeApp(context, options)
                }
                // The token arrives asynchronously, and the handoff to register is the only place
                // it goes.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token -> register(context, token) }
            } catch (e: Exception) {
                // Push stays off.
            }
        }.start()
    }

    fun register(context: Context, token: String) {
        val prefs = Prefs(context)
        Thread {
            try {
                // The relay's answer overwrites active, so a false reply turns push off; only an
                // exception keeps the old value.
                active = Relay(prefs.url, prefs.key).pushToken(token)
            } catch (e: Exception) {
                // Leaves the previous state.
            }
        }.start()
    }
}
