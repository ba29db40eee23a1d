package com.brarerio.claudereader

// Status of one send, identified by its key.
data class StatusIn(
    val key: String,
    val mine: Boolean,
    val sending: Boolean = false,
    val pc: Boolean = false,
    val delivered: Boolean = false,
    val author: String = "",
    val progress: Boolean = false,
    val to: String = ""
)
