/*
 * Holds one fetch of messages and replies in parsed and raw JSON forms, with since, more and days
 * defaulting to 0, false and 1.
 */
package com.brarerio.claudereader

import org.json.JSONObject

data class History(
    val messages: List<Message>,
    val replies: List<Reply>,
    val since: Long = 0,
    val more: Boolean = false,
    val days: Int = 1,
    val rawMessages: List<JSONObject> = emptyList(),
    val rawReplies: List<JSONObject> = emptyList()
)
