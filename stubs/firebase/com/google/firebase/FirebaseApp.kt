/*
 * Stand-in for Firebase (stubs/, see README): there is no push server here. It keeps the apps
 * initialised in this process by name, the only part Push.kt uses.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = mutableListOf<FirebaseApp>()

        @Synchronized fun getApps(context: Context): List<FirebaseApp> = apps.toList()

        @Synchronized fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            FirebaseApp(DEFAULT_APP_NAME).also { apps.add(it) }
    }
}
