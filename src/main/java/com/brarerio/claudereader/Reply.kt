/*
 * Carries one reply of a session: its text, two timestamps, image and preview counts, and files.
 */
package com.brarerio.claudereader

data class Reply(
    val id: Long,
    val session: String,
    val text: String,
    val created: Long,
    val delivered: Long,
    val images: Int,
    val fromPc: Boolean = false,
    val files: List<String> = emptyList(),
    val previews: Int = 0,
)
