/*
 * One poll answer: the newest message id, the new messages, who reads aloud, when the shared
 * settings last changed and whether the PC is on.
 */
package com.brarerio.claudereader

data class Batch(
    val latest: Long,
    val messages: List<Message>,
    val speaker: String,
    val sharedAt: Long,
    val pcOn: Boolean = true,
)
