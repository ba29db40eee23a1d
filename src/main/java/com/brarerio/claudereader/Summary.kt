/*
 * One summary answer: the newest message id, the relay's clock, the message count, the session
 * list, and whether the relay says the phone's cursor has expired.
 */
package com.brarerio.claudereader

data class Summary(
    val latest: Long,
    val now: Long,
    val total: Int,
    val sessions: List<SessionInfo>,
    val expired: Boolean = false,
)
