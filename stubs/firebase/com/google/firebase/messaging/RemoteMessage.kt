/*
 * Stand-in for Firebase (stubs/, see README): a push message's data fields.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
