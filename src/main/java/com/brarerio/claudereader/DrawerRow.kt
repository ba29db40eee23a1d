package com.brarerio.claudereader

/**
 * One row in a drawer pick-list, with the flags and counts shown on it.
 */
data class DrawerRow(
    val key: String,
    val title: String,
    val subtitle: String = "",
    /** accessory drawable resource */
    val icon: Int = 0,
    val letter: Boolean = false,
    val isNew: Boolean = false,
    val pinned: Boolean = false,
    val current: Boolean = false,
    val accent: Boolean = false,
    val holdable: Boolean = false,
    val sol: Boolean = false,
    val unread: Int = 0,
    val asks: Boolean = false,
    val questions: Int = 0,
    val tasks: Int = 0,
)
