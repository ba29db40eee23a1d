/*
 * Stand-in for Google Play services tasks (stubs/, see README): a result that would arrive later.
 * Its only use here is the push token, which never arrives without a push server, so no listener
 * ever runs.
 */
package com.google.android.gms.tasks

class Task<T> {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = this
}
