/*
 * Carries a finished chat update as captured values and, when run, passes them unchanged and in
 * the same order to MainActivity.applyChatUpdate, so the update can be queued as a Runnable.
 */
package com.brarerio.claudereader

// Runnable that hands a computed chat update back to the activity.
class ChatUpdateRunnable(
    private val activity: MainActivity,
    private val sessionId: String,
    private val title: String,
    private val folders: List<String>,
    private val sessions: List<SessionInfo>,
    private val item: ChatItem,
    private val folder: String,
    private val model: String,
    private val cwd: String,
    private val prompt: String,
    private val text: String
) : Runnable {
    override fun run() {
        activity.applyChatUpdate(sessionId, title, folders, sessions, item, folder, model, cwd, prompt, text)
    }
}
