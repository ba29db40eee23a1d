/*
 * Stand-in for Firebase (stubs/, see README): there is no push server here, so the token is a task
 * that never completes, and push stays off as Push.kt expects.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task

class FirebaseMessaging private constructor() {
    val token: Task<String> = Task()

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance(): FirebaseMessaging = instance
    }
}
