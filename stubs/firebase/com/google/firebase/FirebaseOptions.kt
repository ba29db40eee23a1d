/*
 * Stand-in for Firebase (stubs/, see README): there is no push server here, so the settings the
 * relay hands to Push.kt have nowhere to go and are not kept.
 */
package com.google.firebase

class FirebaseOptions private constructor() {
    class Builder {
        fun setApiKey(v: String) = this
        fun setApplicationId(v: String) = this
        fun setProjectId(v: String) = this
        fun setGcmSenderId(v: String) = this
        fun build() = FirebaseOptions()
    }
}
