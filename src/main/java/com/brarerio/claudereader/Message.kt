/*
 * Defines an immutable message record; only the first five fields are required, and the rest
 * default to empty or zero.
 */
package com.brarerio.claudereader

/**
 * As a data class, equals, hashCode and copy use all twelve fields, including the files list.
 */
data class Message(val id: Long, val session: String, val title: String, val text: String, val created: Long, val images: Int = 0, val md: String = "", val kind: String = "", val files: List<String> = emptyList(), val from: String = "", val previews: Int = 0, val route: String = "")
