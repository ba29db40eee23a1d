/*
 * Holds three counts, asks, tasks and unread, each defaulting to zero, as an immutable value.
 */
package com.brarerio.claudereader

data class Attention(val asks: Int = 0, val tasks: Int = 0, val unread: Int = 0)
