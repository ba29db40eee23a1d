package com.brarerio.claudereader

// A dropdown entry.
class MenuEntry(
    val label: String,
    val icon: Int,
    val checked: Boolean? = null,
    val danger: Boolean = false,
    val sub: String = "",
    val fill: Int? = null,
    val enabled: Boolean = true,
    val badge: Int = 0,
    val questions: Int = 0,
    val tasks: Int = 0,
    val onClick: () -> Unit,
)
