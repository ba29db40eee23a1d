/*
 * Defines the commands that a spoken transcript can map to: fixed playback controls, a session
 * switch carrying a target name, or a reply carrying text.
 */
package com.brarerio.claudereader

sealed class Cmd {
    object Pause : Cmd()
    object Resume : Cmd()
    object Skip : Cmd()
    object Mute : Cmd()
    object Unmute : Cmd()
    object Faster : Cmd()
    object Slower : Cmd()
    object Again : Cmd()
    object Sessions : Cmd()
    object Nothing : Cmd() // empty input — ignore
    data class Switch(val name: String) : Cmd() // "" = all sessions
    data class Reply(val text: String) : Cmd()
}
